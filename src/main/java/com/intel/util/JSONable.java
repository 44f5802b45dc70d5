package com.intel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an object that can be transformed into and from a json representation.
 */
public interface JSONable
{

    /**
     * Sets this object based on json representation of it.
     * 
     * @param jsonObject the object that contains json data.
     * @throws JSONException if an error occurs processing json data.
     */
    public void jsonToObject(JSONObject jsonObject) throws JSONException;

    /**
     * Retrieves a JSON representation of this object.
     * 
     * @return a json object representing this object.
     * @throws JSONException if an error occurs processing json data.
     */
    public JSONObject objectToJson() throws JSONException;
}
