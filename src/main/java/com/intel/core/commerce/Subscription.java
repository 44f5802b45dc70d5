/*
 * Converts a single product subscription between a JSON object and plain fields, with the product
 * data held in a CartItem. jsonToObject reads the server's keys and requires all of them except
 * the three totals, because the getString, getInt and getDouble calls throw JSONException when a
 * key is missing. objectToJson sends back a smaller set of eleven keys: the product data and the
 * billing terms. The id, billing history, store, failures, status and totals are never written.
 * Locale is filled in lazily during serialization, first from Storage and then from a fixed
 * default.
 */
package com.intel.core.commerce;

import com.intel.internal.storage.Storage;
import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an Subscription entity to perform a subscription for a product.<br>
 * It uses to create, retrieve or update a subscription.
 */
public class Subscription implements JSONable {
	private String id;
	/**
	 * Product data for the subscription. objectToJson reads it without a null check, so it must be
	 * set by setItem or jsonToObject before serializing.
	 */
	private CartItem item;
	private String billingPeriod;
	private String startDate;
	private Integer maxNumberPeriods;
	private String billingType;
	private String currencyType;
	private String locale;
	private String lastBilledDate;
	private Integer lastBilledPeriod;
	private String nextBillingDate;
    private String storeId;
    private String attemptFailures;
    /**
     * Never assigned by jsonToObject, so it only holds what setStatus puts there.
     */
    private String status;
	/**
	 * The three totals stay null on a new object unless the JSON carries them.
	 */
	private Double subtotal;
	private Double taxTotal;
	private Double orderTotal;
	
	public void jsonToObject(JSONObject aJsonObject) throws JSONException {
		// Fields are assigned one by one, so a JSONException on a later key leaves the fields read
		// before it already overwritten.
		this.id = aJsonObject.getString("subscriptionId");
		// An existing CartItem is reused and its fields are overwritten. A new one is created only
		// when none was set.
		if (this.item == null) {
			this.item = new CartItem();
		}
		this.item.setCommodityCode(aJsonObject.getString("commodityCode"));
		this.item.setName(aJsonObject.getString("productName"));
		this.item.setExternalProductCode(aJsonObject.getString("productCode"));
		this.item.setListPrice(aJsonObject.getDouble("listPrice"));
		this.item.setActualPrice(aJsonObject.getDouble("actualPrice"));
		this.billingPeriod = aJsonObject.getString("billingPeriod");
		this.startDate = aJsonObject.getString("startDate");
		this.maxNumberPeriods = aJsonObject.getInt("maxNumberPeriods");
		this.billingType = aJsonObject.getString("billingType");
		this.currencyType = aJsonObject.getString("currencyType");
		this.locale = aJsonObject.getString("locale");
		this.lastBilledDate = aJsonObject.getString("lastBilledDate");
		this.lastBilledPeriod = aJsonObject.getInt("lastBilledPeriod");
		this.nextBillingDate = aJsonObject.getString("nextBillingDate");
		this.attemptFailures = aJsonObject.getString("attemptFailures");
		this.storeId = aJsonObject.getString("storeId");	
		
		// The totals are optional. When a key is absent, the field keeps its previous value
		// instead of being cleared.
		if (aJsonObject.has("subtotal"))
		    this.subtotal = aJsonObject.getDouble("subtotal");
		
		if ( aJsonObject.has("taxTotal"))
		    this.taxTotal = aJsonObject.getDouble("taxTotal");
		
		if ( aJsonObject.has("orderTotal"))
		    this.orderTotal = aJsonObject.getDouble("orderTotal");
	}
	
	public JSONObject objectToJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		// With org.json, putting a null value removes the key, so unset fields are simply left out
		// of the output.
		json.put("productName", this.item.getName());
		json.put("productCode", this.item.getExternalProductCode());
		json.put("commodityCode", this.item.getCommodityCode());
		json.put("listPrice", this.item.getListPrice());
		json.put("actualPrice", this.item.getActualPrice());
		json.put("billingPeriod", this.billingPeriod);
		// A null or empty start date is sent as "Immediate". For example, "" becomes "Immediate",
		// while "2" is sent unchanged.
		json.put("startDate", (this.startDate!= null && this.startDate.length() > 0 ? this.startDate : "Immediate"));
		json.put("maxNumberPeriods", this.maxNumberPeriods);
		json.put("billingType", this.billingType);
		json.put("currencyType", this.currencyType);
		// The resolved locale is stored in the field, so later calls and getLocale see it without
		// another Storage lookup.
		if (this.locale == null) {
		    Storage storage = Storage.getInstance();
            if (storage != null && storage.getItemString("locale") != null) {
                this.locale = storage.getItemString("locale");
            } else {
                // Used when there is no Storage instance or it has no "locale" entry.
                this.locale = "en-US";
            }
		}
		json.put("locale", this.locale);
		
		return json;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public CartItem getItem() {
		return item;
	}

	public void setItem(CartItem item) {
		this.item = item;
	}

	public String getBillingPeriod() {
		return billingPeriod;
	}

	public void setBillingPeriod(String billingPeriod) {
		this.billingPeriod = billingPeriod;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public Integer getMaxNumberPeriods() {
		return maxNumberPeriods;
	}

	public void setMaxNumberPeriods(Integer maxNumberPeriods) {
		this.maxNumberPeriods = maxNumberPeriods;
	}

	public String getBillingType() {
		return billingType;
	}

	public void setBillingType(String billingType) {
		this.billingType = billingType;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLastBilledDate() {
		return lastBilledDate;
	}

	public void setLastBilledDate(String lastBilledDate) {
		this.lastBilledDate = lastBilledDate;
	}

	public Integer getLastBilledPeriod() {
		return lastBilledPeriod;
	}

	public void setLastBilledPeriod(Integer lastBilledPeriod) {
		this.lastBilledPeriod = lastBilledPeriod;
	}

	public String getNextBillingDate() {
		return nextBillingDate;
	}

	public void setNextBillingDate(String nextBillingDate) {
		this.nextBillingDate = nextBillingDate;
	}

	public String getStoreId() {
		return storeId;
	}

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getAttemptFailures() {
        return attemptFailures;
    }

    public void setAttemptFailures(String attemptFailures) {
        this.attemptFailures = attemptFailures;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(Double subtotal) {
        this.subtotal = subtotal;
    }

    public Double getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(Double taxTotal) {
        this.taxTotal = taxTotal;
    }

    public Double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(Double orderTotal) {
        this.orderTotal = orderTotal;
    }
}
