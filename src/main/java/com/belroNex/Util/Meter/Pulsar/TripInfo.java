/*
 * Holds the fare, extras and distance as ints; Builder.from fills them from a meter reply and
 * leaves zeros when the reply cannot be read.
 */
package com.belroNex.Util.Meter.Pulsar;

public class TripInfo {
	private int mFare;
	private int mDistance;
	private int mExtras;
	
	private TripInfo(Builder builder){
		this.mFare = builder.mFare;
		this.mDistance = builder.mDistance;
		this.mExtras = builder.mExtras;
	}
	
	public int fare(){
		return this.mFare;
	}
	
	public int extras(){
		return this.mExtras;
	}
	
	public int distance(){
		return this.mDistance;
	}
	
	
	public static class Builder{
		private int mFare;
		private int mDistance;
		private int mExtras;
		
		/**
		 * The text is reversed, and the first 14 characters are read as distance (4), extras (4)
		 * and fare (6). For example, "12345678901234" reverses to "43210987654321", giving
		 * distance 4321, extras 987 and fare 654321. Shorter text, or any slice that parseInt
		 * rejects, leaves all three unchanged.
		 */
		public Builder from(String data) {
			if (data == null || data.length() < 14)
				return this;
			String aux = new StringBuilder(data).reverse().toString();
			try {
				int fare = Integer.parseInt(aux.substring(8,14));
				int extras = Integer.parseInt(aux.substring(4,8));
				int distance = Integer.parseInt(aux.substring(0,4));
				this.mFare = fare;
				this.mExtras = extras;
				this.mDistance = distance;
			} catch (NumberFormatException e) {
				return this;
			}
			return this;
		}
		
		public Builder fare(int fare){
			this.mFare = fare;
			return this;
		}
		
		public Builder extras(int extras){
			this.mExtras = extras;
			return this;
		}
		
		public Builder distance(int distance){
			this.mDistance = distance;
			return this;
		}
		
		public TripInfo build(){
			return new TripInfo(this);
		}
		
	}

}
