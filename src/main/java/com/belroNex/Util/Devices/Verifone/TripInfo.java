/*
 * Holds the money, distance and card details of one trip reported as XML and converts them into
 * meter and payment records. A Builder parses one XML string for fare, extras, tolls, taxes,
 * distance, passengers and trip number and builds the object. from(String) then reads payment
 * type, tip, surcharge, total and card data and recomputes the fare from the total, using taxes,
 * tolls and extras taken from the builder, so it belongs after build. toMeterData and
 * toPaymentData derive the payment type and copy the fields into the two record types.
 */
package com.belroNex.Util.Devices.Verifone;

import com.belroNex.API.PaymentType;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.mMath;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TripInfo {
	
	/**
	 * PayType value that selects invoice payment in getPaymentTypeType; the comparison ignores
	 * case.
	 */
	private static final String ACCOUNT = "4";

	private double mFare;
	private int mDistance;
	private double mExtras;
	private double mTaxes;
	private double mTip;
	private String mCardNumber;
	private String mCardAuthCode;
	private String mPaymentType;
	private double mSurcharge;
	private double mTolls;
	private double mTotal;
	private int mPassangers;
	private String mTripNumber;
	private byte[] mSignature;
	
	/**
	 * Only fare, extras, distance, taxes, tolls, passengers, trip number and signature come from
	 * the builder; tip, surcharge, total, payment type and card fields keep their defaults until
	 * from(String) fills them.
	 */
	private TripInfo(Builder builder) {
		mFare = builder.mFare;
		mExtras = builder.mExtras;
		mDistance = builder.mDistance;
		mTaxes = builder.mTaxes;
		mTolls = builder.mTolls;
		mPassangers = builder.mPassangers;
		mTripNumber = builder.mTripNumber;
		mSignature = builder.mSignature;
	}
	
	/**
	 * If the element's next event is text, returns it and moves the parser to the closing tag; an
	 * empty element yields an empty string and leaves the parser on its end tag, which the
	 * caller's next() then passes.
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
	 * Blank or whitespace-only text keeps the current value, so an empty element does not reset a
	 * field; any other text must parse as a double or NumberFormatException reaches the caller.
	 */
	private static double parseAmount(String text, double current) {
	    return text.trim().isEmpty() ? current : Double.parseDouble(text.trim());
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		TripInfo info = (TripInfo)o;
		// Amounts are compared with exact double equality and the trip number without regard to
		// case; total, card number, payment type and signature are not compared.
		return  (getCardAuthCode() == null ? info.getCardAuthCode() == null : getCardAuthCode().equals(info.getCardAuthCode())) && 
				info.getFare() == getFare() &&
				info.getTip() == getTip() && 
				info.getExtras() == getExtras() &&
				info.getPassangers() == getPassangers() &&
				info.getTolls() == getTolls() &&
				info.getTaxes() == getTaxes() &&
				info.getDistance() == getDistance() &&
				info.getSurcharge() == getSurcharge() && (
				(getTripNumber() == null && info.getTripNumber() == null) || 
				(info.getTripNumber() != null && info.getTripNumber().equalsIgnoreCase(getTripNumber())));
	}
	
	/**
	 * Any parse error, including a non-numeric amount, is caught here. It stops parsing, keeps
	 * fields read so far and skips the fare recalculation. An empty amount keeps the value it had.
	 */
	public void from(String xml) {
		try {

			XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlPullParser.setInput(new StringReader(xml));
			int eventType = xmlPullParser.getEventType();

			// Walks every parser event and acts only on start tags whose names match, ignoring
			// case; unknown tags and their text are passed over.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = xmlPullParser.getName();
					if (tagName.equalsIgnoreCase("PayType")) {
						mPaymentType = readText(xmlPullParser);
					}
					else if (tagName.equalsIgnoreCase("Tip")) {
						mTip = parseAmount(readText(xmlPullParser), mTip);
					}
					else if (tagName.equalsIgnoreCase("Surch")) {
						mSurcharge = parseAmount(readText(xmlPullParser), mSurcharge);
					}
					else if (tagName.equalsIgnoreCase("Total")) {
						mTotal = parseAmount(readText(xmlPullParser), mTotal);
					}
					else if (tagName.equalsIgnoreCase("AppCode")) {
						mCardAuthCode = readText(xmlPullParser);
					}
					else if (tagName.equalsIgnoreCase("CardNum")) {
						mCardNumber = readText(xmlPullParser);
					}
					else if (tagName.equalsIgnoreCase("TripNum")) {
						mTripNumber = readText(xmlPullParser);
					}
					else if (tagName.equalsIgnoreCase("SIG")) {
						mSignature = hexStringToByteArray(readText(xmlPullParser));
					}
				}
				eventType = xmlPullParser.next();
			}
			
			// The fare is what remains of the total after surcharge, taxes, tip, tolls and extras,
			// e.g. Total 25.00, Surch 1.50, taxes 2.00, Tip 3.00, extras 0.50 and tolls 0 give
			// 18.00.
			double fare = Double.valueOf(
					mTotal - mSurcharge - mTaxes - mTip - mTolls - mExtras);
			// Going through the decimal string and rounding half up to two places removes binary
			// floating error, so a raw 17.999999999999996 becomes 18.0.
			mFare = new BigDecimal(String.valueOf(fare)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	
	
	
	/**
	 * Turns each pair of hex digits into one byte, high digit first, so "0aFF" gives 0x0A and
	 * 0xFF; an odd-length string throws when the missing second digit is read, and from(String)
	 * catches that.
	 */
	private static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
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

	public double getSurcharge() {
		return mSurcharge;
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

	public String getTripNumber() {
		return mTripNumber;
	}
	
	public byte[] getSignature() {
		return mSignature;
	}
	
	public belroNexMeterData toMeterData() {
		belroNexMeterData data = new belroNexMeterData();
		data.Meter = mMath.toInt(getFare());
		data.Extras = mMath.toInt(getExtras());
		data.Mileage = getDistance();
		data.Tip = mMath.toInt(getTip());
		data.Tolls = mMath.toInt(getTolls());
		data.Passengers = getPassangers();
		// Taxes are folded into the meter surcharge, e.g. a 1.50 surcharge and 2.00 taxes are
		// converted as 3.50.
		data.Surcharge = mMath.toInt(getSurcharge() + getTaxes());
		data.CardAuthCode = getCardAuthCode();
		data.CardNumber = getCardNumber();
		data.Signature = getSignature();
		data.PaymentType = getPaymentTypeType();
		data.ExternalTripId = getTripNumber();
		return data;
	}
	
	private PaymentType getPaymentTypeType() {
		// A PayType equal to ACCOUNT gives INVOICE; otherwise a non-empty card number means CARD,
		// and anything else, including a null card number, is CASH.
		return getPaymentType() != null && getPaymentType().equalsIgnoreCase(ACCOUNT) ?
				PaymentType.INVOICE : getCardNumber() != null && getCardNumber().length() > 0 ?
						PaymentType.CARD : 
							PaymentType.CASH;
	}
	
	public belroNexPaymentData toPaymentData() {
		belroNexPaymentData data = new belroNexPaymentData();
		data.PaymentType = getPaymentTypeType();
		data.Surcharge = getSurcharge();
		data.Tip = getTip();
		data.CardNumber = getCardNumber();
		data.CardAuthCode = getCardAuthCode();
		if (data.PaymentType == PaymentType.CARD) {
			// The card scheme is only set for card payments; invoice and cash records leave it
			// unset.
			data.CardSchema = "Verifone";
		}
		// A null or non-numeric trip number leaves PaymentID as it was on the new record instead
		// of failing the conversion.
		try {
			data.PaymentID = Integer.parseInt(getTripNumber());
		} catch (Exception e) {
			// ignore
		}
		data.Signature = getSignature();
		return data;
	}

	
	public static class Builder {
		
		private double mFare;
		private double mExtras;
		private int mDistance;
		private double mTaxes;
		private double mTolls;
		private int mPassangers;
		private String mTripNumber = null;
		public byte[] mSignature = null;
		
		/**
		 * Only XmlPullParserException and IOException are caught, so a non-numeric amount escapes
		 * this method; after a caught parser error the fields read so far are kept and the tax
		 * addition still runs. An empty Ds gives distance 0 rather than keeping the old value, and
		 * 2.5 miles becomes 4023 meters.
		 */
		public Builder from(String xml) {
			try {

				XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
				xmlPullParser.setInput(new StringReader(xml));
				int eventType = xmlPullParser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = xmlPullParser.getName();
						if (tagName.equalsIgnoreCase("Psg")) {
							// The passenger count is parsed as a double and truncated, so "2.7"
							// gives 2.
							mPassangers = (int) parseAmount(readText(xmlPullParser), mPassangers);
						}
						else if (tagName.equalsIgnoreCase("Ds")) {
							// Miles to meters
							mDistance = (int)(parseAmount(readText(xmlPullParser), 0) * 1609.34);
						}
						else if (tagName.equalsIgnoreCase("Fare")) {
							mFare = parseAmount(readText(xmlPullParser), mFare);
						}
						else if (tagName.equalsIgnoreCase("Extra")) {
							mExtras = parseAmount(readText(xmlPullParser), mExtras);
						}
						else if (tagName.equalsIgnoreCase("Toll")) {
							mTolls = parseAmount(readText(xmlPullParser), mTolls);
						}
						else if (tagName.equalsIgnoreCase("Tax")) {
							mTaxes = parseAmount(readText(xmlPullParser), mTaxes);
						}
						else if (tagName.equalsIgnoreCase("TripNum")) {
							mTripNumber = readText(xmlPullParser);
						}
					}
					eventType = xmlPullParser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Taxes are added into the builder's fare, e.g. Fare 12.00 and Tax 1.20 give 13.20.
			mFare += mTaxes;
			return this;

		}
		
		public TripInfo build() {
			return new TripInfo(this);
		}
		
	}
	
}
