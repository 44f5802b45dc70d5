package com.intel.api;

import android.content.Context;

import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.Callback;
import com.intel.core.auth.Auth;
import com.intel.core.auth.LogoutCallback;
import com.intel.exception.ConnectionException;
import com.intel.exception.NotAuthenticatedException;

import org.json.JSONObject;

/**
 * Entry point for sign-in, token access and token refresh. Most methods take an Android Context
 * and report results through a Callback rather than a return value.
 */
public interface AuthAPI {

    /**
     * Takes the environment and client credentials up front so that the short login overload can
     * be used afterwards.
     */
    void init(Context context, Settings.Environment env, String clientId, String clientSecret, String scope, Callback onInitialized);

    /**
     * Full login that carries its own environment, credentials and scope, for callers that never
     * called init.
     */
    void login(Context context, Settings.Environment env, String locale, String clientId, String clientSecret, String scope, Auth.Provider provider, String redirectUri, Auth.Action action, Callback onLogin);

    /**
     * Short login form. It relies on the environment and credentials supplied earlier through init
     * or the full login.
     */
    void login(Context context, Auth.Provider provider, String redirectUri, Auth.Action action, Callback onLogin);

    /**
     * Ends the session and reports completion through the LogoutCallback.
     */
    void logout(Context context, LogoutCallback onLogout);

    /**
     * Provide program access to an access token information for the current user. If the current user has no valid access Token,
     * then throw NotAuthenticatedException
     *
     * @param type the Authentication Type requested
     * @return the AccessToken object
     */
    AccessToken getAccessToken(AccessToken.AuthenticationType type) throws NotAuthenticatedException, ConnectionException;

    /**
     * Status of call back
     * onSuccess returns the AccessToken object
     * onFail access token doesn't specified in JSONObject
     *
     * @param context
     * @param callback
     */
    void getAccessToken(Context context, Callback callback);

    /**
     * Gives the value of an Authorization header ("Bearer " followed by the token) for the
     * requested authentication type. If there is no valid access token of that type, then throw
     * NotAuthenticatedException
     *
     * @param type the Authentication Type requested
     * @return the Authorization header value
     */
    String getAuthorization(AccessToken.AuthenticationType type) throws NotAuthenticatedException;

    /**
     * Provide program access to info about the validity status of user authorization to Auth for the current Intel developer application
     */

    Boolean isAppAuthorized();

    /**
     * Provide program access to info about the validity status of user authorization to Auth for the current Intel developer application
     *
     * @param context
     */
    Boolean isLoggedIn(Context context);

    /**
     * Provide program access to request a new accessToken given the expired accessToken
     * Status of call back
     * onSuccess returns JSONObject with the full data of AccessToken
     * onFail if something got wrong JsonObject contains "ERROR" property
     *
     * @param context
     * @param callback callback receiving the new token
     */
    void refreshToken(Context context, Callback callback);

    /**
     * Provide program access to request an application instance id
     * Status of call back
     * onSuccess returns JSONObject with the full data of ApplicationInstance
     * onFail if something got wrong JsonObject contains "ERROR" property
     *
     * @param context
     * @param callback
     */
    void getApplicationInstance(Context context, Callback callback);

    /**
     * Provide program access to get info about the validity of the current user's accessToken to Auth for the current Intel developer application.
     * The returned JSON object includes: isValid, freshness, secondsRemaining, scopes
     * Status of call back
     * onSuccess returns JSONObject with the full data about the validity of the current user's accessToken to Auth for the current developer application
     * onFail if something got wrong JsonObject contains "ERROR" property
     *
     * @param context
     * @param callback
     */
    void getTokenInfo(Context context, Callback callback);

    /**
     * Stores a token given as JSON under the given authentication type, then signals through
     * onSuccess.
     */
    void setAccessToken(AccessToken.AuthenticationType type, JSONObject accessToken, Callback callback);

    /**
     * Fetches the token issued by the given external provider for the signed-in user.
     */
    void getSocialToken(Context context, Auth.Provider provider, Callback callback);
}
