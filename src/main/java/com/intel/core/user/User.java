/*
 * Reads the signed-in user's profile and scope list from the user service. Each public method
 * first gets a three-legged authorization value from Intel.auth, turning a
 * NotAuthenticatedException into a UserException. It then sends a GET with that value in the
 * authorization header and parses a 200 body into a model object. REST errors, parse failures and
 * any other exception are all rethrown as UserException. Only getDetails writes to shared Storage,
 * and only after parsing succeeds.
 */
package com.intel.core.user;

import com.intel.api.Intel;
import com.intel.api.UserAPI;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.exception.UserException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.internal.storage.Storage;
import com.intel.util.Utils;

import org.json.JSONException;

/**
 * Class that implements the available operations over the user.
 */
public class User implements UserAPI {

    /**
     * Fetches the signed-in user's details with a three-legged token; on success the user id is
     * also written to storage.
     */
    public UserDetails getDetails() throws UserException {

        // Stays null unless the status equals HTTP_OK; if Utils.errorMessage returns normally for
        // another status, null is what the caller gets.
        UserDetails userDetails = null;

        String authorization = null;
        try {
            // Kept outside the request's try block so a missing token gets its own message instead
            // of the generic catch-all one.
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new UserException("Authentication required to perform this action", ex);
        }

        try {
            String url = Settings.getUserBaseURL();
            SyncroRestService service = new SyncroRestService(url, "user");
            service.addHeader("authorization", authorization);
            ServiceResponse response = service.executeResponse(SyncroRestService.GET);
            if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
                userDetails = new UserDetails(response.getJson());
                // Runs only after UserDetails parsed without a JSONException, so a malformed body
                // leaves the stored user_id as it was.
                saveToStorage(userDetails);
            } else {
                Utils.errorMessage(response);
            }
        } catch (RestException e) {
            // RestException.getMessage already adds the "Error: " prefix, so that text is in the
            // new message; the original exception is not kept as cause.
            throw new UserException(e.getMessage());
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
            throw new UserException("Invalid format for user details response obtained from service", jsonEx);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new UserException("Error to perform this action", ex);
        }

        return userDetails;
    }

    /**
     * Same flow as getDetails against the user/scope path, but nothing is stored.
     */
    public UserScope getScopes() throws UserException {

        UserScope userScope = null;

        String authorization = null;
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new UserException("Authentication required to perform this action", ex);
        }

        try {
            String url = Settings.getUserBaseURL();
            // Adds one more path segment than getDetails, giving user then scope.
            SyncroRestService service = new SyncroRestService(url, "user", "scope");
            service.addHeader("authorization", authorization);
            ServiceResponse response = service.executeResponse(SyncroRestService.GET);
            if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
                userScope = new UserScope(response.getJson());
            } else {
                Utils.errorMessage(response);
            }
        } catch (RestException e) {
            throw new UserException(e.getMessage());
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
            throw new UserException("Invalid format for user scopes response obtained from service", jsonEx);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new UserException("Error to perform this action", ex);
        }

        return userScope;
    }

    /**
     * Stores the user id field in the internal storage
     *
     * @param userDetails
     */
    private void saveToStorage(UserDetails userDetails) {
        // Storage is a process-wide instance; each successful getDetails overwrites the "user_id"
        // key.
        Storage storage = Storage.getInstance();
        storage.setItem("user_id", userDetails.getUserId());
    }
}
