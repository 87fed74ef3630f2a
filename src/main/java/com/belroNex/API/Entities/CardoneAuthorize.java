/*
 * Holds the result of an authorization reply: status, error description, approved and collected
 * amounts, approval code and origin, each null or 0 when its key is absent.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class CardoneAuthorize extends Entity
{
    
    /**
     * The fields have package access, so classes in this package can read or set them without
     * going through the getters.
     */
    String status;
    
    String errorDescription;
    
    float amountApproved;
    
    float amountCollect;
    
    String approvalCode;
    
    String origin;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        if (object != null)
        {
            status = object.has(Field.status.name()) ? object.optString(Field.status.name()) : null;
            errorDescription = object.has(Field.error_desc.name()) ? object.optString(Field.error_desc.name()) : null;
            // Amounts are read as double and narrowed to float, which keeps about seven
            // significant digits. A present but non-numeric amount becomes NaN, since optDouble
            // without a default returns NaN.
            amountApproved = (float) (object.has(Field.amount_approved.name()) ? object.optDouble(Field.amount_approved.name()) : 0);
            amountCollect = (float) (object.has(Field.amount_collect.name()) ? object.optDouble(Field.amount_collect.name()) : 0);
            approvalCode = object.has(Field.approval_code.name()) ? object.optString(Field.approval_code.name()) : null;
            origin = object.has(Field.origin.name()) ? object.optString(Field.origin.name()) : null;
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        this.status = null;
        this.errorDescription = null;
        this.approvalCode = null;
        this.origin = null;
        this.amountApproved = 0f;
        this.amountCollect = 0f;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public String getErrorDescription()
    {
        return errorDescription;
    }
    
    public float getAmountApproved()
    {
        return amountApproved;
    }
    
    public float getAmountCollect()
    {
        return amountCollect;
    }
    
    public String getApprovalCode()
    {
        return approvalCode;
    }
    
    public String getOrigin()
    {
        return origin;
    }
    
    /**
     * The constant names serve as the JSON keys through name(), so renaming a constant changes
     * which key is read.
     */
    public enum Field
    {
        status, error_desc, amount_approved, amount_collect, approval_code, origin
    }
    
}
