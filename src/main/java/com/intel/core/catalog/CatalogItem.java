package com.intel.core.catalog;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogItem {

	private String itemId;
	private String link;
	private JSONObject value;

	/**
	 * Starts with an empty JSON value rather than null, so getValue() is non-null until setValue
	 * changes it.
	 */
	public CatalogItem() {
		this(null, new JSONObject());
	}
	
	/**
	 * Uses the value's own "id" as the item id when present; otherwise the id stays null.
	 */
	public CatalogItem(JSONObject value) throws JSONException {
		this(null, value);
		if (value.has("id")) {
			itemId = value.getString("id");
		}
	}
	
	public CatalogItem(String itemId, JSONObject value) {
		this.itemId = itemId;
		this.value = value;
	}
	
	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * @param itemId the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return the value
	 */
	public JSONObject getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(JSONObject value) {
		this.value = value;
	}

	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Builds an item from the server's stored form: "id" and "link" are required, and "value" is
	 * optional. Without "value" the item keeps an empty JSONObject.
	 */
	public static CatalogItem getInternalItem(JSONObject internalJson) throws JSONException{
		
		
		CatalogItem item = new CatalogItem();
		item.setItemId(internalJson.getString("id"));
		item.setLink(internalJson.getString("link"));
		if(internalJson.has("value")){
		item.setValue(internalJson.getJSONObject("value"));
		}
		
		return item;
		
		
	}
	
}
