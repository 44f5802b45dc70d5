package com.intel.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.common.Error;
import com.intel.core.AccessToken;
import com.intel.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAuthorizationTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Host.start first empties the SDK's static singletons, so no token from an earlier test
        // carries over.
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void initAuthorizesTheApp() {
        AccessToken token = Host.authorize();

        assertNotNull(token);
        assertEquals(AccessToken.AuthenticationType.TWO_LEGGED, token.getAuthenticationType());
        assertTrue(Intel.auth.isAppAuthorized());
    }

    @Test
    public void initWithoutClientIdFails() {
        Host.Result result = new Host.Result();
        // No Host.run follows, so the INVALID_PARAMETER failure must reach the callback before
        // init returns.
        Intel.auth.init(Host.app(), null, "", Host.CLIENT_SECRET, Host.SCOPE, result);

        assertEquals(Error.Code.INVALID_PARAMETER, result.error.getCode());
    }
}
