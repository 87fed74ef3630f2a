/*
 * Holds the card details of one payment as an immutable value: the nested Builder's setters fill
 * its fields, build() copies them into a new instance, and the accessors read them back.
 */
package com.belroNex.Util.Meter.Galsaren;

public class CreditCard {
	private final String mAccountNumber;
	private final String mExtraFields;
	private final int mTotalFare;
	private final int mTotalDistance;

	private CreditCard(Builder builder) {
		this.mAccountNumber = builder.mAccountNumber;
		this.mExtraFields = builder.mExtraFields;
		this.mTotalFare = builder.mTotalFare;
		this.mTotalDistance = builder.mTotalDistance;
	}

	public String accountNumber() { return mAccountNumber; }
	public String extraFields() { return mExtraFields; }
	public int totalFare() { return mTotalFare; }
	public int totalDistance() { return mTotalDistance; }

	public static class Builder {
		private String mAccountNumber;
		private String mExtraFields;
		private int mTotalFare;
		private int mTotalDistance;

		/**
		 * Defaults are empty strings and zeros, so an unset field reads as empty; a setter given
		 * null still stores null, as the protocol does for short card frames.
		 */
		public Builder() {
			this.mAccountNumber = "";
			this.mExtraFields = "";
			this.mTotalFare = 0;
			this.mTotalDistance = 0;
		}

		public Builder accountNumber(final String accountNumber) {
			this.mAccountNumber = accountNumber;
			return this;
		}
		public Builder extraFields(final String extraFields) {
			this.mExtraFields = extraFields;
			return this;
		}
		public Builder totalFare(final int totalFare) {
			this.mTotalFare = totalFare;
			return this;
		}
		public Builder totalDistance(final int totalDistance) {
			this.mTotalDistance = totalDistance;
			return this;
		}
		public CreditCard build() {
			return new CreditCard(this);
		}

		/**
		 * Sets the same field as accountNumber, so whichever is called last wins.
		 */
		public Builder from(final String accountNumber) {
			this.mAccountNumber = accountNumber;
			return this;
		}
	}	
}
