/*
 * Stand-in for the profile service (to be written).
 */
package com.intel.stub;

import org.json.JSONException;

public class ProfileService {

    private final Backend backend;

    ProfileService(Backend backend) throws JSONException {
        this.backend = backend;
    }
}
