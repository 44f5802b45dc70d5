/*
 * Holds the paging metadata of a list response and answers whether other pages exist. jsonToObject
 * fills the counts, the next, previous and template links and an optional kind, and objectToJson
 * writes them back under the same keys. hasNext, hasPrevious and hasPage compare the page field,
 * which starts at 1, with totalItems and itemsPerPage.
 */
package com.intel.core;

import com.intel.util.JSONUtils;
import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicPage implements JSONable
{
	

	protected Integer currentItemCount;
	protected Integer totalItems;
	protected Integer itemsPerPage;
	protected String nextLink;
	protected String previousLink;
	protected String pagingLinkTemplate;
	protected int page = 1;
	protected String kind;
	
	public BasicPage() {}
	
	public BasicPage(JSONObject objJson) throws JSONException {
		jsonToObject(objJson);
	}
	
	public void jsonToObject(JSONObject objJson) throws JSONException {
		this.currentItemCount = JSONUtils.getInteger(objJson, "currentItemCount");
		this.totalItems = JSONUtils.getInteger(objJson, "totalItems");
		this.itemsPerPage = JSONUtils.getInteger(objJson, "itemsPerPage");
		this.nextLink =  JSONUtils.getString(objJson, "nextLink");
		this.previousLink =  JSONUtils.getString(objJson, "previousLink");
		this.pagingLinkTemplate = JSONUtils.getString(objJson, "pagingLinkTemplate");
		// A missing page size or total becomes 0, so the checks below can unbox both after
		// parsing; with zeros, hasNext and hasPage are both false. currentItemCount may still be
		// null.
		this.itemsPerPage = this.itemsPerPage == null ? 0 : this.itemsPerPage.intValue();
		this.totalItems = this.totalItems == null ? 0 : this.totalItems.intValue();
		
		// kind is set only when present; otherwise it keeps its previous value.
		if (objJson.has("kind")) {
			this.kind = objJson.getString("kind");
		}
		
	}
	
	
	public JSONObject objectToJson() throws JSONException {
		
		JSONObject obj = new JSONObject();
		// org.json put removes the key when the value is null, so null fields are left out of the
		// result.
		obj.put("currentItemCount", this.currentItemCount);
		obj.put("totalItems", this.totalItems);
		obj.put("itemsPerPage", this.itemsPerPage);
		obj.put("nextLink", this.nextLink);
		obj.put("previousLink", this.previousLink);
		obj.put("pagingLinkTemplate", this.pagingLinkTemplate);
		obj.put("kind", this.kind);
	
		return obj;
	}
	

	public boolean hasNext() {
		// With 25 items at 10 per page, page 2 gives 25 > 20, which is true; page 3 gives 25 > 30,
		// which is false.
		return totalItems > page*itemsPerPage;
	}
	
	public boolean hasPrevious() {
		return page > 1;
	}
	
		public boolean hasPage(int page) {
			// The parameter shadows the field. The check asks whether the first item of that page,
			// at (page-1)*itemsPerPage, lies below totalItems: with 10 per page and 25 items, page
			// 3 gives 20 < 25 (true) and page 4 gives 30 < 25 (false).
			return (page*itemsPerPage)-itemsPerPage < totalItems;
		}
	
	
}
