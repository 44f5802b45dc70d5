/*
 * Holds a shopping cart or order as flat header and line fields plus a list of CartItem, converts
 * it to and from the service's JSON, and runs the remote commerce calls on it. Each request built
 * here first gets a three-legged authorization, then builds a SyncroRestService on
 * Settings.getCommerceBaseURL() with JSON headers. When the status code is the expected one, most
 * calls reload this object through jsonToObject from the response's "data" object; other codes go
 * to Utils.errorMessage. save chooses create or update from cartId, purchase calls save first when
 * cartId is null, and refund works on orderId instead.
 */
package com.intel.core.commerce;

import android.content.Context;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.CommerceException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.internal.storage.Storage;
import com.intel.util.JSONUtils;
import com.intel.util.JSONable;
import com.intel.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class represents the Cart.
 * </p>
 * 
 */
public class Cart implements JSONable {

  /**
   * Drives save: a null or empty value makes it POST a new cart, any other value makes it PUT an
   * update; remove, status, tax and purchase also put it into their URL paths.
   */
  private String cartId;
  private String orderId;
  private String name;
  private String userId;
  /**
   * These defaults hold only until jsonToObject runs, because it overwrites kind with whatever
   * JSONUtils reads for that key.
   */
  private String kind = "cartLine";
  private String locale;
  private String currency;
  private String paymentType;
  private String paymentTypeId;
  private String commodityCode;
  private String date;
  /**
   * The fields from currency down to totalPrice describe a single cart line and travel with the
   * cart-level fields in the same flat JSON object.
   */
  private Integer quantity;
  private String externalProductCode;
  private BigDecimal actualPrice;
  private BigDecimal lineItemTax;
  private BigDecimal extendedPrice;
  private Integer refundQuantity;
  private BigDecimal refundExtendedPrice;
  private BigDecimal refundLineItemTax;
  private BigDecimal subtotal;
  /**
   * Stored as a Boolean here but sent and received as the integer 1 or 0.
   */
  private Boolean isTaxCalculated;
  private BigDecimal orderTotal;
  private BigDecimal taxTotal;
  private BigDecimal refundSubtotal;
  private BigDecimal refundTotal;
  /**
   * Like kind, these two defaults are replaced by jsonToObject with whatever the response carries.
   */
  private String billingCountry = "US";
  private String currencyType = "USD";
  private String status;
  private String cartUrl;
  private String orderUrl;
  private BigDecimal totalPrice;
  /**
   * Must not be null: jsonToObject, objectToJson, addItem and removeItem all use it directly, so
   * setItems(null) makes those calls throw NullPointerException.
   */
  private ArrayList<CartItem> items = new ArrayList<CartItem>();


  public Cart() {}

  /**
   * Fills every field at once from a service JSON object, using the same mapping as jsonToObject.
   */
  public Cart(JSONObject cartJson) throws JSONException {
    jsonToObject(cartJson);
  }

  /**
   * <p>
   * Maps a JSON returned by the service to the object fields.
   * </p>
   * 
   * @param cartJson {@link JSONObject}
   * @throws JSONException
   */
  @Override
  public void jsonToObject(JSONObject cartJson) throws JSONException {
    // Every field is reassigned, so values missing from the incoming JSON replace what the object
    // held before; partial responses are not merged.
    cartId = JSONUtils.getString(cartJson, "cartId");
    orderId = JSONUtils.getString(cartJson, "orderId");
    name = JSONUtils.getString(cartJson, "name");
    userId = JSONUtils.getString(cartJson, "userId");
    kind = JSONUtils.getString(cartJson, "kind");
    locale = JSONUtils.getString(cartJson, "locale");
    subtotal = JSONUtils.getBigDecimal(cartJson, "subtotal");
    orderTotal = JSONUtils.getBigDecimal(cartJson, "orderTotal");
    taxTotal = JSONUtils.getBigDecimal(cartJson, "taxTotal");
    refundSubtotal = JSONUtils.getBigDecimal(cartJson, "refundSubtotal");
    refundTotal = JSONUtils.getBigDecimal(cartJson, "refundTotal");
    billingCountry = JSONUtils.getString(cartJson, "billingCountry");
    currencyType = JSONUtils.getString(cartJson, "currencyType");
    // cart line
    currency = JSONUtils.getString(cartJson, "currency");
    paymentType = JSONUtils.getString(cartJson, "paymentType");
    paymentTypeId = JSONUtils.getString(cartJson, "paymentTypeId");
    commodityCode = JSONUtils.getString(cartJson, "commodityCode");
    date = JSONUtils.getString(cartJson, "date");
    quantity = JSONUtils.getInteger(cartJson, "quantity");
    externalProductCode = JSONUtils.getString(cartJson, "externalProductCode");
    actualPrice = JSONUtils.getBigDecimal(cartJson, "actualPrice");
    lineItemTax = JSONUtils.getBigDecimal(cartJson, "lineItemTax");
    extendedPrice = JSONUtils.getBigDecimal(cartJson, "extendedPrice");
    refundExtendedPrice = JSONUtils.getBigDecimal(cartJson, "refundExtendedPrice");
    refundLineItemTax = JSONUtils.getBigDecimal(cartJson, "refundLineItemTax");
    refundQuantity = JSONUtils.getInteger(cartJson, "refundQuantity");
    status = JSONUtils.getString(cartJson, "status");
    cartUrl = JSONUtils.getString(cartJson, "cartUrl");
    orderUrl = JSONUtils.getString(cartJson, "orderUrl");
    totalPrice = JSONUtils.getBigDecimal(cartJson, "totalPrice");
    // Only an integer 1 gives true; 0, 2 or a missing key gives false, because
    // Integer.valueOf(1).equals(...) is false for anything but 1, including null.
    isTaxCalculated = Integer.valueOf(1).equals(JSONUtils.getInteger(cartJson, "isTaxCalculated"));
    // cart item
    items.clear();
    // The list is cleared before reading, so a response without an items array leaves the cart
    // with no items rather than the old ones.
    JSONArray jItems = JSONUtils.getJSONArray(cartJson, "items");
    if (jItems != null) {
      for (int index = 0; index < jItems.length(); index++) {
        // Each element is handed to the CartItem JSON constructor in array order, so list
        // positions match the response.
        items.add(new CartItem(jItems.getJSONObject(index)));
      }
    }
  }

  /**
   * <p>
   * Maps the object fields to JSON, requires by the service.
   * </p>
   * 
   * @return {@link JSONObject}
   * @throws JSONException
   */
  @Override
  public JSONObject objectToJson() throws JSONException {
    // With the org.json JSONObject on Android, put with a null value removes the key, so null
    // fields are left out of the request body rather than sent as JSON null.
    JSONObject result = new JSONObject();
    result.put("cartId", cartId);
    result.put("orderId", orderId);
    result.put("name", name);
    result.put("userId", userId);
    result.put("kind", kind);
    // A null locale is filled once from the stored "locale" item, or "en-US" when storage or that
    // item is missing, and kept in the field so later calls and getLocale see it.
    if (locale == null) {
      Storage storage = Storage.getInstance();
      if (storage != null && storage.getItemString("locale") != null) {
        locale = storage.getItemString("locale");
      } else {
        locale = "en-US";
      }
    }
    result.put("locale", locale);
    result.put("subtotal", subtotal);
    result.put("orderTotal", orderTotal);
    result.put("taxTotal", taxTotal);
    result.put("refundSubtotal", refundSubtotal);
    result.put("refundTotal", refundTotal);
    result.put("billingCountry", billingCountry);
    result.put("currencyType", currencyType);
    // cart line
    result.put("currency", currency);
    result.put("paymentType", paymentType);
    result.put("paymentTypeId", paymentTypeId);
    result.put("commodityCode", commodityCode);
    result.put("date", date);
    result.put("quantity", quantity);
    result.put("externalProductCode", externalProductCode);
    result.put("actualPrice", actualPrice);
    result.put("lineItemTax", lineItemTax);
    result.put("extendedPrice", extendedPrice);
    result.put("refundQuantity", refundQuantity);
    result.put("refundExtendedPrice", refundExtendedPrice);
    result.put("refundLineItemTax", refundLineItemTax);
    // cartUrl and orderUrl are read by jsonToObject but are not written here, so they only travel
    // from the service to the object.
    result.put("status", status);
    result.put("totalPrice", totalPrice);
    // the service expects the flag as 1 or 0
    result


    .put("isTaxCalculated", isTaxCalculated != null && isTaxCalculated.booleanValue() ? 1 : 0);
    // cart item
    JSONArray jItems = new JSONArray();
    // Items are serialized in list order; an empty list still produces an empty "items" array.
    for (CartItem item : items) {
      jItems.put(item.objectToJson());
    }
    result.put("items", jItems);
    return result;
  }

  public String getId() {
    return cartId;
  }

  /**
   * Gives "/" plus the id, or "" when there is none; for example cartId "42" turns "carts" into
   * "carts/42", while null or "" leaves "carts". save also uses the result's length to choose
   * between PUT and POST.
   */
  private String getUrlCartId() {
    return (cartId != null && cartId.length() > 0 ? "/" + cartId : "");
  }

  public void setId(String cartId) {
    this.cartId = cartId;
  }


  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getKind() {
    return kind;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getPaymentType() {
    return paymentType;
  }

  public void setPaymentType(String paymentType) {
    this.paymentType = paymentType;
  }

  public String getPaymentTypeId() {
    return paymentTypeId;
  }

  public void setPaymentTypeId(String paymentTypeId) {
    this.paymentTypeId = paymentTypeId;
  }

  public String getCommodityCode() {
    return commodityCode;
  }

  public void setCommodityCode(String commodityCode) {
    this.commodityCode = commodityCode;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public Integer getQuantity() {
    return quantity;
  }

  public void setQuantity(Integer quantity) {
    this.quantity = quantity;
  }

  public String getExternalProductCode() {
    return externalProductCode;
  }

  public void setExternalProductCode(String externalProductCode) {
    this.externalProductCode = externalProductCode;
  }

  public BigDecimal getActualPrice() {
    return actualPrice;
  }

  public void setActualPrice(BigDecimal actualPrice) {
    this.actualPrice = actualPrice;
  }

  public BigDecimal getLineItemTax() {
    return lineItemTax;
  }

  public void setLineItemTax(BigDecimal lineItemTax) {
    this.lineItemTax = lineItemTax;
  }

  public BigDecimal getExtendedPrice() {
    return extendedPrice;
  }

  public void setExtendedPrice(BigDecimal extendedPrice) {
    this.extendedPrice = extendedPrice;
  }

  public Integer getRefundQuantity() {
    return refundQuantity;
  }

  public void setRefundQuantity(Integer refundQuantity) {
    this.refundQuantity = refundQuantity;
  }

  public BigDecimal getRefundExtendedPrice() {
    return refundExtendedPrice;
  }

  public void setRefundExtendedPrice(BigDecimal refundExtendedPrice) {
    this.refundExtendedPrice = refundExtendedPrice;
  }

  public BigDecimal getRefundLineItemTax() {
    return refundLineItemTax;
  }

  public void setRefundLineItemTax(BigDecimal refundLineItemTax) {
    this.refundLineItemTax = refundLineItemTax;
  }

  public BigDecimal getSubtotal() {
    return subtotal;
  }

  public void setSubtotal(BigDecimal subtotal) {
    this.subtotal = subtotal;
  }

  public Boolean getIsTaxCalculated() {
    return isTaxCalculated;
  }

  public void setIsTaxCalculated(Boolean isTaxCalculated) {
    this.isTaxCalculated = isTaxCalculated;
  }

  public BigDecimal getOrderTotal() {
    return orderTotal;
  }

  public void setOrderTotal(BigDecimal orderTotal) {
    this.orderTotal = orderTotal;
  }

  public BigDecimal getTaxTotal() {
    return taxTotal;
  }

  public void setTaxTotal(BigDecimal taxTotal) {
    this.taxTotal = taxTotal;
  }

  public BigDecimal getRefundSubtotal() {
    return refundSubtotal;
  }

  public void setRefundSubtotal(BigDecimal refundSubtotal) {
    this.refundSubtotal = refundSubtotal;
  }

  public BigDecimal getRefundTotal() {
    return refundTotal;
  }

  public void setRefundTotal(BigDecimal refundTotal) {
    this.refundTotal = refundTotal;
  }

  public String getBillingCountry() {
    return billingCountry;
  }

  public void setBillingCountry(String billingCountry) {
    this.billingCountry = billingCountry;
  }

  public String getCurrencyType() {
    return currencyType;
  }

  public void setCurrencyType(String currencyType) {
    this.currencyType = currencyType;
  }

  /**
   * Returns the live list, so changes made by the caller change the cart that is later serialized.
   */
  public ArrayList<CartItem> getItems() {
    return items;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getCartUrl() {
    return cartUrl;
  }

  public void setCartUrl(String cartUrl) {
    this.cartUrl = cartUrl;
  }

  public String getOrderUrl() {
    return orderUrl;
  }

  public void setOrderUrl(String orderUrl) {
    this.orderUrl = orderUrl;
  }

  public BigDecimal getTotalPrice() {
    return totalPrice;
  }

  public void setTotalPrice(BigDecimal totalPrice) {
    this.totalPrice = totalPrice;
  }

  /**
   * Replaces the list reference; the caller's list is then shared with this cart.
   */
  public void setItems(ArrayList<CartItem> items) {
    this.items = items;
  }

  /**
   * <p>
   * Adds an item to the cart.
   * </p>
   * 
   * @param aCartItem {@link CartItem}
   */
  public void addItem(CartItem aCartItem) {
    items.add(aCartItem);
  }

  /**
   * <p>
   * Removes an item from the cart.
   * </p>
   * 
   * @param cartLineId {@link Integer}
   * @return false, the item not exists.
   */
  public boolean removeItem(Integer cartLineId) {
    // Matches on CartItem.getId() against the int value of cartLineId, so a null cartLineId throws
    // NullPointerException once the list has an item.
    boolean remove = false;


    for (Iterator<CartItem> iter = items.iterator(); iter.hasNext();) {
      final CartItem cartItem = iter.next();
      // Only the first match is removed; a later item with the same id stays in the list.
      if (cartItem.getId() == cartLineId.intValue()) {
        items.remove(cartItem);
        remove = true;
        // Breaking right after the removal keeps the iterator from being advanced after the list
        // has changed under it.
        break;
      }
    }
    return remove;
  }


  /**
   * <p>
   * Get the order based on {@code orderId}.
   * </p>
   * 
   * @param appContext {@link Context} Android context for network and storage.
   * @param orderId {@link String }
   * @return {@link Cart}
   * @throws CommerceException
   */
  public Cart getOrder(final Context appContext, String orderId) throws CommerceException {
    // Uses none of this cart's state; it only forwards to the static commerce entry point, which
    // returns a separate Cart.
    return Intel.commerce.getOrder(appContext, orderId);
  }

  /**
   * <p>
   * Saves the current object to remote database. This method can be used for both, updating or
   * create the cart.
   * </p>
   * 
   * @throws CommerceException
   */
  public void save() throws CommerceException {
    try {
      Storage storage = Storage.getInstance();
      // These throws sit inside the outer try, so they pass through its catch blocks like any
      // other failure.
      if (storage == null) {
        throw new CommerceException("Error trying to open application storage.");
      }
      String authorization = "";
      try {
        authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
      } catch (NotAuthenticatedException ex) {
        throw new CommerceException("Authentication required to perform this action", ex);
      }
      SyncroRestService restService = null;
      // The user segment comes from the stored "user_id" item, not from this cart's userId field;
      // when it is present the path is users/{user_id}/carts[/id], otherwise carts[/id].
      String userId = storage.getItemString("user_id");
      if (userId != null) {
        restService =
                new SyncroRestService(Settings.getCommerceBaseURL(), "users", userId, "carts"
                        + getUrlCartId());
      } else {
        restService =
                new SyncroRestService(Settings.getCommerceBaseURL(), "carts" + getUrlCartId());
      }
      restService.addHeader("Authorization", authorization);
      restService.addHeader("Content-Type", "application/json; charset=UTF-8");
      // The body is the cart wrapped under "data" by CartDataRequest; serializing it may also fill
      // a null locale as a side effect.
      restService.setObject(new CartDataRequest(this).getJson());
      ServiceResponse response = null;
      // A cart that already has an id is updated through a PUT and expects 200, and
      // the whole cart is then reloaded from "data". Without an id it is created through a
      // POST and expects 201, and only the new cartId is read back.
      if (getUrlCartId().length() > 0) {
        response = restService.executeResponse(SyncroRestService.PUT);
        if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
          jsonToObject(response.getJson().getJSONObject("data"));
        } else {
          // On any code other than 200 the object is not reloaded; it keeps the values the caller
          // set.
          Utils.errorMessage(response);
        }
      } else {
        response = restService.executeResponse(SyncroRestService.POST);
        if (response.getResponseCode() == SyncroRestService.HTTP_CREATED) {
          // Only the new id is read from the top level of the response, so other server-computed
          // fields such as totals stay as they were until a later reload.
          setId(response.getJson().getString("cartId"));
        } else {
          Utils.errorMessage(response);
        }
      }
    } catch (RestException e) {
      throw new CommerceException(e.getMessage());
    } catch (Exception e) {
      throw new CommerceException("Error to perform this action", e);
    }
  }

  /**
   * <p>
   * Removes the current cart from the remote database.
   * </p>
   * 
   * @throws CommerceException
   */
  public void remove() throws CommerceException {
    // Only null is rejected here; an empty id still builds a request, and the check runs before
    // authorization is requested.
    if (cartId == null) {
      throw new CommerceException("First, you must record the cart.");
    }
    String authorization = "";
    try {
      authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
    } catch (NotAuthenticatedException ex) {
      throw new CommerceException("Authentication required to perform this action", ex);
    }
    try {
      SyncroRestService restService =
              new SyncroRestService(Settings.getCommerceBaseURL(), "carts", cartId);
      restService.addHeader("Authorization", authorization);
      restService.addHeader("Content-Type", "application/json; charset=UTF-8");
      ServiceResponse sResponse = restService.executeResponse(SyncroRestService.DELETE);
      // Codes below 400 count as success and a null response is ignored; the local fields,
      // including cartId, are not cleared after the delete.
      if (sResponse != null && sResponse.getResponseCode() >= 400) {
        Utils.errorMessage(sResponse);
      }
    } catch (RestException e) {
      throw new CommerceException(e.getMessage());
    } catch (Exception e) {
      throw new CommerceException("Error to perform this action", e);
    }
  }

  /**
   * <p>
   * Get a summary data of the shopping cart from the remote database.
   * </p>
   * 
   * @return String {@code String }
   * @throws CommerceException
   */
  public String getCartStatus() throws CommerceException {
    // Note that cartId is not checked before the request is built.
    String result = null;
    String authorization = "";
    try {
      authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
    } catch (NotAuthenticatedException ex) {
      throw new CommerceException("Authentication required to perform this action", ex);
    }
    try {
      SyncroRestService restService =
              new SyncroRestService(Settings.getCommerceBaseURL(), "carts", cartId, "status");
      restService.addHeader("Authorization", authorization);
      restService.addHeader("Content-Type", "application/json; charset=UTF-8");
      // The reply is only read for its "cartStatus" string; this object's fields are left
      // unchanged.
      ServiceResponse response = restService.executeResponse(SyncroRestService.GET);
      if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
        result = response.getJson().getString("cartStatus");
      } else {
        Utils.errorMessage(response);
      }
    } catch (RestException e) {
      throw new CommerceException(e);
    } catch (Exception e) {
      throw new CommerceException("Error to perform this action", e);
    }
    // Stays null when the code is not 200 and Utils.errorMessage returns instead of throwing.
    return result;
  }

  /**
   * <p>
   * Calculates the tax data of a shopping cart from the remote database.
   * </p>
   * 
   * @param paymentType The payment type.
   * @param paymentTypeId The payment type Id.
   * @throws CommerceException
   */
  public void getCartTax(String paymentTypeId, String paymentType) throws CommerceException {
    // The first argument is the payment type id and the second the payment type; either may be
    // null.
    String authorization = "";
    try {
      authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
    } catch (NotAuthenticatedException ex) {
      throw new CommerceException("Authentication required to perform this action", ex);
    }
    try {
      SyncroRestService restService =
              new SyncroRestService(Settings.getCommerceBaseURL(), "carts", cartId, "tax");
      restService.addHeader("Authorization", authorization);
      restService.addHeader("Content-Type", "application/json; charset=UTF-8");
      // Null arguments are left out of the query, so the service receives only the parameters that
      // were given.
      if (paymentTypeId != null) {
        restService.addParam("paymenttypeid", paymentTypeId);
      }
      if (paymentType != null) {
        restService.addParam("paymenttype", paymentType);
      }
      ServiceResponse response = restService.executeResponse(SyncroRestService.GET);
      if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
        // On 200 the whole object, items included, is reloaded from "data", so tax and total
        // fields reflect the server's calculation.
        jsonToObject(response.getJson().getJSONObject("data"));
      } else {
        Utils.errorMessage(response);
      }
    } catch (RestException e) {
      throw new CommerceException(e);
    } catch (Exception e) {
      throw new CommerceException("Error to perform this action", e);
    }
  }

  /**
   * <p>
   * Converts the shopping cart to an order placed by the user. The cart is saved first if it has
   * no id yet.
   * </p>
   * 
   * @param paymentType The payment type.
   * @param paymentTypeId The payment type Id.
   * @throws CommerceException
   */
  public void purchase(String paymentTypeId, String paymentType) throws CommerceException {
    // Authorization is requested here before save, and save requests it again for its own call.
    String authorization = "";
    try {
      authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
    } catch (NotAuthenticatedException ex) {
      throw new CommerceException("Authentication required to perform this action", ex);
    }
    try {
      // A cart without an id is created first so that the purchase path has an id; if save does
      // not set one, cartId is still null when the path is built.
      if (cartId == null) {
        save();
      }
      // The query string is assembled by hand and appended to the last path segment, values as
      // given; for example id "7" and type "card" give
      // "purchase?paymenttypeid=7&paymenttype=card", type alone gives "purchase?paymenttype=card",
      // and neither gives plain "purchase".
      StringBuilder purchaseEntity = new StringBuilder("purchase");
      StringBuilder purchaseQuery = new StringBuilder();
      if (paymentTypeId != null) {
        purchaseQuery.append("paymenttypeid=");
        purchaseQuery.append(paymentTypeId);
      }
      if (paymentType != null) {
        if (purchaseQuery.length() > 0) {
          purchaseQuery.append("&");
        }
        purchaseQuery.append("paymenttype=");
        purchaseQuery.append(paymentType);
      }
      if (purchaseQuery.length() > 0) {
        purchaseEntity.append("?");
        purchaseEntity.append(purchaseQuery);
      }
      SyncroRestService restService =
              new SyncroRestService(Settings.getCommerceBaseURL(), "carts", cartId,
                      purchaseEntity.toString());
      restService.addHeader("Authorization", authorization);
      restService.addHeader("Content-Type", "application/json; charset=UTF-8");
      ServiceResponse response = restService.executeResponse(SyncroRestService.PUT);
      // Both 201 and 200 count as success here, unlike save and refund, which each accept only one
      // code.
      if (response.getResponseCode() == SyncroRestService.HTTP_CREATED || response.getResponseCode() == SyncroRestService.HTTP_OK) {
        // The reply replaces every field, so after a purchase the object can carry an orderId for
        // refund and getOrder to use.
        jsonToObject(response.getJson().getJSONObject("data"));
      } else {
        Utils.errorMessage(response);
      }
    } catch (RestException e) {
      throw new CommerceException(e);
    } catch (Exception e) {
      throw new CommerceException("Error to perform this action", e);
    }
  }

  /**
   * <p>
   * Refund an order payment.
   * </p>
   * 
   * @param items A list of {@link CartItem} to refund. If the list is null or empty, the full
   *        order is refunded.
   * @throws CommerceException
   */
  public void refund(List<CartItem> items) throws CommerceException {
    String authorization = "";
    // Checked before authorization, so a missing order id fails without asking for credentials.
    if (orderId == null) {
      throw new CommerceException("The order id is required.");
    }
    try {
      authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
    } catch (NotAuthenticatedException ex) {
      throw new CommerceException("Authentication required to perform this action", ex);
    }
    try {
      // The items parameter shadows the cart's own items field; only the list passed in is sent,
      // and a null or empty list sends no body and calls the full-refund path.
      JSONObject body = null;
      String entityName = "refundfullorder";
      if (items != null && !items.isEmpty()) {
        entityName = "refundpartialorder";
        body = new JSONObject();
        JSONObject refundData = new JSONObject();
        JSONArray jItems = new JSONArray();
        for (CartItem item : items) {
          jItems.put(item.objectToJson());
        }
        // A partial refund body looks like {"data":{"kind":"refundLines","items":[...]}}, each
        // item serialized through CartItem.objectToJson.
        refundData.put("kind", "refundLines");
        refundData.put("items", jItems);
        body.put("data", refundData);
      }
      SyncroRestService restService =
              new SyncroRestService(Settings.getCommerceBaseURL(), "orders", orderId, entityName);
      restService.addHeader("Authorization", authorization);
      restService.addHeader("Content-Type", "application/json; charset=UTF-8");
      if (body != null) {
        restService.setObject(body.toString());
      }
      ServiceResponse response = restService.executeResponse(SyncroRestService.PUT);
      // Only 201 is treated as success; on it the object is reloaded with the refund fields from
      // "data".
      if (response.getResponseCode() == SyncroRestService.HTTP_CREATED) {
        jsonToObject(response.getJson().getJSONObject("data"));
      } else {
        Utils.errorMessage(response);
      }
    } catch (RestException e) {
      throw new CommerceException(e);
    } catch (Exception e) {
      throw new CommerceException("Error to perform this action", e);
    }
  }

  /**
   * Get the string version of this object.
   */
  @Override
  public String toString() {
    // status, the two URLs and totalPrice are not printed; items are printed through ArrayList's
    // own toString, one entry per CartItem.
    final StringBuilder builder = new StringBuilder();
    builder.append("Cart [cartId=");
    builder.append(cartId);
    builder.append(", orderId=");
    builder.append(orderId);
    builder.append(", name=");
    builder.append(name);
    builder.append(", userId=");
    builder.append(userId);
    builder.append(", kind=");
    builder.append(kind);
    builder.append(", locale=");
    builder.append(locale);
    builder.append(", currency=");
    builder.append(currency);
    builder.append(", paymentType=");
    builder.append(paymentType);
    builder.append(", paymentTypeId=");
    builder.append(paymentTypeId);
    builder.append(", commodityCode=");
    builder.append(commodityCode);
    builder.append(", date=");
    builder.append(date);
    builder.append(", quantity=");
    builder.append(quantity);
    builder.append(", externalProductCode=");
    builder.append(externalProductCode);
    builder.append(", actualPrice=");
    builder.append(actualPrice);
    builder.append(", lineItemTax=");
    builder.append(lineItemTax);
    builder.append(", extendedPrice=");
    builder.append(extendedPrice);
    builder.append(", refundQuantity=");
    builder.append(refundQuantity);
    builder.append(", refundExtendedPrice=");
    builder.append(refundExtendedPrice);
    builder.append(", refundLineItemTax=");
    builder.append(refundLineItemTax);
    builder.append(", subtotal=");
    builder.append(subtotal);
    builder.append(", isTaxCalculated=");
    builder.append(isTaxCalculated);
    builder.append(", orderTotal=");
    builder.append(orderTotal);
    builder.append(", taxTotal=");
    builder.append(taxTotal);
    builder.append(", refundSubtotal=");
    builder.append(refundSubtotal);
    builder.append(", refundTotal=");
    builder.append(refundTotal);
    builder.append(", billingCountry=");
    builder.append(billingCountry);
    builder.append(", currencyType=");
    builder.append(currencyType);
    builder.append(", items=");
    builder.append(items);
    builder.append("]");
    return builder.toString();
  }

}
