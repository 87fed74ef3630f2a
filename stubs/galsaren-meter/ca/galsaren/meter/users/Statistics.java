// Stand-in for the meter maker's value class (not served anywhere); written from its callers.
package ca.galsaren.meter.users;

/** Daily or total counters of the meter; amounts in cents. Unset numbers are 0 and unset texts empty. */
public final class Statistics {

	private final int distanceUnit;
	private final int totalFare;
	private final int totalExtras;
	private final int totalTax;
	private final int totalDistance;
	private final int totalPaidDistance;
	private final int totalTrips;
	private final int totalMtaTax;

	private Statistics(Builder builder) {
		this.distanceUnit = builder.distanceUnit;
		this.totalFare = builder.totalFare;
		this.totalExtras = builder.totalExtras;
		this.totalTax = builder.totalTax;
		this.totalDistance = builder.totalDistance;
		this.totalPaidDistance = builder.totalPaidDistance;
		this.totalTrips = builder.totalTrips;
		this.totalMtaTax = builder.totalMtaTax;
	}

	public int distanceUnit() {
		return this.distanceUnit;
	}

	public int totalFare() {
		return this.totalFare;
	}

	public int totalExtras() {
		return this.totalExtras;
	}

	public int totalTax() {
		return this.totalTax;
	}

	public int totalDistance() {
		return this.totalDistance;
	}

	public int totalPaidDistance() {
		return this.totalPaidDistance;
	}

	public int totalTrips() {
		return this.totalTrips;
	}

	public int totalMtaTax() {
		return this.totalMtaTax;
	}

	public static final class Builder {

		private int distanceUnit;
		private int totalFare;
		private int totalExtras;
		private int totalTax;
		private int totalDistance;
		private int totalPaidDistance;
		private int totalTrips;
		private int totalMtaTax;

		public Builder distanceUnit(int distanceUnit) {
			this.distanceUnit = distanceUnit;
			return this;
		}

		public Builder totalFare(int totalFare) {
			this.totalFare = totalFare;
			return this;
		}

		public Builder totalExtras(int totalExtras) {
			this.totalExtras = totalExtras;
			return this;
		}

		public Builder totalTax(int totalTax) {
			this.totalTax = totalTax;
			return this;
		}

		public Builder totalDistance(int totalDistance) {
			this.totalDistance = totalDistance;
			return this;
		}

		public Builder totalPaidDistance(int totalPaidDistance) {
			this.totalPaidDistance = totalPaidDistance;
			return this;
		}

		public Builder totalTrips(int totalTrips) {
			this.totalTrips = totalTrips;
			return this;
		}

		public Builder totalMtaTax(int totalMtaTax) {
			this.totalMtaTax = totalMtaTax;
			return this;
		}

		public Statistics build() {
			return new Statistics(this);
		}
	}
}
