/*
 * Builds request URLs and their query strings. getURL joins host, component, an optional numeric
 * id and an optional action, then appends the query from getParams, and may switch the scheme to
 * the secure protocol. For signed requests, getParams adds a driver id and a fixed flag, then
 * appends a SHA-1 signature over the sorted pairs plus a hash and the stored device id. setIMEI
 * must run before signing, because the device id is read from a static field. The hex and sha1
 * helpers format digests as hex text.
 */
package com.belroNex.API;

import android.text.TextUtils;

import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.PushedConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApiUtils {

	/**
	 * Empty until setIMEI is called; the value is shared by every signed request.
	 */
	private static String mIMEI = "";
	
	public static void setIMEI(String pId)
	{
		mIMEI = pId;
	}
	
	public static String getIMEIFromPhoneSystem(){
		return mIMEI;
	}
	
	public static String getURL(String pComponent, String pAction, HashMap<String, String> pParams, String pHost, int pUserID, String pUserHash, boolean pSSLOnTestAllowed, boolean pForceSSL) {
		// No separator is added, so pHost must end with "/" for host "h/" and component "c" to
		// give "h/c".
		String lUrl = pHost + pComponent;
		lUrl += ((pAction != null) && (pAction.length() != 0))?("/" + pAction):"";
		boolean lOverrideSSL = pForceSSL || Driverauth.getInstance().getSSL();
		String lUserParam = getParams(pParams, pUserID, pUserHash, pComponent != "auth");
		
		lUrl += lUserParam;
		
		if ((pSSLOnTestAllowed && PushedConfig.getInstance().getAllowSSL()) || lOverrideSSL) {
			lUrl = lUrl.replaceFirst("http://", Driverauth.getInstance().getSecureProtocol());
		}
		return lUrl;
	}
	
	public static String getURL(String pComponent, String pAction, HashMap<String, String> pParams, String pHost, int pUserID, String pUserHash, int pId, boolean pSSLOnTestAllowed, boolean pForceSSL) {
		String lUrl = pHost + pComponent;		
		// The id comes before the action, as in "h/c/42/a".
		lUrl += "/" + Integer.toString(pId);
		lUrl += ((pAction != null) && (pAction.length() != 0))?("/" + pAction):"";
		boolean lOverrideSSL = pForceSSL || Driverauth.getInstance().getSSL();
		String lUserParam = getParams(pParams, pUserID, pUserHash, pComponent != "auth");
		
		lUrl += lUserParam;
		
		if ((pSSLOnTestAllowed && PushedConfig.getInstance().getAllowSSL()) || lOverrideSSL) {
			lUrl = lUrl.replaceFirst("http://", Driverauth.getInstance().getSecureProtocol());
		}
		return lUrl;
	}
	
	private static String getParams(HashMap<String, String> pInputParameters, int pDriverId, String pHash, boolean pUseImei) {
		// Copies the map so the caller's map is not modified; pInputParameters must not be null.
		HashMap<String, String> lParameters = new HashMap<String, String>(pInputParameters);
		if (pUseImei) {
			lParameters.put("i", Integer.toString(pDriverId));
			lParameters.put("a", "d");
		}
		
		ArrayList<String> lParamsForSign = new ArrayList<String>();
		for (Map.Entry<String, String> item : lParameters.entrySet()) {
			lParamsForSign.add(item.getKey() + "=" + item.getValue());
		}
		
		if (pUseImei) {
			// Sorting makes the signature independent of HashMap order; for example "i=7", "a=d",
			// "x=1" join as "a=d:i=7:x=1".
			Collections.sort(lParamsForSign);
			String lAllArgs = TextUtils.join(":", lParamsForSign.toArray());
			try {
				MessageDigest lDigester = MessageDigest.getInstance("SHA-1");
				String lValue = lAllArgs + pHash + getIMEIFromPhoneSystem();
				lDigester.update(lValue.getBytes());
				// If hashing throws, the exception is ignored and no "h" parameter is added.
				lParameters.put("h", bytesToHex(lDigester.digest()).toLowerCase());
			} catch (Exception e) {
			}
		}

		ArrayList<String> lArray = new ArrayList<String>();
		for (Map.Entry<String, String> item : lParameters.entrySet()) {
			try {
				// Values are URL-encoded as UTF-8 and null becomes empty; keys are not encoded.
				lArray.add(item.getKey() + "=" + URLEncoder.encode(item.getValue() == null ? "" : item.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String lParameterString = TextUtils.join("&", lArray.toArray()) ;
		return (lParameterString.length() > 0) ? ("?" + lParameterString) : "";
	}

	/**
	 * Produces uppercase hex, so {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuffer result = new StringBuffer();
		 for (int lC = 0; lC < bytes.length; lC++){
			result.append(byteToHex(bytes[lC]).toUpperCase());
		 }
		 return result.toString();
	}
		 
	public static String byteToHex(byte pParam){
		StringBuffer result = new StringBuffer();
		// The byte widens to int with sign extension before the shift, so the 0x0F mask keeps only
		// the high nibble; -1 gives 0x0F here.
		result.append(toHexChar((pParam >>> 4) & 0x0F));
		result.append(toHexChar(pParam & 0x0F));
		return result.toString();
	}
	
	/**
	 * Expects 0 to 15; 10 gives 'a' and 15 gives 'f'.
	 */
	public static char toHexChar(int i){
		if ((0 <= i) && (i <= 9))
			return (char)('0' + i);
		else
			return (char)('a' + (i - 10));
	}
	
	/**
	 * Replaces every occurrence by recursing and searching again from the start, so "a,b,c" with
	 * "," to ";" goes to "a;b,c", then to "a;b;c". pIn must be non-empty and must not occur in
	 * pDstSeparator, or the recursion does not end.
	 */
	public static String replace(String pIn, String pDstSeparator, String pFullLine){
		int lFirst = pFullLine.indexOf(pIn);
		if (lFirst == 0)
			return replace(pIn, pDstSeparator, pDstSeparator + pFullLine.substring(pIn.length()));
		if (lFirst > 0)
			return replace(pIn, pDstSeparator, pFullLine.substring(0, lFirst) + pDstSeparator + pFullLine.substring(lFirst + pIn.length()));
		else 
			return pFullLine;
	}
	
	/**
	 * Returns the uppercase hex SHA-1 of the text in the platform charset, or null if hashing
	 * fails.
	 */
	public static String sha1(String pIn){
		try {
			MessageDigest lDigester = MessageDigest.getInstance("SHA-1");
			lDigester.update(pIn.getBytes());
			String lRet = ApiUtils.bytesToHex(lDigester.digest());
		return lRet;
		} catch (Exception e) {
			return null;
		}
	}

}
