/*
 * Turns a server reply, given either as JSON or as a sectioned CSV text, into success flags, error
 * and message fields and a typed payload built from Entity classes. fromJSON and fromCSV both end
 * in fromJSONObject. For CSV, the text is first split into numbered sections, each read by a
 * CSVReference. parseCSV, addCSVValue and addCSVArray then rebuild a JSONObject by following
 * references between sections. fromJSONAPI and fromJSONObjectAPI read a second layout, where a
 * numeric code decides success. In both layouts the payload key is found by prefix from the
 * payload class's lowercase simple name.
 */
package com.belroNex.API;

import com.belroNex.API.Entities.Entity;
import com.belroNex.Net.Request;
import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse<E> {
	
	public static final Pattern CSV_FORMAT = Pattern.compile("@(\\d+)\\n([^@]*)", Pattern.DOTALL);
	/**
	 * Inline array marker "?count" or "?count;size": "?3;2" means three elements of two columns
	 * each, while "?3" leaves group 2 null and the size stays 1.
	 */
	public static final Pattern CSV_ARRAY_FORMAT = Pattern.compile("\\?(\\d+);?(\\d+)?");
	
	private E mResponse;
	/**
	 * Both flags start true, so an instance that never parsed anything reports success;
	 * clearObject sets them false.
	 */
	protected boolean mRequestSuccess = true;
	protected boolean mActionSuccess = true;
	
	protected int mActionErrorCode;
	protected String mActionErrorDescription;
	protected String mActionErrorTitle;
	protected String mMessageDescription;
	protected String mMessageTitle;
	/**
	 * Only fromJSONObject sets this, and only when the response object has an "etag" key.
	 */
	protected int mETAG;
	
	private Request mRequest;
	
	public E getResponse(){
		return mResponse;
	}
	
	public boolean getRequestSuccess() {
		return mRequestSuccess;
	}
	
	public boolean getActionSuccess() {
		return mActionSuccess;
	}
	
	public int getActionErrorCode(){
		return mActionErrorCode;
	}
	
	public String getActionErrorDescription() {
		return mActionErrorDescription;
	}
	
	public String getActionErrorTitle() {
		return mActionErrorTitle;
	}
	
	public String getMessageDescription() {
		return mMessageDescription;
	}
	
	public String getMessageTitle(){
		return mMessageTitle;
	}
	
	public int getETAG(){
		return mETAG;
	}
	
	/**
	 * Resets flags to false and text fields to null, but leaves mResponse and mETAG as they were.
	 */
	protected void clearObject(){
		mRequestSuccess = false;
		mActionSuccess = false;
		mActionErrorCode = 0;
		mActionErrorDescription = null;
		mActionErrorTitle = null;
		mMessageDescription = null;
		mMessageTitle = null;
	}
	
	public void fromJSON(String pJSONString, Class<E> pClass) throws JSONException{
		// Null, empty, "1" or "true" (any case) bodies are taken as replies without content and
		// change no field.
		if (pJSONString != null && pJSONString.length() != 0 && !pJSONString.equalsIgnoreCase("1") && !pJSONString.equalsIgnoreCase("true")){	
			JSONObject lObject = new JSONObject(pJSONString);	
			fromJSONObject(lObject, pClass);
		}
	}
	
	public void fromCSV(String pCSVString, Class<E> pClass) throws IOException, JSONException{
		if (pCSVString != null && pCSVString.length() != 0 && !pCSVString.equalsIgnoreCase("1") && !pCSVString.equalsIgnoreCase("true"))
		{
			// The leading "@0\n" makes the top-level block section "0", and the trailing "@"
			// closes the last section so CSV_FORMAT can match its body.
			pCSVString = "@0\n" + pCSVString + "@";
			Matcher lMatcher = CSV_FORMAT.matcher(pCSVString);
			HashMap<String, CSVReference> lMap = new HashMap<String, CSVReference>();
			CSVReference lCurrent;
			while (lMatcher.find()) {
				String lKey = lMatcher.group(1);
				String lLine = lMatcher.group(2);
				lCurrent = new CSVReference(lLine);
				// A repeated section key replaces the earlier section.
				lMap.put(lKey, lCurrent);
			}
			if (lMap.size() > 0)
			{
				JSONObject lJsonObject = new JSONObject();
				// Section "0" is read as one record: its header row names the keys and its first
				// data row gives the values.
				parseCSV(lMap.get("0"), lMap, lJsonObject, true);
System.out.println("=====JOSN repres: " + lJsonObject.toString());
				fromJSONObject(lJsonObject, pClass);
			}
		}
	}
	
	public void setRequest(Request pRequest){
		mRequest = pRequest;
	}
	
	public Request getRequest(){
		return mRequest;
	}
	
	/**
	 * With pSingle, fills pJSONObject from the next unread line of pCurrent and returns null;
	 * otherwise builds one child object per line and returns them as an array, leaving pJSONObject
	 * untouched. Because getNext advances a cursor, each "~" reference to the same section takes
	 * its next line.
	 */
	private JSONArray parseCSV(CSVReference pCurrent, HashMap<String, CSVReference> pReferences, JSONObject pJSONObject, boolean pSingle) throws IOException, JSONException{
		if (pSingle){
			String[] lLine = pCurrent.getNext();
			if (lLine != null)
			{
				int lInd = 0;
				
				while (lInd < lLine.length){
					// Assigning the returned index plus one skips past any extra columns an inline
					// array consumed.
					lInd = addCSVValue(lLine[lInd], pCurrent.Headers[lInd], lInd, lLine, pReferences, pJSONObject, null) + 1;
				}
			}
			return null;
		}else{
			JSONArray lJSONArray = new JSONArray();
			int lCurrentInd;
			String[] lCurrentArray;
			for (int lC = 0; lC < pCurrent.Lines.size(); lC++){
				lCurrentInd = 0;
				lCurrentArray = pCurrent.Lines.get(lC);
				JSONObject lJSONChild = new JSONObject();
				while (lCurrentInd < lCurrentArray.length){
					lCurrentInd = addCSVValue(lCurrentArray[lCurrentInd], pCurrent.Headers[lCurrentInd], lCurrentInd, lCurrentArray, pReferences, lJSONChild, null) + 1;
				}
				lJSONArray.put(lJSONChild);
			}
			return lJSONArray;
		}
		
	}
	
	/**
	 * Value prefixes: "~key" embeds the next line of section key as an object, "^key" embeds all
	 * its lines as an array, and "?" starts an inline array over the following columns. Anything
	 * else is stored as a string, with an empty value stored as null. An unknown section key also
	 * yields null. Returns pLine for single values, or addCSVArray's index for arrays.
	 */
	private int addCSVValue(String pValue, String pHeader, int pLine, String[] pArray, HashMap<String, CSVReference> pReferences, JSONObject pJsonObject, JSONArray pJsonArray) throws JSONException, IOException{
		int lInd = pLine;
		Object lValueToAdd = null;
		if (pValue.startsWith("~") || pValue.startsWith("^")){
			String lCSVKey = pValue.substring(1);
			if (pReferences.containsKey(lCSVKey))
			{
				lValueToAdd = new JSONObject();
				// A "~" reference is parsed as a single record, so parseCSV returns null and the
				// filled object is kept; a "^" reference returns the array, which replaces it.
				JSONArray lChildresArray = parseCSV(pReferences.get(lCSVKey), pReferences, (JSONObject) lValueToAdd, pValue.startsWith("~")); 
				if (lChildresArray != null)
					lValueToAdd = lChildresArray;
			}
		} else if(pValue.startsWith("?")){
			lValueToAdd = new JSONArray();
			lInd = addCSVArray(pValue, pHeader, lInd, pArray, pReferences, null, (JSONArray) lValueToAdd);
		} else {
			if (pValue.length() > 0)
				lValueToAdd = pValue;
		}
		if (pJsonArray != null)
			pJsonArray.put(lValueToAdd);
		else
			pJsonObject.put(pHeader, lValueToAdd);
		return lInd;
	}
	
	/**
	 * Reads count and element size from the marker, then takes the columns right after the marker
	 * column; for example "?2" takes the next two columns as two strings. Returns the index one
	 * past the last column taken.
	 */
	private int addCSVArray(String pValue, String pHeader, int pLine, String[] pArray, HashMap<String, CSVReference> pReferences, JSONObject pJsonObject, JSONArray pJsonArray) throws JSONException, IOException{
		Matcher lMatcher = CSV_ARRAY_FORMAT.matcher(pValue);
		int lElementsCount = 0, lElementsSize = 1;
		if (lMatcher.find())
		{
			lElementsCount = Integer.parseInt(lMatcher.group(1));
			if (lMatcher.group(2) != "" && lMatcher.group(2) != null){
				lElementsSize = Integer.parseInt(lMatcher.group(2));
			}
		}
		int lInd = pLine + 1;
		for(int lC = 0; lC < lElementsCount; lC++){
			// Multi-column elements go through addCSVValue, so their columns may themselves be
			// references or arrays, and each element becomes a nested JSONArray.
			if (lElementsSize > 1){
				JSONArray lJA = new JSONArray();
				for(int lE = 0; lE < lElementsSize; lE++){
					lInd = addCSVValue(pArray[lInd], pHeader, lInd, pArray, pReferences, null, lJA) + 1;
				}
				pJsonArray.put(lJA);
			}else{
				// Single-column elements are stored as raw strings, with no prefix handling.
				pJsonArray.put(pArray[lInd]);
				lInd++;
			}
		}	
		return lInd;
	}
	
	/**
	 * request_success and action_success default to true when absent. Error details are read only
	 * when the action failed. The payload is built only when pClass is given and a "response"
	 * object exists.
	 */
	public void fromJSONObject(JSONObject pResponseObject, Class<E> pClass) throws JSONException{
		//Request
		mRequestSuccess = pResponseObject.has("request_success") ? pResponseObject.optBoolean("request_success") : true;
		//Action error
		mActionSuccess = pResponseObject.has("action_success") ? pResponseObject.optBoolean("action_success") : true;
		if (!mActionSuccess){
			// getJSONObject throws JSONException when "action_error" is present but not an object;
			// the same holds for "message" and "response" below.
			JSONObject lActionErrorObject = pResponseObject.has("action_error") ? pResponseObject.getJSONObject("action_error") : null;
			if (lActionErrorObject != null)
			{
				mActionErrorCode = lActionErrorObject.has("code") ? lActionErrorObject.optInt("code") : 0;
				mActionErrorDescription = lActionErrorObject.has("description") ? lActionErrorObject.optString("description") : "";
				mActionErrorTitle = lActionErrorObject.has("title") ? lActionErrorObject.optString("title") : "";
			}
		}
		
		//Message
		JSONObject lMessageObject = pResponseObject.has("message") ? pResponseObject.getJSONObject("message") : null;
		if (lMessageObject != null)
		{
			mMessageDescription = lMessageObject.has("body") ? lMessageObject.optString("body") : "";
			mMessageTitle = lMessageObject.has("title") ? lMessageObject.optString("title") : "";
		}
		//Response
		if (pClass != null)
		{
			JSONObject lResponseObject = pResponseObject.has("response") ? pResponseObject.getJSONObject("response") : null;
			if (lResponseObject != null) {
				if (lResponseObject.has("etag"))
					mETAG = lResponseObject.getInt("etag");
				Iterator<String> lKeys;
				Class<?> lComponentType;
				// For array types the element class supplies both the key prefix and the
				// instances.
				if (pClass.isArray()){
					lComponentType = pClass.getComponentType();
				} else{
					lComponentType = pClass;
				}
				
				lKeys = lResponseObject.keys();
				String lChildName;
				String lName = lComponentType.getCanonicalName();
				String[] lS = lName.split("\\.");
				// For a class named Booking the prefix is "booking", and for Booking[] it is
				// "bookings".
				String lNameWithPostfix = lS[lS.length - 1].toLowerCase() + (pClass.isArray() ? "s" : "");
				
				// Takes the first key, in the iterator's order, that starts with the prefix;
				// matching is by prefix, so "booking_details" also matches "booking".
				do{
					lChildName = ((lKeys != null) && lKeys.hasNext()) ? lKeys.next() : null;
				}while (lChildName != null && !lChildName.startsWith(lNameWithPostfix));
				if (lChildName != null) {
					if (pClass.isArray()){
						JSONArray lArray = lResponseObject.getJSONArray(lChildName);
						if (lArray != null){
							// The array has the JSON array's length, and the cast to Entity[]
							// requires the element class to extend Entity. Each element is made
							// with the no-argument constructor and filled from its JSON object.
							mResponse = (E) Array.newInstance(lComponentType, lArray.length());
							Entity[] lArrayToPass = (Entity[]) mResponse;
							Entity lTempObject;
							for (int lNO = 0; lNO < lArray.length(); lNO++){						
								try {
									lTempObject = (Entity) lComponentType.newInstance();
								} catch (IllegalAccessException e) {
									lTempObject = null;
									e.printStackTrace();
								} catch (InstantiationException e) {
									lTempObject = null;
									e.printStackTrace();
								}
								lTempObject.fromJSONObject(lArray.getJSONObject(lNO));
								lArrayToPass[lNO] = lTempObject;
							
							}
							
						}
					} else{
						try {
							// The single payload is made the same way and filled from the matched
							// child object.
							mResponse = (E) lComponentType.newInstance();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						}
						JSONObject lChild = lResponseObject.getJSONObject(lChildName);
						if (lChild != null){
							((Entity)mResponse).fromJSONObject(lChild);
						}
					}
				}
			}
		}
	}
	
	/**
	 * True only when both the request flag and the action flag are true.
	 */
	public boolean succeded(){
		return getActionSuccess() && getRequestSuccess();
	}
	
	public void fromJSONAPI(String pJSONString, Class<E> pClass) throws JSONException
	{
		if (pJSONString != null && pJSONString.length() != 0 && !pJSONString.equalsIgnoreCase("1") && !pJSONString.equalsIgnoreCase("true")){
			JSONObject lObject = new JSONObject(pJSONString);
			fromJSONObjectAPI(lObject, pClass);
		}		
	}
	
	/**
	 * A top-level "code" of 0, or a missing code, makes both flags true. Here the payload sits
	 * under "body" rather than "response", and no etag is read.
	 */
	public void fromJSONObjectAPI(JSONObject pResponseObject, Class<E> pClass) throws JSONException{
		mActionErrorCode = pResponseObject.has("code") ? pResponseObject.optInt("code") : 0;
		mActionErrorDescription = pResponseObject.has("message") ? pResponseObject.optString("message") : "";
		
		mRequestSuccess = (mActionErrorCode == 0);
		mActionSuccess = (mActionErrorCode == 0);
		//Message (may also be a plain string, read above as the error description)
		JSONObject lMessageObject = pResponseObject.has("message") ? pResponseObject.optJSONObject("message") : null;
		if (lMessageObject != null)
		{
			mMessageDescription = lMessageObject.has("body") ? lMessageObject.optString("body") : "";
			mMessageTitle = lMessageObject.has("title") ? lMessageObject.optString("title") : "";
		}
		//Response
		if (pClass != null)
		{
			JSONObject lResponseObject = pResponseObject.has("body") ? pResponseObject.getJSONObject("body") : null;
			if (lResponseObject != null) {
				Iterator<String> lKeys;
				Class<?> lComponentType;
				if (pClass.isArray()){
					lComponentType = pClass.getComponentType();
				} else{
					lComponentType = pClass;
				}
				
				lKeys = lResponseObject.keys();
				String lChildName;
				String lName = lComponentType.getCanonicalName();
				String[] lS = lName.split("\\.");
				String lNameWithPostfix = lS[lS.length - 1].toLowerCase() + (pClass.isArray() ? "s" : "");
				
				do{
					lChildName = ((lKeys != null) && lKeys.hasNext()) ? lKeys.next() : null;
				}while (lChildName != null && !lChildName.startsWith(lNameWithPostfix));
				if (lChildName != null) {
					if (pClass.isArray()){
						JSONArray lArray = lResponseObject.getJSONArray(lChildName);
						if (lArray != null){
							mResponse = (E) Array.newInstance(lComponentType, lArray.length());
							Entity[] lArrayToPass = (Entity[]) mResponse;
							Entity lTempObject;
							for (int lNO = 0; lNO < lArray.length(); lNO++){						
								try {
									lTempObject = (Entity) lComponentType.newInstance();
								} catch (IllegalAccessException e) {
									lTempObject = null;
									e.printStackTrace();
								} catch (InstantiationException e) {
									lTempObject = null;
									e.printStackTrace();
								}
								lTempObject.fromJSONObject(lArray.getJSONObject(lNO));
								lArrayToPass[lNO] = lTempObject;
							
							}
							
						}
					} else{
						try {
							mResponse = (E) lComponentType.newInstance();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						}
						JSONObject lChild = lResponseObject.getJSONObject(lChildName);
						if (lChild != null){
							((Entity)mResponse).fromJSONObject(lChild);
						}
					}
				}
			}
		}
	}
	
	public APIResponse<E> getErrorResponse(String pMessage, int pCode){
		return getErrorResponse(pMessage, null, pCode);
	}
	
	/**
	 * Mutates and returns this instance; the request flag is left as it was, but succeded() now
	 * returns false because the action flag is false.
	 */
	public APIResponse<E> getErrorResponse(String pMessage, String pLabel, int pCode){
		mActionErrorCode = pCode;
		mActionErrorDescription = pMessage;
		mActionErrorTitle = pLabel;
		mActionSuccess = false;
		return this;
	}
	
	/**
	 * One CSV section: the first row becomes Headers, the remaining rows are Lines, and Current is
	 * the read cursor used by getNext.
	 */
	private class CSVReference{
		public String[] Headers;
		public List<String[]> Lines;
		public int Current;
		
		public CSVReference(String pLine) throws IOException{
			CSVReader lReader = new CSVReader(new StringReader(pLine));
			Lines = lReader.readAll();
			Headers = Lines.remove(0);
			lReader.close();
		}
		
		/**
		 * Returns lines in order and null once every line has been handed out.
		 */
		public String[]getNext(){
			int lCurrent = Current;
			if (Lines.size() > lCurrent){
				++Current;
				return Lines.get(lCurrent);
			}
			return null;
		}
		
	}
}
