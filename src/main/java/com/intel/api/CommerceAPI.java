package com.intel.api;

import android.content.Context;

import com.intel.core.commerce.BillingProfile;
import com.intel.core.commerce.Cart;
import com.intel.core.commerce.CartIterator;
import com.intel.core.commerce.PageInfoContainer;
import com.intel.core.commerce.Subscription;
import com.intel.core.commerce.SubscriptionIterator;
import com.intel.exception.CommerceException;
import com.intel.exception.RangeException;

import java.util.List;

/**
 * Commerce calls are synchronous and report failure by throwing CommerceException. The list calls
 * return iterators that walk results page by page.
 */
public interface CommerceAPI {
    Cart getCart(Context context, String cartId) throws CommerceException;

    /**
     * Range-style query: from and to bound the results, limit and offset choose a slice. A
     * RangeException signals a bad range.
     */
    CartIterator getCarts(String from, String to, String status, Integer limit, Integer offset) throws CommerceException, RangeException;

    Cart getOrder(Context context, String orderId) throws CommerceException;

    CartIterator getOrders(String from, String to, String status, Integer limit, Integer offset) throws CommerceException, RangeException;

    List<BillingProfile> getBillingProfile() throws CommerceException;

    /**
     * Needs a Context, unlike the other billing calls, and takes the cart, if any, that the
     * billing page is opened for.
     */
    void manageBillingProfile(Context context, String cartId) throws CommerceException;

    void createSubscription(Subscription subscription) throws CommerceException;

    void activateSubscription(String subscriptionId) throws CommerceException;

    SubscriptionIterator getSubscriptions(String from, String to, String status, Integer limit, Integer offset) throws CommerceException;

    /**
     * Page-based form of the subscription listing: a non-null nextLink is fetched as it is,
     * otherwise the query is built from optionPage.
     */
    SubscriptionIterator getSubscriptions(PageInfoContainer optionPage, String nextLink) throws CommerceException;

    void cancelSubscription(String subscriptionId) throws CommerceException;

    /**
     * The quantity is an Integer; a null quantity is refused with a CommerceException.
     */
    void refundSubscription(String subscriptionId, Integer refundQuantity) throws CommerceException;
}
