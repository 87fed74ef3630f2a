// Stand-in for the meter maker's value class (not served anywhere); written from its callers.
package ca.galsaren.meter.users;

/** A card read by the meter's reader; amounts in cents. Unset numbers are 0 and unset texts empty. */
public final class CreditCard {

	private final String accountNumber;
	private final String extraFields;
	private final int totalFare;
	private final int totalDistance;

	private CreditCard(Builder builder) {
		this.accountNumber = builder.accountNumber;
		this.extraFields = builder.extraFields;
		this.totalFare = builder.totalFare;
		this.totalDistance = builder.totalDistance;
	}

	public String accountNumber() {
		return this.accountNumber;
	}

	public String extraFields() {
		return this.extraFields;
	}

	public int totalFare() {
		return this.totalFare;
	}

	public int totalDistance() {
		return this.totalDistance;
	}

	public static final class Builder {

		private String accountNumber = "";
		private String extraFields = "";
		private int totalFare;
		private int totalDistance;

		public Builder accountNumber(String accountNumber) {
			this.accountNumber = accountNumber;
			return this;
		}

		public Builder extraFields(String extraFields) {
			this.extraFields = extraFields;
			return this;
		}

		public Builder totalFare(int totalFare) {
			this.totalFare = totalFare;
			return this;
		}

		public Builder totalDistance(int totalDistance) {
			this.totalDistance = totalDistance;
			return this;
		}

		public CreditCard build() {
			return new CreditCard(this);
		}
	}
}
