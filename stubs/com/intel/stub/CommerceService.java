/*
 * Stand-in for the commerce service (/commerce/v1: carts, orders, subscriptions, billing profiles)
 * and for the billing web pages (/profile/...), not the real services. Carts, orders and
 * subscriptions are stored per user and answered from what was stored; a cart's totals and tax
 * (a flat TAX_RATE) are computed from its lines. Billing (payment) is not rebuilt: purchase,
 * subscription activation and the billing page answer unpaid until a test calls markPaid, which
 * records a payment method (billing profile) for the user. A purchase that names a payment type
 * and type id is paid only by a recorded method with both; amounts are rounded to the cent.
 */
package com.intel.stub;

import com.intel.stub.Backend.Access;
import com.intel.stub.Backend.Reply;
import com.intel.stub.Backend.Request;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommerceService {

    static final double TAX_RATE = 0.1;
    private static final String BASE = "/commerce/v1";
    private static final String[] LINE_TEXT = {"name", "externalProductCode", "commodityCode"};
    private static final String[] LINE_NUMBERS = {"quantity", "actualPrice", "listPrice", "lineItemTax",
            "refundQuantity", "refundLineItemTax", "refundExtendedPrice"};

    /** Carts (and the orders they became) by cart id; order id to cart id; subscriptions by id. */
    private final Map<String, JSONObject> carts = new ConcurrentHashMap<>();
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();
    /** Billing profiles (payment methods) per user, recorded only by markPaid. */
    private final Map<String, JSONArray> billing = new ConcurrentHashMap<>();

    CommerceService(Backend backend) throws JSONException {
        backend.route("POST", BASE + "/carts", Access.USER, r -> createCart(r, r.user));
        backend.route("POST", BASE + "/users/{uid}/carts", Access.USER, r -> createCart(r, self(r)));
        backend.route("PUT", BASE + "/carts/{id}", Access.USER, this::updateCart);
        backend.route("PUT", BASE + "/users/{uid}/carts/{id}", Access.USER, r -> self(r) == null ? forbidden() : updateCart(r));
        backend.route("GET", BASE + "/carts/{id}", Access.USER, r -> dataReply(200, cart(r, r.var("id"))));
        backend.route("GET", BASE + "/orders/{id}", Access.USER, r -> dataReply(200, cart(r, orders.get(r.var("id")))));
        backend.route("DELETE", BASE + "/carts/{id}", Access.USER, this::deleteCart);
        backend.route("GET", BASE + "/carts/{id}/status", Access.USER, this::status);
        backend.route("GET", BASE + "/carts/{id}/tax", Access.USER, this::tax);
        backend.route("PUT", BASE + "/carts/{id}/purchase", Access.USER, this::purchase);
        backend.route("PUT", BASE + "/orders/{id}/refundfullorder", Access.USER, r -> refund(r, false));
        backend.route("PUT", BASE + "/orders/{id}/refundpartialorder", Access.USER, r -> refund(r, true));
        backend.route("GET", BASE + "/carts", Access.USER, r -> list(r, r.user, false));
        backend.route("GET", BASE + "/orders", Access.USER, r -> list(r, r.user, true));
        backend.route("GET", BASE + "/users/{uid}/carts", Access.USER, r -> list(r, self(r), false));
        backend.route("GET", BASE + "/users/{uid}/orders", Access.USER, r -> list(r, self(r), true));
        backend.route("GET", BASE + "/users/{uid}", Access.USER, this::billingProfiles);
        backend.route("POST", BASE + "/users/{uid}/subscriptions", Access.USER, this::createSubscription);
        backend.route("GET", BASE + "/users/{uid}/subscriptions", Access.USER, this::listSubscriptions);
        backend.route("PUT", BASE + "/subscriptions/{id}/purchase", Access.USER, this::activate);
        backend.route("DELETE", BASE + "/subscriptions/{id}", Access.USER, this::cancel);
        backend.route("PUT", BASE + "/subscriptions/{id}/refund", Access.USER, this::refundSubscription);
        backend.route("GET", "/profile/billingprofile.aspx", Access.OPEN, this::billingPage);
        backend.route("GET", "/profile/PaymentMethods2.aspx", Access.OPEN, this::billingPage);
    }

    /** A test's own call: records a payment method for the user, who from then on pays. */
    public synchronized void markPaid(String userId, String paymentType, int paymentTypeId) throws JSONException {
        JSONArray profiles = billing.computeIfAbsent(userId, u -> new JSONArray());
        profiles.put(new JSONObject().put("confirmationType", "email").put("billingCountry", "US")
                .put("billingCurrency", "USD").put("paymentType", paymentType).put("paymentTypeId", paymentTypeId)
                .put("preferredPayment", profiles.length() == 0 ? 1 : 0));
    }

    /**
     * Whether the user has a payment method on file: the one of the given type and type id, or any
     * when the call names neither.
     */
    private boolean paid(String user, String paymentType, String paymentTypeId) throws JSONException {
        JSONArray profiles = billing.getOrDefault(user, new JSONArray());
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            if (paymentType == null && paymentTypeId == null || profile.getString("paymentType").equals(paymentType)
                    && profile.getString("paymentTypeId").equals(paymentTypeId)) {
                return true;
            }
        }
        return false;
    }

    /** An amount rounded to the cent. */
    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static Reply unpaid() throws JSONException {
        return Backend.error(402, "Payment required: no payment method on file");
    }

    private static Reply forbidden() throws JSONException {
        return Backend.error(403, "Not this user's resource");
    }

    private static Reply notFound() throws JSONException {
        return Backend.error(404, "Not found");
    }

    /** The {uid} of the path when it is the caller's own id, else null. */
    private static String self(Request r) {
        return r.var("uid").equals(r.user) ? r.user : null;
    }

    private static Reply dataReply(int status, JSONObject cart) throws JSONException {
        return cart == null ? notFound() : Backend.json(status, new JSONObject().put("data", cart));
    }

    /** The caller's own cart or order by cart id, or null. */
    private JSONObject cart(Request r, String id) {
        JSONObject cart = id == null ? null : carts.get(id);
        return cart != null && cart.optString("userId").equals(r.user) ? cart : null;
    }

    private static String today() {
        return LocalDate.now().toString().replace("-", "");
    }

    /** A date as yyyyMMdd, whatever separators it was written with. */
    private static String day(String date) {
        String digits = date.replaceAll("[^0-9]", "");
        return digits.length() < 8 ? digits : digits.substring(0, 8);
    }

    private synchronized Reply createCart(Request r, String user) throws JSONException {
        if (user == null) {
            return forbidden();
        }
        JSONObject cart = r.json().optJSONObject("data");
        if (cart == null) {
            return Backend.error(400, "A cart in \"data\" is required");
        }
        String id = UUID.randomUUID().toString();
        cart.put("cartId", id).put("userId", user).put("status", "Open").remove("orderId");
        if (cart.optString("date").isEmpty()) {
            cart.put("date", today());
        }
        carts.put(id, total(setTax(cart, 0)));
        return Backend.json(201, new JSONObject().put("cartId", id));
    }

    private synchronized Reply updateCart(Request r) throws JSONException {
        JSONObject cart = cart(r, r.var("id"));
        JSONObject sent = r.json().optJSONObject("data");
        if (cart == null || sent == null || !"Open".equals(cart.getString("status"))) {
            return cart == null ? notFound() : Backend.error(409, "Only an open cart can be changed");
        }
        for (String key : new String[] {"name", "locale", "currency", "currencyType", "billingCountry", "items"}) {
            cart.put(key, sent.opt(key));
        }
        return dataReply(200, total(setTax(cart, 0)));
    }

    /** Completes every line (ids, all keys) and computes the line and cart totals. */
    private static JSONObject total(JSONObject cart) throws JSONException {
        JSONArray items = cart.optJSONArray("items");
        items = items == null ? new JSONArray() : items;
        int nextId = 1;
        for (int i = 0; i < items.length(); i++) {
            nextId = Math.max(nextId, items.getJSONObject(i).optInt("id") + 1);
        }
        double subtotal = 0;
        double tax = 0;
        double refunded = 0;
        double refundedTax = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            if (line.optInt("id") == 0) {
                line.put("id", nextId++);
            }
            for (String key : LINE_TEXT) {
                line.put(key, line.optString(key));
            }
            for (String key : LINE_NUMBERS) {
                line.put(key, line.optDouble(key, 0));
            }
            line.put("extendedPrice", cents(line.getDouble("quantity") * line.getDouble("actualPrice")));
            line.put("refundExtendedPrice", cents(line.getDouble("refundQuantity") * line.getDouble("actualPrice")));
            subtotal += line.getDouble("extendedPrice");
            tax += line.getDouble("lineItemTax");
            refunded += line.getDouble("refundExtendedPrice");
            refundedTax += line.getDouble("refundLineItemTax");
        }
        return cart.put("items", items).put("subtotal", cents(subtotal)).put("taxTotal", cents(tax))
                .put("orderTotal", cents(subtotal + tax)).put("refundSubtotal", cents(refunded))
                .put("refundTotal", cents(refunded + refundedTax));
    }

    /** Taxes every line at the rate (0 clears the tax of a changed cart). */
    private static JSONObject setTax(JSONObject cart, double rate) throws JSONException {
        JSONArray items = cart.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            line.put("lineItemTax", cents(line.optDouble("quantity", 0) * line.optDouble("actualPrice", 0) * rate));
        }
        return cart.put("isTaxCalculated", rate > 0 ? 1 : 0);
    }

    private synchronized Reply deleteCart(Request r) throws JSONException {
        JSONObject cart = cart(r, r.var("id"));
        if (cart == null) {
            return notFound();
        }
        carts.remove(r.var("id"));
        orders.remove(cart.optString("orderId"));
        return Backend.empty(204);
    }

    private Reply status(Request r) throws JSONException {
        JSONObject cart = cart(r, r.var("id"));
        return cart == null ? notFound() : Backend.json(200, new JSONObject().put("cartStatus", cart.getString("status")));
    }

    private synchronized Reply tax(Request r) throws JSONException {
        JSONObject cart = cart(r, r.var("id"));
        if (cart == null) {
            return notFound();
        }
        setTax(cart, TAX_RATE);
        if (r.param("paymenttypeid") != null) {
            cart.put("paymentTypeId", r.param("paymenttypeid"));
        }
        if (r.param("paymenttype") != null) {
            cart.put("paymentType", r.param("paymenttype"));
        }
        return dataReply(200, total(cart));
    }

    private synchronized Reply purchase(Request r) throws JSONException {
        JSONObject cart = cart(r, r.var("id"));
        if (cart == null || !"Open".equals(cart.getString("status"))) {
            return cart == null ? notFound() : Backend.error(409, "The cart was already purchased");
        }
        if (!paid(r.user, r.param("paymenttype"), r.param("paymenttypeid"))) {
            return unpaid();
        }
        if (cart.optInt("isTaxCalculated") != 1) {
            total(setTax(cart, TAX_RATE));
        }
        String orderId = UUID.randomUUID().toString();
        orders.put(orderId, cart.getString("cartId"));
        cart.put("orderId", orderId).put("status", "Purchased").put("paymentTypeId", r.param("paymenttypeid"))
                .put("paymentType", r.param("paymenttype"));
        return dataReply(201, cart);
    }

    /**
     * Refunds every line in full, or adds the quantity each sent line names to what it already had
     * refunded. A quantity past the line's refuses the whole refund and changes nothing.
     */
    private synchronized Reply refund(Request r, boolean partial) throws JSONException {
        JSONObject order = cart(r, orders.get(r.var("id")));
        if (order == null) {
            return notFound();
        }
        JSONArray sent = partial ? r.json().getJSONObject("data").getJSONArray("items") : order.getJSONArray("items");
        JSONArray items = order.getJSONArray("items");
        Map<JSONObject, Double> refunds = new IdentityHashMap<>();
        for (int s = 0; s < sent.length(); s++) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject line = items.getJSONObject(i);
                if (line.getInt("id") == sent.getJSONObject(s).getInt("id")) {
                    double asked = partial ? sent.getJSONObject(s).getDouble("refundQuantity") : line.getDouble("quantity");
                    double quantity = partial ? refunds.getOrDefault(line, line.getDouble("refundQuantity")) + asked : asked;
                    if (asked <= 0 || quantity > line.getDouble("quantity")) {
                        return Backend.error(400, "Invalid refund quantity for line " + line.getInt("id"));
                    }
                    refunds.put(line, quantity);
                }
            }
        }
        for (Map.Entry<JSONObject, Double> refund : refunds.entrySet()) {
            JSONObject line = refund.getKey();
            line.put("refundQuantity", refund.getValue()).put("refundLineItemTax",
                    cents(line.getDouble("lineItemTax") * refund.getValue() / line.getDouble("quantity")));
        }
        total(order);
        order.put("status", order.getDouble("refundSubtotal") < order.getDouble("subtotal") ? "PartiallyRefunded" : "Refunded");
        return dataReply(201, order);
    }

    private Reply list(Request r, String user, boolean ordersOnly) throws JSONException {
        if (user == null) {
            return forbidden();
        }
        String from = r.param("start_date");
        String to = r.param("end_date");
        if (from == null || to == null) {
            return Backend.error(400, "start_date and end_date are required");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject cart : carts.values()) {
            if (cart.getString("userId").equals(user) && cart.has("orderId") == ordersOnly
                    && day(cart.getString("date")).compareTo(day(from)) >= 0 && day(cart.getString("date")).compareTo(day(to)) <= 0
                    && (r.param("status") == null || r.param("status").equals(cart.getString("status")))) {
                found.add(cart);
            }
        }
        found.sort((a, b) -> (a.optString("date") + a.optString("name")).compareTo(b.optString("date") + b.optString("name")));
        return Backend.json(200, Backend.dataPage(r, found, r.intParam("$limit", 10), r.intParam("$offset", 0)));
    }

    private Reply billingProfiles(Request r) throws JSONException {
        return self(r) == null ? forbidden() : Backend.json(200, new JSONObject().put("data",
                new JSONObject().put("items", billing.getOrDefault(r.user, new JSONArray()))));
    }

    private synchronized Reply createSubscription(Request r) throws JSONException {
        JSONObject sub = r.json();
        if (self(r) == null) {
            return forbidden();
        }
        for (String key : new String[] {"productName", "productCode", "billingPeriod", "billingType", "currencyType"}) {
            if (sub.optString(key).isEmpty()) {
                return Backend.error(400, key + " is required");
            }
        }
        String id = UUID.randomUUID().toString();
        String start = "Immediate".equals(sub.optString("startDate")) ? today() : day(sub.optString("startDate"));
        sub.put("subscriptionId", id).put("userId", r.user).put("status", "Pending").put("startDate", start)
                .put("maxNumberPeriods", sub.optInt("maxNumberPeriods")).put("lastBilledDate", "")
                .put("lastBilledPeriod", 0).put("nextBillingDate", start).put("attemptFailures", "0")
                .put("storeId", "store").put("refundQuantity", 0);
        subscriptions.put(id, sub);
        return Backend.json(201, sub);
    }

    private Reply listSubscriptions(Request r) throws JSONException {
        String from = r.param("start_date");
        String to = r.param("end_date");
        if (self(r) == null || from == null || to == null || from.length() != 8 || to.length() != 8) {
            return self(r) == null ? forbidden() : Backend.error(400, "start_date and end_date (yyyyMMdd) are required");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject sub : subscriptions.values()) {
            if (sub.getString("userId").equals(r.user) && sub.getString("startDate").compareTo(from) >= 0
                    && sub.getString("startDate").compareTo(to) <= 0
                    && (r.param("status") == null || r.param("status").equals(sub.getString("status")))) {
                found.add(sub);
            }
        }
        found.sort((a, b) -> (a.optString("startDate") + a.optString("productName"))
                .compareTo(b.optString("startDate") + b.optString("productName")));
        return Backend.json(200, Backend.dataPage(r, found, r.intParam("$limit", 10), r.intParam("$offset", 0)));
    }

    private JSONObject subscription(Request r) {
        JSONObject sub = subscriptions.get(r.var("id"));
        return sub != null && sub.optString("userId").equals(r.user) ? sub : null;
    }

    /** Bills the first period: the subscription becomes active, and its next billing date moves on a period. */
    private synchronized Reply activate(Request r) throws JSONException {
        JSONObject sub = subscription(r);
        if (sub == null || !"Pending".equals(sub.getString("status"))) {
            return sub == null ? notFound() : Backend.error(409, "Subscription is " + sub.getString("status"));
        }
        if (!paid(r.user, null, null)) {
            return unpaid();
        }
        LocalDate billed = LocalDate.parse(sub.getString("startDate"), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        String period = sub.getString("billingPeriod").toLowerCase();
        LocalDate next = period.startsWith("year") ? billed.plusYears(1)
                : period.startsWith("week") ? billed.plusWeeks(1) : period.startsWith("day") ? billed.plusDays(1) : billed.plusMonths(1);
        sub.put("status", "Active").put("lastBilledDate", day(billed.toString())).put("lastBilledPeriod", 1)
                .put("nextBillingDate", day(next.toString()));
        return Backend.json(200, sub);
    }

    private synchronized Reply cancel(Request r) throws JSONException {
        JSONObject sub = subscription(r);
        if (sub == null) {
            return notFound();
        }
        sub.put("status", "Cancelled");
        return Backend.empty(204);
    }

    /** Refunds up to the periods billed and not yet refunded. */
    private synchronized Reply refundSubscription(Request r) throws JSONException {
        JSONObject sub = subscription(r);
        if (sub == null) {
            return notFound();
        }
        int quantity = r.json().optInt("refundQuantity");
        if (quantity <= 0 || quantity > sub.getInt("lastBilledPeriod") - sub.getInt("refundQuantity")) {
            return Backend.error(400, "Nothing billed to refund for this quantity");
        }
        sub.put("refundQuantity", sub.getInt("refundQuantity") + quantity);
        return Backend.json(201, sub);
    }

    /** The billing web page: what the cart's user would pay with, or that nothing is paid. */
    private Reply billingPage(Request r) throws JSONException {
        if (r.param("apikey") == null || r.param("apikey").isEmpty()) {
            return Backend.html(400, "<html><body>apikey is required</body></html>");
        }
        JSONObject cart = r.param("cartid") == null ? null : carts.get(r.param("cartid"));
        String text = cart != null && paid(cart.getString("userId"), null, null)
                ? "Cart " + cart.getString("cartId") + ": paid with the payment method on file"
                : "Billing is not available here: unpaid";
        return Backend.html(200, "<html><body><p>" + text + "</p></body></html>");
    }
}
