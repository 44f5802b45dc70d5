/*
 * Stand-in for the cloud back end (not the real service): an in-process HTTP server on 127.0.0.1
 * that the SDK is pointed at through Settings.setCloudServiceEndpoint / setBillingEndpoint. This
 * class holds what its parts share: routing, JSON replies, paging links and the bearer-token check.
 * Each part (IdentityService, ...) registers its own routes and keeps its state in memory.
 */
package com.intel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    /** Who may call a route: anyone, a holder of any issued token, or a signed-in user. */
    public enum Access { OPEN, APP, USER }

    /** One HTTP request as a part's handler sees it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String base;
        public final String body;
        public final Map<String, List<String>> query;
        public final Map<String, String> headers;
        public final Map<String, String> vars = new HashMap<>();
        /** The signed-in user's id, or null for an application token or none. */
        public String user;

        Request(String method, String path, String base, String body, Map<String, List<String>> query,
                Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.base = base;
            this.body = body;
            this.query = query;
            this.headers = headers;
        }

        /** The first value of a query (or, for a form body, body) parameter, or null. */
        public String param(String name) {
            List<String> values = params(name);
            return values.isEmpty() ? null : values.get(0);
        }

        public List<String> params(String name) {
            List<String> values = query.get(name);
            if (values == null && headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                values = parseQuery(body).get(name);
            }
            return values == null ? new ArrayList<>() : values;
        }

        public Integer intParam(String name, Integer fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : Integer.valueOf(value);
        }

        public JSONObject json() throws JSONException {
            return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        public String var(String name) {
            return vars.get(name);
        }
    }

    /** A reply: status code and body (null for none). */
    public static class Reply {
        public final int status;
        public final String body;
        public final String type;

        public Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] segments;
        final Access access;
        final Handler handler;

        Route(String method, String pattern, Access access, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.access = access;
            this.handler = handler;
        }

        boolean matches(Request request) {
            String[] parts = request.path.split("/");
            if (!method.equals(request.method) || parts.length != segments.length) {
                return false;
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith("{")) {
                    vars.put(segments[i].substring(1, segments[i].length() - 1), decode(parts[i]));
                } else if (!segments[i].equals(parts[i])) {
                    return false;
                }
            }
            request.vars.putAll(vars);
            return true;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    /** Issued bearer tokens: token to user id ("" for an application token). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public final IdentityService identity;
    public final ProfileService profile;
    public final CommerceService commerce;
    public final CatalogService catalog;
    public final CurationService curation;
    public final ContextService context;
    public final RecommendationService recommendation;

    private Backend() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
        identity = new IdentityService(this);
        profile = new ProfileService(this);
        commerce = new CommerceService(this);
        catalog = new CatalogService(this);
        curation = new CurationService(this);
        context = new ContextService(this);
        recommendation = new RecommendationService(this);
    }

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static Backend start() throws Exception {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The base URL the SDK is pointed at, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String method, String pattern, Access access, Handler handler) {
        routes.add(new Route(method, pattern, access, handler));
    }

    /** Puts a test's own route before the stand-in's, for a reply the stand-in does not give. */
    public void override(String method, String pattern, Access access, Handler handler) {
        routes.add(0, new Route(method, pattern, access, handler));
    }

    /** Issues a bearer token for a user id, or for the application when user is null. */
    public String issueToken(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user == null ? "" : user);
        return token;
    }

    public void revokeTokens() {
        tokens.clear();
    }

    public static Reply json(int status, Object body) {
        return new Reply(status, body.toString(), "application/json");
    }

    public static Reply html(int status, String body) {
        return new Reply(status, body, "text/html");
    }

    public static Reply redirect(String location) {
        return new Reply(302, location, null);
    }

    public static Reply empty(int status) {
        return new Reply(status, null, null);
    }

    /** The error shape the SDK reads first: {"error":{"message":...}}. */
    public static Reply error(int status, String message) throws JSONException {
        return json(status, new JSONObject().put("error", new JSONObject().put("message", message)));
    }

    /**
     * A page of a list in the "data" envelope the catalog, context and commerce services use.
     * Links repeat the request's query with the offset moved; they are absolute.
     */
    public static JSONObject dataPage(Request request, List<?> all, int limit, int offset) throws JSONException {
        int end = Math.min(all.size(), offset + limit);
        JSONArray items = new JSONArray();
        for (int i = Math.max(offset, 0); i < end; i++) {
            items.put(all.get(i));
        }
        JSONObject data = new JSONObject()
                .put("items", items)
                .put("totalItems", all.size())
                .put("itemsPerPage", limit)
                .put("currentItemCount", items.length());
        if (end < all.size()) {
            data.put("nextLink", link(request, "$offset", offset + limit));
        }
        if (offset > 0) {
            data.put("previousLink", link(request, "$offset", Math.max(0, offset - limit)));
        }
        return new JSONObject().put("data", data);
    }

    /** The request's absolute URL with one query parameter set to a new value. */
    public static String link(Request request, String name, int value) {
        StringBuilder url = new StringBuilder(request.base).append(request.path).append('?');
        for (Map.Entry<String, List<String>> entry : request.query.entrySet()) {
            if (!entry.getKey().equals(name)) {
                for (String v : entry.getValue()) {
                    url.append(entry.getKey()).append('=').append(encode(v)).append('&');
                }
            }
        }
        return url.append(name).append('=').append(value).toString();
    }

    public static String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), url(),
                    read(exchange.getRequestBody()), parseQuery(exchange.getRequestURI().getRawQuery()), headers);
            reply = handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"message\":\"Internal error\"}", "application/json");
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        }
        if (reply.status == 302) {
            exchange.getResponseHeaders().set("Location", reply.body);
            exchange.sendResponseHeaders(302, -1);
        } else if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply handle(Request request) throws Exception {
        for (Route route : routes) {
            if (route.matches(request)) {
                if (route.access != Access.OPEN) {
                    String authorization = request.headers.get("authorization");
                    String user = authorization == null || !authorization.startsWith("Bearer ")
                            ? null : tokens.get(authorization.substring("Bearer ".length()));
                    if (user == null || (route.access == Access.USER && user.isEmpty())) {
                        return error(401, "Invalid or missing access token");
                    }
                    request.user = user.isEmpty() ? null : user;
                }
                return route.handler.handle(request);
            }
        }
        return error(404, "No such resource: " + request.method + " " + request.path);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
