/*
 * Handles the "TR" trip rating message: check reads the integer from the first Result element and
 * always accepts, and execute passes it to setRating.
 */
package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TripRating extends ReceivedCommand
{
	public static final String COMMAND = "TR";

	/**
	 * Filled by check; before any check it is 0.
	 */
	private int mTripRating;

	@Override
	public void execute(VerifoneProtocol ctrl)
	{
		ctrl.setRating(mTripRating);
	}

	@Override
	public boolean check(String str)
	{
		mTripRating = getTripRating(str);
		return true;
	}


	private int getTripRating(String str)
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
				// Only an exact, case-sensitive "Result" matches, and the first one ends the scan.
				if (name.equals("Result"))
					return getRating(readText(parser));

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			e.printStackTrace();
		}

		// No Result element or a parse error gives rating 1, the same fallback getRating uses.
		return 1;
	}

	private int getRating(String rating)
	{
		try
		{
			// For example "5" gives 5, while "", " 4" or "4.5" each fail parseInt and give 1.
			return Integer.parseInt(rating);
		}
		catch (NumberFormatException ignored)
		{
			return 1;
		}
	}
}
