package com.intel.api;

import com.intel.core.profile.ApplicationProfile;
import com.intel.core.profile.UserProfile;
import com.intel.exception.ProfileException;

/**
 * Profile lookups for the signed-in user and the current application. Failures are thrown as
 * ProfileException.
 */
public interface ProfileAPI {

    /**
     * Returns the program access to the user profile information for a specified user
     * @return for success returns UserProfile object, for fail throws ProfileException with "ERROR"
     */
    UserProfile getUserProfile() throws ProfileException;

    /**
     * Returns the program access to the developer application profile information for the current Intel developer application.
     * @return for success returns ApplicationProfile object, for fail throws ProfileException with "ERROR"
     */
    ApplicationProfile getApplicationProfile() throws ProfileException;
}
