/*
 * Models a value that is either a plain string or a named group of nested values, parsed
 * recursively from single-key JSON objects.
 */
package com.belroNex.API.Entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardFieldValue extends Entity
{
    
    private String                  mName;
    
    private String                  mValue;
    
    private ArrayList<CardFieldValue>   mValues;
    
    private Map<String, CardFieldValue> mValuesHash;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        // Only one key is read: the name is the first key keys() yields, so an object with several
        // keys keeps just one of them, and an empty object makes next() throw
        // NoSuchElementException.
        mName = object.keys().next();
        mValues.clear();
        JSONArray values = null;
        // Example: {"small":"S"} gives name small and value "S", while
        // {"sizes":[{"s":"S"},{"m":"M"}]} gives name sizes, a null value and two child entries
        // parsed the same way. A number such as 5 is stored as "5".
        if (object.optJSONArray(mName) != null)
        {
            values = object.getJSONArray(mName);
        }
        if (values != null)
        {
            mValue = null;
            for (int n = 0; n < values.length(); n++)
            {
                CardFieldValue v = new CardFieldValue();
                v.fromJSONObject(values.getJSONObject(n));
                mValues.add(v);
                mValuesHash.put(v.getName(), v);
            }
        }
        else
        {
            mValue = object.optString(mName);
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        mName = null;
        mValue = null;
        mValues = new ArrayList<CardFieldValue>();
        mValuesHash = new HashMap<String, CardFieldValue>();
    }
    
    public String getName()
    {
        return mName;
    }
    
    public String getValue()
    {
        return mValue;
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
