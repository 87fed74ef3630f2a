package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is an ABSTRACT CLASS that needs to be extended
 */
public abstract class ReceivedCommand
{
	// Every command runs its action on the given VerifoneProtocol.

	/**
	 * Calls a method for each received command
	 */
	public abstract void execute(VerifoneProtocol ctrl);

	/**
	 * Check if the current portion of string corresponds to that command
	 *
	 * @param str the received XML content
	 * @return true if the command should be executed, false otherwise
	 */
	public abstract boolean check(String str);

	/**
	 * Reads the text of the current element, or an empty string if it has none
	 */
	static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Advances one event. Text is returned with the parser moved on to the next tag; an empty
		// element such as <a/> returns "" and leaves the parser on the event that followed.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
}
