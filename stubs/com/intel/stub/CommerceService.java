/*
 * Stand-in for the commerce and billing services (to be written).
 */
package com.intel.stub;

import org.json.JSONException;

public class CommerceService {

    private final Backend backend;

    CommerceService(Backend backend) throws JSONException {
        this.backend = backend;
    }
}
