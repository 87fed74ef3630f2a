/*
 * Handles the "PCT" private card transaction message. check reads EchoNum, Amount and Track1
 * through Track3 from the XML, and execute reports them to onPrepaidCard as a transaction rather
 * than a balance query. check returns true only when the whole message parses; an XML, I/O or
 * number error sets mBadNumber, which stops execute. Values read before the error remain in place,
 * and absent elements keep the defaults 0, 0.0 and null.
 */
package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrivateCardTransactionCommand extends ReceivedCommand
{
	public static final String COMMAND = "PCT";

	private int    mEchoNum;
	/**
	 * Stays 0.0 when there is no Amount element; parseDouble reads "12.50" as 12.5 and "1e2" as
	 * 100.0.
	 */
	private double mAmount;

	private String mTrack1, mTrack2, mTrack3;
	/**
	 * Set when the message fails to parse or EchoNum or Amount is not a number; such a message
	 * is not executed.
	 */
	private boolean mBadNumber;

	public PrivateCardTransactionCommand()
	{
	}

	@Override
	public void execute(VerifoneProtocol ctrl)
	{
		// false marks a transaction, so the parsed amount is passed through, unlike the balance
		// command's fixed 0.0.
		if (ctrl != null && !mBadNumber)
			ctrl.onPrepaidCard(mEchoNum, false, mAmount, mTrack1, mTrack2, mTrack3);
	}

	@Override
	public boolean check(String splittedString)
	{
		return parseData(splittedString);
	}

	/**
	 * Parse the responses
	 */
	private boolean parseData(String str)
	{
		try
		{
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			final XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(str));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					eventType = parser.next();
					continue;
				}

				final String name = parser.getName();
				// Case-insensitive tag match with the last occurrence winning; empty EchoNum or
				// Amount text makes the number parse fail.
				if (name.equalsIgnoreCase("EchoNum"))
					mEchoNum = Integer.parseInt(readText(parser));
				else if (name.equalsIgnoreCase("Track1"))
					mTrack1 = readText(parser);
				else if (name.equalsIgnoreCase("Track2"))
					mTrack2 = readText(parser);
				else if (name.equalsIgnoreCase("Track3"))
					mTrack3 = readText(parser);
				else if (name.equalsIgnoreCase("Amount"))
					mAmount = Double.parseDouble(readText(parser));

				eventType = parser.next();
			}

			return true;
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			mBadNumber = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mBadNumber = true;
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			mBadNumber = true;
		}

		// Returned after any caught error, and mBadNumber is set on every one of these paths.
		return false;
	}
}
