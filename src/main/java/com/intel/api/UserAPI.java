package com.intel.api;

import com.intel.core.user.UserDetails;
import com.intel.core.user.UserScope;
import com.intel.exception.UserException;

/**
 * Synchronous lookups for the signed-in user. Failures are thrown as UserException.
 */
public interface UserAPI {

    /**
     * Provide program access to information about the user who has logged into the current application.
     * @return for success UserDetails
     */
    UserDetails getDetails() throws UserException;

    /**
     * Provide program access to information about the specific Identity API services available to the current Intel developer application and user.
     * @return for success UserScope
     */
    UserScope getScopes() throws UserException;
}
