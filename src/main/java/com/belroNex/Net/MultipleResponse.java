/*
 * Puts back together a message that arrives in numbered pieces, each stored by its single-digit
 * number. addResponse reports true once the last piece's number is known and the count of stored
 * pieces equals it. getMessage then joins pieces 1 up to that number.
 */
package com.belroNex.Net;

import java.util.Hashtable;

public class MultipleResponse {
	
	private Hashtable<Integer, String> mParts = new Hashtable<Integer, String>();
	private int mLastPart = 0;

	
	public MultipleResponse() {
		
	}
	
	// The second character is the part number; a leading '@' marks the last part
	public boolean addResponse(String message) {
		
		// For "@3abc", "abc" is stored as part 3 and 3 becomes the last part; the result turns
		// true once parts 1 and 2 are also held. A repeated number overwrites the earlier piece.
		int part = Integer.parseInt(message.substring(1, 2));
		mParts.put(part, message.substring(2));
		if ( message.charAt(0) == '@') {
			System.out.println("Set mLastPart" +part);
			mLastPart = part;
		}
		if (mLastPart != 0) {
			return allPartAvailable();
		} else {
			return false;
		}
		
	}

	private boolean allPartAvailable() {
		return mParts.size() == mLastPart;
	}

	public String getMessage() {
		String message = "";
		for (int i = 1 ; i <= mLastPart; i ++) {
			message = message + mParts.get(i);
		}
		return message;
	}

	
}
