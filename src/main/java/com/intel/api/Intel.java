/*
 * Exposes one shared implementation of each service interface as a public static final field, so
 * callers reach every service through these fields and never construct the implementations
 * themselves.
 */
package com.intel.api;

import com.intel.core.auth.Auth;
import com.intel.core.catalog.Catalog;
import com.intel.core.commerce.Commerce;
import com.intel.core.context.Context;
import com.intel.core.curation.Curation;
import com.intel.core.profile.Profile;
import com.intel.core.recommendation.Recommendation;
import com.intel.core.user.User;

public final class Intel {

    /**
     * Private so the class is used only through its static fields.
     */
    private Intel(){ }

    public static final AuthAPI auth = new Auth();
    public static final ProfileAPI profile = new Profile();
    public static final UserAPI user = new User();
    public static final ContextAPI context = new Context();
    public static final CommerceAPI commerce = new Commerce();
    public static final CatalogAPI catalog = new Catalog();
    public static final CurationAPI curation = new Curation();
    public static final RecommendationAPI recommendation = new Recommendation();
}
