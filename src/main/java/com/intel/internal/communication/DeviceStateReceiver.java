/*
 * Reacts to connectivity broadcasts by updating the lost-connection flag on the shared auth
 * object. When the intent marks no connectivity the flag is set. Otherwise the flag is cleared and
 * a token refresh starts, with a callback that ignores both success and failure.
 */
package com.intel.internal.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.intel.api.Intel;
import com.intel.common.Logger;
import com.intel.core.Callback;
import com.intel.core.auth.Auth;

/**
 * A class to receive broadcasted intents from the phone and monitor the user's
 * connectivity events.
 */
public class DeviceStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The extra defaults to false, so a broadcast without it counts as network up and triggers
        // a refresh.
        boolean isNetworkDown = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (isNetworkDown) {
            ((Auth) Intel.auth).setLostConnection(true);
            Logger.debug("Network is Down");
        } else {
            ((Auth) Intel.auth).setLostConnection(false);
            Intel.auth.refreshToken(context, new Callback() {
                @Override
                public void onSuccess(Object response) {

                }

                @Override
                public void onFail(com.intel.common.Error error) {

                }

            });

        }
    }

}
