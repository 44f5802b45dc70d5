/*
 * Drives the commerce API against the local backend. Carts are built from CartItem lines, saved,
 * read back, taxed, purchased, refunded, listed and removed, and subscriptions are created, paged,
 * activated, refunded and cancelled. Most tests call signIn, which also loads the user details;
 * markPaid then puts a card payment with type id 7 on file for that user, which purchase,
 * subscription activation and the billing profile list depend on. Money totals are compared as
 * strings, so they must come out exact to the cent.
 */
package com.intel.core.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.core.ui.BillingActivity;
import com.intel.exception.CommerceException;
import com.intel.exception.InvalidRangeParameter;
import com.intel.exception.RangeException;
import com.intel.stub.Backend;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommerceTest {

    /**
     * The listing bounds are wide enough that every cart, order and subscription a test creates
     * falls inside them.
     */
    private static final String FROM = "20000101";
    private static final String TO = "29991231";

    /**
     * Tests also reach into backend.commerce and backend.identity directly to set up payment
     * state.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Signs the stand-in's user in and stores its user_id, as a caller does before commerce. */
    private void signIn() throws Exception {
        assertNotNull(Host.signIn());
        // The details returned are discarded; the call matters only for the user id it stores.
        Intel.user.getDetails();
    }

    private void markPaid() throws Exception {
        // Puts payment type "card" with id 7 on file for the signed-in user; tests pass the same
        // pair, with the id as the string "7", to purchase and getCartTax.
        backend.commerce.markPaid(backend.identity.userId, "card", 7);
    }

    /**
     * Actual and list price are equal, and the product code comes from the name, for example
     * "sku-apple"; the subscription checks depend on that code being set.
     */
    private static CartItem line(int id, String name, double quantity, double price) {
        CartItem item = new CartItem();
        item.setId(id);
        item.setName(name);
        item.setExternalProductCode("sku-" + name);
        item.setCommodityCode("goods");
        item.setQuantity(quantity);
        item.setActualPrice(price);
        item.setListPrice(price);
        return item;
    }

    /** A saved cart named name with 3 x 2.00 apples (line 1) and 1 x 5.00 pear (line 2). */
    private static Cart savedCart(String name) throws CommerceException {
        Cart cart = new Cart();
        cart.setName(name);
        cart.addItem(line(1, "apple", 3, 2));
        cart.addItem(line(2, "pear", 1, 5));
        // Saving gives the cart the id that later lookups use.
        cart.save();
        return cart;
    }

    /** A cart whose sums in double miss the cent: 2 x 9.50, 3 x 4.20 (line 2), 1 x 35.99, 4 x 1.25. */
    private static Cart pricedCart() throws CommerceException {
        Cart cart = new Cart();
        cart.setName("priced");
        cart.addItem(line(1, "tea", 2, 9.5));
        cart.addItem(line(2, "jam", 3, 4.2));
        cart.addItem(line(3, "wine", 1, 35.99));
        cart.addItem(line(4, "eggs", 4, 1.25));
        // Summed: 19.00 + 12.60 + 35.99 + 5.00 = 72.59, although 3 x 4.2 in double is
        // 12.600000000000001.
        cart.save();
        return cart;
    }

    private static Subscription subscription(String product) {
        Subscription sub = new Subscription();
        // A single product line at 9.99, billed monthly on a recurring basis for at most 12
        // periods in USD.
        sub.setItem(line(0, product, 1, 9.99));
        sub.setBillingPeriod("Monthly");
        sub.setBillingType("Recurring");
        sub.setCurrencyType("USD");
        sub.setMaxNumberPeriods(12);
        return sub;
    }

    private static String names(List<Cart> carts) {
        StringBuilder names = new StringBuilder();
        for (Cart cart : carts) {
            // Cart names are concatenated in list order, so a page of carts a and b reads "ab".
            names.append(cart.getName());
        }
        return names.toString();
    }

    @Test
    public void buildsSavesAndReadsACart() throws Exception {
        signIn();
        Cart cart = savedCart("groceries");
        assertNotNull(cart.getId());
        Cart stored = Intel.commerce.getCart(Host.app(), cart.getId());
        assertEquals(2, stored.getItems().size());
        // Subtotal 3 x 2 + 1 x 5 = 11.
        assertEquals(11.0, stored.getSubtotal().doubleValue(), 1e-9);

        // removeItem matches by line id: id 1 exists and is removed, id 9 is absent and returns
        // false.
        assertTrue(cart.removeItem(1));
        assertFalse(cart.removeItem(9));
        cart.save();
        // After the apple line is gone and the cart is saved, only the 5.00 pear remains.
        assertEquals(5.0, cart.getSubtotal().doubleValue(), 1e-9);

        stored = Intel.commerce.getCart(Host.app(), cart.getId());
        assertEquals("groceries", stored.getName());
        assertEquals(1, stored.getItems().size());
        assertEquals("pear", stored.getItems().get(0).getName());
        assertEquals(5.0, stored.getItems().get(0).getExtendedPrice(), 1e-9);
        assertEquals(5.0, stored.getOrderTotal().doubleValue(), 1e-9);
    }

    @Test
    public void cartStatusAndTaxToTheCent() throws Exception {
        signIn();
        Cart cart = pricedCart();
        assertEquals("Open", cart.getCartStatus());
        // Before tax is asked for, the flag is either null or false.
        assertFalse(cart.getIsTaxCalculated() != null && cart.getIsTaxCalculated());
        Cart stored = Intel.commerce.getCart(Host.app(), cart.getId());
        assertEquals("72.59", stored.getSubtotal().toString());
        // The line's extended price reads 12.6, not the double sum 12.600000000000001.
        assertEquals("12.6", String.valueOf(stored.getItems().get(1).getExtendedPrice()));

        cart.getCartTax("7", "card");
        assertTrue(cart.getIsTaxCalculated());
        // Tax 7.26 is 72.59 x 0.10 = 7.259 rounded to the cent, and 72.59 + 7.26 = 79.85; the jam
        // line carries 12.6 x 0.10 = 1.26.
        assertEquals("7.26", cart.getTaxTotal().toString());
        assertEquals("79.85", cart.getOrderTotal().toString());
        assertEquals("1.26", String.valueOf(cart.getItems().get(1).getLineItemTax()));
    }

    @Test
    public void purchaseIsUnpaidUntilMarkedPaidThenMakesAnOrder() throws Exception {
        signIn();
        Cart cart = new Cart();
        cart.setName("groceries");
        cart.addItem(line(1, "apple", 3, 2));

        // The failure's cause reports that payment is required, and the cart has still been saved
        // and stays Open.
        CommerceException unpaid = assertThrows(CommerceException.class, () -> cart.purchase("7", "card"));
        assertTrue(unpaid.getCause().getMessage().contains("Payment required"));
        assertNotNull("purchase saved the new cart first", cart.getId());
        assertEquals("Open", cart.getCartStatus());

        markPaid();
        // The payment on file is a card, so asking to pay id 7 by "paypal" fails.
        assertThrows("card 7 does not pay by paypal", CommerceException.class, () -> cart.purchase("7", "paypal"));
        cart.purchase("7", "card");
        assertNotNull(cart.getOrderId());
        assertEquals("Purchased", cart.getCartStatus());

        Cart order = cart.getOrder(Host.app(), cart.getOrderId());
        assertEquals(cart.getId(), order.getId());
        assertEquals("card", order.getPaymentType());
        // 3 x 2.00 = 6.00 plus tax gives 6.6.
        assertEquals(6.6, order.getOrderTotal().doubleValue(), 1e-9);
        // A cart that is already purchased cannot be purchased again.
        assertThrows(CommerceException.class, () -> cart.purchase("7", "card"));
    }

    @Test
    public void refundsAnOrderInPartsThenInFull() throws Exception {
        signIn();
        markPaid();
        Cart cart = pricedCart();
        // A refund needs a purchased order, so it fails before purchase.
        assertThrows("a cart that is no order", CommerceException.class, () -> cart.refund(null));
        cart.purchase("7", "card");

        CartItem jam = cart.getItems().get(1);
        // Refunding 2 of 3 jams gives 2 x 4.20 = 8.40 and, with tax, 9.24.
        jam.setRefundQuantity(2);
        cart.refund(Arrays.asList(jam));
        assertEquals("PartiallyRefunded", cart.getStatus());
        assertEquals("8.4", cart.getRefundSubtotal().toString());
        assertEquals("9.24", cart.getRefundTotal().toString());
        // Lines not listed in the refund keep a refund quantity of 0.
        assertEquals(0.0, cart.getItems().get(0).getRefundQuantity(), 0);

        CartItem more = cart.getItems().get(1);
        more.setRefundQuantity(1);
        cart.refund(Arrays.asList(more));
        // Refund quantities add up per line: 2 + 1 = 3, so subtotal 12.6 and total 13.86.
        assertEquals(3.0, cart.getItems().get(1).getRefundQuantity(), 0);
        assertEquals("12.6", cart.getRefundSubtotal().toString());
        assertEquals("13.86", cart.getRefundTotal().toString());

        CartItem tea = cart.getItems().get(0);
        tea.setRefundQuantity(1);
        // Jam is already refunded in full, so the whole batch fails; the order read back shows tea
        // still at 0, so no part of the batch was applied.
        assertThrows("jam is refunded in full", CommerceException.class, () -> cart.refund(Arrays.asList(tea, more)));
        Cart order = Intel.commerce.getOrder(Host.app(), cart.getOrderId());
        assertEquals("nothing was refunded", 0.0, order.getItems().get(0).getRefundQuantity(), 0);
        assertEquals("12.6", order.getRefundSubtotal().toString());

        // A null list refunds the rest of the order, bringing the refund totals up to the full
        // 72.59 subtotal and 79.85 total.
        cart.refund(null);
        assertEquals("Refunded", cart.getStatus());
        assertEquals("72.59", cart.getRefundSubtotal().toString());
        assertEquals("79.85", cart.getRefundTotal().toString());
        assertEquals("Refunded", Intel.commerce.getOrder(Host.app(), cart.getOrderId()).getStatus());
    }

    @Test
    public void listsCartsAndOrdersPageByPage() throws Exception {
        signIn();
        for (String name : new String[] {"a", "b", "c", "d", "e"}) {
            savedCart(name);
        }
        markPaid();
        // f becomes an order and so does not appear among the carts listed below.
        savedCart("f").purchase("7", "card");

        // Carts a to e in pages of two read ab, cd and e.
        CartIterator carts = Intel.commerce.getCarts(FROM, TO, null, 2, null);
        assertEquals("ab", names(carts.getCarts()));
        assertThrows(InvalidRangeParameter.class, carts::previous);
        carts.next();
        assertEquals("cd", names(carts.getCarts()));
        carts.next();
        assertEquals("e", names(carts.getCarts()));
        assertFalse(carts.hasNext());
        // next() past the last page throws, as previous() does before the first.
        assertThrows(InvalidRangeParameter.class, carts::next);
        carts.previous();
        assertEquals("cd", names(carts.getCarts()));
        carts.position(3);
        assertEquals("e", names(carts.getCarts()));
        carts.position(1);
        assertEquals("ab", names(carts.getCarts()));
        assertThrows(InvalidRangeParameter.class, () -> carts.position(0));

        CartIterator orders = Intel.commerce.getOrders(FROM, TO, "Purchased", 2, null);
        assertEquals("f", names(orders.getCarts()));
        // A window that ends before these carts were created returns an empty page.
        assertEquals(0, Intel.commerce.getCarts(FROM, "20001231", null, 2, null).getCarts().size());
        // An empty from bound is refused with a RangeException.
        assertThrows(RangeException.class, () -> Intel.commerce.getCarts("", TO, null, 2, null));
    }

    @Test
    public void removedCartIsGone() throws Exception {
        signIn();
        Cart cart = savedCart("groceries");
        cart.remove();
        assertThrows(CommerceException.class, () -> Intel.commerce.getCart(Host.app(), cart.getId()));
        // A cart already removed cannot be removed again.
        assertThrows(CommerceException.class, cart::remove);
    }

    @Test
    public void billingProfilesAreThoseOnFile() throws Exception {
        signIn();
        // With no payment on file the list is empty.
        assertEquals(0, Intel.commerce.getBillingProfile().size());
        markPaid();
        List<BillingProfile> profiles = Intel.commerce.getBillingProfile();
        assertEquals(1, profiles.size());
        assertEquals("card", profiles.get(0).getPaymentType());
        assertEquals(7, profiles.get(0).getPaymentTypeId());
        // The card put on file by markPaid is the single profile and is marked as preferred.
        assertEquals(1, profiles.get(0).getPreferredPayment());
    }

    @Test
    public void manageBillingProfileOpensTheBillingPage() throws Exception {
        signIn();
        Cart cart = savedCart("groceries");
        Intel.commerce.manageBillingProfile(Host.app(), cart.getId());

        // manageBillingProfile starts BillingActivity through an intent, which Robolectric
        // captures.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        // Host.find locates the WebView inside the activity's window, and its last loaded URL is
        // the billing page.
        String url = shadowOf(Host.find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The URL carries the client id, the cart id and the locale.
        assertEquals(backend.url() + "/profile/billingprofile.aspx?apikey=" + Host.CLIENT_ID + "&cartid=" + cart.getId()
                + "&locale=en-US", url);
        // The delimiter "\\A" makes next() return the whole page body; no payment is on file, so
        // the page says "unpaid".
        try (Scanner page = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            assertTrue(page.next().contains("unpaid"));
        }
    }

    @Test
    public void subscriptionsAreCreatedListedActivatedCancelledAndRefunded() throws Exception {
        signIn();
        String[] products = {"film", "music", "news"};
        Subscription first = null;
        for (String product : products) {
            Subscription sub = subscription(product);
            Intel.commerce.createSubscription(sub);
            assertNotNull(sub.getId());
            // Just after creation, the next billing date equals the start date.
            assertEquals(sub.getStartDate(), sub.getNextBillingDate());
            // Keeps the first subscription created, the one for "film".
            first = first == null ? sub : first;
        }

        // Three subscriptions in pages of two: film and music, then news.
        SubscriptionIterator page = Intel.commerce.getSubscriptions(FROM, TO, null, 2, null);
        assertEquals(2, page.getSubscriptions().size());
        page.next();
        assertEquals("news", page.getSubscriptions().get(0).getItem().getName());
        page.previous();
        assertEquals("film", page.getSubscriptions().get(0).getItem().getName());
        page.position(2);
        assertEquals("news", page.getSubscriptions().get(0).getItem().getName());

        String id = first.getId();
        // Without a payment on file, activation fails; a refund also fails because nothing has
        // been billed.
        assertThrows(CommerceException.class, () -> Intel.commerce.activateSubscription(id));
        assertThrows("nothing billed yet", CommerceException.class, () -> Intel.commerce.refundSubscription(id, 1));
        markPaid();
        Intel.commerce.activateSubscription(id);
        // Filtering by "Active" finds the one activated subscription, now billed for period 1.
        Subscription active = Intel.commerce.getSubscriptions(FROM, TO, "Active", 2, 0).getSubscriptions().get(0);
        assertEquals(id, active.getId());
        assertEquals(Integer.valueOf(1), active.getLastBilledPeriod());

        Intel.commerce.refundSubscription(id, 1);
        Intel.commerce.cancelSubscription(id);
        assertEquals(id, Intel.commerce.getSubscriptions(FROM, TO, "Cancelled", 2, 0).getSubscriptions().get(0).getId());
        // A from bound written with separators is refused as a CommerceException.
        assertThrows(CommerceException.class, () -> Intel.commerce.getSubscriptions("2000-01-01", TO, null, 2, 0));
    }

    @Test
    public void incompleteSubscriptionsAreRefused() {
        Subscription noBillingType = subscription("news");
        noBillingType.setBillingType(null);
        Subscription noProductCode = subscription("film");
        noProductCode.getItem().setExternalProductCode(null);
        for (Subscription sub : Arrays.asList(noBillingType, noProductCode)) {
            CommerceException e = assertThrows(CommerceException.class, () -> Intel.commerce.createSubscription(sub));
            assertTrue(e.getMessage().startsWith("Invalid parameter"));
        }
    }

    @Test
    public void callsWithoutASignedInUserFail() throws Exception {
        // The app is authorized but no user is signed in, so every call here fails.
        Host.authorize();
        CommerceException e = assertThrows(CommerceException.class, () -> Intel.commerce.getCart(Host.app(), "x"));
        assertTrue(e.getMessage().startsWith("Authentication required"));
        assertThrows(CommerceException.class, () -> savedCart("groceries"));
        assertThrows(CommerceException.class, () -> Intel.commerce.getSubscriptions(FROM, TO, null, 2, 0));
        assertThrows(CommerceException.class, () -> Intel.commerce.getBillingProfile());
    }
}
