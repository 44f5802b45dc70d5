/*
 * Stand-in for the sign-in (identity) service, a plain stand-in that is not rebuilt: it issues
 * application tokens for any non-empty client credentials, serves the login page as a redirect
 * back to the app with a code, exchanges only the codes it issued and refreshes only the refresh
 * tokens it issued. Its one user keeps an id, emails, accounts and scopes.
 */
package com.intel.stub;

import com.intel.stub.Backend.Access;
import com.intel.stub.Backend.Reply;
import com.intel.stub.Backend.Request;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts any redirect_uri on the login page without checking it against the client, and exchanges
 * a code or refresh token for any non-empty client_id and client_secret, even ones other than
 * those the code was issued to. An OAuth 2.0 server, by contrast, authenticates the client and
 * refuses a code that was issued to a different client.
 */
public class IdentityService {

    /** Seconds a token lives; tests may shorten it. */
    public int expiresIn = 3600;
    /** Set by a test to make the login page answer with an error instead of a code. */
    public String loginError;

    public final String userId = UUID.randomUUID().toString();
    public final JSONObject user;
    public final JSONArray scopes = new JSONArray().put("user:details").put("profile:full");

    private final Backend backend;
    /** Codes issued by the login page, and refresh tokens issued, each to the user they sign in. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** User tokens issued: token to {issued at, expires at} in epoch milliseconds. */
    private final Map<String, long[]> issued = new ConcurrentHashMap<>();

    IdentityService(Backend backend) throws JSONException {
        this.backend = backend;
        user = new JSONObject()
            .put("userId", userId)
            .put("validated", "true")
            .put("emails", new JSONArray().put("user@example.com"))
            .put("accounts", new JSONArray().put(new JSONObject()
                    .put("provider", "intel").put("userName", "user@example.com")));
        backend.route("GET", "/oauth20/token", Access.OPEN, this::appToken);
        backend.route("GET", "/identityui/v2/auth", Access.OPEN, this::loginPage);
        backend.route("POST", "/identity/v2/token", Access.OPEN, this::token);
        backend.route("GET", "/identity/v2/logout", Access.OPEN, this::logout);
        backend.route("GET", "/identity/v2/instance", Access.USER,
                r -> Backend.json(200, new JSONObject().put("instance", "instance-" + r.user)));
        backend.route("GET", "/identity/v2/tokeninfo", Access.USER, this::tokenInfo);
        backend.route("GET", "/identity/v2/tokens/{provider}", Access.USER,
                r -> Backend.json(200, userToken(r.user)));
        backend.route("GET", "/identity/v2/user", Access.USER, r -> Backend.json(200, user));
        backend.route("GET", "/identity/v2/user/scope", Access.USER,
                r -> Backend.json(200, new JSONObject().put("scopes", scopes)));
    }

    private Reply appToken(Request request) throws JSONException {
        if (empty(request.param("client_id")) || empty(request.param("client_secret"))
                || !"client_credentials".equals(request.param("grant_type"))) {
            return Backend.error(400, "client_id, client_secret and grant_type=client_credentials are required");
        }
        JSONObject token = new JSONObject()
                .put("token", backend.issueToken(null))
                .put("token_type", "Bearer")
                .put("expires_in", expiresIn)
                .put("refresh_token", UUID.randomUUID().toString());
        return Backend.json(200, new JSONObject().put("OAuth20", new JSONObject().put("access_token", token)));
    }

    private Reply loginPage(Request request) throws JSONException {
        String redirect = request.param("redirect_uri");
        if (empty(request.param("client_id")) || empty(redirect)) {
            return Backend.html(400, "<html><body>client_id and redirect_uri are required</body></html>");
        }
        String separator = redirect.contains("?") ? "&" : "?";
        if (loginError != null) {
            return Backend.redirect(redirect + separator + "error=" + Backend.encode(loginError));
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, userId);
        return Backend.redirect(redirect + separator + "code=" + code + "&state=" + Backend.encode(request.param("state")));
    }

    private Reply token(Request request) throws JSONException {
        if (empty(request.param("client_id")) || empty(request.param("client_secret"))) {
            return Backend.error(400, "client_id and client_secret are required");
        }
        String grant = request.param("grant_type");
        String user = null;
        if ("authorization_code".equals(grant)) {
            user = request.param("code") == null ? null : codes.remove(request.param("code"));
        } else if ("refresh_token".equals(grant)) {
            user = request.param("refresh_token") == null ? null : refreshTokens.remove(request.param("refresh_token"));
        }
        if (user == null) {
            return Backend.error(400, "Invalid grant");
        }
        return Backend.json(200, userToken(user));
    }

    private JSONObject userToken(String user) throws JSONException {
        String token = backend.issueToken(user);
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, user);
        long now = System.currentTimeMillis();
        issued.put(token, new long[] {now, now + expiresIn * 1000L});
        return new JSONObject()
                .put("access_token", token)
                .put("token_type", "Bearer")
                .put("expires_in", expiresIn)
                .put("refresh_token", refresh);
    }

    private Reply tokenInfo(Request request) throws JSONException {
        String token = request.headers.get("authorization").substring("Bearer ".length());
        long now = System.currentTimeMillis();
        long[] times = issued.get(token);
        long remaining = Math.max(0, (times[1] - now) / 1000);
        return Backend.json(200, new JSONObject()
                .put("isValid", remaining > 0)
                .put("freshness", (now - times[0]) / 1000)
                .put("secondsRemaining", remaining)
                .put("scopes", scopes));
    }

    private Reply logout(Request request) throws JSONException {
        if (empty(request.param("clientIdentifier"))) {
            return Backend.error(400, "clientIdentifier is required");
        }
        backend.revokeTokens();
        return Backend.json(200, new JSONObject().put("status", "logged out"));
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
