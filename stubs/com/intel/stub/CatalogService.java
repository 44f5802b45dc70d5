/*
 * Stand-in for the catalog service (not the real service): it stores datasets, their collections,
 * the collections' items and each user's versioned private schemas in memory, and answers listings
 * from them with the Mongo-style $filter, $fields, $orderby, $limit and $offset the SDK sends,
 * paged with next and previous links.
 */
package com.intel.stub;

import com.intel.stub.Backend.Access;
import com.intel.stub.Backend.Handler;
import com.intel.stub.Backend.Reply;
import com.intel.stub.Backend.Request;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogService {

    private static final String BASE = "/catalog/v1";
    private static final String COLLECTION = "/datasets/{ds}/collections/{cid}";

    private final Backend backend;
    /** Datasets {"id","name"} and collections {"id","datasetId","name","schema"} by id. */
    private final Map<String, JSONObject> datasets = new LinkedHashMap<>();
    private final Map<String, JSONObject> collections = new LinkedHashMap<>();
    /** Stored items {"id","link","value"} by collection id, then item id. */
    private final Map<String, Map<String, JSONObject>> items = new HashMap<>();
    /** Private schemas by user, then name: every version, oldest first. */
    private final Map<String, Map<String, List<JSONObject>>> schemas = new HashMap<>();

    CatalogService(Backend backend) throws JSONException {
        this.backend = backend;
        route("POST", "/datasets", this::createDataset);
        route("GET", "/datasets", r -> list(r, datasets.values(), d -> d));
        route("GET", "/datasets/{ds}", r -> found(datasets.get(r.var("ds"))));
        route("DELETE", "/datasets/{ds}", this::removeDataset);
        route("POST", "/datasets/{ds}/collections", this::createCollection);
        route("GET", "/datasets/{ds}/collections", r -> list(r, collectionsOf(r.var("ds")), c -> c));
        route("GET", COLLECTION, r -> found(collection(r)));
        route("DELETE", COLLECTION, this::removeCollection);
        route("POST", COLLECTION + "/items", this::uploadItems);
        route("GET", COLLECTION + "/items", r -> collection(r) == null ? found(null)
                : list(r, items.get(r.var("cid")).values(), i -> i.optJSONObject("value")));
        route("PUT", COLLECTION + "/items", this::updateItems);
        route("DELETE", COLLECTION + "/items", this::removeItems);
        route("GET", COLLECTION + "/items/{id}", r -> found(collection(r) == null ? null : items.get(r.var("cid")).get(r.var("id"))));
        route("DELETE", COLLECTION + "/items/{id}", r -> collection(r) == null
                || items.get(r.var("cid")).remove(r.var("id")) == null ? found(null) : Backend.empty(204));
        route("PUT", "/schemas/private/me/{name}", this::putSchema);
        route("GET", "/schemas/{vis}/me", this::listSchemas);
        route("GET", "/schemas/{vis}/me/{name}", r -> schema(r, null));
        route("GET", "/schemas/{vis}/me/{name}/versions/{v}", r -> schema(r, Integer.valueOf(r.var("v"))));
        route("DELETE", "/schemas/private/me/{name}",
                r -> mine(r).remove(r.var("name")) == null ? found(null) : Backend.empty(204));
    }

    /** Every catalog route needs a signed-in user; calls are served one at a time. */
    private void route(String method, String path, Handler handler) {
        backend.route(method, BASE + path, Access.USER, r -> {
            synchronized (this) {
                return handler.handle(r);
            }
        });
    }

    private static Reply found(JSONObject data) throws JSONException {
        return data == null ? Backend.error(404, "Not found") : Backend.json(200, new JSONObject().put("data", data));
    }

    private Reply createDataset(Request r) throws JSONException {
        String name = r.json().getJSONObject("data").optString("name");
        if (name.isEmpty()) {
            return Backend.error(400, "name is required");
        }
        JSONObject dataset = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name);
        datasets.put(dataset.getString("id"), dataset);
        return Backend.json(201, new JSONObject().put("data", dataset));
    }

    private Reply removeDataset(Request r) throws JSONException {
        if (datasets.remove(r.var("ds")) == null) {
            return found(null);
        }
        for (JSONObject c : collectionsOf(r.var("ds"))) {
            collections.remove(c.getString("id"));
            items.remove(c.getString("id"));
        }
        return Backend.empty(204);
    }

    private List<JSONObject> collectionsOf(String datasetId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject c : collections.values()) {
            if (c.getString("datasetId").equals(datasetId)) {
                result.add(c);
            }
        }
        return result;
    }

    private JSONObject collection(Request r) throws JSONException {
        JSONObject c = collections.get(r.var("cid"));
        return c != null && c.getString("datasetId").equals(r.var("ds")) ? c : null;
    }

    private Reply createCollection(Request r) throws JSONException {
        JSONObject data = r.json().getJSONObject("data");
        if (!datasets.containsKey(r.var("ds")) || data.optString("name").isEmpty()) {
            return Backend.error(datasets.containsKey(r.var("ds")) ? 400 : 404, "Unknown dataset or no name");
        }
        JSONObject c = new JSONObject().put("id", UUID.randomUUID().toString()).put("datasetId", r.var("ds"))
                .put("name", data.getString("name")).put("schema", data.opt("schema"));
        collections.put(c.getString("id"), c);
        items.put(c.getString("id"), new LinkedHashMap<>());
        return Backend.json(201, new JSONObject().put("data", c));
    }

    private Reply removeCollection(Request r) throws JSONException {
        if (collection(r) == null) {
            return found(null);
        }
        collections.remove(r.var("cid"));
        items.remove(r.var("cid"));
        return Backend.empty(204);
    }

    private JSONObject store(Request r, String id, JSONObject value) throws JSONException {
        JSONObject item = new JSONObject().put("id", id).put("value", value).put("link", r.base + BASE
                + "/datasets/" + r.var("ds") + "/collections/" + r.var("cid") + "/items/" + id);
        items.get(r.var("cid")).put(id, item);
        return item;
    }

    private Reply uploadItems(Request r) throws JSONException {
        if (collection(r) == null) {
            return found(null);
        }
        JSONArray values = r.json().getJSONObject("data").getJSONArray("items");
        JSONArray stored = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            stored.put(store(r, UUID.randomUUID().toString(), values.getJSONObject(i)));
        }
        return Backend.json(201, new JSONObject().put("results", new JSONObject().put("items", stored)));
    }

    /** Entries with a known id replace that item's value; entries without an id are inserted. */
    private Reply updateItems(Request r) throws JSONException {
        if (collection(r) == null) {
            return found(null);
        }
        JSONArray entries = r.json().getJSONObject("data").getJSONArray("items");
        int updated = 0;
        int inserted = 0;
        JSONArray errors = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String id = entry.optString("id", null);
            if (!(entry.opt("value") instanceof JSONObject)) {
                errors.put("Item " + i + " has no value");
            } else if (id == null) {
                store(r, UUID.randomUUID().toString(), entry.getJSONObject("value"));
                inserted++;
            } else if (items.get(r.var("cid")).containsKey(id)) {
                store(r, id, entry.getJSONObject("value"));
                updated++;
            } else {
                errors.put("No item with id " + id);
            }
        }
        return Backend.json(200, new JSONObject().put("results",
                new JSONObject().put("updated", updated).put("inserted", inserted).put("errors", errors)));
    }

    private Reply removeItems(Request r) throws JSONException {
        if (collection(r) == null) {
            return found(null);
        }
        JSONArray entries = r.json().getJSONObject("data").getJSONArray("items");
        int deleted = 0;
        for (int i = 0; i < entries.length(); i++) {
            deleted += items.get(r.var("cid")).remove(entries.getJSONObject(i).getString("id")) == null ? 0 : 1;
        }
        return Backend.json(200, new JSONObject().put("results", new JSONObject().put("deleted", deleted)));
    }

    private Map<String, List<JSONObject>> mine(Request r) {
        return schemas.computeIfAbsent(r.user, u -> new LinkedHashMap<>());
    }

    /** A PUT stores a new version: 1 (201) for a new name, one more than the last otherwise (200). */
    private Reply putSchema(Request r) throws JSONException {
        JSONObject data = r.json().getJSONObject("data");
        if (!(data.opt("schema") instanceof JSONObject)) {
            return Backend.error(400, "schema is required");
        }
        List<JSONObject> versions = mine(r).computeIfAbsent(r.var("name"), n -> new ArrayList<>());
        for (JSONObject old : versions) {
            old.put("active", false);
        }
        String visibility = data.optString("visibility", "private");
        int version = versions.size() + 1;
        JSONObject schema = new JSONObject().put("name", r.var("name"))
                .put("server_modified_time", Instant.now().toString()).put("visibility", visibility)
                .put("owner", r.user).put("version", version).put("active", true).put("schema", data.get("schema"))
                .put("link", r.base + BASE + "/schemas/" + visibility + "/me/" + r.var("name") + "/versions/" + version);
        versions.add(schema);
        return Backend.json(version == 1 ? 201 : 200, new JSONObject().put("data", used(schema)));
    }

    /** The latest (or the given) version of a schema, if it has the path's visibility. */
    private Reply schema(Request r, Integer version) throws JSONException {
        List<JSONObject> versions = mine(r).get(r.var("name"));
        if (versions == null || (version != null && (version < 1 || version > versions.size()))) {
            return found(null);
        }
        JSONObject schema = versions.get(version == null ? versions.size() - 1 : version - 1);
        return found(schema.getString("visibility").equals(r.var("vis")) ? used(schema) : null);
    }

    private Reply listSchemas(Request r) throws JSONException {
        JSONArray result = new JSONArray();
        for (List<JSONObject> versions : mine(r).values()) {
            JSONObject latest = versions.get(versions.size() - 1);
            if (latest.getString("visibility").equals(r.var("vis"))) {
                result.put(used(latest));
            }
        }
        return Backend.json(200, new JSONObject().put("data", new JSONObject().put("items", result)));
    }

    /** Fills usedBy with the ids of the collections created with the schema's name. */
    private JSONObject used(JSONObject schema) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject c : collections.values()) {
            if (schema.getString("name").equals(c.optString("schema"))) {
                ids.put(c.getString("id"));
            }
        }
        return schema.put("usedBy", ids);
    }

    /**
     * A page of the entries whose document (what filter, order and fields apply to) matches
     * $filter, sorted by $orderby ([+|-]field), from $offset, at most $limit (10 by default, 0 for
     * all), with $fields (a,b or -a,-b) applied to the documents of the page.
     */
    private Reply list(Request r, Collection<JSONObject> all, Function<JSONObject, JSONObject> document)
            throws JSONException {
        int limit = r.intParam("$limit", 10);
        int offset = r.intParam("$offset", 0);
        String filter = r.param("$filter");
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONObject query = new JSONObject(filter == null || filter.isEmpty() ? "{}" : filter);
            for (JSONObject entry : all) {
                if (matches(document.apply(entry), query)) {
                    found.add(entry);
                }
            }
        } catch (JSONException | RuntimeException e) {
            return Backend.error(400, "Invalid $filter: " + e.getMessage());
        }
        if (limit < 0 || offset < 0) {
            return Backend.error(400, "$limit and $offset must not be negative");
        }
        String orderby = r.param("$orderby");
        if (orderby != null && !orderby.isEmpty()) {
            String field = orderby.replaceFirst("^[+-]", "");
            Comparator<JSONObject> order = (a, b) -> sortOrder(lookup(document.apply(a), field),
                    lookup(document.apply(b), field));
            found.sort(orderby.startsWith("-") ? order.reversed() : order);
        }
        String fields = r.param("$fields");
        if (fields != null && !fields.isEmpty()) {
            for (int i = 0; i < found.size(); i++) {
                JSONObject entry = new JSONObject(found.get(i).toString());
                project(document.apply(entry), fields.split(","));
                found.set(i, entry);
            }
        }
        JSONObject page = Backend.dataPage(r, found, limit == 0 ? found.size() : limit, offset);
        if (filter != null) {
            // The SDK URL-encodes the text after $filter= itself before following a link.
            JSONObject data = page.getJSONObject("data");
            for (String link : new String[] {"nextLink", "previousLink"}) {
                if (data.has(link)) {
                    data.put(link, data.getString(link).replace("$filter=" + Backend.encode(filter), "$filter=" + filter));
                }
            }
        }
        return Backend.json(200, page);
    }

    private static void project(JSONObject document, String[] fields) {
        List<String> keep = new ArrayList<>();
        for (String field : fields) {
            if (field.startsWith("-")) {
                document.remove(field.substring(1));
            } else {
                keep.add(field.trim());
            }
        }
        JSONArray names = document.names();
        for (int i = 0; !keep.isEmpty() && names != null && i < names.length(); i++) {
            if (!keep.contains(names.optString(i))) {
                document.remove(names.optString(i));
            }
        }
    }

    /** Mongo-style match: every top-level key must hold; $and / $or take a list of queries. */
    static boolean matches(JSONObject document, JSONObject query) throws JSONException {
        for (Iterator<String> keys = query.keys(); keys.hasNext();) {
            String key = keys.next();
            Object condition = query.get(key);
            if (key.equals("$and") || key.equals("$or")) {
                JSONArray parts = (JSONArray) condition;
                boolean any = false;
                boolean all = true;
                for (int i = 0; i < parts.length(); i++) {
                    boolean match = matches(document, parts.getJSONObject(i));
                    any |= match;
                    all &= match;
                }
                if (key.equals("$and") ? !all : !any) {
                    return false;
                }
            } else if (!test(lookup(document, key), condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object value, Object condition) throws JSONException {
        if (!(condition instanceof JSONObject) || !((JSONObject) condition).keys().hasNext()
                || !((JSONObject) condition).keys().next().startsWith("$")) {
            return equal(value, condition);
        }
        JSONObject operators = (JSONObject) condition;
        for (Iterator<String> keys = operators.keys(); keys.hasNext();) {
            String operator = keys.next();
            Object arg = operators.get(operator);
            Integer order = compare(value, arg);
            boolean holds;
            switch (operator) {
                case "$gt": holds = order != null && order > 0; break;
                case "$gte": holds = order != null && order >= 0; break;
                case "$lt": holds = order != null && order < 0; break;
                case "$lte": holds = order != null && order <= 0; break;
                case "$ne": holds = !equal(value, arg); break;
                case "$in": holds = anyEqual(value, (JSONArray) arg); break;
                case "$nin": holds = !anyEqual(value, (JSONArray) arg); break;
                case "$all":
                    holds = value instanceof JSONArray;
                    for (int i = 0; holds && i < ((JSONArray) arg).length(); i++) {
                        holds = equal(value, ((JSONArray) arg).get(i));
                    }
                    break;
                default: throw new IllegalArgumentException("unknown operator " + operator);
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static boolean anyEqual(Object value, JSONArray args) throws JSONException {
        for (int i = 0; i < args.length(); i++) {
            if (equal(value, args.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** As in Mongo, an array field equals a value it contains. */
    private static boolean equal(Object value, Object arg) throws JSONException {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                if (same(((JSONArray) value).get(i), arg)) {
                    return true;
                }
            }
        }
        return same(value, arg);
    }

    private static boolean same(Object a, Object b) {
        Integer order = compare(a, b);
        return order != null ? order == 0 : a.getClass() == b.getClass() && a.toString().equals(b.toString());
    }

    /** Numbers with numbers and strings with strings; null for values of other kinds. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String && b instanceof String ? ((String) a).compareTo((String) b) : null;
    }

    /** A total order for sorting: missing, then numbers, then strings, then anything else. */
    private static int sortOrder(Object a, Object b) {
        Integer order = compare(a, b);
        return order != null ? order : Integer.compare(kind(a), kind(b));
    }

    private static int kind(Object value) {
        return value == JSONObject.NULL ? 0 : value instanceof Number ? 1 : value instanceof String ? 2 : 3;
    }

    /** The value at a dotted path, or JSONObject.NULL when it is missing. */
    private static Object lookup(JSONObject document, String path) {
        Object value = document;
        for (String part : path.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
