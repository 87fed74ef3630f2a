/*
 * Parses a referrer's id and name from JSON; each is null when its key is absent.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking referrer.
 */
public class BookingReferrer extends Entity {

    /**
     * Referrer ID.
     */
    private String id;
    /**
     * Referrer name.
     */
    private String name;

    @Override
    public void fromJSONObject(JSONObject object) throws JSONException {
        super.fromJSONObject(object);
        if (object.keys() != null) {
            // The id is kept as a string in its own field, so a non-numeric referrer id is
            // preserved; it is separate from Entity's mID.
            id = object.has("id") ? object.optString("id") : null;
            name = object.has("name") ? object.optString("name") : null;
        }
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        id = null;
        name = null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
