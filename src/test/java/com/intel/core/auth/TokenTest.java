package com.intel.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.common.Error;
import com.intel.core.AccessToken;
import com.intel.core.AccessToken.AuthenticationType;
import com.intel.exception.NotAuthenticatedException;
import com.intel.stub.Backend;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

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

    private static String userToken() throws Exception {
        // Synchronous read of the stored user token: it throws NotAuthenticatedException when none
        // is stored and renews an expired one before returning.
        return Intel.auth.getAccessToken(AuthenticationType.THREE_LEGGED).getToken();
    }

    /** Signs in with a token that has already run out when it is stored. */
    private String signInExpired() throws Exception {
        backend.identity.expiresIn = -1;
        String token = Host.signIn().getToken();
        backend.identity.expiresIn = 3600;
        return token;
    }

    @Test
    public void storedTokensAreGivenAndOnlyWhenPresent() throws Exception {
        backend.identity.expiresIn = -1;
        AccessToken app = Host.authorize();
        backend.identity.expiresIn = 3600;
        // The synchronous two-legged getter hands back the stored app token even though it has
        // already expired.
        assertEquals(app.getToken(), Intel.auth.getAccessToken(AuthenticationType.TWO_LEGGED).getToken());
        try {
            userToken();
            fail("a user token without sign-in");
        } catch (NotAuthenticatedException expected) {
        }
        // An app token alone is not enough: the asynchronous getter fails with NO_TOKEN before any
        // Host.run.
        Intel.auth.getAccessToken(Host.app(), result);
        assertEquals(Error.Code.NO_TOKEN, result.error.getCode());

        AccessToken user = Host.signIn();
        // The header value is the scheme, one space, then the token.
        assertEquals("Bearer " + user.getToken(), Intel.auth.getAuthorization(AuthenticationType.THREE_LEGGED));
        Host.Result async = new Host.Result();
        Intel.auth.getAccessToken(Host.app(), async);
        // Delivered without Host.run, so a user token that needs no renewal is answered at once.
        assertEquals(user.getToken(), ((AccessToken) async.value).getToken());
        assertEquals(AuthenticationType.THREE_LEGGED, ((AccessToken) async.value).getAuthenticationType());

        // init renews the expired app token, and the user stays signed in.
        assertNotEquals(app.getToken(), Host.authorize().getToken());
        assertTrue(Intel.auth.isLoggedIn(Host.app()));
        Host.Result after = new Host.Result();
        Intel.auth.getAccessToken(Host.app(), after);
        // The new app token must not displace the user token that the asynchronous getter prefers.
        assertEquals(user.getToken(), ((AccessToken) after.value).getToken());
        assertEquals(AuthenticationType.THREE_LEGGED, ((AccessToken) after.value).getAuthenticationType());
    }

    @Test
    public void expiredUserTokenIsRefreshedFirst() throws Exception {
        String expired = signInExpired();
        String fresh = userToken();
        assertNotEquals(expired, fresh);
        // A second read gives the same token, so the expired one was renewed only once.
        assertEquals(fresh, userToken());
        assertEquals(backend.identity.userId, Intel.user.getDetails().getUserId());

        expired = signInExpired();
        Intel.auth.getAccessToken(Host.app(), result);
        // The asynchronous path renews through a queued request, so its single answer arrives only
        // during Host.run.
        Host.run();
        assertEquals(1, result.calls);
        fresh = ((AccessToken) result.value).getToken();
        assertNotEquals(expired, fresh);
        assertEquals(fresh, userToken());
    }

    @Test
    public void refreshRenewsTheUserTokenElseTheAppToken() throws Exception {
        Intel.auth.refreshToken(Host.app(), result);
        // With no token stored at all, refresh fails with NO_TOKEN at once.
        assertEquals(Error.Code.NO_TOKEN, result.error.getCode());

        String app = Host.authorize().getToken();
        Host.Result renewed = new Host.Result();
        Intel.auth.refreshToken(Host.app(), renewed);
        Host.run();
        AccessToken token = (AccessToken) renewed.value;
        assertEquals(AuthenticationType.TWO_LEGGED, token.getAuthenticationType());
        assertNotEquals(app, token.getToken());
        // With only an app token, refresh renews the two-legged token and stores the new one.
        assertEquals(token.getToken(), Intel.auth.getAccessToken(AuthenticationType.TWO_LEGGED).getToken());

        String user = Host.signIn().getToken();
        renewed = new Host.Result();
        Intel.auth.refreshToken(Host.app(), renewed);
        Host.run();
        token = (AccessToken) renewed.value;
        // Once a user is signed in, refresh renews the three-legged token instead.
        assertEquals(AuthenticationType.THREE_LEGGED, token.getAuthenticationType());
        assertNotEquals(user, token.getToken());
        assertEquals(token.getToken(), userToken());
        assertNotNull(Intel.user.getScopes());
    }

    @Test
    public void instanceTokenInfoSocialTokenAndImport() throws Exception {
        Intel.auth.getApplicationInstance(Host.app(), result);
        assertEquals(Error.Code.NO_TOKEN, result.error.getCode());

        String user = Host.signIn().getToken();
        Host.Result instance = new Host.Result();
        Intel.auth.getApplicationInstance(Host.app(), instance);
        Host.Result info = new Host.Result();
        Intel.auth.getTokenInfo(Host.app(), info);
        Host.Result social = new Host.Result();
        Intel.auth.getSocialToken(Host.app(), Auth.Provider.GOOGLE, social);
        // One Host.run executes all three queued requests.
        Host.run();

        assertEquals("instance-" + backend.identity.userId, instance.value);
        TokenInfo tokenInfo = (TokenInfo) info.value;
        assertTrue(tokenInfo.isValid());
        // A token just issued must have more than 3500 seconds left, and its two scopes match the
        // two space-separated entries of Host.SCOPE.
        assertTrue(tokenInfo.getSecondsRemaining() > 3500 && tokenInfo.getFreshness() < 100);
        assertEquals(2, tokenInfo.getScopes().size());
        AccessToken socialToken = (AccessToken) social.value;
        assertNotEquals(user, socialToken.getToken());
        // Fetching a social token must leave the stored user token untouched.
        assertEquals(user, userToken());

        Host.Result imported = new Host.Result();
        // Imports the social token as the user token from a body shaped like a token response; the
        // callback fires without Host.run.
        Intel.auth.setAccessToken(AuthenticationType.THREE_LEGGED, new JSONObject()
                .put("access_token", socialToken.getToken()).put("token_type", "Bearer")
                .put("expires_in", 3600).put("refresh_token", socialToken.getRefreshToken()), imported);
        assertEquals(socialToken.getToken(), ((AccessToken) imported.value).getToken());
        assertEquals(socialToken.getToken(), userToken());
        assertEquals(backend.identity.userId, Intel.user.getDetails().getUserId());
    }

    @Test
    public void lostConnectionHoldsTokenAccessUntilItIsBack() throws Exception {
        String before = Host.signIn().getToken();
        // Reports the network as gone to Auth's connectivity receiver.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.run();

        AtomicReference<Object> got = new AtomicReference<>();
        // The read runs on its own thread because it should block; an exception is kept in got so
        // the assertion shows it instead of losing it on that thread.
        Thread waiter = new Thread(() -> {
            try {
                got.set(userToken());
            } catch (Exception e) {
                got.set(e);
            }
        });
        waiter.start();
        // Polls for up to 5 seconds, 50 times 100 ms, until the reader sits in a timed wait, which
        // is how the held read shows up.
        for (int i = 0; i < 50 && waiter.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(100);
        }
        assertEquals(Thread.State.TIMED_WAITING, waiter.getState());

        // The same broadcast without the extra reports the connection back and should release the
        // held read.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run();
        // join(5000) bounds the wait, so a reader that is still stuck fails the next assertion
        // instead of hanging the test.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // The held read returns the token from before the loss, yet by the next read the stored
        // user token has been replaced.
        assertEquals(before, got.get());
        assertNotEquals(before, userToken());
    }
}
