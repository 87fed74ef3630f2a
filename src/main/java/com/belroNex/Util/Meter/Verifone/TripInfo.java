/*
 * Turns meter response XML into a trip record in two passes. Builder.from reads passengers,
 * distance, fare, extras, tolls and taxes, and build copies those values into a new TripInfo. The
 * instance method from then reads payment type, tip, surcharge, total, auth code and card number
 * from a second string and recomputes the fare from the total. That recomputation uses the built
 * tolls, taxes and extras, so build must run before from.
 */
package com.belroNex.Util.Meter.Verifone;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TripInfo {

	private double mFare;
	private double mTip;
	private double mExtras;
	private double mTotal;
	private double mFee;
	private String mCardNumber;
	private String mCardAuthCode;
	private String mPaymentType;
	private int mPassangers;
	private int mDistance;
	private double mTolls;
	private double mTaxes;
	
	/**
	 * Tip, fee, total and the string fields stay at their defaults until from runs.
	 */
	private TripInfo(Builder builder) {
		mFare = builder.mFare;
		mExtras = builder.mExtras;
		mDistance = builder.mDistance;
		mTaxes = builder.mTaxes;
		mTolls = builder.mTolls;
		mPassangers = builder.mPassangers;
	} 
	
	/**
	 * Advances one event and, if it is text, returns it and moves to the closing tag, so an empty
	 * element such as <Tip/> yields an empty string.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
	/**
	 * Blank text keeps the current value; other text must be numeric, since NumberFormatException
	 * is not caught by either from method.
	 */
	private static double parseAmount(String text, double current) {
	    return text.trim().isEmpty() ? current : Double.parseDouble(text.trim());
	}
	
	/**
	 * Compares the eight numeric fields with exact ==, ignoring total and the strings; null gives
	 * false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o == null) {
		} else {
			TripInfo ti = (TripInfo)o;
			ret = (ti.getFare()==getFare()) && (ti.getTip()==getTip()) && (ti.getExtras()==getExtras()) &&
					(ti.getPassangers()==getPassangers()) && (ti.getTolls()==getTolls()) && (ti.getTaxes()==getTaxes()) &&
							(ti.getDistance()==getDistance()) && (ti.getFee()==getFee());
		}
		return ret;
	}
	
	/**
	 * With Total 20, SURCH 1, Tip 3 and built tolls 2, taxes 1 and extras 0.5, the fare becomes
	 * 12.5. On a parse error, fields already read remain and the fare is not recomputed.
	 */
	public void from(String data){
		XmlPullParserFactory xmlFactoryObject;
		try {
			xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlFactoryObject.newPullParser();
			parser.setInput(new StringReader (data));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// The current event type is checked because readText may have advanced the parser.
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("PayType")) {mPaymentType = readText(parser);}
					else if (name.equals("Tip")) {mTip = parseAmount(readText(parser), mTip);}
					else if (name.equals("SURCH")) {mFee = parseAmount(readText(parser), mFee);}
					else if (name.equals("Total")) {mTotal = parseAmount(readText(parser), mTotal);}
					else if (name.equals("AppCode")) {mCardAuthCode = readText(parser);} 
					else if (name.equals("CardNum")) {mCardNumber = readText(parser);}
				}
				event = parser.next();
			}
			// Fare is not read from the response; derive it from the total
			mFare = mTotal - mFee - mTip - mTolls - mTaxes - mExtras;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getPaymentType() {
		return mPaymentType;
	}
	
	public double getFare() {
		return mFare;
	}
	
	public int getDistance() {
		return mDistance;
	}
	
	public double getExtras() {
		return mExtras;
	}
	
	public double getTaxes() {
		return mTaxes;
	}
	
	public double getFee() {
		return mFee;
	}
	
	public double getTip() {
		return mTip;
	}
	
	public double getTolls() {
		return mTolls;
	}
	
	public double getTotal() {
		return mTotal;
	}
	
	public int getPassangers() {
		return mPassangers;
	}
	
	public String getCardNumber() {
		return mCardNumber;
	}
	
	public String getCardAuthCode() {
		return mCardAuthCode;
	}
	
	public static class Builder {
		
		private double mFare;
		private double mExtras;
		private int mDistance;
		private double mTaxes;
		private double mTolls;
		private int mPassangers;
		
		public Builder() {
			
		}
		
		public TripInfo.Builder from(String data){
			XmlPullParserFactory xmlFactoryObject;
			try {
				xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser parser = xmlFactoryObject.newPullParser();
				parser.setInput(new StringReader (data));
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// Passengers are truncated to int. A blank Ds resets distance to 0, and Ds
						// 2.5 gives 4023.35, stored as 4023.
						if (name.equals("Psg")) {mPassangers = (int) parseAmount(readText(parser), mPassangers);}
						// distance arrives in miles and is stored in metres
						else if (name.equals("Ds")) {mDistance = (int) (parseAmount(readText(parser), 0) * 1609.34);}
						else if (name.equals("Fare")) {mFare = parseAmount(readText(parser), mFare);}
						else if (name.equals("Extra")) {mExtras = parseAmount(readText(parser), mExtras);}
						else if (name.equals("Toll")) {mTolls = parseAmount(readText(parser), mTolls);}
						else if (name.equals("Tax")) {mTaxes = parseAmount(readText(parser), mTaxes);}
					}
					event = parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Returned even after a parse error, holding whatever was read before it.
			return this;
		}
		
		public TripInfo build() {
			return new TripInfo(this);
		}
	}

}
