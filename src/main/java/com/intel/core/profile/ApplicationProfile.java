package com.intel.core.profile;

import com.intel.api.Intel;
import com.intel.common.Logger;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.ProfileException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to manage data of application profile.
 */
public class ApplicationProfile {
    private Map<String, String> appProfileKeys = new HashMap<String, String>();

    /**
     * @return
     *            Map with application profile keys pairs. 
     */
    public Map<String, String> getKeys() {
        return appProfileKeys;
    }


    /**
     * @param keys
     *            Map with application profile keys pairs.
     */
    private void setKeys(Map<String, String> keys) {
        this.appProfileKeys = keys;
    }
    
    
    /**
     * Add a key to the application profile.
     * 
     * @param key
     *            Key name to add.
     * @param value
     *            Value of the key to add.
     * @throws ProfileException
     *             Validation error.
     */
    public void addKey(String key, String value) throws ProfileException {
        // The remote call runs first; the local map is changed only if it returns without
        // throwing, so a failed request leaves the map as it was.
        this.keyManager(key, value, SyncroRestService.POST);
        this.appProfileKeys.put(key, value);
    }


    /**
     * Update a key from the application profile.
     * 
     * @param key
     *            Key name to update.
     * @param value
     *            Value to update in the key to update.
     * @throws ProfileException
     *             Validation error.            
     */
    public void updateKey(String key, String value) throws ProfileException {
        this.keyManager(key, value, SyncroRestService.PUT);
        this.appProfileKeys.put(key, value);
    }


    /**
     * Delete a key from the application profile.
     * 
     * @param key
     *            Key name to delete.
     * @throws ProfileException
     *            Validation error.
     */
    public void deleteKey(String key) throws ProfileException {
        this.keyManager(key, null, SyncroRestService.DELETE);
        this.appProfileKeys.remove(key);
    }


    /**
     * Get a key value from the application profile.
     * 
     * @param key
     *            Key name to get from the application profile.
     * @return Value of the key to get.  
     * @throws ProfileException
     *             Validation error.           
     */
    public String getValue(String key) throws ProfileException {
        return this.keyManager(key, null, SyncroRestService.GET);
    }


    /**
     * Private method used to manage application profile keys.
     * The operation is a SyncroRestService request kind: GET reads, POST adds, PUT updates,
     * DELETE removes.
     */
    private String keyManager(String key, String value, int operation) throws ProfileException {
        String result = null;
        String authorization = "";
        try {
            // Only a three-legged token is accepted; a missing session becomes a ProfileException
            // before any request is built, so no call goes out unauthenticated.
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new ProfileException("Authentication required to perform this action", ex);
        }

        try {
            String strServiceURL = Settings.getProfileApplicationBaseURL() + "/self/users/me?key={key}";

            SyncroRestService service = new SyncroRestService(strServiceURL);
            service.addHeader("authorization", authorization);
            service.addNamedParam("key", key);

            // Only add and update send a body; a null value is sent as an empty string rather than
            // left out, so the service always receives a value parameter.
            if (operation == SyncroRestService.PUT || operation == SyncroRestService.POST) {
                service.addParam("value", value != null ? value : "");
                service.addHeader("content_type", "text/plain");
            }

            ServiceResponse response = service.executeResponse(operation);
           
            // On a non-200 status Utils.errorMessage throws, and the caller gets a ProfileException.
            if (response.getResponseCode() != SyncroRestService.HTTP_OK) {
                Utils.errorMessage(response);
                
            } else if (operation == SyncroRestService.GET) {
                // The value is the whole response JSON rendered as text, not a single field pulled
                // out of it.
                result = response.getJson().toString();              
            }
        } catch (RestException e) {
            throw new ProfileException(e);           
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProfileException("Error to perform this action", e);
        }

        return result;
    }


    /**
     * Get application profile keys from profile and set them.
     * 
     * @throws ProfileException
     *              Validation error.
     */
    public void getKeysFromProfile(JSONObject appKeys) throws ProfileException {
        try {
            // Expects a "key" array of key names; each name costs one extra request through
            // getValue, so n keys means n round trips.
            JSONArray keyNames = appKeys.getJSONArray("key");

            String key = null;
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < keyNames.length(); i++) {
                key = keyNames.getString(i);
                map.put(key, this.getValue(key));
            }
            // The map is replaced only after every value has been fetched; any failure leaves the
            // previous map in place.
            this.setKeys(map);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            e.printStackTrace();
            throw new ProfileException("Error to perform this action", e);
        }
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApplicationProfile [Keys=");

        StringBuffer profiles = new StringBuffer();
        String key = null;
        Set<String> keys = appProfileKeys.keySet();
        
        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
            key = it.next();
            // Entries are written with no separator between them, in HashMap iteration order.
            profiles.append("key: " + key + " value: " + appProfileKeys.get(key));
        }

        builder.append(profiles);
        builder.append("]");
        return builder.toString();
    }
}
