/*
 * An immutable card record built by its Builder. BluetoothMeterService makes one from each N-type
 * reply, and an empty one when the meter goes vacant. Builder fields start as empty strings and
 * zeros, so an unset field reads as "" or 0 rather than null.
 */
package com.belroNex.Util.Meter.Pulsar;

public class CreditCard {
	
	private final String mAccountNumber;
	private final String mExtraFields;
	private final int mTotalFare;
	private final int mTotalDistance;
	
	private CreditCard(Builder builder){
		this.mAccountNumber = builder.mAccountNumber;
		this.mExtraFields = builder.mExtraFields;
		this.mTotalFare = builder.mTotalFare;
		this.mTotalDistance = builder.mTotalDistance;
	}
	
	/**
	 * @return the accountNumber
	 */
	public String accountNumber() {
		return mAccountNumber;
	}
	/**
	 * @return the extraFields
	 */
	public String extraFields() {
		return mExtraFields;
	}
	/**
	 * @return the totalFare
	 */
	public int totalFare() {
		return mTotalFare;
	}
	/**
	 * @return the totalDistance
	 */
	public int totalDistance() {
		return mTotalDistance;
	}
	
	public static class Builder{
		private String mAccountNumber = "";
		private String mExtraFields = "";
		private int mTotalFare = 0;
		private int mTotalDistance = 0;
		
		public Builder accountNumber(String accountNumber){
			this.mAccountNumber =accountNumber;
			return this;
		}
		
		public Builder extraFields(String extraFields){
			this.mExtraFields = extraFields;
			return this;
		}
		
		public Builder totalFare(int totalFare){
			this.mTotalFare = totalFare;
			return this;
		}
		
		public Builder totalDistance(int totalDistance){
			this.mTotalDistance = totalDistance;
			return this;
		}
		
		public CreditCard build(){
			return new CreditCard(this);
		}

		/**
		 * Stores the whole reply text as the account number without parsing it; the extra fields,
		 * fare and distance keep whatever the builder already held.
		 */
		public Builder from(String data) {
			this.mAccountNumber = data;
			return this;
		}
	}
}
