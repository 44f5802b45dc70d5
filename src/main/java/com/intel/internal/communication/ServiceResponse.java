/*
 * Pairs a parsed JSON body with its HTTP status code; it has no setters. Service builds an empty
 * JSONObject for it when the body does not start with "{".
 */
package com.intel.internal.communication;

import org.json.JSONObject;

/**
 * Response of the REST service.
 */
public class ServiceResponse {
    private JSONObject json;
    private int responseCode;

    public ServiceResponse(JSONObject jsonObject, int code) {
        this.json = jsonObject;
        this.responseCode = code;

    }

    public JSONObject getJson() {
        return this.json;
    }

    public int getResponseCode() {
        return this.responseCode;
    }
}
