/*
 * Handles the "PCB" private card balance message. check reads EchoNum and Track1 through Track3,
 * and execute passes them to onPrepaidCard as a balance request. check returns true only when
 * parsing ends without an XML, I/O or number error. Any such error sets mBadNumber, which also
 * blocks execute. Fields read before the error keep their values, and tracks absent from the
 * message stay null.
 */
package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Private card balance Verifone command
 */
public class PrivateCardBalanceCommand extends ReceivedCommand
{
	public static final String COMMAND = "PCB";

	/**
	 * Stays 0 when the message has no EchoNum element.
	 */
	private int mEchoNum;
	private String mTrack1, mTrack2, mTrack3;
	/**
	 * Set when the message fails to parse or EchoNum is not a number; such a message is not
	 * executed.
	 */
	private boolean mBadNumber;


	public PrivateCardBalanceCommand()
	{
	}

	@Override
	public void execute(VerifoneProtocol ctrl)
	{
		// Passes true with amount 0.0 for a balance query, whereas the transaction command passes
		// false with its parsed amount.
		if (ctrl != null && !mBadNumber)
			ctrl.onPrepaidCard(mEchoNum, true, 0.0, mTrack1, mTrack2, mTrack3);
	}

	@Override
	public boolean check(String str)
	{
		return parseData(str);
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
				// Tags match case-insensitively and a repeated tag overwrites the earlier value;
				// an empty EchoNum reads as an empty string, and parseInt then fails.
				if (name.equalsIgnoreCase("EchoNum"))
					mEchoNum = Integer.parseInt(readText(parser));
				else if (name.equalsIgnoreCase("Track1"))
					mTrack1 = readText(parser);
				else if (name.equalsIgnoreCase("Track2"))
					mTrack2 = readText(parser);
				else if (name.equalsIgnoreCase("Track3"))
					mTrack3 = readText(parser);

				eventType = parser.next();
			}

			// Reached once every element is read; an unknown tag alone never causes failure.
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

		return false;
	}
}
