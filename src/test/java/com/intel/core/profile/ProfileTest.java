/*
 * Tests the user profile and the application profile against a stub backend that is started and
 * authorized before each test and stopped after. Values set on a fetched user profile are sent by
 * update and must read back from a fresh fetch. Application-profile keys are added, changed and
 * removed, and the local copy must stay in line with the service. The last test checks that calls
 * made before sign-in or after logout fail with a ProfileException caused by
 * NotAuthenticatedException.
 */
package com.intel.core.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.common.Error;
import com.intel.core.auth.LogoutCallback;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.ProfileException;
import com.intel.stub.Backend;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        Host.authorize();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void userProfileUpdateIsReadBack() throws Exception {
        Host.signIn();
        UserProfile profile = Intel.profile.getUserProfile();
        // A field never set reads as an empty string, not null.
        assertEquals("", profile.getBasic().getFirstName());

        // Non-ASCII letters are used so that the text has to survive the round trip unchanged.
        profile.getBasic().setFirstName("Zo\u00eb");
        profile.getBasic().setLastName("Lovelace");
        profile.getPersonal().setBirthday("1815-12-10");
        profile.getPersonal().setOccupation("Mathematician");
        profile.getLocation().setCountry("GB");
        profile.getLocation().setZipCode("W1");
        profile.getLocation().setLocality("Krak\u00f3w");
        profile.getTelephone().setMobile("555-0101");
        // One update sends every section changed above, and the checks read through a new
        // getUserProfile call, not the local object.
        profile.update();

        UserProfile read = Intel.profile.getUserProfile();
        assertEquals("Zo\u00eb", read.getBasic().getFirstName());
        assertEquals("Lovelace", read.getBasic().getLastName());
        assertEquals("1815-12-10", read.getPersonal().getBirthday());
        assertEquals("Mathematician", read.getPersonal().getOccupation());
        // Gender and the home phone were never set, so after the update they still read as empty
        // strings.
        assertEquals("", read.getPersonal().getGender());
        assertEquals("GB", read.getLocation().getCountry());
        assertEquals("W1", read.getLocation().getZipCode());
        assertEquals("Krak\u00f3w", read.getLocation().getLocality());
        assertEquals("555-0101", read.getTelephone().getMobile());
        assertEquals("", read.getTelephone().getHome());
    }

    @Test
    public void applicationProfileKeysAreAddedReadChangedAndRemoved() throws Exception {
        Host.signIn();
        ApplicationProfile app = Intel.profile.getApplicationProfile();
        assertTrue(app.getKeys().isEmpty());

        // Key values are JSON text held as plain strings, and they are compared as text.
        app.addKey("theme", "{\"color\":\"dark\"}");
        app.addKey("volume", "{\"level\":3}");
        assertEquals("{\"color\":\"dark\"}", app.getValue("theme"));
        app.updateKey("theme", "{\"color\":\"light\"}");
        app.deleteKey("volume");

        Map<String, String> keys = Intel.profile.getApplicationProfile().getKeys();
        assertEquals(1, keys.size());
        assertEquals("{\"color\":\"light\"}", keys.get("theme"));
        // The local map of app matches what the service returns, so add, update and delete also
        // change the object's own keys.
        assertEquals(keys, app.getKeys());

        // The service refuses to add a key twice: the call throws and the local value stays.
        try {
            app.addKey("theme", "{\"color\":\"red\"}");
            fail();
        } catch (ProfileException e) {
            assertEquals("{\"color\":\"light\"}", app.getKeys().get("theme"));
        }

        // A profile that never read its keys keeps what it adds.
        ApplicationProfile fresh = new ApplicationProfile();
        fresh.addKey("volume", "{\"level\":5}");
        assertEquals("{\"level\":5}", fresh.getKeys().get("volume"));
        assertEquals("{\"level\":5}", app.getValue("volume"));
    }

    @Test
    public void everyCallNeedsASignedInUser() throws Exception {
        // setUp only authorizes, so no user is signed in here.
        expectNotAuthenticated(() -> Intel.profile.getUserProfile());
        expectNotAuthenticated(() -> Intel.profile.getApplicationProfile());

        Host.signIn();
        UserProfile profile = Intel.profile.getUserProfile();
        ApplicationProfile app = Intel.profile.getApplicationProfile();
        // A failed logout fails the test at once, so the checks below always run in a logged-out
        // state.
        Intel.auth.logout(Host.app(), new LogoutCallback() {
            public void onSuccess() {
            }

            public void onFail(Error error) {
                fail(error.toString());
            }
        });
        // Runs the pending work so the logout is done before the checks.
        Host.run();

        // Objects fetched while signed in still refuse every call once the user has logged out.
        expectNotAuthenticated(() -> profile.update());
        expectNotAuthenticated(() -> app.addKey("k", "{}"));
        expectNotAuthenticated(() -> app.getValue("k"));
        expectNotAuthenticated(() -> app.updateKey("k", "{}"));
        expectNotAuthenticated(() -> app.deleteKey("k"));
    }

    private interface Call {
        void run() throws ProfileException;
    }

    /**
     * Passes only for a ProfileException whose cause is NotAuthenticatedException. A call that
     * returns normally fails the test, and any other cause fails the assertion.
     */
    private static void expectNotAuthenticated(Call call) {
        try {
            call.run();
            fail("ProfileException expected");
        } catch (ProfileException e) {
            assertTrue(e.getCause() instanceof NotAuthenticatedException);
        }
    }
}
