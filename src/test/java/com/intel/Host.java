package com.intel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.intel.api.Intel;
import com.intel.common.Error;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.Callback;
import com.intel.core.auth.Auth;
import com.intel.core.ui.LoginActivity;
import com.intel.internal.communication.ExecuteRequest;
import com.intel.internal.storage.Storage;
import com.intel.stub.Backend;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Android would do for the SDK under Robolectric: run the services the SDK
 * started, deliver Handler replies, start the activities it asked for and play the browser for
 * LoginActivity.
 */
public final class Host {

    public static final String CLIENT_ID = "client-id";
    public static final String CLIENT_SECRET = "client-secret";
    public static final String SCOPE = "user:details profile:full";
    public static final String REDIRECT_URI = "http://app.example/callback";

    private Host() {
    }

    /** A Callback that records what it was handed. */
    public static class Result implements Callback {
        public Object value;
        public Error error;
        /**
         * Counts both callbacks together, so a test can check that exactly one answer arrived.
         */
        public int calls;

        @Override
        public void onSuccess(Object object) {
            value = object;
            calls++;
        }

        @Override
        public void onFail(Error error) {
            this.error = error;
            calls++;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps static fields from one test to the next: this empties the SDK's
     * process-wide singletons, as a new app process would have them.
     */
    public static void newProcess() throws Exception {
        // These names must match the SDK's private static fields; a rename makes getDeclaredField
        // throw NoSuchFieldException.
        for (Field field : new Field[] {Storage.class.getDeclaredField("storageInstance"),
                Auth.class.getDeclaredField("storage")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Field receiver = Auth.class.getDeclaredField("deviceStateReceiver");
        receiver.setAccessible(true);
        // deviceStateReceiver is an instance field, so it is cleared on the Intel.auth object
        // rather than statically.
        receiver.set(Intel.auth, null);
        ((Auth) Intel.auth).setLostConnection(false);
    }

    /** Starts a stand-in back end in a new app process and points the SDK at it. */
    public static Backend start() throws Exception {
        newProcess();
        Backend backend = Backend.start();
        Settings.setCloudServiceEndpoint(backend.url());
        Settings.setBillingEndpoint(backend.url());
        return backend;
    }

    /** Runs every service the SDK started and idles the main looper until nothing is left. */
    public static void run() {
        Intent intent;
        // A service or a Handler reply can start another service, so the loop repeats until one
        // pass finds none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                // handleIntent runs on this thread, so the request is finished before the loop
                // goes on.
                Robolectric.buildIntentService(ExecuteRequest.class, intent).create().handleIntent();
            }
        } while (intent != null);
        // Delivers the replies the last service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Authorizes the app (two-legged) with the test credentials. */
    public static AccessToken authorize() {
        Result result = new Result();
        Intel.auth.init(app(), null, CLIENT_ID, CLIENT_SECRET, SCOPE, result);
        run();
        // Null when init reported a failure, since only onSuccess sets value.
        return (AccessToken) result.value;
    }

    /** Opens the LoginActivity that Auth asked for and returns it. */
    public static Activity startLogin() {
        run();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Plays the browser: loads the WebView's page and hands where it redirects to the WebView's client. */
    public static void browse(Activity activity) throws Exception {
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read instead of the target
        // being loaded.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // The redirect target goes to the WebView's client exactly as a browser navigation would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        run();
    }

    /** Signs the stand-in's user in through the full login and LoginActivity. */
    public static AccessToken signIn() throws Exception {
        Result result = new Result();
        Intel.auth.login(app(), null, "en-US", CLIENT_ID, CLIENT_SECRET, SCOPE, null, REDIRECT_URI,
                Auth.Action.SIGN_IN, result);
        browse(startLogin());
        return (AccessToken) result.value;
    }

    /**
     * Depth-first search: returns the first match in child order, or null when there is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
