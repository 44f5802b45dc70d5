/*
 * Stand-in for the context service (not the real one): a types catalog, the user's historical
 * items (stored, queried with the service's filters, Mongo $filter, $fields, $orderby and paging,
 * removed), the latest states sensed by each device, watches polled for new items, and the
 * behaviour model. No learned model can be had here: places and point-of-interest weights are
 * computed from the user's stored check-in items near the point.
 */
package com.intel.stub;

import com.intel.stub.Backend.Access;
import com.intel.stub.Backend.Reply;
import com.intel.stub.Backend.Request;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextService {

    static final String TYPE = "urn:x-intel:context:type:";
    static final String PRIVATE = TYPE + "developer-private";
    static final String CHECKIN = TYPE + "location:checkin";
    /** Check-ins within this many kilometres of the point count for the behaviour model. */
    static final double NEAR_KM = 5;

    /** Count of polls for new items, so a test can see polling stop. */
    public volatile int polls;

    private final List<JSONObject> items = new ArrayList<>();
    /** Per user, the states sent, oldest first. */
    private final Map<String, List<JSONObject>> states = new HashMap<>();
    /** Watch id to {"user","contextType"?,"owner"?,"provider"?,"pending":[items]}. */
    private final Map<String, JSONObject> watches = new LinkedHashMap<>();

    ContextService(Backend backend) throws JSONException {
        backend.route("GET", "/context/v1/typescatalog", Access.USER, this::types);
        backend.route("GET", "/context/v1/items", Access.USER, this::getItems);
        backend.route("POST", "/context/v1/items", Access.USER, this::addItems);
        backend.route("DELETE", "/context/v1/items", Access.USER, this::removeItems);
        backend.route("PUT", "/context/v1/states", Access.USER, this::setStates);
        backend.route("GET", "/context/v1/states", Access.USER, this::getStates);
        backend.route("POST", "/context/v1/watches", Access.USER, this::addWatch);
        backend.route("GET", "/context/v1/watches/newitems", Access.USER, this::newItems);
        backend.route("DELETE", "/context/v1/watches/{id}", Access.USER, this::removeWatch);
        backend.route("GET", "/context/v1/users/me/models/behavior/places", Access.USER, this::places);
        backend.route("GET", "/context/v1/users/me/models/behavior/poi-weights", Access.USER, this::poiWeights);
    }

    private Reply types(Request r) throws JSONException {
        JSONArray found = new JSONArray();
        for (String name : new String[] {"search", "location:route", "location:checkin", "location:current", "rating",
                "developer-private", "behaviormodel"}) {
            String id = name.equals("behaviormodel") ? "urn:x-intel:context:behaviormodel" : TYPE + name;
            boolean wanted = r.params("ids").isEmpty() ? r.param("identifierBeginsWith") == null
                    || name.startsWith(r.param("identifierBeginsWith")) : r.params("ids").contains(id);
            if (wanted) {
                found.put(new JSONObject().put("id", id).put("identifier", name)
                        .put("description", "Context items of type " + name));
            }
        }
        return Backend.json(200, new JSONObject().put("data", new JSONObject().put("items", found)));
    }

    private synchronized Reply getItems(Request r) throws JSONException {
        JSONObject filter = r.param("$filter") == null ? new JSONObject() : new JSONObject(r.param("$filter"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items) {
            if (item.getString("owner").equals(r.user) && selected(r, item) && CatalogService.matches(item, filter)) {
                found.add(item);
            }
        }
        if (r.param("$orderby") != null) {
            found.sort(order(r.param("$orderby")));
        }
        for (int i = 0; r.param("$fields") != null && i < found.size(); i++) {
            found.set(i, project(found.get(i), split(r.param("$fields"))));
        }
        return Backend.json(200, Backend.dataPage(r, found, r.intParam("$limit", 10), r.intParam("$offset", 0)));
    }

    private synchronized Reply addItems(Request r) throws JSONException {
        JSONArray sent = r.json().getJSONObject("data").getJSONArray("items");
        JSONArray stored = new JSONArray();
        String now = Instant.now().toString();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = new JSONObject(sent.getJSONObject(i).toString());
            if (item.optString("contextType").isEmpty()) {
                return Backend.error(400, "contextType is required");
            }
            item.put("id", UUID.randomUUID().toString()).put("owner", r.user)
                .put("provider", item.optString("provider", r.headers.getOrDefault("x-csdkversion", "unknown")))
                .put("clientCreatedTime", item.optString("clientCreatedTime", now))
                .put("serverCreatedTime", now).put("serverModifiedTime", now)
                .put("value", item.optJSONObject("value") == null ? new JSONObject() : item.getJSONObject("value"));
            stored.put(item);
        }
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.getJSONObject(i);
            items.add(item);
            for (JSONObject watch : watches.values()) {
                if (watch.getString("user").equals(r.user) && same(watch, item, "contextType")
                        && same(watch, item, "owner") && same(watch, item, "provider")) {
                    watch.getJSONArray("pending").put(item);
                }
            }
        }
        return Backend.json(201, new JSONObject().put("data", new JSONObject().put("items", stored)));
    }

    /** Removes the caller's developer-private items picked by ids or by the filters. */
    private synchronized Reply removeItems(Request r) throws JSONException {
        for (Iterator<JSONObject> it = items.iterator(); it.hasNext(); ) {
            JSONObject item = it.next();
            if (item.getString("owner").equals(r.user) && PRIVATE.equals(item.getString("contextType"))
                    && selected(r, item)) {
                it.remove();
            }
        }
        return Backend.empty(204);
    }

    private synchronized Reply setStates(Request r) throws JSONException {
        JSONObject body = r.json();
        String device = body.getJSONObject("owner").getJSONObject("device").optString("runtime");
        JSONArray sent = body.getJSONArray("states");
        if (device.isEmpty()) {
            return Backend.error(400, "owner.device.runtime is required");
        }
        List<JSONObject> mine = states.computeIfAbsent(r.user, k -> new ArrayList<>());
        for (int i = 0; i < sent.length(); i++) {
            JSONObject state = new JSONObject(sent.getJSONObject(i).toString());
            if (state.optString("type").isEmpty() || state.optString("value").isEmpty()) {
                return Backend.error(400, "type and value are required");
            }
            mine.add(state.put("device", state.optString("device", device)));
        }
        return Backend.empty(204);
    }

    /** The latest state of each type among the caller's states that pass the filter. */
    private synchronized Reply getStates(Request r) throws JSONException {
        JSONObject filter = r.param("$filter") == null ? new JSONObject() : new JSONObject(r.param("$filter"));
        List<JSONObject> mine = states.getOrDefault(r.user, new ArrayList<>());
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject state = mine.get(i);
            if (listed(filter.optJSONArray("types"), state.getString("type"))
                    && listed(filter.optJSONArray("devices"), state.optString("device"))
                    && listed(filter.optJSONArray("activities"), state.optString("activity"))) {
                latest.putIfAbsent(state.getString("type"), state);
            }
        }
        return Backend.json(200, new JSONObject().put("data",
                new JSONObject().put("items", new JSONArray(latest.values()))));
    }

    private synchronized Reply addWatch(Request r) throws JSONException {
        JSONObject watch = new JSONObject(r.json().getJSONObject("data").toString())
                .put("user", r.user).put("pending", new JSONArray());
        String id = UUID.randomUUID().toString();
        watches.put(id, watch);
        return Backend.json(201, new JSONObject().put("data", new JSONObject().put("id", id)));
    }

    /** Items stored since the last poll that match any of the caller's watches. */
    private synchronized Reply newItems(Request r) throws JSONException {
        polls++;
        Map<String, Object> found = new LinkedHashMap<>();
        for (JSONObject watch : watches.values()) {
            if (watch.getString("user").equals(r.user)) {
                JSONArray pending = watch.getJSONArray("pending");
                for (int i = 0; i < pending.length(); i++) {
                    found.put(pending.getJSONObject(i).getString("id"), pending.get(i));
                }
                watch.put("pending", new JSONArray());
            }
        }
        return Backend.json(200, new JSONObject().put("data",
                new JSONObject().put("items", new JSONArray(found.values()))));
    }

    private synchronized Reply removeWatch(Request r) throws JSONException {
        JSONObject watch = watches.get(r.var("id"));
        if (watch == null || !watch.getString("user").equals(r.user)) {
            return Backend.error(404, "No such watch");
        }
        watches.remove(r.var("id"));
        return Backend.empty(204);
    }

    /** The categories of the check-ins near the point, weighted by their share, with their centroid. */
    private synchronized Reply places(Request r) throws JSONException {
        Map<String, List<JSONObject>> groups = checkins(r, "category");
        int total = groups.values().stream().mapToInt(List::size).sum();
        JSONArray places = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            double lat = 0, lon = 0, distance = 0;
            for (JSONObject value : group.getValue()) {
                lat += value.getDouble("lat");
                lon += value.getDouble("lon");
                distance += km(r, value);
            }
            int n = group.getValue().size();
            places.put(new JSONObject().put("poi-type", group.getKey()).put("weight", (double) n / total)
                    .put("distance-factor", distance / n / NEAR_KM)
                    .put("centroid", new JSONObject().put("lat", lat / n).put("lon", lon / n)));
        }
        return Backend.json(200, places);
    }

    /** The cuisines of the check-ins near the point, weighted by their share, with their mean price. */
    private synchronized Reply poiWeights(Request r) throws JSONException {
        Map<String, List<JSONObject>> groups = checkins(r, "cuisine");
        int total = groups.values().stream().mapToInt(List::size).sum();
        JSONArray points = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            double price = 0;
            for (JSONObject value : group.getValue()) {
                price += value.optDouble("price", 0);
            }
            int n = group.getValue().size();
            points.put(new JSONObject().put("weight", (double) n / total)
                    .put("attributes", new JSONObject().put("cuisine", group.getKey()).put("price", price / n)));
        }
        return Backend.json(200, points);
    }

    /** Values of the caller's check-ins near the point that carry the key, grouped by it, largest group first. */
    private Map<String, List<JSONObject>> checkins(Request r, String key) throws JSONException {
        Map<String, List<JSONObject>> groups = new HashMap<>();
        for (JSONObject item : items) {
            JSONObject value = item.getJSONObject("value");
            if (item.getString("owner").equals(r.user) && CHECKIN.equals(item.getString("contextType"))
                    && value.has(key) && value.has("lat") && value.has("lon") && km(r, value) <= NEAR_KM) {
                groups.computeIfAbsent(value.getString(key), k -> new ArrayList<>()).add(value);
            }
        }
        Map<String, List<JSONObject>> sorted = new LinkedHashMap<>();
        groups.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, List<JSONObject>>>comparingInt(e -> -e.getValue().size())
                        .thenComparing(Map.Entry::getKey))
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /** Great-circle distance in km from the request's lat/lon to a value's lat/lon. */
    private static double km(Request r, JSONObject value) throws JSONException {
        double lat1 = Math.toRadians(Double.parseDouble(r.param("lat")));
        double lat2 = Math.toRadians(value.getDouble("lat"));
        double dLon = Math.toRadians(value.getDouble("lon") - Double.parseDouble(r.param("lon")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** Whether an item passes the ids, contextType, owners, providers and time-range parameters. */
    private static boolean selected(Request r, JSONObject item) throws JSONException {
        for (String time : new String[] {"clientCreatedTime", "serverCreatedTime", "serverModifiedTime"}) {
            String before = r.param(time + "Before");
            String after = r.param(time + "After");
            if (before != null && item.getString(time).compareTo(before) >= 0
                    || after != null && item.getString(time).compareTo(after) <= 0) {
                return false;
            }
        }
        return in(r.params("ids"), item.getString("id")) && in(r.params("contextType"), item.getString("contextType"))
                && in(split(r.param("owners")), item.getString("owner"))
                && in(split(r.param("providers")), item.getString("provider"));
    }

    private static boolean in(List<String> values, String value) {
        return values.isEmpty() || values.contains(value);
    }

    private static List<String> split(String list) {
        return list == null ? new ArrayList<>() : Arrays.asList(list.split("\\s*,\\s*"));
    }

    private static boolean listed(JSONArray values, String value) throws JSONException {
        if (values == null) {
            return true;
        }
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(JSONObject watch, JSONObject item, String key) throws JSONException {
        return !watch.has(key) || watch.getString(key).equals(item.getString(key));
    }

    /** Numbers compare by value, anything else by its text; a missing value sorts first. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object path(JSONObject item, String path) {
        Object value = item;
        for (String part : path.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
        }
        return value;
    }

    /** "a desc, b" as a comparator on dotted paths. */
    private static Comparator<JSONObject> order(String orderby) {
        Comparator<JSONObject> order = (a, b) -> 0;
        for (String term : orderby.split("\\s*,\\s*")) {
            String[] parts = term.trim().split("\\s+");
            Comparator<JSONObject> by = (a, b) -> compare(path(a, parts[0]), path(b, parts[0]));
            order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        return order;
    }

    /**
     * $fields: the item's own keys always stay (the SDK needs them); "extension" stays only when
     * named; value keeps only the "value.x" keys named, unless "value" itself is named.
     */
    private static JSONObject project(JSONObject item, List<String> names) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        if (!names.contains("extension")) {
            copy.remove("extension");
        }
        if (!names.contains("value") && names.stream().anyMatch(name -> name.startsWith("value."))) {
            JSONObject value = new JSONObject();
            for (String name : names) {
                if (name.startsWith("value.")) {
                    value.putOpt(name.substring(6), item.getJSONObject("value").opt(name.substring(6)));
                }
            }
            copy.put("value", value);
        }
        return copy;
    }
}
