package com.intel.common;

import android.content.Context;

/**
 * Class for retrieving and validating device ids, must be initialized with application context
 */
public class DeviceId {

    /**
     * Holds the application context so this object does not keep a shorter-lived Activity alive.
     */
    private final Context mContext;
    /**
     * Lookup goes through ISecure so a test can replace the settings read.
     */
    private ISecure mSecure;

    /**
     * Should be called from context of application
     * @param context Instance of application level context
     */
    public DeviceId(Context context) {
        // Calls getApplicationContext, so passing a null context throws here.
        super();
        mContext = context.getApplicationContext();
        mSecure = new SecureId();
    }

    /**
     * Retrieve device id and validate it
     * @return Device id in string format
     * @throws Exception Device id should not be null and should not be equal to predefined string
     * and length should be greater or equal to 15
     */
    public String getDeviceId() throws Exception {
        String deviceId =
                mSecure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Rejects three cases: a missing id, one specific fixed value, and any id shorter than 15
        // characters. For example, a 14-character id is refused and a 16-character id passes.
        if (deviceId == null || deviceId.equals("9774d56d682e549c") || deviceId.length() < 15) {
            throw new Exception("Device is not supported");
        }

        return deviceId;
    }
}
