/*
 * Handles the "H" heartbeat. check compares the received XML with the earlier string. When it
 * differs, check parses the TS state, the trip data and the Panic code, and then arms mExecute.
 * execute reports the state and trip data to VerifoneProtocol once per armed check, and raises a
 * panic when one is set. check always returns false, so under the ReceivedCommand contract these
 * events reach the protocol only through a separate execute call.
 */
package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.TripInfo;
import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterState;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 'Heartbeat' Verifone command
 */
public class Heartbeat extends ReceivedCommand
{
	public static final String COMMAND = "H";

	/**
	 * Earlier meter string from the constructor; check compares against it case-insensitively and
	 * is never updated here.
	 */
	private final String mOldData;

	/**
	 * Set by check after a changed string is parsed and cleared by execute, so each parse yields
	 * at most one round of events.
	 */
	private boolean mExecute;

	private belroNexMeterState mState;
	private PanicType        mPanic;
	/**
	 * Holds the constructor's value until parseFareData finds a differing TripInfo.
	 */
	private TripInfo         mTripInfo;


	public Heartbeat(TripInfo tripInfo, String oldData)
	{
		mOldData = oldData;
		mTripInfo = tripInfo; /* reported through onRunningData() */
	}

	@Override
	public void execute(VerifoneProtocol ctrl)
	{
		if (!mExecute)
		{
			mExecute = false; /* keep the value in the flag only lasts as long as this call */
			return; /* do not execute below */
		}
		// Cleared before dispatch, so a second execute without a new check does nothing.
		mExecute = false;

		ctrl.onStateChanged(mState);
		ctrl.onRunningData(mTripInfo);
		// Only Driver, Passenger or Both are forwarded, so this command never clears a panic.
		if (mPanic != PanicType.None)
			ctrl.panic(mPanic);
	}

	/**
	 * Only generate data events if the meter string has changed
	 */
	@Override
	public boolean check(String meterString)
	{
		// A null string counts as no change: nothing is parsed and mExecute stays as it was.
		if (meterString == null)
			return false;

		/* do not parse the response if nothing has changed */
		if (meterString.equalsIgnoreCase(mOldData))
			return false;

		mExecute = true;

		mState = getState(meterString);
		parseFareData(meterString);
		mPanic = checkPanic(meterString);

		return false; /* do not execute Heartbeat command */
	}

	/**
	 * Parse fare data
	 */
	private void parseFareData(String meterString)
	{
		final TripInfo currentInfo = mTripInfo;
		// Builds a full TripInfo from the XML; when equals finds it the same, the existing object
		// is kept.
		final TripInfo newInfo = new TripInfo.Builder().from(meterString).build();
		if (!newInfo.equals(currentInfo))
			mTripInfo = newInfo;
	}

	/**
	 * Matches TS text case-insensitively: "H" gives HIRED, "T" gives PAYMENT, and anything else,
	 * even empty, gives VACANT.
	 */
	private belroNexMeterState getStateFrom(String state)
	{
		if (state.equalsIgnoreCase("H"))  /* Hired          */
			return belroNexMeterState.HIRED;
		if (state.equalsIgnoreCase("T"))  /* Take Payment   */
			return belroNexMeterState.PAYMENT;

		return belroNexMeterState.VACANT;
	}

	/**
	 * Parse state
	 */
	private belroNexMeterState getState(String meterString)
	{
		try
		{
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			final XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(meterString));
			int eventType = parser.getEventType();

			// Skips events until the first TS start tag and returns from it, so any later TS
			// elements are ignored.
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					eventType = parser.next();
					continue;
				}

				final String name = parser.getName();
				if (name.equals("TS"))
					return getStateFrom(readText(parser));

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			e.printStackTrace();
		}

		// Reached when there is no TS tag or parsing fails, so a missing or malformed state reads
		// as VACANT.
		return belroNexMeterState.VACANT;
	}


	/**
	 * Parse Panic status
	 */
	private PanicType checkPanic(String meterString)
	{
		try
		{
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			final XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(meterString));
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					eventType = parser.next();
					continue;
				}

				final String name = parser.getName();
				if (name.equals("Panic"))
					return getPanic(readText(parser));

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			e.printStackTrace();
		}
		// A missing Panic element or a parse error gives None, which execute does not forward.
		return PanicType.None;
	}

	/**
	 * "1" gives Driver, "2" gives Passenger and "3" gives Both; any other text, such as "0" or
	 * empty, gives None.
	 */
	private PanicType getPanic(String panic)
	{
		if (panic.equalsIgnoreCase("1"))  /* driver */
			return PanicType.Driver;
		if (panic.equalsIgnoreCase("2"))  /* passenger */
			return PanicType.Passenger;
		if (panic.equalsIgnoreCase("3"))  /* both */
			return PanicType.Both;

		return PanicType.None;
	}
}
