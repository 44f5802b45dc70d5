/*
 * Drives the three-legged login from start to finish under Robolectric. Auth.login queues work,
 * Host.startLogin runs it and opens the LoginActivity that Auth asked for, and Host.browse or
 * redirect hands a redirect URL to that page's WebViewClient, which ends the flow and calls back.
 * JUnit makes a new instance for every test, so each test starts with an empty result.
 */
package com.intel.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.common.Error;
import com.intel.core.AccessToken;
import com.intel.exception.NotAuthenticatedException;
import com.intel.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend backend;
    private final Host.Result result = new Host.Result();

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the login page through the full login, as a caller does. */
    private Activity openLogin() {
        // Makes the same call as Host.signIn, but returns the login page without browsing it, so a
        // test can feed it a redirect of its own.
        Intel.auth.login(Host.app(), null, "en-US", Host.CLIENT_ID, Host.CLIENT_SECRET, Host.SCOPE, null,
                Host.REDIRECT_URI, Auth.Action.SIGN_IN, result);
        return Host.startLogin();
    }

    /** Hands a redirect to the login page's WebViewClient, as the WebView would. */
    private void redirect(Activity activity, String url) {
        WebView webView = Host.find(activity.getWindow().getDecorView(), WebView.class);
        // The client is called directly because the Robolectric WebView does not follow the
        // redirect itself; Host.run then executes any request the redirect queued.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        Host.run();
    }

    @Test
    public void fullLoginSignsTheUserIn() throws Exception {
        AccessToken token = Host.signIn();

        assertEquals(AccessToken.AuthenticationType.THREE_LEGGED, token.getAuthenticationType());
        assertTrue(Intel.auth.isLoggedIn(Host.app()));
        // The stored three-legged token must be the one the callback delivered.
        assertEquals(token.getToken(), Intel.auth.getAccessToken(AccessToken.AuthenticationType.THREE_LEGGED).getToken());
    }

    @Test
    public void redirectUriWithoutAPathSignsTheUserIn() throws Exception {
        // This redirect URI has no path, and the redirect back to it must still complete the
        // sign-in.
        Intel.auth.login(Host.app(), null, "en-US", Host.CLIENT_ID, Host.CLIENT_SECRET, Host.SCOPE, null,
                "http://app.example", Auth.Action.SIGN_IN, result);
        Host.browse(Host.startLogin());

        assertEquals(AccessToken.AuthenticationType.THREE_LEGGED, ((AccessToken) result.value).getAuthenticationType());
    }

    @Test
    public void shortLoginReusesTheCredentialsOfInit() throws Exception {
        // With no init yet there are no app credentials to reuse, so the short form fails with
        // NO_TOKEN before it returns.
        Intel.auth.login(Host.app(), Auth.Provider.GOOGLE, Host.REDIRECT_URI, Auth.Action.CREATE, result);
        assertEquals(Error.Code.NO_TOKEN, result.error.getCode());

        Host.authorize();
        Intel.auth.login(Host.app(), Auth.Provider.GOOGLE, Host.REDIRECT_URI, Auth.Action.CREATE, result);
        Activity activity = Host.startLogin();
        String page = shadowOf(Host.find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The page URL must carry init's client id and the provider and action given here, in
        // lower case.
        assertTrue(page, page.contains("client_id=" + Host.CLIENT_ID) && page.contains("provider=google")
                && page.contains("action=create"));
        Host.browse(activity);

        // result still holds the NO_TOKEN error from the first call, so only value shows the
        // outcome; the app authorization must also survive the sign-in.
        assertEquals(AccessToken.AuthenticationType.THREE_LEGGED, ((AccessToken) result.value).getAuthenticationType());
        assertTrue(Intel.auth.isLoggedIn(Host.app()));
        assertTrue(Intel.auth.isAppAuthorized());
    }

    @Test
    public void redirectWithAnotherStateIsRejected() {
        Activity activity = openLogin();
        // This state differs from the one the page was opened with, so no token may be issued.
        redirect(activity, Host.REDIRECT_URI + "?code=forged&state=forged");

        assertEquals(Error.Code.INVALID_METHOD_SEQUENCES, result.error.getCode());
        assertNull(result.value);
        assertTrue(activity.isFinishing());
        assertFalse(Intel.auth.isLoggedIn(Host.app()));
    }

    @Test
    public void redirectWithAnErrorFailsTheLogin() throws Exception {
        backend.identity.loginError = "access_denied";
        Activity activity = openLogin();
        Host.browse(activity);

        assertEquals(Error.Code.INVALID_METHOD_SEQUENCES, result.error.getCode());
        assertEquals("access_denied", result.error.getMessage());
        assertTrue(activity.isFinishing());
        assertFalse(Intel.auth.isLoggedIn(Host.app()));
    }

    @Test
    public void backKeyCancelsTheLogin() {
        Activity activity = openLogin();
        // No Host.run is needed: the cancel is reported before onBackPressed returns.
        activity.onBackPressed();

        assertEquals(Error.Code.USER_CANCELED, result.error.getCode());
        // Exactly one callback, so finishing the activity must not report the login a second time.
        assertEquals(1, result.calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheTokens() throws Exception {
        Host.signIn();
        // A one-element array lets the anonymous callback record the outcome, since captured
        // locals must be effectively final.
        final boolean[] done = new boolean[1];
        Intel.auth.logout(Host.app(), new LogoutCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail(Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        Host.run();

        assertTrue(done[0]);
        assertFalse(Intel.auth.isLoggedIn(Host.app()));
        assertFalse(Intel.auth.isAppAuthorized());
        try {
            // With nothing stored the synchronous getter throws NotAuthenticatedException;
            // reaching the next line means a token survived logout.
            Intel.auth.getAccessToken(AccessToken.AuthenticationType.THREE_LEGGED);
            throw new AssertionError("token kept after logout");
        } catch (NotAuthenticatedException expected) {
        }
    }

    @Test
    public void logoutAnsweredWithNoBodyStillReportsBack() throws Exception {
        Host.signIn();
        backend.override("GET", "/identity/v2/logout", Backend.Access.OPEN, r -> Backend.empty(204));
        final int[] calls = new int[1];
        Intel.auth.logout(Host.app(), new LogoutCallback() {
            @Override
            public void onSuccess() {
                calls[0]++;
            }

            @Override
            public void onFail(Error error) {
                calls[0]++;
            }
        });
        Host.run();

        // Either outcome is accepted, but it must arrive exactly once.
        assertEquals(1, calls[0]);
    }
}
