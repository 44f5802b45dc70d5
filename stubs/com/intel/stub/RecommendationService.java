/*
 * Stand-in for the recommendation and feedback services (not the real ones, whose ranking needs a
 * learned model). Feedback is stored per user for real: rates, purchases, visits, reviews and
 * custom events (of created action types), the user's status (context) and blacklist; the
 * histories are read back from it. Recommendations are computed from what was stored: items
 * ranked by their average stored rate (counting only rates given in the asked context, or else
 * in the user's stored status), related items found through the users who had events on both,
 * blacklisted items left out.
 */
package com.intel.stub;

import com.intel.stub.Backend.Access;
import com.intel.stub.Backend.Reply;
import com.intel.stub.Backend.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationService {

    private static final String RE = "/re/v1";
    private static final String API_KEY = "stand-in";
    private static final List<String> EVENTS = List.of("rate", "purchase", "visit", "review");

    /** One feedback event: a user's rate, purchase, visit, review or custom action on an item. */
    private static class Event {
        final String id = UUID.randomUUID().toString();
        final String user;
        final String type;
        final String item;
        final JSONObject payload;
        final JSONObject context;

        Event(String user, String type, String item, JSONObject payload, JSONObject context) {
            this.user = user;
            this.type = type;
            this.item = item;
            this.payload = payload;
            this.context = context;
        }
    }

    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final Set<String> actionTypes = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> blacklists = new ConcurrentHashMap<>();
    /** Each user's status: the context fields last sent. */
    private final Map<String, JSONObject> status = new ConcurrentHashMap<>();

    RecommendationService(Backend backend) throws JSONException {
        backend.route("GET", RE + "/recs/item/{id}/{type}", Access.APP, this::itemRelations);
        backend.route("POST", RE + "/recs/user/me", Access.USER, this::userRecommendation);
        backend.route("GET", RE + "/recs/user/me", Access.USER, this::userRecommendation);
        backend.route("GET", RE + "/recs/user/me/related/{id}", Access.USER,
                r -> page(r, "Recommendation", related(r, r.var("id"), t -> true, "related")));
        backend.route("GET", RE + "/recs/user/me/preference/{id}", Access.USER, this::preference);
        backend.route("PUT", RE + "/feedback/me/status", Access.USER, this::status);
        backend.route("PUT", RE + "/feedback/me/status/{key}", Access.USER, this::status);
        backend.route("PUT", RE + "/feedback/me/{type}/{id}", Access.USER, this::event);
        backend.route("PUT", RE + "/feedback/blacklist/{id}", Access.USER, r -> {
            blacklist(r.user).add(r.var("id"));
            return Backend.json(201, new JSONObject().put("ItemId", r.var("id")));
        });
        backend.route("DELETE", RE + "/feedback/blacklist/{id}", Access.USER, r -> blacklist(r.user).remove(r.var("id"))
                ? Backend.empty(204) : Backend.error(404, "Item not in the blacklist: " + r.var("id")));
        backend.route("GET", RE + "/feedback/action/actionType", Access.USER, this::listActionTypes);
        backend.route("GET", RE + "/feedback/action/rate/{id}", Access.USER, r -> Backend.json(200,
                new JSONObject().put("AverageRate", average(r.var("id"), new JSONObject(), 0.0))));
        backend.route("GET", RE + "/feedback/action/review/{id}", Access.USER,
                r -> history(r, "review", e -> e.item.equals(r.var("id"))));
        backend.route("GET", RE + "/feedback/action/{type}", Access.USER, r -> List.of("rate", "purchase", "review")
                .contains(r.var("type")) ? history(r, r.var("type"), e -> e.user.equals(r.user))
                : Backend.error(404, "No such history: " + r.var("type")));
        backend.route("POST", RE + "/feedback/action/{type}", Access.USER, r -> actionTypes.add(r.var("type"))
                ? Backend.json(201, new JSONObject().put("actionType", r.var("type")))
                : Backend.error(409, "Action type exists: " + r.var("type")));
        backend.route("DELETE", RE + "/feedback/action/{type}", Access.USER, r -> actionTypes.remove(r.var("type"))
                ? Backend.empty(204) : Backend.error(404, "No such action type: " + r.var("type")));
    }

    private Reply event(Request r) throws JSONException {
        String type = r.var("type");
        JSONObject body = r.json();
        JSONObject payload = body.optJSONObject("ActionPayload");
        if (payload == null || payload.optString("ItemUri").isEmpty()) {
            return Backend.error(400, "ActionPayload.ItemUri is required");
        }
        if (type.equals("rate") && (payload.optInt("Rate") < 1 || payload.optInt("Rate") > 5)) {
            return Backend.error(400, "Rate should be between 1 and 5");
        }
        if (!EVENTS.contains(type) && !actionTypes.contains(type)) {
            return Backend.error(404, "No such action type: " + type);
        }
        Event event = new Event(r.user, type, r.var("id"), payload, body.optJSONObject("Context"));
        events.add(event);
        return Backend.json(201, entry(event));
    }

    private Reply status(Request r) throws JSONException {
        JSONObject context = r.json().optJSONObject("Context");
        String key = r.var("key");
        if (context == null || (key == null ? context.length() != 4 : context.length() != 1 || !context.has(key))) {
            return Backend.error(400, "Context needs all four fields, or only the one named in the path");
        }
        JSONObject stored = key == null ? new JSONObject() : status.getOrDefault(r.user, new JSONObject());
        for (Iterator<String> names = context.keys(); names.hasNext();) {
            String name = names.next();
            stored.put(name, context.get(name));
        }
        status.put(r.user, stored);
        return Backend.empty(204);
    }

    private Reply listActionTypes(Request r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (String type : actionTypes) {
            list.add(new JSONObject().put("_id", type).put("ApiKey", API_KEY).put("Source", "actionType")
                    .put("TargetItemId", ""));
        }
        return page(r, "actionType", list);
    }

    private Reply history(Request r, String type, Predicate<Event> which) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Event event : events) {
            if (event.type.equals(type) && which.test(event)) {
                list.add(entry(event));
            }
        }
        return page(r, type, list);
    }

    private Reply preference(Request r) throws JSONException {
        Double average = average(r.var("id"), new JSONObject(), null);
        return average == null ? Backend.error(404, "No rates to estimate item " + r.var("id"))
                : Backend.json(200, new JSONObject().put("data", average));
    }

    /** Items by their average rate in the asked context, or else in the user's stored status. */
    private Reply userRecommendation(Request r) throws JSONException {
        JSONObject context = "POST".equals(r.method) ? r.json().optJSONObject("Context")
                : new JSONObject(r.param("Context") == null ? "{}" : r.param("Context"));
        if (context == null || (context.length() != 0 && context.length() != 4)) {
            return Backend.error(400, "Context needs none or all four fields");
        }
        r.query.put("Context", List.of(context.toString()));
        JSONObject wanted = context.length() == 0 ? status.getOrDefault(r.user, context) : context;
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, String> item : items().entrySet()) {
            Double average = average(item.getKey(), wanted, null);
            if (average != null && !blacklisted(r.user, item.getKey())) {
                list.add(recommendation("user", r.user, item.getKey(), item.getValue()).put("UserEstimatedRate", average));
            }
        }
        list.sort(Comparator.comparing((JSONObject e) -> e.optDouble("UserEstimatedRate")).reversed());
        return page(r, "Recommendation", list);
    }

    private Reply itemRelations(Request r) throws JSONException {
        String type = r.var("type");
        List<String> kinds = type.equals("similars") ? List.of("rate", "visit", "review")
                : type.equals("cross-sell") ? List.of("purchase")
                : type.equals("up_sale") ? List.of("purchase", "visit") : null;
        if (kinds == null) {
            return Backend.error(404, "No such relationship: " + type);
        }
        List<JSONObject> list = related(r, r.var("id"), e -> kinds.contains(e.type), type);
        if (type.equals("up_sale")) {
            double floor = average(r.var("id"), new JSONObject(), 0.0);
            list.removeIf(e -> e.optDouble("UserEstimatedRate", 0) <= floor);
        }
        return page(r, "Recommendation", list);
    }

    /**
     * Items that the users who had a counted event on the item also had one on, each scored by the
     * share of those users; the caller's blacklisted items are left out.
     */
    private List<JSONObject> related(Request r, String item, Predicate<Event> counted, String source) throws JSONException {
        Set<String> users = new HashSet<>();
        for (Event event : events) {
            if (event.item.equals(item) && counted.test(event)) {
                users.add(event.user);
            }
        }
        Map<String, Set<String>> shared = new TreeMap<>();
        for (Event event : events) {
            if (counted.test(event) && users.contains(event.user) && !event.item.equals(item)
                    && !blacklisted(r.user, event.item)) {
                shared.computeIfAbsent(event.item, k -> new HashSet<>()).add(event.user);
            }
        }
        Map<String, String> items = items();
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, Set<String>> other : shared.entrySet()) {
            JSONObject entry = recommendation(source, r.user, other.getKey(), items.get(other.getKey()))
                    .put("SourceItemId", item)
                    .put("SimilarityFactor", (double) other.getValue().size() / users.size());
            Double average = average(other.getKey(), new JSONObject(), null);
            list.add(average == null ? entry : entry.put("UserEstimatedRate", average));
        }
        list.sort(Comparator.comparing((JSONObject e) -> e.optDouble("SimilarityFactor")).reversed());
        return list;
    }

    /** The item's average stored rate over the rates that fit the context, or fallback for none. */
    private Double average(String item, JSONObject context, Double fallback) {
        double sum = 0;
        int count = 0;
        for (Event event : events) {
            if (event.type.equals("rate") && event.item.equals(item) && fits(event.context, context)) {
                sum += event.payload.optInt("Rate");
                count++;
            }
        }
        return count == 0 ? fallback : Double.valueOf(sum / count);
    }

    /** A rate fits a context when every field both carry is the same. */
    private static boolean fits(JSONObject given, JSONObject wanted) {
        for (Iterator<String> keys = wanted.keys(); keys.hasNext();) {
            String key = keys.next();
            if (given != null && given.has(key) && !given.opt(key).toString().equals(wanted.opt(key).toString())) {
                return false;
            }
        }
        return true;
    }

    /** Every item that had an event, in first-seen order, with its last known link. */
    private Map<String, String> items() {
        Map<String, String> items = new LinkedHashMap<>();
        for (Event event : events) {
            items.put(event.item, event.payload.optString("ItemUri"));
        }
        return items;
    }

    private Set<String> blacklist(String user) {
        return blacklists.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
    }

    private boolean blacklisted(String user, String item) {
        return user != null && blacklist(user).contains(item);
    }

    private static JSONObject entry(Event event) throws JSONException {
        return new JSONObject().put("_id", event.id).put("ApiKey", API_KEY).put("Source", event.type)
                .put("UserId", event.user).put("TargetItemId", event.item)
                .put("TargetItemUri", event.payload.optString("ItemUri")).put("ActionPayload", event.payload);
    }

    private static JSONObject recommendation(String source, String user, String item, String uri) throws JSONException {
        return new JSONObject().put("_id", source + ":" + item).put("ApiKey", API_KEY).put("Source", source)
                .put("UserId", user).put("TargetItemId", item).put("TargetItemUri", uri);
    }

    /**
     * A page in the recommendation envelope after $filter (OData), $orderby ("field [asc|desc]"),
     * $offset and $limit; $fields keeps the named fields besides the ones every entry has.
     * PageNumber counts from 0, as the SDK's position() stores it.
     */
    private static Reply page(Request r, String key, List<JSONObject> all) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : all) {
            if (matches(entry, r.param("$filter"))) {
                list.add(entry);
            }
        }
        String orderby = r.param("$orderby");
        if (orderby != null && !orderby.isBlank()) {
            String[] order = orderby.trim().split("\\s+");
            Comparator<JSONObject> comparator = (a, b) -> compare(a.opt(order[0]), b.opt(order[0]));
            list.sort(order.length > 1 && order[1].equals("desc") ? comparator.reversed() : comparator);
        }
        int limit = r.intParam("$limit", 10);
        int offset = r.intParam("$offset", 0);
        String fields = r.param("$fields");
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            JSONObject entry = list.get(i);
            if (fields != null && !fields.isEmpty()) {
                JSONObject kept = new JSONObject();
                for (String name : (fields + ",_id,ApiKey,Source,TargetItemId").split(",")) {
                    kept.putOpt(name.trim(), entry.opt(name.trim()));
                }
                entry = kept;
            }
            items.put(entry);
        }
        JSONObject paging = new JSONObject()
                .put("TotalItems", list.size())
                .put("Limit", limit)
                .put("StartIndex", offset)
                .put("PageNumber", offset / limit)
                .put("Previous", offset > 0 ? Backend.link(r, "$offset", Math.max(0, offset - limit)) : JSONObject.NULL)
                .put("Next", offset + limit < list.size() ? Backend.link(r, "$offset", offset + limit) : JSONObject.NULL);
        return Backend.json(200, new JSONObject()
                .put("Meta", new JSONObject().put("Type", key).put("Paging", paging))
                .put("Data", new JSONObject().put(key, items)));
    }

    /** OData: "'field' eq|ne|gt|lt value" terms joined by " and " / " or " (and binds tighter). */
    private static boolean matches(JSONObject entry, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        for (String any : filter.split(" or ")) {
            boolean all = true;
            for (String term : any.split(" and ")) {
                String[] t = term.trim().split(" ", 3);
                Object have = entry.opt(t[0].replace("'", ""));
                Object want = t[2].startsWith("'") ? t[2].substring(1, t[2].length() - 1) : t[2];
                int c = have == null ? 0 : compare(have, want);
                all &= t[1].equals("ne") ? have == null || c != 0
                        : have != null && (t[1].equals("eq") ? c == 0 : t[1].equals("gt") ? c > 0 : c < 0);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Numbers by value, anything else by text; a missing value comes last. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        try {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }
}
