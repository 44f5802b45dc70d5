/*
 * Stand-in for the recommendation and feedback services (to be written).
 */
package com.intel.stub;

import org.json.JSONException;

public class RecommendationService {

    private final Backend backend;

    RecommendationService(Backend backend) throws JSONException {
        this.backend = backend;
    }
}
