/*
 * Checks, under Robolectric, that the SDK reports the signed-in user's details and scopes from a
 * fresh local backend, and that user calls throw UserException when there is no user token or the
 * backend no longer accepts it. Each test gets its backend from Host.start() in setUp and stops it
 * in tearDown, so the server and its threads end with the test.
 */
package com.intel.core.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.exception.UserException;
import com.intel.internal.storage.Storage;
import com.intel.stub.Backend;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void detailsAndScopesOfTheSignedInUser() throws Exception {
        Host.signIn();

        UserDetails details = Intel.user.getDetails();
        assertEquals(backend.identity.userId, details.getUserId());
        assertEquals(Arrays.asList("user@example.com"), details.getEmails());
        assertEquals(1, details.getAccounts().size());
        assertEquals("intel", details.getAccounts().get(0).getAccountJson().getString("provider"));
        // The user id must also be kept in Storage under "user_id", not only returned.
        assertEquals(backend.identity.userId, Storage.getInstance().getItemString("user_id"));

        // List equality is ordered, so the scopes must come back in exactly this order.
        assertEquals(Arrays.asList("user:details", "profile:full"), Intel.user.getScopes().getScopes());
    }

    @Test
    public void userCallsNeedAToken() throws Exception {
        Host.authorize();
        try {
            Intel.user.getDetails();
            fail("details without a user token");
        } catch (UserException expected) {
        }

        Host.signIn();
        // revokeTokens empties the backend's token map, so the token the SDK still holds now gets
        // a 401 reply.
        backend.revokeTokens();
        try {
            Intel.user.getScopes();
            fail("scopes with a token the server no longer accepts");
        } catch (UserException expected) {
        }
    }
}
