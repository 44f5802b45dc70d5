/*
 * Stand-in for the curation service: a user's curation lists of catalog items. It stores each
 * list's metadata (name, custom fields, access) and the items sent to it (the CatalogUri, with the
 * item id taken from its last segment), keeps every version of a list (each change makes one) and
 * answers pages of lists and items from what it holds, evaluating the OData-style $filter
 * ('attr' eq|gt|lt|ne value joined by and/or, and binding tighter), $fields, $limit and $offset.
 */
package com.intel.stub;

import com.intel.stub.Backend.Access;
import com.intel.stub.Backend.Handler;
import com.intel.stub.Backend.Reply;
import com.intel.stub.Backend.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationService {

    private static final String LISTS = "/curation/v1/me/lists";
    /** A token of a $filter: a single-quoted string or a bare word. */
    private static final Pattern TOKEN = Pattern.compile("'([^']*)'|(\\S+)");

    /** One version of a list: its metadata and its items ({"ItemId","CatalogUri"}) in order. */
    private static class Version {
        final JSONObject meta;
        final List<JSONObject> items;

        Version(JSONObject meta, List<JSONObject> items) {
            this.meta = meta;
            this.items = items;
        }
    }

    /** Each list's versions, the first being version 1, in the order the lists were made. */
    private final Map<String, List<Version>> lists = new LinkedHashMap<>();

    CurationService(Backend backend) throws JSONException {
        route(backend, "POST", "", this::create);
        route(backend, "GET", "", this::lists);
        route(backend, "GET", "/{id}/versions", this::versions);
        route(backend, "GET", "/{id}/items", r -> items(r, null));
        route(backend, "GET", "/{id}/items/{version}", r -> items(r, r.var("version")));
        route(backend, "POST", "/{id}/items", this::addItem);
        route(backend, "PUT", "/{id}/items", this::reorder);
        route(backend, "DELETE", "/{id}/items/{item}", this::removeItem);
        route(backend, "GET", "/{id}", r -> metadata(r, null));
        route(backend, "GET", "/{id}/{version}", r -> metadata(r, r.var("version")));
        route(backend, "PUT", "/{id}", this::update);
        route(backend, "DELETE", "/{id}", this::delete);
    }

    /** Routes a signed-in user's call, one at a time; a malformed query answers 400. */
    private void route(Backend backend, String method, String path, Handler handler) {
        backend.route(method, LISTS + path, Access.USER, r -> {
            synchronized (this) {
                try {
                    return handler.handle(r);
                } catch (IllegalArgumentException e) {
                    return Backend.error(400, e.getMessage());
                }
            }
        });
    }

    private Reply create(Request request) throws JSONException {
        JSONObject body = request.json();
        if (body.optString("Name").isEmpty()) {
            return Backend.error(400, "Name is required");
        }
        String id = UUID.randomUUID().toString();
        JSONObject fields = body.optJSONObject("Fields");
        JSONObject meta = new JSONObject()
                .put("ListId", id)
                .put("Name", body.getString("Name"))
                .put("Fields", fields == null ? new JSONObject() : fields)
                .put("Access", body.optBoolean("public") ? "public" : "private")
                .put("Owner", request.user)
                .put("Version", 1);
        List<Version> versions = new ArrayList<>();
        versions.add(new Version(meta, new ArrayList<>()));
        lists.put(id, versions);
        return Backend.json(201, meta);
    }

    private Reply lists(Request request) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (List<Version> versions : lists.values()) {
            if (versions.get(0).meta.getString("Owner").equals(request.user)) {
                mine.add(versions.get(versions.size() - 1).meta);
            }
        }
        return Backend.json(200, page(request, "Curation", mine));
    }

    private Reply metadata(Request request, String version) throws JSONException {
        Version at = at(list(request), version);
        return at == null ? notFound() : Backend.json(200, at.meta);
    }

    /** Renames the list or adds custom fields to it. */
    private Reply update(Request request) throws JSONException {
        List<Version> versions = list(request);
        if (versions == null) {
            return notFound();
        }
        JSONObject body = request.json();
        String name = body.optString("Name");
        JSONObject fields = body.optJSONObject("Fields");
        if (name.isEmpty() && fields == null) {
            return Backend.error(400, "Name or Fields is required");
        }
        JSONObject meta = change(versions).meta;
        if (!name.isEmpty()) {
            meta.put("Name", name);
        }
        for (Iterator<String> keys = fields == null ? null : fields.keys(); keys != null && keys.hasNext();) {
            String key = keys.next();
            meta.getJSONObject("Fields").put(key, fields.get(key));
        }
        return Backend.empty(204);
    }

    private Reply delete(Request request) throws JSONException {
        if (list(request) == null) {
            return notFound();
        }
        lists.remove(request.var("id"));
        return Backend.empty(204);
    }

    private Reply versions(Request request) throws JSONException {
        List<Version> versions = list(request);
        if (versions == null) {
            return notFound();
        }
        JSONArray numbers = new JSONArray();
        for (int v = 1; v <= versions.size(); v++) {
            numbers.put(v);
        }
        return Backend.json(200, new JSONObject().put("ListId", request.var("id")).put("Versions", numbers));
    }

    /** A page of the list's items, now or at a version, each with its Position in the list. */
    private Reply items(Request request, String version) throws JSONException {
        Version at = at(list(request), version);
        if (at == null) {
            return notFound();
        }
        String filter = request.param("$filter");
        String fields = request.param("$fields");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < at.items.size(); i++) {
            JSONObject item = new JSONObject(at.items.get(i).toString()).put("Position", i);
            if (filter == null || filter.isEmpty() || matches(item, filter)) {
                found.add(fields == null || fields.isEmpty() ? item : select(item, fields));
            }
        }
        return Backend.json(200, page(request, "Items", found));
    }

    private Reply addItem(Request request) throws JSONException {
        List<Version> versions = list(request);
        if (versions == null) {
            return notFound();
        }
        String uri = request.json().optString("CatalogUri");
        if (uri.isEmpty()) {
            return Backend.error(400, "CatalogUri is required");
        }
        String itemId = uri.substring(uri.lastIndexOf('/') + 1);
        if (indexOf(current(versions).items, itemId) >= 0) {
            return Backend.error(409, "The item " + itemId + " is already in the list");
        }
        JSONObject item = new JSONObject().put("ItemId", itemId).put("CatalogUri", uri);
        change(versions).items.add(item);
        return Backend.json(200, item);
    }

    /** Puts the items in the order of the ids sent, which must name each item of the list once. */
    private Reply reorder(Request request) throws JSONException {
        List<Version> versions = list(request);
        if (versions == null) {
            return notFound();
        }
        JSONArray ids = request.json().optJSONArray("Items");
        List<JSONObject> items = current(versions).items;
        List<JSONObject> order = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int at = indexOf(items, ids.getString(i));
            if (at < 0 || order.contains(items.get(at))) {
                break;
            }
            order.add(items.get(at));
        }
        if (ids == null || order.size() != ids.length() || order.size() != items.size()) {
            return Backend.error(400, "Items must name each item of the list once");
        }
        Version next = change(versions);
        next.items.clear();
        next.items.addAll(order);
        return Backend.empty(204);
    }

    private Reply removeItem(Request request) throws JSONException {
        List<Version> versions = list(request);
        int at = versions == null ? -1 : indexOf(current(versions).items, request.var("item"));
        if (at < 0) {
            return notFound();
        }
        change(versions).items.remove(at);
        return Backend.empty(204);
    }

    /** The versions of the caller's list named in the path, or null. */
    private List<Version> list(Request request) throws JSONException {
        List<Version> versions = lists.get(request.var("id"));
        return versions != null && versions.get(0).meta.getString("Owner").equals(request.user) ? versions : null;
    }

    private static Version current(List<Version> versions) {
        return versions.get(versions.size() - 1);
    }

    /** The given version (the current one for null), or null when there is none. */
    private static Version at(List<Version> versions, String version) {
        if (versions == null || version == null) {
            return versions == null ? null : current(versions);
        }
        try {
            int v = Integer.parseInt(version);
            return v >= 1 && v <= versions.size() ? versions.get(v - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Adds a new version copied from the current one, for the caller to change. */
    private static Version change(List<Version> versions) throws JSONException {
        Version last = current(versions);
        Version next = new Version(new JSONObject(last.meta.toString()).put("Version", versions.size() + 1),
                new ArrayList<>(last.items));
        versions.add(next);
        return next;
    }

    private static int indexOf(List<JSONObject> items, String itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).optString("ItemId").equals(itemId)) {
                return i;
            }
        }
        return -1;
    }

    private static Reply notFound() throws JSONException {
        return Backend.error(404, "No such curation list or version");
    }

    /** Only the named attributes of an item ($fields=a,b). */
    private static JSONObject select(JSONObject item, String fields) throws JSONException {
        JSONObject selected = new JSONObject();
        for (String name : Arrays.asList(fields.split("\\s*,\\s*"))) {
            if (item.has(name)) {
                selected.put(name, item.get(name));
            }
        }
        return selected;
    }

    /**
     * A curation page: Meta.Paging with every key present (PageNumber counts from 0, "" for no
     * link, links fully URL-encoded) and the entries under Data.<type>.
     */
    private static JSONObject page(Request request, String type, List<JSONObject> all) throws JSONException {
        int limit = request.intParam("$limit", 10);
        int offset = request.intParam("$offset", 0);
        if (limit < 1 || offset < 0) {
            throw new IllegalArgumentException("$limit must be positive and $offset not negative");
        }
        JSONArray entries = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            entries.put(all.get(i));
        }
        JSONObject paging = new JSONObject()
                .put("TotalItems", all.size())
                .put("Limit", limit)
                .put("StartIndex", offset)
                .put("PageNumber", offset / limit)
                .put("Previous", offset > 0 ? Backend.link(request, "$offset", Math.max(0, offset - limit)) : "")
                .put("Next", offset + limit < all.size() ? Backend.link(request, "$offset", offset + limit) : "");
        return new JSONObject()
                .put("Meta", new JSONObject().put("Type", type).put("Paging", paging))
                .put("Data", new JSONObject().put(type, entries));
    }

    /** Whether an item passes an OData filter: 'attr' eq|gt|lt|ne value joined by and/or. */
    private static boolean matches(JSONObject item, String filter) {
        Matcher m = TOKEN.matcher(filter);
        boolean any = false;
        boolean all = true;
        while (m.find()) {
            Object actual = item.opt(text(m));
            String op = text(next(m, filter));
            next(m, filter);
            Object value = m.group(1) != null ? m.group(1) : number(m.group(2));
            all &= compare(actual, op, value);
            if (!m.find() || "or".equals(m.group(2))) {
                any |= all;
                all = true;
            } else if (!"and".equals(m.group(2))) {
                throw new IllegalArgumentException("Expected and/or in $filter: " + filter);
            }
        }
        return any;
    }

    private static Matcher next(Matcher m, String filter) {
        if (!m.find()) {
            throw new IllegalArgumentException("Incomplete $filter: " + filter);
        }
        return m;
    }

    private static String text(Matcher m) {
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** A bare value: a number, or the word itself (true, false). */
    private static Object number(String word) {
        try {
            return Double.valueOf(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    /** Numbers compare as numbers, anything else as text; a missing attribute only passes ne. */
    private static boolean compare(Object actual, String op, Object value) {
        Integer c = actual == null ? null : actual instanceof Number && value instanceof Number
                ? Double.compare(((Number) actual).doubleValue(), ((Number) value).doubleValue())
                : String.valueOf(actual).compareTo(String.valueOf(value));
        switch (op) {
            case "eq":
                return c != null && c == 0;
            case "ne":
                return c == null || c != 0;
            case "gt":
                return c != null && c > 0;
            case "lt":
                return c != null && c < 0;
            default:
                throw new IllegalArgumentException("Unknown operator in $filter: " + op);
        }
    }
}
