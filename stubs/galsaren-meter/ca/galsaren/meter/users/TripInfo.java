// Stand-in for the meter maker's value class (not served anywhere); written from its callers.
package ca.galsaren.meter.users;

/** The last trip as the meter reports it; amounts in cents. Unset numbers are 0 and unset texts empty. */
public final class TripInfo {

	private final int totalFare;
	private final int totalTax;
	private final int extrasPlusMta;
	private final int netTotalFare;
	private final int paidDistance;
	private final int mtaTax;
	private final int timeDelay;

	private TripInfo(Builder builder) {
		this.totalFare = builder.totalFare;
		this.totalTax = builder.totalTax;
		this.extrasPlusMta = builder.extrasPlusMta;
		this.netTotalFare = builder.netTotalFare;
		this.paidDistance = builder.paidDistance;
		this.mtaTax = builder.mtaTax;
		this.timeDelay = builder.timeDelay;
	}

	public int totalFare() {
		return this.totalFare;
	}

	public int totalTax() {
		return this.totalTax;
	}

	public int extrasPlusMta() {
		return this.extrasPlusMta;
	}

	public int netTotalFare() {
		return this.netTotalFare;
	}

	public int paidDistance() {
		return this.paidDistance;
	}

	public int mtaTax() {
		return this.mtaTax;
	}

	public int timeDelay() {
		return this.timeDelay;
	}

	public static final class Builder {

		private int totalFare;
		private int totalTax;
		private int extrasPlusMta;
		private int netTotalFare;
		private int paidDistance;
		private int mtaTax;
		private int timeDelay;

		public Builder totalFare(int totalFare) {
			this.totalFare = totalFare;
			return this;
		}

		public Builder totalTax(int totalTax) {
			this.totalTax = totalTax;
			return this;
		}

		public Builder extrasPlusMta(int extrasPlusMta) {
			this.extrasPlusMta = extrasPlusMta;
			return this;
		}

		public Builder netTotalFare(int netTotalFare) {
			this.netTotalFare = netTotalFare;
			return this;
		}

		public Builder paidDistance(int paidDistance) {
			this.paidDistance = paidDistance;
			return this;
		}

		public Builder mtaTax(int mtaTax) {
			this.mtaTax = mtaTax;
			return this;
		}

		public Builder timeDelay(int timeDelay) {
			this.timeDelay = timeDelay;
			return this;
		}

		public TripInfo build() {
			return new TripInfo(this);
		}
	}
}
