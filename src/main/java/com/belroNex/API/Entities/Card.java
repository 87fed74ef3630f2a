/*
 * Describes a card: its type, settings text, a BookingConfig and a configured list of CardField
 * entries. fromJSONObject reads the top-level keys, takes the etag and field array from the nested
 * "config" object, and passes the array to setFields. setFields rebuilds both the ordered list and
 * the name-keyed map, so the two hold the same fields. The constructor creates those collections
 * before any parse, since both methods clear them first.
 */
package com.belroNex.API.Entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card extends Entity
{
    
    private String              mType;
    
    private String              mSettings;
    
    private BookingConfig       mBooking;
    
    /**
     * Version number from config.etag. It is 0 when config has no etag, and it keeps its previous
     * value when a card has no config at all.
     */
    private int                 mEtag;
    
    private String              mFieldsString;
    
    private ArrayList<CardField>   mFields;
    
    private Map<String, CardField> mFieldsHash;
    
    public Card()
    {
        clearObject();
    }
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        mType = object.has("type") ? object.optString("type") : null;
        mSettings = object.has("settings") ? object.optString("settings") : null;
        mFields.clear();
        mFieldsHash.clear();
        if (object.has("config") && !object.isNull("config"))
        {
            JSONObject config = object.getJSONObject("config");
            mEtag = config.has("etag") ? config.optInt("etag") : 0;
            JSONArray fields = null;
            if (config.has("fields"))
            {
                fields = config.getJSONArray("fields");
            }
            if (fields != null)
            {
                // Keeps the raw field array as JSON text alongside the parsed fields; a card
                // without fields leaves the earlier string in place.
                mFieldsString = fields.toString();
            }
            setFields(fields);
        }
        // A fresh BookingConfig built with false replaces any earlier one on every parse, then
        // takes its values from "booking" when that key is present.
        mBooking = new BookingConfig(false);
        if (object.has("booking"))
        {
            mBooking.fromJSONObject(object.getJSONObject("booking"));
        }
    }
    
    public void setFields(JSONArray fields) throws JSONException
    {
        mFields.clear();
        mFieldsHash.clear();
        if (fields != null)
        {
            for (int n = 0; n < fields.length(); n++)
            {
                CardField f = new CardField();
                f.fromJSONObject(fields.getJSONObject(n));
                mFields.add(f);
                // Fields are keyed by name, so two fields with the same name both stay in the list
                // but only the later one is found in the map.
                mFieldsHash.put(f.getName(), f);
            }
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        mType = null;
        mSettings = null;
        mFields = new ArrayList<CardField>();
        mFieldsHash = new HashMap<String, CardField>();
        mBooking = new BookingConfig();
    }
    
    public String getType()
    {
        return mType;
    }
    
    public String getSettings()
    {
        return mSettings;
    }
    
    public BookingConfig getBooking()
    {
        return mBooking;
    }
    
    public ArrayList<CardField> getFields()
    {
        return mFields;
    }
    
    public Map<String, CardField> getFieldsHash()
    {
        return mFieldsHash;
    }
    
    public int getEtag()
    {
        return mEtag;
    }
    
    public String getFieldsString()
    {
        return mFieldsString;
    }
    
}
