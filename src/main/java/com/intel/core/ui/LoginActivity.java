/*
 * Runs an authorization-code login in a WebView and then trades the code for an access token.
 * onCreate reads the client settings from intent extras, makes a random state value and calls
 * goForLogin, which clears cookies and loads the authorization URL. LoginWebViewClient watches
 * navigations, and when one matches the redirect URI it takes the code or error out of the URL,
 * checks the state, and passes the code to backgroundLogin. backgroundLogin posts the code to the
 * token endpoint through Service and waits for either the reply or a timeout message. Every
 * outcome goes to the Auth login callback, and the two progress dialogs are shared across all
 * these callbacks.
 */
package com.intel.core.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.intel.api.Intel;
import com.intel.common.Error;
import com.intel.common.Error.Code;
import com.intel.common.Logger;
import com.intel.common.Settings;
import com.intel.core.AccessToken.AuthenticationType;
import com.intel.core.auth.Auth;
import com.intel.internal.communication.Service;
import com.intel.internal.communication.ServiceResponse;
import com.intel.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Login Activity where the user access a web page to insert its credentials .
 * After successfully authenticating, an auth code is obtained and used to negotiate an access token
 */
public class LoginActivity extends Activity{

	
	public static final int ASYNC_TASK_NO_ERROR = 0;
	public static final int ASYNC_TASK_ERROR_GETTING_TOKEN = -1;
	
	private static final String LOADING_PROGRESS_DIALOG = "Loading";
	private static final String AUTHENTICATING_PROGRESS_DIALOG = "Signing in";
	/**
	 * Two minutes, in milliseconds, for the token exchange before the timeout message is sent.
	 */
	private static final long TIMEOUT_SIGNING_IN = 120000;
	
	private WebView wvLogin;
	private ProgressDialog pdLogin;
	private ProgressDialog pdAuthenticating;
	
	private Intent dataPack;
	
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String scope;
	/**
	 * Created once per activity instance; the redirect must echo it back in its "state" parameter
	 * or the login fails.
	 */
	private String state;
	private String provider;
	private String action;
	private String locale;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		wvLogin = new WebView(this);
		wvLogin.setLayoutParams(llp);
		layout.addView(wvLogin);
		setContentView(layout);
		
		dataPack = getIntent();		
		clientId = dataPack.getStringExtra("client_id");
		clientSecret = dataPack.getStringExtra("client_secret");
		redirectUri = dataPack.getStringExtra("redirect_uri");
		scope = dataPack.getStringExtra("scope");
		action = dataPack.getStringExtra("action");
		locale = dataPack.getStringExtra("locale");
		// Without this extra, provider stays null and is passed as null to the URL builder.
		if(dataPack.hasExtra("provider")) {
			provider = dataPack.getStringExtra("provider");
		}
		
		state = Utils.getRandomState();
		
		wvLogin.getSettings().setJavaScriptEnabled(true);
		wvLogin.getSettings().setSavePassword(false);
		wvLogin.setVisibility(View.VISIBLE);
		
		goForLogin();
	}
	
	public void goForLogin() {
		Logger.debug("State Generated: " + state);
		
		String authorizationRequestURL = Utils.getAuthorizationRequestUrl(clientId, clientSecret, redirectUri, state, scope, provider, locale, action);
		
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // All stored cookies are removed, so the login page opens without any earlier session.
        cookieManager.removeAllCookie();
        
		final Map<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		
		final Activity myActivity = this;
		wvLogin.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				myActivity.setProgress(progress * 100);
			}
		});

		wvLogin.setWebViewClient(new LoginWebViewClient());
		
		wvLogin.loadUrl(authorizationRequestURL, headers);
	}

	@Override
	public void onBackPressed() {		
		((Auth)Intel.auth).storageCleanUp();
		((Auth)Intel.auth).getLoginCallback().onFail(new Error(Code.USER_CANCELED, "Login was canceled by user"));
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Logger.debug("Finish Login");
		if(pdLogin != null && pdLogin.isShowing()) 
			pdLogin.dismiss();
		
		if(pdAuthenticating != null && pdAuthenticating.isShowing()) 
			pdAuthenticating.dismiss();
		
		// Restores sensor-based rotation, which onCreate had locked.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}	

	private class LoginWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("shouldOverrideUrlLoading");
			Logger.debug("Loading URL --> " + url);
			String redirectUriWithPort = "";
			if (redirectUri.startsWith("http://") || redirectUri.startsWith("https://")) {
				int index = redirectUri.indexOf("/", 8);
				// A redirect URI with no path gets the port at its end.
				if (index == -1) index = redirectUri.length();
				redirectUriWithPort = redirectUri.substring(0, index) + ":80" + redirectUri.substring(index);
				Logger.debug("redirectUriWithPort " + redirectUriWithPort);
			}

			boolean redirect = false;
			// An empty value means the redirect URI is not http or https, so only a plain prefix
			// match can apply.
			if (!redirectUriWithPort.equals("") && url.startsWith(redirectUriWithPort)) {
				redirect = true;
			}

			// Every matching URL returns true, so the WebView never actually loads the redirect
			// target.
			if (url.startsWith(redirectUri) || redirect) {
				if (pdAuthenticating != null && pdAuthenticating.isShowing()) pdAuthenticating.dismiss();

				// Takes the text after the first "code=" up to the next "&". For
				// "cb?code=abc&state=xyz" the code is "abc"; if no "&" follows, the code runs to
				// the end of the URL.
				int start = url.indexOf("code=");				
				String code = "";
				if(start != -1) {
					String urlSubstring = url.substring(start + "code=".length());
					int end = urlSubstring.indexOf('&');
					if(end == -1)
						code = urlSubstring;
					else
						code = urlSubstring.substring(0, end);
					// The returned state is URL-decoded before it is compared. A missing state
					// parameter yields null and fails this check just as a different value does.
					if (state == null || !state.equals(getQueryParameter(url, "state"))) {
						if (pdLogin != null && pdLogin.isShowing()) pdLogin.dismiss();
						if (pdAuthenticating != null && pdAuthenticating.isShowing()) pdAuthenticating.dismiss();
						((Auth)Intel.auth).storageCleanUp();
						((Auth)Intel.auth).getLoginCallback().onFail(new Error(Code.INVALID_METHOD_SEQUENCES, "State parameter does not match"));
						LoginActivity.this.finish();
						return true;
					}
					// The code is still URL-encoded here; backgroundLogin decodes it.
					backgroundLogin(code);
				} else {
					// With no "code=", an "error=" value is taken out the same way and passed on
					// as the failure message.
					start = url.indexOf("error=");

					if (start != -1) {
						String urlSubstring = url.substring(start + "error=".length());
						int end = urlSubstring.indexOf('&');
						if (end == -1) {
							code = urlSubstring;
						}
						else {
							code = urlSubstring.substring(0, end);
						}
					
						if (pdLogin != null && pdLogin.isShowing()) pdLogin.dismiss();
						if (pdAuthenticating != null && pdAuthenticating.isShowing()) pdAuthenticating.dismiss();
						((Auth)Intel.auth).storageCleanUp();
						((Auth)Intel.auth).getLoginCallback().onFail(new Error(Code.INVALID_METHOD_SEQUENCES, code));
						LoginActivity.this.finish();
	
						return true;
					}
				}
				
				// A redirect that holds neither code nor error is still swallowed, but the
				// activity stays open with no callback made.
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		/**
		 * Returns the URL-decoded value of the first query pair whose key equals name, ignoring
		 * any fragment. For "cb?state=a%20b#x" and "state" this gives "a b"; a bare key with no
		 * "=" gives "", and a URL with no "?" or no matching key gives null.
		 */
		private String getQueryParameter(String url, String name) {
			int start = url.indexOf('?');
			if (start == -1) return null;
			String query = url.substring(start + 1);
			int fragment = query.indexOf('#');
			if (fragment != -1) query = query.substring(0, fragment);
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq == -1 ? pair : pair.substring(0, eq);
				if (key.equals(name)) {
					String value = eq == -1 ? "" : pair.substring(eq + 1);
					try {
						return URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						return value;
					}
				}
			}
			return null;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			Logger.debug("WV Loading URL: " + url);			
			// As in the billing screen, this dialog is only ever created once per activity.
			if(pdLogin==null) 
				pdLogin= ProgressDialog.show(LoginActivity.this, "", LOADING_PROGRESS_DIALOG, true);			

			// The spinner appears when this sign-in finishing page starts loading, and only if no
			// authenticating dialog exists yet. It is cancelable, so the user can close it with
			// back.
			if (url.startsWith("https://auth.id-service.example/openid/finish?") && pdAuthenticating == null) {
				pdAuthenticating = new ProgressDialog(LoginActivity.this);
				pdAuthenticating.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdAuthenticating.setMessage(AUTHENTICATING_PROGRESS_DIALOG);
				pdAuthenticating.setCancelable(true);
				pdAuthenticating.show();				
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.debug("PageFinished Loading URL: " + url);
			if(pdLogin != null && pdLogin.isShowing()) pdLogin.dismiss();
			
			// Closes the authenticating spinner once this sign-in starting page has loaded.
			if (url.startsWith("https://id-service.example/identityui/OAuth/BeginAuth?") && pdAuthenticating != null && pdAuthenticating.isShowing()) {
				pdAuthenticating.dismiss();
			}
		}

	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        // Reject pages with invalid SSL certificates
	        handler.cancel();
	        Logger.debug("onReceivedSslError: " + error.toString());
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.debug("URL returned error: " + description + " " + failingUrl);
			// Any load error ends the login, and the callback gets SERVICE_UNAVAILABLE.
			LoginActivity.this.finish();
			((Auth)Intel.auth).storageCleanUp();
			((Auth)Intel.auth).getLoginCallback().onFail(new Error(Code.SERVICE_UNAVAILABLE, "Unable to access login service"));
		}

		private void backgroundLogin(final String authCode) {
			// A new dialog is shown when none exists or the current one was dismissed.
			if (pdAuthenticating == null || !pdAuthenticating.isShowing())
				pdAuthenticating = ProgressDialog.show(LoginActivity.this, "", AUTHENTICATING_PROGRESS_DIALOG, true);
			
			// An empty code, for example from "code=&state=...", fails with NO_TOKEN before any
			// request is made.
			Logger.debug("Manual Login Finished");			
			String code = "";
			if(authCode.length() == 0) {
				if(pdLogin != null && pdLogin.isShowing()) 
					pdLogin.dismiss();
				
				if(pdAuthenticating != null && pdAuthenticating.isShowing()) 
					pdAuthenticating.dismiss();
				
				((Auth)Intel.auth).storageCleanUp();
				((Auth)Intel.auth).getLoginCallback().onFail(new Error(Code.NO_TOKEN, "Error trying to obtain Access Token after login"));
				LoginActivity.this.finish();
				
				return;				
			}
			try {
				// If decoding throws, code stays "" and that empty value is what gets posted.
				code  = URLDecoder.decode(authCode, "UTF-8");				
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}

			// Built on the calling thread's Looper, this handler gets both the service reply and
			// the timeout message. Only the first message to arrive is processed: if the reply
			// comes at 30 seconds, the -6 sent at 120 seconds finds loginComplete already set and
			// is ignored.
			final Handler hService = new Handler() {
				
				private boolean loginComplete = false;
				
				/**
				 * Method that processes the server response or the sign-in timeout.
				 */
				public void handleMessage(Message msg) {
					try {
						// finish runs for every message, including one that the completion guard
						// then ignores.
						LoginActivity.this.finish();
						
						if(checkLoginComplete()) {
							// -6 is the timeout message sent by the delayed Runnable below.
							if (msg.what == -6) {
								
								loginFail(null, "Timeout to connect with the server.");
							} else {
								ServiceResponse response = (ServiceResponse) msg.obj;
								Logger.debug("Reponse ACCESS TOKEN obtained");
								
								// When the activity is embedded in a parent, the result goes to
								// the parent instead.
								if (LoginActivity.this.getParent() == null) {
									LoginActivity.this.setResult(Activity.RESULT_OK, null);
								} else {
									LoginActivity.this.getParent().setResult(Activity.RESULT_OK, null);
								}
	
								// The token JSON and the login callback are handed to
								// setAccessToken, so success is reported from there rather than
								// from here.
								Intel.auth.setAccessToken(AuthenticationType.THREE_LEGGED, response.getJson(), ((Auth)Intel.auth).getLoginCallback());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						loginFail(e.getMessage(), "Error trying to obtain Access Token after login");
						LoginActivity.this.finish();
					}
				}
				
				// A synchronized test-and-set: it returns true only on the first call, and false
				// on every later one.
				public synchronized boolean checkLoginComplete() {
					boolean result = false;
					if(!loginComplete) {
						result = true;
						loginComplete = true;
					}					
					return result;
				}
			};
			// The timeout is scheduled before the request starts, and it is never removed; the
			// completion guard is what keeps it from acting after a reply.
			hService.postDelayed(new Runnable() {
				@Override
				public void run() {
					hService.sendEmptyMessage(-6);
				}
			}, TIMEOUT_SIGNING_IN);
			
			Logger.debug("auth code obtained");
			// hService is given to the Service along with the token URL. handleMessage treats any
			// message other than -6 as carrying a ServiceResponse in obj.
			Service service = new Service(hService, getApplicationContext(), Settings.getRefreshTokenURL(), Service.POST);
			service.addHeader("Content-Type", "application/x-www-form-urlencoded");
			service.addParam("code", code);
			service.addParam("grant_type", "authorization_code");
			service.addParam("redirect_uri", redirectUri);
			service.addParam("client_id", clientId);
			service.addParam("client_secret", clientSecret);
			service.execute();
		}
		
		/**
		 * Closes both dialogs, cleans storage, logs eMessage when present, and reports appMessage
		 * as NO_TOKEN. It does not finish the activity itself.
		 */
		public void loginFail(String eMessage, String appMessage) {
			if(pdLogin != null && pdLogin.isShowing()) 
				pdLogin.dismiss();
			
			if(pdAuthenticating != null && pdAuthenticating.isShowing()) 
				pdAuthenticating.dismiss();
			
			((Auth)Intel.auth).storageCleanUp();
			if(eMessage != null) Logger.error("Error: " + eMessage);
			
			((Auth)Intel.auth).getLoginCallback().onFail(new Error(Code.NO_TOKEN, appMessage));
		}

	}
}
