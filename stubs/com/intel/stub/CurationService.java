/*
 * Stand-in for the curation service (to be written).
 */
package com.intel.stub;

import org.json.JSONException;

public class CurationService {

    private final Backend backend;

    CurationService(Backend backend) throws JSONException {
        this.backend = backend;
    }
}
