package com.intel.core.context;

import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a state sensed by a device.
 */
public class State implements JSONable {

    /**
     * Type URN of the state.
     */
    private String type;
    /**
     * Value of the state.
     */
    private String value;
    /**
     * Device that sensed the state.
     */
    private String device;
    /**
     * Activity the state belongs to.
     */
    private String activity;

    /**
     * State constructor.
     */
    public State() {
    }

    /**
     * This method converts the object to JSON.
     *
     * @return JSONObject, this object in JSON format.
     * @throws JSONException if a JSONException occurs.
     */
    public JSONObject objectToJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // put with a null value removes the key, so a State without a type or value gives JSON
        // that jsonToObject rejects.
        json.put("type", type);
        json.put("value", value);
        // An unset device or activity leaves its key out, rather than writing null.
        if (device != null) {
            json.put("device", device);
        }
        if (activity != null) {
            json.put("activity", activity);
        }
        return json;
    }

    /**
     * Json to Object.
     *
     * @param aJsonObject aJsonObject
     * @throws JSONException by convert json to object
     */
    public void jsonToObject(final JSONObject aJsonObject) throws JSONException {
        // type and value must be present; device and activity are optional.
        type = aJsonObject.getString("type");
        // getString throws JSONException when the key is missing, so a partial object is left with
        // type already changed.
        value = aJsonObject.getString("value");
        // When the key is absent, device keeps its previous value and is not reset to null; a
        // reused State can carry over old data.
        if (aJsonObject.has("device")) {
            device = aJsonObject.getString("device");
        }
        // Like device, an absent key leaves the earlier activity in place.
        if (aJsonObject.has("activity")) {
            activity = aJsonObject.getString("activity");
        }
    }

    /**
     * Type URN of the state.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Type URN of the state.
     *
     * @param type the type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Value of the state.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Value of the state.
     *
     * @param value the value to set
     */
    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * Device that sensed the state.
     *
     * @return the device
     */
    public String getDevice() {
        return device;
    }

    /**
     * Device that sensed the state.
     *
     * @param device the device to set
     */
    public void setDevice(final String device) {
        this.device = device;
    }

    /**
     * Activity the state belongs to.
     *
     * @return the activity
     */
    public String getActivity() {
        return activity;
    }

    /**
     * Activity the state belongs to.
     *
     * @param activity the activity to set
     */
    public void setActivity(final String activity) {
        this.activity = activity;
    }
}
