/*
 * Stand-in for the catalog service (to be written).
 */
package com.intel.stub;

import org.json.JSONException;

public class CatalogService {

    private final Backend backend;

    CatalogService(Backend backend) throws JSONException {
        this.backend = backend;
    }
}
