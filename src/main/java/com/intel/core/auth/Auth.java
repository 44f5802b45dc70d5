/*
 * Gets, stores and refreshes OAuth-style access tokens for an app and its signed-in user, kept in
 * a shared Storage under keys with the suffix "_app" for the client-credentials (two-legged) token
 * and "_user" for the user (three-legged) token. init checks the stored client credentials: it
 * runs the client-credentials grant on a first call, logs out and then runs it when the
 * credentials change, and otherwise reuses the app token or refreshes it. login checks the
 * manifest and starts a login activity with the credentials as extras. Asynchronous calls go
 * through Service, whose Handler gets a ServiceResponse and reports to a Callback; setAccessToken
 * and storeTokenData save a result together with an absolute expiry time that isTokenExpired
 * compares to the clock. The static storage field is shared, and init, login, logout or isLoggedIn
 * must open it before getAccessToken(type), isAppAuthorized or refreshToken can use it.
 */
package com.intel.core.auth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.intel.api.AuthAPI;
import com.intel.api.Intel;
import com.intel.common.Error;
import com.intel.common.Logger;
import com.intel.common.Settings;
import com.intel.common.Settings.Environment;
import com.intel.core.AccessToken;
import com.intel.core.AccessToken.AuthenticationType;
import com.intel.core.Callback;
import com.intel.exception.ConnectionException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.DeviceStateReceiver;
import com.intel.internal.communication.Service;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.internal.storage.Storage;
import com.intel.util.Utils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles application authorization and user login.
 */
public final class Auth implements AuthAPI {
	
    /**
     * The lowercase text comes out through toString; login sends it as the "action" extra and uses
     * "signin" when no action is given.
     */
    public enum Action { 
        SIGN_IN ("signin"), 
        CREATE ("create");
        
        private final String text;
        
        private Action (String text) {
            this.text = text;
        }
        @Override
        public String toString () {
            return this.text;
        }
    };
	
	/**
	 * Parcelled by ordinal: writeToParcel writes ordinal() and createFromParcel indexes values()
	 * with it, so YAHOO travels as 3 and reads back as values()[3]. Reordering or inserting
	 * constants changes what parcelled values turn into.
	 */
	public static enum Provider implements Parcelable {

		INTEL,
		GOOGLE,
		FACEBOOK,
		YAHOO;
		
		public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
            public Provider createFromParcel(Parcel in) {
                return Provider.values()[in.readInt()];
            }

            @Override
            public Provider[] newArray(int size) {
                return new Provider[size];
            }
        };
        
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
 	}
	
	/**
	 * The last Context given to init, the long login or isLoggedIn; getAccessToken(type) needs it
	 * to be non-null before it will check login state and refresh synchronously.
	 */
	private Context appContext;
	/**
	 * Static, so every instance shares it; it stays null until a method opens it through
	 * Storage.getInstance, and the getters that don't reopen it throw or fail while it is null.
	 */
	private static Storage storage = null;
	/**
	 * Set by the long login only after its parameter checks pass, and read back through
	 * getLoginCallback.
	 */
	private Callback loginCallback = null;
	/**
	 * Volatile so that a value written on another thread through setLostConnection is seen by the
	 * wait loop in getAccessToken(type); a successful refresh3LToken sets it back to false.
	 */
	private volatile boolean lostConnection = false;
	/**
	 * Created and registered once, on the application context, by the first login that passes the
	 * manifest checks.
	 */
	private DeviceStateReceiver deviceStateReceiver = null;
	/**
	 * Upper limit, in seconds, on how long getAccessToken(type) waits while lostConnection stays
	 * true; the loop sleeps one second per pass.
	 */
	private static final int MAX_SECONDS_LOST_CONNECTION = 120; 
	
	  /**
	   * Synchronously returns the login callback.
	   * @return the login callback
	   */
	public synchronized Callback getLoginCallback() {
		return loginCallback;
	}

	/**
	 * Not synchronized; it relies on the field being volatile so that the blocked
	 * getAccessToken(type) sees the change.
	 */
	public void setLostConnection(boolean state){
		lostConnection = state;
	}
	
	/**
	 * The environment is saved before the credentials are checked, so a call with invalid
	 * credentials still switches the environment. Each of clientId, clientSecret and scope must be
	 * non-null and non-empty.
	 */
	public synchronized void init(final Context appContext, final Environment environment, final String clientId, final String clientSecret, final String scope, final Callback callback){
		this.appContext = appContext;
		
        // Instantiate storage
        Auth.storage = Storage.getInstance(appContext);
        
        if(storage == null) {
        	callback.onFail(new Error("Error trying to open application storage."));
        	return;
        }

		if(environment != null) {
			Settings.setEnvironment(environment);
			storage.setItem("environment", environment.toString());
		}
		
		if(clientId == null || clientSecret == null || scope == null || 
				clientId.length() == 0 || clientSecret.length() == 0 || scope.length() == 0) {
			callback.onFail(new Error(Error.Code.INVALID_PARAMETER, "The clientId, secretId and scope attributes are required."));
			return;
		}
		
		String storedClientId = storage.getItemString("client_id");
    	String storedClientSecret = storage.getItemString("client_secret");
    	String storedScope = storage.getItemString("scope");

    	// With none of the three stored this is a first call, so a new app token is fetched. If
    	// any stored value is missing or differs (for example, stored scope "a" but "b" passed),
    	// logout clears the tokens first and the new credentials are fetched in its success
    	// callback. If all three match, the stored app token is reused unless it has expired.
    	if(storedClientId == null && storedClientSecret == null && storedScope == null) {
    		oauth2(appContext, clientId, clientSecret, scope, callback);
    	} else if(!(storedClientId != null && storedClientId.equals(clientId) &&
    			storedClientSecret != null && storedClientSecret.equals(clientSecret) && 
    			storedScope != null && storedScope.equals(scope))) {
    		logout(appContext, new LogoutCallback(){
				@Override
				public void onSuccess() {
					oauth2(appContext, clientId, clientSecret, scope, callback);
				}
				@Override
				public void onFail(Error error) {
					callback.onFail(error);
				}
    		});
    	} else{
    		refreshToken(AccessToken.AuthenticationType.TWO_LEGGED,appContext,callback);
    	}
	}
	
	/**
	 * For an expired token, TWO_LEGGED runs the client-credentials grant again with the stored
	 * credentials, and any other type uses the user refresh token. A token that is still valid is
	 * read back from storage without a network call. isTokenExpired counts a missing expiry as
	 * expired.
	 */
	private void refreshToken(AccessToken.AuthenticationType authenticationType, Context appContext,	Callback callback) {
		
    	if(isTokenExpired(authenticationType)){
    		if(authenticationType == AccessToken.AuthenticationType.TWO_LEGGED){
    			String clientId = storage.getItemString("client_id");
    	    	String clientSecret = storage.getItemString("client_secret");
    	    	String scope = storage.getItemString("scope");
    			oauth2(appContext, clientId, clientSecret, scope, callback);
    		}else{
    			refresh3LToken(appContext, callback);
    		}
    	}	else {
    		returnStoredTokenData(callback, authenticationType);							
    	}
	}
	
	/**
	 * Rebuilds the token from the keys with the matching suffix, with no null checks. expires_in
	 * is the lifetime stored at issue time, not the time remaining.
	 */
	private void returnStoredTokenData(Callback callback,  AccessToken.AuthenticationType authenticationType) {
		String typeId = "_app";
		
		if(authenticationType == AccessToken.AuthenticationType.THREE_LEGGED
				) {
			typeId = "_user";
		}
		
        AccessToken accessToken = new AccessToken();
        accessToken.setAuthenticationType(authenticationType);
        accessToken.setExpiresIn(storage.getItemInt("expires_in" + typeId));
        accessToken.setRefreshToken(storage.getItemString("refresh_token" + typeId));
        accessToken.setTokenType(storage.getItemString("type" + typeId));
        accessToken.setToken(storage.getItemString("token" + typeId));
        callback.onSuccess(accessToken);
	}

	/**
	 * Sends a GET to the auth URL with the client_credentials grant. The client id, secret and
	 * scope are written to storage only after a 200 reply, so a failed request leaves earlier
	 * credentials in place. On a non-200 reply the callback gets onFail only when
	 * Utils.errorMessage throws.
	 */
	private void oauth2(final Context appContext, final String clientId, 
			final String clientSecret, final String scope, final Callback callback){
		
		Service service = new Service(
				new Handler() {
					public void handleMessage(Message msg) {
						try{
							ServiceResponse response = (ServiceResponse) msg.obj;
							
							if(response.getResponseCode() == SyncroRestService.HTTP_OK) {
								// The token fields sit two levels down, under OAuth20 and then
								// access_token; a missing level throws JSONException, which the
								// outer catch reports as INTERNAL_ERROR.
								JSONObject json = response.getJson().getJSONObject("OAuth20").getJSONObject("access_token");
								Logger.debug("json received");
            			        Auth.storage.setItem("client_id", clientId);
            			        Auth.storage.setItem("client_secret", clientSecret);
            			        Auth.storage.setItem("scope", scope);
                			    
            			        setAccessToken(AuthenticationType.TWO_LEGGED,json, callback);
							} else {
								try{
									Utils.errorMessage(response);
								} catch (Exception e) {		
									callback.onFail(new Error(e.getMessage()));	
								}
							}
						}catch(Exception e) {
							callback.onFail(new Error(Error.Code.INTERNAL_ERROR, "Error trying to obtain or save two legged token"));
							e.printStackTrace();
							Logger.debug("Error " + e.getMessage());
						}
					}
				}, 
				appContext,
				Settings.getAuthURL(),
				Service.GET 
		);
		service.addParam("client_id", clientId);
		service.addParam("client_secret", clientSecret);
		service.addParam("scope", scope);
		service.addParam("grant_type", "client_credentials");
		service.execute();
	}
	
        /**
         * The absolute expiry is now in milliseconds plus expiresIn seconds times 1000. For
         * example, expiresIn 3600 at now = 1,000,000 ms gives 4,600,000, stored as the string
         * "4600000". A null storage throws, and setAccessToken turns that into an INTERNAL_ERROR.
         */
        private void storeTokenData(AccessToken accessToken) throws Exception {
                if(storage != null) {
                
                    Long tokenExpirationDate = new Date().getTime() + (accessToken.getExpiresIn() * 1000);
                    String typeId = "_app";
                    
                    if(accessToken.getAuthenticationType() == AccessToken.AuthenticationType.THREE_LEGGED) {
                        typeId = "_user";
                    }
                    
                    storage.setItem("token" + typeId, accessToken.getToken());
                    storage.setItem("refresh_token" + typeId, accessToken.getRefreshToken());
                    storage.setItem("expires_in" + typeId, accessToken.getExpiresIn().intValue());
                    storage.setItem("type" + typeId, accessToken.getTokenType());
                    storage.setItem("token_expiration" + typeId, String.valueOf(tokenExpirationDate));
                    // isLoggedIn reads authentication_type to tell whether a user is signed in, so
                    // only a user token sets it.
                    if (typeId.equals("_user")) {
                        storage.setItem("authentication_type", accessToken.getAuthenticationType().toString());
                    }
                } else {
                        throw new Exception("Error trying to store TokenData");
                }
        }
	
	/**
	 * Needs client_id, client_secret and scope saved by an earlier init or login. It passes them
	 * on with a null environment and locale, so the locale comes from storage or the device.
	 */
	@Override
	public synchronized void login(final Context appContext, final Provider provider,
			final String redirectUri,final Action action, Callback callback) {
		
        storage = Storage.getInstance(appContext);
        
        if(storage == null) {
        	callback.onFail(new Error("Error trying to open application storage."));
        	return;
        }
        
        String storedClientId = storage.getItemString("client_id");
    	String storedClientSecret = storage.getItemString("client_secret");
    	String storedScope = storage.getItemString("scope");

    	if(storedClientId == null || storedClientSecret == null || storedScope == null) {
    		callback.onFail(new Error(Error.Code.NO_TOKEN, "Unable to get clientId, secret and scope. Did you execute init first?"));
    		return;
    	}
    	Intel.auth.login(appContext,null,null,storedClientId,storedClientSecret,storedScope,provider,redirectUri,action,callback);		
	}

	@Override
	public synchronized void login(final Context appContextParam, final Environment environment, final String locale,final String clientId, final String clientSecret,
			final String scope, final Provider provider, final String redirectUri, final Action action, final Callback callback) {
		
		// The field is assigned before Storage.getInstance, which reads the field, so storage is
		// opened from this call's context.
		this.appContext = appContextParam;
		
        storage = Storage.getInstance(appContext);

        // Store the environment
		if(environment != null) {
			Settings.setEnvironment(environment);
			// The environment is saved only when storage opened; Settings is updated either way.
			if(storage != null) storage.setItem("environment", environment.toString());
		}
		
		if(appContext == null || clientId == null || clientId.length() == 0 || clientSecret == null || clientSecret.length() == 0 || scope == null || scope.length() == 0) {
			Logger.debug("Empty parameters in login method");
			callback.onFail(new Error(Error.Code.INVALID_PARAMETER, "Parameters should not be empty"));
			return;
			
		}
				
		// Set only after validation, so a rejected call leaves the previous callback in place.
		loginCallback = callback;
		
        if(storage != null) {
                // Scope is not written here; oauth2 writes it after a successful grant, and the
                // short login needs it.
                storage.setItem("client_id", clientId);
                storage.setItem("client_secret", clientSecret);
                Locale current = appContext.getResources().getConfiguration().locale;
                String chosenLocale = locale; 
                // Locale order: the explicit argument, then the locale saved by an earlier login,
                // then the device language and country such as "fr-FR", then "en-US". The choice
                // is saved so later calls with a null locale reuse it.
                if(locale == null){
                	if(storage.getItemString("locale") != null)
                		chosenLocale = storage.getItemString("locale");
                	else if(current != null)
                		chosenLocale = current.getLanguage()+"-"+current.getCountry();
                	else
                		chosenLocale = "en-US";
                }
                storage.setItem("locale", chosenLocale);
                
                Boolean haveLoginActivity = false;
                Boolean haveService = false;
                String packName = appContext.getPackageName();
                String className = "com.intel.core.ui.LoginActivity";
                String serviceName = "com.intel.internal.communication.ExecuteRequest";
                
                try{
					// Activities and services are requested together so that one package lookup
					// can check both manifest declarations. Any exception here ends in the catch
					// below with a package-read error.
					PackageInfo packInfo = appContext.getPackageManager()
							  .getPackageInfo(packName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
					ActivityInfo[] acts =  packInfo.activities;
					for(ActivityInfo c : acts ){
						if (c.name.equals(className)) {
							Logger.debug("LoginActivity found on AndroidManifest.xml");
							haveLoginActivity = true;
							break;
						}
					}
					if(!haveLoginActivity){
						// storageCleanUp removes tokens but keeps client_id and client_secret,
						// which were written just above.
						storageCleanUp();
						Logger.debug("No LoginActivity declared on AndroidManifest.xml!");
						callback.onFail(new Error("LoginActivity not found, did you declared it on AndroidManifest.xml?"));
						return;
					}

					
					// services can be null when the manifest declares none, which leaves
					// haveService false and fails the login.
					if(packInfo.services!=null){
						ServiceInfo[] serviceList = packInfo.services;
						for (ServiceInfo sItem : serviceList) {
							if (sItem.name.equals(serviceName)) {
								Logger.debug("ExecuteRequest found on AndroidManifest.xml");
								haveService= true;
								break;
							}
						}
					}
					if(!haveService){
						storageCleanUp();
						Logger.debug("No Service ExecuteRequest declared on AndroidManifest.xml!");
						callback.onFail(new Error("Service ExecuteRequest not found, did you declared it on AndroidManifest.xml?"));
						return;
					}
					
        	    	// Watches connectivity changes from the first login on, with one receiver.
        	    	if(deviceStateReceiver == null) {
        	    		IntentFilter stateFilter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        	    		deviceStateReceiver=new DeviceStateReceiver();
        	    		appContext.getApplicationContext().registerReceiver(deviceStateReceiver, stateFilter);
        	    	}

                } catch (Exception e) {
        			e.printStackTrace();
					storageCleanUp();
					callback.onFail(new Error("Error trying to read application package. Check context parameter passed on login method."));
					return;
				}
				try {
					Intent in = new Intent();
					in.setClassName(packName, className);
					// FLAG_ACTIVITY_NEW_TASK is required by the platform to start an activity from
					// a Context that is not an Activity, such as the application context.
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					
					in.putExtra("client_id", clientId);
					in.putExtra("client_secret", clientSecret);
					in.putExtra("scope", scope);
					in.putExtra("locale", chosenLocale);
					// The activity gets the credentials, the chosen locale and the action text; a
					// null action sends "signin".
					in.putExtra("action", action == null ? "signin" : action.toString());
					
					if(provider != null) {
						// The provider goes in as the lowercase constant name and is left out
						// entirely when null; redirect_uri is added even when null.
						in.putExtra("provider", provider.toString().toLowerCase());
					}
					
					in.putExtra("redirect_uri", redirectUri);
					
					appContext.startActivity(in);
					
				} catch (Exception e) {
					storageCleanUp();
					callback.onFail(new Error("Error trying to open login popup"));
				}
        } else {
        	callback.onFail(new Error("Error trying to open application storage."));
        }
	}
	
	/**
	 * Reopens storage from the given context. Without a stored client_id nothing is registered
	 * with the server, so local tokens are just cleared and success is reported.
	 */
	@Override
	public synchronized void logout(final Context appContext, final LogoutCallback callBack) {
		// Instantiate storage
        Auth.storage = Storage.getInstance(appContext);
        
        if(storage == null) {
        	callBack.onFail(new Error(Error.Code.NO_TOKEN, "You must Authorize your application or Log in your user."));
    		return;
        }
        
        String clientID = storage.getItemString("client_id");
        
        if(clientID == null) {
        	storageCleanUp();
        	callBack.onSuccess();
        	return;
        }
        
		// GET to the logout URL, identified only by clientIdentifier. Local tokens are cleared on
		// a 200, when Utils.errorMessage throws, and on any other exception, so those outcomes all
		// end signed out locally.
		Service service = new Service(
				new Handler() {
					public void handleMessage(Message msg) {
						try{
							ServiceResponse response = (ServiceResponse) msg.obj;
							if(response.getResponseCode() == SyncroRestService.HTTP_OK) {
								storageCleanUp();
								callBack.onSuccess();

							} else {
								try{
									Utils.errorMessage(response);
								} catch (Exception e) {
									storageCleanUp();
									callBack.onFail(new Error(Error.Code.INTERNAL_ERROR, e.getMessage()));
								}
							}
						}catch(Exception e) {
							e.printStackTrace();
							storageCleanUp();
							callBack.onFail(new Error(Error.Code.INTERNAL_ERROR, "Error trying to logout"));
						}
					}
				}, 
				appContext,
				Settings.getLogoutURL(),
				Service.GET 
		);
		service.addParam("clientIdentifier", clientID);
		service.execute();
	}
	
	/**
	 * Removes both tokens, their expiries, authentication_type and user_id, but keeps client_id,
	 * client_secret, scope, locale and environment. After this, isLoggedIn and isAppAuthorized
	 * return false, while init still finds the stored credentials. storage must already be open.
	 */
	public void storageCleanUp(){
		storage.unset("token_user");
		storage.unset("refresh_token_user");
		storage.unset("expires_in_user");
		storage.unset("type_user");
		storage.unset("token_app");
		storage.unset("refresh_token_app");
		storage.unset("expires_in_app"); 
		storage.unset("type_app");
		storage.unset("authentication_type");
        storage.unset("user_id");
        storage.unset("token_expiration_user");
        storage.unset("token_expiration_app");
	}
	
	/**
	 * Blocking variant that throws instead of calling back. A null authenticationType reads the
	 * "_app" keys but always ends in NotAuthenticatedException.
	 */
	@Override
	public synchronized AccessToken getAccessToken(final AuthenticationType authenticationType) throws NotAuthenticatedException, ConnectionException {
		String typeId = "_app";
		
		if(storage == null){
			throw new NotAuthenticatedException();
		}
		
		if(authenticationType != null && authenticationType.equals(AccessToken.AuthenticationType.THREE_LEGGED)) {
			typeId = "_user";
			// A logged-in user with an expired token gets a synchronous refresh whose result is
			// returned as is, which is null if the refresh failed; this skips the connection wait
			// below.
			if(appContext!=null && isLoggedIn(appContext) && isTokenExpired(authenticationType)){
				return refreshTokenSync();
			}
		}

		// Example: if lostConnection stays true, the counter reaches 120 after 120 one-second
		// sleeps, the loop breaks and ConnectionException is thrown; if it turns false after 5
		// seconds, the stored token is read. An interrupted sleep does not advance the counter.
		int secondsTaken=0;
		while(lostConnection){
			try {
				Thread.sleep(1000);
				if(++secondsTaken==MAX_SECONDS_LOST_CONNECTION) break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(secondsTaken == MAX_SECONDS_LOST_CONNECTION){
			throw new ConnectionException("Error to connect with the server.");
		}
		
		String token = storage.getItemString("token" + typeId);
		String refreshToken = storage.getItemString("refresh_token" + typeId);
		String expiresIn = storage.getItemString("expires_in" + typeId);
		String type = storage.getItemString("type" + typeId);
		
		Logger.debug("token " + (token != null ? "present" : "null"));
		Logger.debug("refreshToken " + (refreshToken != null ? "present" : "null"));
		Logger.debug("expiresIn " + expiresIn);
		Logger.debug("type " + type);
		Logger.debug("tag " + typeId);

		// Any missing stored field means no complete token of this type was saved, for example
		// after storageCleanUp.
		if(token == null || refreshToken == null || expiresIn == null || type == null || authenticationType == null)
			throw new NotAuthenticatedException();
		
		AccessToken accessToken = new AccessToken();
		accessToken.setToken(token);
		accessToken.setRefreshToken(refreshToken);
		// Integer.valueOf throws NumberFormatException if the stored text is not an integer; that
		// exception is not in the throws clause.
		accessToken.setExpiresIn(Integer.valueOf(expiresIn));
		accessToken.setTokenType(type);
		accessToken.setAuthenticationType(authenticationType);

		return accessToken;
	}
	
	/**
	 * Does the same refresh_token grant as refresh3LToken, but as a blocking POST on the calling
	 * thread. It returns null on a non-200 reply or any exception, logging the message only, and
	 * it stores the new token before returning it.
	 */
	private AccessToken refreshTokenSync(){
		AccessToken accessToken = null;
		String refreshToken = storage.getItemString("refresh_token_user");
		String clientId = storage.getItemString("client_id");
		String clientSecret = storage.getItemString("client_secret");
		SyncroRestService oauthService = new SyncroRestService(Settings.getRefreshTokenURL());
		oauthService.addHeader("Content-Type", "application/x-www-form-urlencoded");
		oauthService.addParam("refresh_token", refreshToken);
		oauthService.addParam("client_id", clientId);
		oauthService.addParam("client_secret", clientSecret);
		oauthService.addParam("grant_type", "refresh_token");
		try {
			ServiceResponse response = oauthService.executeResponse(SyncroRestService.POST);
			if(response.getResponseCode() == SyncroRestService.HTTP_OK) {
				accessToken = new AccessToken(AuthenticationType.THREE_LEGGED, response.getJson());
				storeTokenData(accessToken);
			} else {
				Utils.errorMessage(response);
				
			}
		} catch (Exception e) {

			Logger.error(e.getMessage());
		}
		return accessToken;
	}

	/**
	 * Reports the stored user token; if a user is logged in and the token has expired, it reports
	 * the refreshed token instead.
	 */
	@Override
	public synchronized void getAccessToken(Context appContext, Callback callback) {

    	AccessToken accessToken = null;
    	
        // Instantiate storage
        Auth.storage = Storage.getInstance(appContext);
        
        // Reads only the "_user" keys and authentication_type, which only a user token sets, so a
        // device holding just an app token gets NO_TOKEN.
        if(storage != null) {
	    	String token = storage.getItemString("token_user");
	    	String refreshToken = storage.getItemString("refresh_token_user");
	    	String expiresIn = storage.getItemString("expires_in_user");
	    	String type = storage.getItemString("type_user");
	    	String authenticationType = storage.getItemString("authentication_type");
	    	
	    	if(token == null || refreshToken == null || expiresIn == null || type == null || authenticationType == null) {
	    		callback.onFail(new Error(Error.Code.NO_TOKEN, "No token available, please call login"));
	    	} else {
	    		accessToken = new AccessToken();
	    		accessToken.setToken(token);
	    		accessToken.setRefreshToken(refreshToken);
	    		accessToken.setExpiresIn(Integer.valueOf(expiresIn));
	    		accessToken.setTokenType(type);
	    		accessToken.setAuthenticationType(AccessToken.AuthenticationType.valueOf(authenticationType));
	    		// When the token has expired, the refresh answers the callback with the new token,
	    		// and the return stops the stale token from also being reported.
	    		if(isLoggedIn(appContext)){
	    			try {
						if(isTokenExpired(accessToken.getAuthenticationType())){
							refresh3LToken(appContext, callback);
							return;
		    			}
					} catch (Exception e) {
						callback.onFail(new Error(e.getMessage()));
					}
	    		}
	    		callback.onSuccess(accessToken);
	    	}
        } else {
        	callback.onFail(new Error(Error.Code.NO_TOKEN, "Tokens not available. Please, you need to invoke the init or login methods previously"));
        }
    }
	
	/**
	 * A missing expiry counts as expired, so a token saved without one is always refreshed; text
	 * that won't parse ends in the catch and counts as not expired. Example: stored "5000" with
	 * now 6000 is expired, while now 5000 is not, since the test is strictly greater.
	 */
	private boolean isTokenExpired(AccessToken.AuthenticationType authenticationType) {
		try {
			
			String tokenExpirationDate = null;
			
			if(authenticationType == AccessToken.AuthenticationType.THREE_LEGGED) { 			
				tokenExpirationDate = storage.getItemString("token_expiration_user");
			} else {				
				tokenExpirationDate = storage.getItemString("token_expiration_app");
			}
			
			if(tokenExpirationDate == null) {
				return true;
			} else {
				Long expDate = Long.parseLong(tokenExpirationDate);
				Long currentDate = new Date().getTime();
				return (currentDate > expDate);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e.getMessage());
		}
		
		return false;
	}

	/**
	 * All three stored values are required; a missing one fails at once with NO_TOKEN, without a
	 * request.
	 */
	private void refresh3LToken(final Context appContext, final Callback callback) {
		String refreshToken = storage.getItemString("refresh_token_user");
		String clientId = storage.getItemString("client_id");
		String clientSecret = storage.getItemString("client_secret");
		
		Logger.debug("refresh3LToken ");
		Logger.debug("refreshToken " + (refreshToken != null ? "present" : "null"));
		Logger.debug("clientId " + clientId);
		Logger.debug("clientSecret " + (clientSecret != null ? "present" : "null"));
		
		if(refreshToken == null || clientId == null || clientSecret == null) {			
			callback.onFail(new Error(Error.Code.NO_TOKEN, "Tokens not available. Please, you need to invoke the init or login methods previously"));
			return;
		}
		
		Service service = new Service(
				new Handler() {
					public void handleMessage(Message msg) {
						try{
							ServiceResponse response = (ServiceResponse) msg.obj;
							if(response != null && response.getResponseCode() == SyncroRestService.HTTP_OK) {
								// A successful refresh shows the server is reachable, so waiting
								// getAccessToken(type) calls are released.
								lostConnection = false;
								setAccessToken(AuthenticationType.THREE_LEGGED, response.getJson(), callback);
							} else {
								try{
									Utils.errorMessage(response);
								} catch (Exception e) {		
									callback.onFail(new Error(e.getMessage()));
								}
							}
						}catch(Exception e) {
							e.printStackTrace();							
							callback.onFail(new Error(Error.Code.NO_TOKEN, "No token available, please call login"));
						}
					}
				}, 
				appContext,
				Settings.getRefreshTokenURL(),
				Service.POST 
		);
		service.addHeader("Content-Type", "application/x-www-form-urlencoded");
		service.addParam("refresh_token", refreshToken);
		service.addParam("client_id", clientId);
		service.addParam("client_secret", clientSecret);
		service.addParam("grant_type", "refresh_token");
		service.execute();
	}

	@Override
	public synchronized Boolean isAppAuthorized() {
		// Only checks that an app token exists, not whether it has expired; false until some
		// method has opened storage.
		if(storage != null) {
			return storage.getItemString("token_app") != null;
		}
		return false;
	}

	@Override
	public synchronized Boolean isLoggedIn(Context appContext) {
		
		// Also records the context that getAccessToken(type) uses later.
		this.appContext = appContext;
		boolean openedStorage = false;
		
		if(Auth.storage == null){
			openedStorage = true;
			Auth.storage = Storage.getInstance(appContext);
		}
		if(Auth.storage != null) {
			String environment = storage.getItemString("environment");
			
			// The saved environment is restored into Settings only when this call opened storage
			// itself, which lets a restarted process that calls isLoggedIn first reach the same
			// servers as before.
			if(openedStorage && environment != null){
				Settings.setEnvironment(Settings.Environment.valueOf(environment));
			}
			
	        String authenticationType = storage.getItemString("authentication_type");
	        
	        if(authenticationType != null) {
	        	AuthenticationType type = AccessToken.AuthenticationType.valueOf(authenticationType);	        	
	            // Logged in means authentication_type is THREE_LEGGED; storeTokenData writes that
	            // key only for user tokens.
	            if(type.equals(AccessToken.AuthenticationType.THREE_LEGGED)) {
	                return true;
	            }
	        }
		}
		return false;
	}

	@Override
	public synchronized void refreshToken(final Context appContext, final Callback callback) {
		
		// Does not reopen storage, so it needs an earlier call to have opened it. The user token
		// is preferred; with only an app token the client-credentials grant runs again, with the
		// stored scope.
		if(storage != null) {
			if(isLoggedIn(appContext)) {
	            refresh3LToken(appContext, callback);
			} else if(isAppAuthorized()) {
				String clientId = storage.getItemString("client_id");
		    	String clientSecret = storage.getItemString("client_secret");
		    	String scope = storage.getItemString("scope");
				oauth2(appContext, clientId, clientSecret, scope, callback);
			} else {
				callback.onFail(new Error(Error.Code.NO_TOKEN, "Unable to refresh token. Not authenticated."));
			}
		} else {
			callback.onFail(new Error(Error.Code.NO_TOKEN, "Unable to access app storage. Not authenticated."));
		}
	}

	@Override
	public synchronized String getAuthorization(AuthenticationType authenticationType)
			throws NotAuthenticatedException {
		AccessToken accessToken = null;
		String authorization;
		try {
			// ConnectionException is rewrapped so callers handle one exception type. accessToken
			// is null only when the synchronous refresh failed.
			accessToken = getAccessToken(authenticationType);
		} catch (ConnectionException e) {
			e.printStackTrace();
			throw new NotAuthenticatedException(e);
		}
		if(accessToken != null){
			Logger.debug("TYPE:" + accessToken.getAuthenticationType());
			// Compares by the enum's declaration order: a token whose type is declared before the
			// requested type is rejected.
			if (accessToken.getAuthenticationType().compareTo(authenticationType) < 0) {
				throw new NotAuthenticatedException();
			}
			authorization = "Bearer " + accessToken.getToken();
			Logger.debug("authorization: Bearer token set");
		} else{
			throw new NotAuthenticatedException();
		}
		return authorization;
	}
	
	@Override
	public void getApplicationInstance(Context appContext, final Callback callback) {

		String authorization = "";
		try { 
			authorization = getAuthorization(AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException e) {
			callback.onFail(new Error(Error.Code.NO_TOKEN, "The access token for authentication type requested does not exist."));
			return;
		}

		Service service = new Service(
				new Handler() {
					public void handleMessage(Message msg) {
						ServiceResponse response = (ServiceResponse) msg.obj;
												
						if(response.getResponseCode() == SyncroRestService.HTTP_OK) {
							try {
								String instance = response.getJson().getString("instance");
								callback.onSuccess(instance);
							} catch(JSONException e) {
								e.printStackTrace();
								callback.onFail(new Error(e.getMessage()));
							}
							
						} else {
							try{
								Utils.errorMessage(response);
							} catch (RestException re) {
								callback.onFail(new Error(re.getMessage()));
							} catch (Exception e) {
								e.printStackTrace();
								callback.onFail(new Error(e.getMessage()));
							}
						}
					}
				}, 
				appContext,
				Settings.getApplicationInstanceURL(),
				Service.GET 
		);				
		service.addHeader("Authorization", authorization);
		service.execute();
	}
	
	@Override
	public void getTokenInfo(Context appContext, final Callback callback) {

		String authorization = "";
		try { 
			authorization = getAuthorization(AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException e) {
			callback.onFail(new Error(Error.Code.NO_TOKEN, "The access token for authentication type requested does not exist."));
			return;
		}

		Service service = new Service(
				new Handler() {
					public void handleMessage(Message msg) {
						ServiceResponse response = (ServiceResponse) msg.obj;
												
						if(response.getResponseCode() == SyncroRestService.HTTP_OK) {
							try {
								
								TokenInfo tokenInfo = new TokenInfo(response.getJson());								
								callback.onSuccess(tokenInfo);
								
							} catch(JSONException e) {
								e.printStackTrace();
								callback.onFail(new Error(e.getMessage()));
							}
							
						} else {
							try{
								Utils.errorMessage(response);
							} catch (RestException re) {
								callback.onFail(new Error(re.getMessage()));
							} catch (Exception e) {
								e.printStackTrace();
								callback.onFail(new Error(e.getMessage()));
							}
						}
					}
				}, 
				appContext,
				Settings.getTokenInfoUrl(),
				Service.GET 
		);
		service.addHeader("Authorization", authorization);
		service.execute();
	}

	@Override
	public void setAccessToken(AccessToken.AuthenticationType authenticationType, JSONObject json, Callback callback) {		
		try {
                        AccessToken accessToken = new AccessToken(authenticationType, json);         
                        storeTokenData(accessToken);
                        callback.onSuccess(accessToken);
		} catch (Exception e) {
			e.printStackTrace();
			callback.onFail(new Error(Error.Code.INTERNAL_ERROR, "Error to perform this action"));
		}
	}

    @Override
    public void getSocialToken(Context appContext, Provider provider, final Callback callback) {
        
        if(provider == null) {
            callback.onFail(new Error(Error.Code.INVALID_PARAMETER, "Provider is requerid"));
            return;
        }
		
        String authorization = "";
        try { 
            authorization = getAuthorization(AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException e) {
            callback.onFail(new Error(Error.Code.NO_TOKEN, "The access token for authentication type requested does not exist."));
            return;
        }

        String url = Settings.getSocialTokenUrl() + provider.toString().toLowerCase();
        
        Service service = new Service(
                new Handler() {
                        public void handleMessage(Message msg) {
                                try{
                                        ServiceResponse response = (ServiceResponse) msg.obj;

                                        if(response.getResponseCode() == SyncroRestService.HTTP_OK) {
                                                AccessToken accessToken = new AccessToken(AuthenticationType.THREE_LEGGED, response.getJson());
                                                callback.onSuccess(accessToken);
                                        } else {
                                                Utils.errorMessage(response);
                                        }
                                } catch (RestException re) {
                                        callback.onFail(new Error(re.getMessage()));
                                } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onFail(new Error(e.getMessage()));
                                }
                        }
                }, 
                appContext,
                url,
                Service.GET 
        );		
        service.addHeader("Authorization", authorization);
        service.execute();
    }
}
