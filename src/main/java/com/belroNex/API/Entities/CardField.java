/*
 * Describes one card field: its name, parent, label, placeholder, group, visibility and required
 * flags, and its allowed values. fromJSONObject reads the text keys, then rebuilds the value list
 * and a map keyed by each value's name, parsing every entry with CardFieldValue. Callers can look
 * a value up by name through the map or keep the values in order through the list.
 */
package com.belroNex.API.Entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardField extends Entity
{
    
    private String                    mName;
    
    private String                    mParent;
    
    private String                    mLabel;
    
    private String                    mPlaceholder;
    
    private String                    mGroup;
    
    private boolean                   mVisible;
    
    private boolean                   mRequired;
    
    private ArrayList<CardFieldValue>   mValues;
    
    private Map<String, CardFieldValue> mValuesHash;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        // Each text key becomes null when absent, rather than the empty string optString would
        // return.
        mName = object.has("name") ? object.optString("name") : null;
        mLabel = object.has("label") ? object.optString("label") : null;
        mPlaceholder = object.has("placeholder") ? object.optString("placeholder") : null;
        mGroup = object.has("group") ? object.optString("group") : null;
        mParent = object.has("parent") ? object.optString("parent") : null;
        // When "visible" or "required" is absent, the current flag is kept rather than reset, so a
        // partial update leaves it as it was. A present value counts as true only for "1" or any
        // case of "true".
        mVisible = object.has("visible") ? (object.optString("visible").equals("1") || object.optString("visible").compareToIgnoreCase("true") == 0) : mVisible;
        mRequired = object.has("required") ? (object.optString("required").equals("1") || object.optString("required").compareToIgnoreCase("true") == 0) : mRequired;
        // Both collections are emptied first, so a reparse replaces the previous values instead of
        // appending to them.
        mValues.clear();
        mValuesHash.clear();
        JSONArray values = null;
        if (object.has("values"))
        {
            values = object.getJSONArray("values");
        }
        if (values != null)
        {
            for (int n = 0; n < values.length(); n++)
            {
                CardFieldValue v = new CardFieldValue();
                v.fromJSONObject(values.getJSONObject(n));
                mValues.add(v);
                // A repeated value name keeps both entries in the list but only the later one in
                // the map.
                mValuesHash.put(v.getName(), v);
            }
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        mName = null;
        mParent = null;
        mLabel = null;
        mPlaceholder = null;
        mGroup = null;
        mVisible = false;
        mRequired = false;
        mValues = new ArrayList<CardFieldValue>();
        mValuesHash = new HashMap<String, CardFieldValue>();
    }
    
    public String getName()
    {
        return mName;
    }
    
    public String getParent()
    {
        return mParent;
    }
    
    public String getLabel()
    {
        return mLabel;
    }
    
    public String getPlaceholder()
    {
        return mPlaceholder;
    }
    
    public String getGroup()
    {
        return mGroup;
    }
    
    public boolean getVisible()
    {
        return mVisible;
    }
    
    public boolean getRequired()
    {
        return mRequired;
    }
    
    public ArrayList<CardFieldValue> getValues()
    {
        return mValues;
    }
    
    public Map<String, CardFieldValue> getValuesHash()
    {
        return mValuesHash;
    }
    
}
