/*
 * Holds a status reply with status text, error description, total paid and origin, parsed from
 * keys named by the Field enum. Each value is null or 0 when its key is absent, and clearObject
 * restores those defaults.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class CardoneStatus extends Entity
{
    
    String status;
    
    String errorDescription;
    
    float totalPaid;
    
    String origin;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        if (object != null)
        {
            status = object.has(Field.status.name()) ? object.optString(Field.status.name()) : null;
            errorDescription = object.has(Field.error_desc.name()) ? object.optString(Field.error_desc.name()) : null;
            // Unlike the amounts in CardoneAuthorize, optDouble here has a default of 0, so a
            // non-numeric total_paid becomes 0 rather than NaN before it is narrowed to float.
            totalPaid = (float) (object.has(Field.total_paid.name()) ? object.optDouble(Field.total_paid.name(), 0) : 0);
            origin = object.has(Field.origin.name()) ? object.optString(Field.origin.name()) : null;
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        this.status = null;
        this.errorDescription = null;
        this.origin = null;
        this.totalPaid = 0;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public String getErrorDescription()
    {
        return errorDescription;
    }
    
    public float getTotalPaid()
    {
        return totalPaid;
    }
    
    public String getOrigin()
    {
        return origin;
    }
    
    /**
     * The parsing keys come from name(), so renaming a constant changes the JSON key that is read.
     */
    public enum Field
    {
        status, error_desc, total_paid, approval_code, origin
    }
}
