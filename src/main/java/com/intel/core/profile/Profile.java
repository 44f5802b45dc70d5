/*
 * Fetches the session user's profile data from the profile services and turns it into model
 * objects. Both methods first obtain a three-legged authorization value, so an unauthenticated
 * session fails with a ProfileException before any request is built. getUserProfile issues one GET
 * and deserializes the body into a UserProfile. getApplicationProfile issues one GET for the list
 * of key names, then hands that JSON to ApplicationProfile, which issues a further GET for each
 * key. REST-layer errors, JSON parsing errors and other exceptions are all rethrown as
 * ProfileException, so callers only need to handle that one type.
 */
package com.intel.core.profile;

import com.intel.api.Intel;
import com.intel.api.ProfileAPI;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.ProfileException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage operations related to profile services.
 */
public class Profile implements ProfileAPI {

    /**
     * Gets the profile of the user in session.
     * 
     * @return
     *           User profile obtained from service. It is <code>null</code> in
     *           case of error.
     * @throws ProfileException
     *            Validation error.
     */
    public UserProfile getUserProfile() throws ProfileException {
        UserProfile userProfile = null;
        String authorization = "";
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new ProfileException("Authentication required to perform this action", ex);
        }

        try {
            String strServiceURL = Settings.getProfileBaseURL() + "/users/me/fullprofile";
            SyncroRestService service = new SyncroRestService(strServiceURL);
            service.addHeader("authorization", authorization);           

            ServiceResponse response = service.executeResponse(SyncroRestService.GET);
            // Only status 200 builds a profile; on any other status Utils.errorMessage throws.
            if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
                // The UserProfile JSON constructor expects basic, personal and extended objects in
                // the body; a missing field raises JSONException, which is reported below as an
                // invalid-format error.
                userProfile = new UserProfile(response.getJson());
            } else {
                Utils.errorMessage(response);
            }
        } catch (RestException e) {
            throw new ProfileException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ProfileException("Invalid format for user profile response obtained from service", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProfileException("Error to perform this action", e);
        }

        return userProfile;
    }


    /**
     * Gets application profile information.
     * 
     * @return
     *            Application profile obtained from service. It is <code>null</code> in
     *            case of error.
     * @throws ProfileException
     *             Validation error.
     */
    public ApplicationProfile getApplicationProfile() throws ProfileException {
        ApplicationProfile appProfile = null;  
        String authorization = "";
        JSONObject appKeys = null;
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);

        } catch (NotAuthenticatedException ex) {
            throw new ProfileException("Authentication required to perform this action", ex);
        }

        try {
            // Without the key query this path lists the key names; ApplicationProfile adds
            // ?key={key} to the same path to read a single value.
            String strServiceURL = Settings.getProfileApplicationBaseURL() + "/self/users/me";
            SyncroRestService service = new SyncroRestService(strServiceURL);
            service.addHeader("authorization", authorization);

            ServiceResponse response = service.executeResponse(SyncroRestService.GET);
            if (response.getResponseCode() == SyncroRestService.HTTP_OK) {            
                appKeys = response.getJson();

                appProfile = new ApplicationProfile();
                // The response must hold a "key" array of key names. getKeysFromProfile then
                // fetches each value with its own authenticated GET, so the number of requests
                // grows with the number of keys, and one failed lookup fails the whole call.
                appProfile.getKeysFromProfile(appKeys);

            } else {               
                Utils.errorMessage(response);
            }
        } catch (RestException e) {
            throw new ProfileException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ProfileException("Invalid format for application profile response obtained from service", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProfileException("Error to perform this action", e);
        }
        return appProfile;
    }
}
