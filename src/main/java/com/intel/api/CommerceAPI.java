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
    /**
     * The captureSync string is passed through unchanged to the implementation.
     */
    Cart getCart(Context context, String captureSync) throws CommerceException;

    /**
     * Range-style query: from and to bound the results, page and size choose a slice. A
     * RangeException signals a bad range.
     */
    CartIterator getCarts(String from, String to, String status, Integer page, Integer size) throws CommerceException, RangeException;

    Cart getOrder(Context context, String captureSync) throws CommerceException;

    CartIterator getOrders(String from, String to, String status, Integer page, Integer size) throws CommerceException, RangeException;

    List<BillingProfile> getBillingProfile() throws CommerceException;

    /**
     * Needs a Context, unlike the other billing calls, and takes the currency the profile is
     * managed in.
     */
    void manageBillingProfile(Context context, String currency) throws CommerceException;

    void createSubscription(Subscription subscription) throws CommerceException;

    void activateSubscription(String sku) throws CommerceException;

    SubscriptionIterator getSubscriptions(String from, String to, String sku, Integer page, Integer size) throws CommerceException;

    /**
     * Page-based form of the subscription listing: a non-null nextLink is fetched as it is,
     * otherwise the query is built from optionPage.
     */
    SubscriptionIterator getSubscriptions(PageInfoContainer optionPage, String nextLink) throws CommerceException;

    void cancelSubscription(String sku) throws CommerceException;

    /**
     * The percentage is an Integer, so a null value reaches the implementation unboxed.
     */
    void refundSubscription(String sku, Integer percentage) throws CommerceException;
}
