/*
 * Stand-in for the profile service: each signed-in user's full profile (basic, personal and
 * extended location and telephone data, every field present, empty until set), which a PUT
 * overwrites field by field, and the user's application profile, a set of named values that are
 * listed, read, added, changed and removed one key at a time. A value is stored as sent and read
 * back as its body.
 */
package com.intel.stub;

import com.intel.stub.Backend.Access;
import com.intel.stub.Backend.Reply;
import com.intel.stub.Backend.Request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileService {

    private static final String FULL = "/profile/v2/users/me/fullprofile";
    private static final String APP = "/profile/v2/applications/self/users/me";
    /** The profile's parts (a path of object names) and the fields of each. */
    private static final String[][][] FIELDS = {
        {{"basic"}, {"firstName", "lastName"}},
        {{"personal"}, {"education", "birthday", "gender", "language", "maritalStatus", "occupation"}},
        {{"extended", "location"}, {"country", "locality", "region", "street", "zipCode"}},
        {{"extended", "telephone"}, {"home", "mobile", "work"}},
    };

    /** Per user id: the full profile, and the application profile's values by key. */
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

    ProfileService(Backend backend) throws JSONException {
        backend.route("GET", FULL, Access.USER, r -> Backend.json(200, profile(r.user)));
        backend.route("PUT", FULL, Access.USER, this::updateProfile);
        backend.route("GET", APP, Access.USER, this::getValue);
        backend.route("POST", APP, Access.USER, this::setValue);
        backend.route("PUT", APP, Access.USER, this::setValue);
        backend.route("DELETE", APP, Access.USER, this::deleteValue);
    }

    private synchronized JSONObject profile(String user) throws JSONException {
        JSONObject profile = profiles.get(user);
        if (profile == null) {
            profile = new JSONObject();
            for (String[][] part : FIELDS) {
                JSONObject fields = part(profile, part[0], true);
                for (String field : part[1]) {
                    fields.put(field, "");
                }
            }
            profiles.put(user, profile);
        }
        return profile;
    }

    /** The object at a path of names, made when missing if asked, or null. */
    private static JSONObject part(JSONObject from, String[] path, boolean make) throws JSONException {
        for (String name : path) {
            if (from != null && make && !from.has(name)) {
                from.put(name, new JSONObject());
            }
            from = from == null ? null : from.optJSONObject(name);
        }
        return from;
    }

    /** Stores every known field the body carries and answers with the whole stored profile. */
    private synchronized Reply updateProfile(Request request) throws JSONException {
        JSONObject body;
        try {
            body = request.json();
        } catch (JSONException e) {
            return Backend.error(400, "The profile must be a JSON object");
        }
        JSONObject profile = profile(request.user);
        for (String[][] part : FIELDS) {
            JSONObject sent = part(body, part[0], false);
            for (String field : part[1]) {
                if (sent != null && sent.has(field)) {
                    part(profile, part[0], false).put(field, sent.isNull(field) ? "" : sent.get(field).toString());
                }
            }
        }
        return Backend.json(200, profile);
    }

    private Map<String, String> values(String user) {
        return values.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    /** Without a key, the names of the user's keys; with one, the stored value as the body. */
    private synchronized Reply getValue(Request request) throws JSONException {
        Map<String, String> stored = values(request.user);
        String key = request.param("key");
        if (key == null) {
            return Backend.json(200, new JSONObject().put("key", new JSONArray(stored.keySet())));
        }
        String value = stored.get(key);
        return value == null ? Backend.error(404, "No such key: " + key) : Backend.json(200, value);
    }

    /** POST adds a key that is not there yet; PUT changes one that is. */
    private synchronized Reply setValue(Request request) throws JSONException {
        Map<String, String> stored = values(request.user);
        String key = request.param("key");
        String value = request.param("value");
        if (key == null || key.isEmpty() || value == null) {
            return Backend.error(400, "key and value are required");
        }
        boolean adding = request.method.equals("POST");
        if (adding == stored.containsKey(key)) {
            return adding ? Backend.error(409, "Key already exists: " + key) : Backend.error(404, "No such key: " + key);
        }
        stored.put(key, value);
        return Backend.json(200, new JSONObject().put("key", key).put("value", value));
    }

    private synchronized Reply deleteValue(Request request) throws JSONException {
        String key = request.param("key");
        if (key == null || values(request.user).remove(key) == null) {
            return Backend.error(404, "No such key: " + key);
        }
        return Backend.json(200, new JSONObject().put("key", key));
    }
}
