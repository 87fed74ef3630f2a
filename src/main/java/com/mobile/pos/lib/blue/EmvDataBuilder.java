/*
 * Turns a map of card data keyed by hex tag strings into one hex string of concatenated
 * tag-length-value elements, chosen by a transaction type code. buildPacket reads each tag through
 * nullToEmpty, then calls tlv once per element in a fixed order. Types 2 and 4 produce the same
 * layout, and type 3 produces a shorter one that ends with 9F74. The class holds no state besides
 * a padding constant, so calls are independent.
 */
package com.mobile.pos.lib.blue;

import com.mobile.pos.lib.Global.Global;
import com.mobile.pos.lib.Global.POSCharUtils;

import java.util.Map;

/**
 * 组包 给IC卡的数据包
 *
 */
public class EmvDataBuilder {

	/**
	 * Source of leading zeros for the 9F41 value; its eight characters cap the padded width.
	 */
	private static String ZERO_PAD = "00000000";

	/**
	 * Gives the empty string whenever Global.isEmpty reports data empty, else data itself; tlv
	 * then emits such a tag with a zero length.
	 */
	private static String nullToEmpty(String data) {
		if (!Global.isEmpty(data))
			return data;
		else
			return "";
	}

	// tag + 长度字节 + value
	private static String tlv(String tag, String value) {
		// The length is the byte count of the hex value, half its character count, e.g. "000100"
		// gives 3, and an odd count drops the half byte; that char is then passed through
		// POSCharUtils to form the length text.
		String length = POSCharUtils.showResult16Str(POSCharUtils
				.StringToByteArray((char) (value.length() / 2) + ""));
		return tag + length + value;
	}

	public static String buildPacket(Map<String, String> cardInfo, int txType) {

		String afl = nullToEmpty(cardInfo.get("82"));
		String df = nullToEmpty(cardInfo.get("84"));
		String toverstatus = nullToEmpty(cardInfo.get("95"));
		String transDate = nullToEmpty(cardInfo.get("9A"));
		String transactionType = nullToEmpty(cardInfo.get("9C"));
		String currencyCode = nullToEmpty(cardInfo.get("5F2A"));
		String amountAuth = nullToEmpty(cardInfo.get("9F02"));
		String amountOther = nullToEmpty(cardInfo.get("9F03"));
		String issueSnap = nullToEmpty(cardInfo.get("9F10"));
		String countryCode = nullToEmpty(cardInfo.get("9F1A"));
		String arpcell = nullToEmpty(cardInfo.get("9F26"));
		String cardtype = nullToEmpty(cardInfo.get("9F27"));
		String pos_capability = nullToEmpty(cardInfo.get("9F33"));
		String cvmResult = nullToEmpty(cardInfo.get("9F34"));
		String terminaltype = nullToEmpty(cardInfo.get("9F35"));
		String atc = nullToEmpty(cardInfo.get("9F36"));
		String terminalCountNo = nullToEmpty(cardInfo.get("9F37"));
		String seqNo = nullToEmpty(cardInfo.get("9F41"));
		String result = "";

		// Stays empty for any txType other than 2, 3 or 4, so callers get "" for unknown types.
		String Icinfo = "";
		if (txType == 4)
		{
			// Left-pads to eight characters, e.g. "12" becomes "00000012"; a value longer than
			// eight makes substring throw StringIndexOutOfBoundsException.
			seqNo = ZERO_PAD.substring(0, 8 - seqNo.length()) + seqNo;
			String ufield1 = tlv("9F33", pos_capability);
			ufield1 += tlv("95", toverstatus);
			ufield1 += tlv("9F1A", countryCode);
			ufield1 += tlv("9A", transDate);
			ufield1 += tlv("9F37", terminalCountNo);
			ufield1 += tlv("82", afl);
			ufield1 += tlv("9F36", atc);
			ufield1 += tlv("9F26", arpcell);
			ufield1 += tlv("9F10", issueSnap);
			ufield1 += tlv("9C", transactionType);
			ufield1 += tlv("9F02", amountAuth);
			ufield1 += tlv("5F2A", currencyCode);
			ufield1 += tlv("9F03", amountOther);
			ufield1 += tlv("9F34", cvmResult);
			ufield1 += tlv("9F27", cardtype);
			ufield1 += tlv("84", df);
			ufield1 += tlv("9F35", terminaltype);
			ufield1 += tlv("9F41", seqNo);
			// A fixed hex string is appended as is after the 9F41 element, outside tlv.
			ufield1 += "9F090200019F1E083132333435363738";
			Icinfo = ufield1;
		} else if (txType == 3)
		{
			String ekdata = "";
			// Only null is replaced here, unlike the nullToEmpty reads above; 9F74 is read solely
			// for this type.
			if (cardInfo.get("9F74") == null)
				ekdata = "";
			else
				ekdata = cardInfo.get("9F74");
			String ufield1 = tlv("9F33", pos_capability);
			ufield1 += tlv("95", toverstatus);
			ufield1 += tlv("9F1A", countryCode);
			ufield1 += tlv("9A", transDate);
			ufield1 += tlv("9F37", terminalCountNo);
			ufield1 += tlv("82", afl);
			ufield1 += tlv("9F36", atc);
			ufield1 += tlv("9F26", arpcell);
			ufield1 += tlv("9F10", issueSnap);
			ufield1 += tlv("9C", transactionType);
			ufield1 += tlv("9F02", amountAuth);
			ufield1 += tlv("5F2A", currencyCode);
			ufield1 += tlv("9F03", amountOther);
			ufield1 += tlv("9F34", cvmResult);
			ufield1 += tlv("9F27", cardtype);
			ufield1 += tlv("84", df);
			ufield1 += tlv("9F74", ekdata);
			result = ufield1;
			Icinfo = result;
		} else if (txType == 2)
		{
			// Same padding as type 4; type 3 skips it because it never emits 9F41.
			seqNo = ZERO_PAD.substring(0, 8 - seqNo.length()) + seqNo;
			String ufield1 = tlv("9F33", pos_capability);
			ufield1 += tlv("95", toverstatus);
			ufield1 += tlv("9F1A", countryCode);
			ufield1 += tlv("9A", transDate);
			ufield1 += tlv("9F37", terminalCountNo);
			ufield1 += tlv("82", afl);
			ufield1 += tlv("9F36", atc);
			ufield1 += tlv("9F26", arpcell);
			ufield1 += tlv("9F10", issueSnap);
			ufield1 += tlv("9C", transactionType);
			ufield1 += tlv("9F02", amountAuth);
			ufield1 += tlv("5F2A", currencyCode);
			ufield1 += tlv("9F03", amountOther);
			ufield1 += tlv("9F34", cvmResult);
			ufield1 += tlv("9F27", cardtype);
			ufield1 += tlv("84", df);
			ufield1 += tlv("9F35", terminaltype);
			ufield1 += tlv("9F41", seqNo);
			ufield1 += "9F090200019F1E083132333435363738";
			result = ufield1;
			Icinfo = result;
		}
		return Icinfo;
	}
}
