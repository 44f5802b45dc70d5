/*
 * Stand-in for the context service (to be written).
 */
package com.intel.stub;

import org.json.JSONException;

public class ContextService {

    private final Backend backend;

    ContextService(Backend backend) throws JSONException {
        this.backend = backend;
    }
}
