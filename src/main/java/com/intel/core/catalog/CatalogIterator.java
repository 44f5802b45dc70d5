/*
 * Pages through catalog query results (datasets, collections or items) held as one mutable page.
 * The object is built from a response's "data" object via jsonToObject, then given its query
 * options and provider by the caller. next, previous and position fetch another page through
 * getIteratorProvider and copy that page's paging fields and items into this instance. page tracks
 * the current page number.
 */
package com.intel.core.catalog;

import com.intel.api.Intel;
import com.intel.core.BasicPage;
import com.intel.core.RowIterator;
import com.intel.exception.CatalogException;
import com.intel.exception.InvalidRangeParameter;
import com.intel.util.JSONable;
import com.intel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogIterator extends BasicPage implements JSONable, RowIterator {

	/**
	 * Raw "items" array of the current page; getDatasets, getCollections and getItems all read
	 * from it.
	 */
	private JSONArray jItems;

	private CatalogOption option;
	/**
	 * Selects which service getIteratorProvider calls, as one of the three constants below;
	 * CatalogCollection.getItems sets ITEM_PROVIDER.
	 */
	private int provider;

	public static final int DATASET_PROVIDER = 0;
	public static final int COLLECTION_PROVIDER = 1;
	public static final int ITEM_PROVIDER = 2;

	public void next() throws InvalidRangeParameter {

		if (!hasNext()) {
			throw new InvalidRangeParameter("Invalid range parameter.");
		}

		try {
			// Follows the stored nextLink, so option and its offset are left unchanged.
			CatalogIterator iterator = getIteratorProvider(null, nextLink);
			setCatalogIteratorInfo(iterator);
			// Reached only after the new page is copied in, so a failed fetch leaves page as it
			// was.
			page = page + 1;
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in next()", e);
		}

	}
	

	public void previous() throws InvalidRangeParameter {

		if (!hasPrevious()) {
			throw new InvalidRangeParameter("Invalid range parameter.");
		}

		try {

			CatalogIterator iterator = getIteratorProvider(null, previousLink);
			setCatalogIteratorInfo(iterator);
			page = page - 1;
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in previous()", e);
		}

	}

	public void position(int pageIndex) throws InvalidRangeParameter {

		// Pages are numbered from 1. For example, pageIndex 3 with itemsPerPage 10 gives offset
		// 20.
		if (pageIndex <= 0) {
			throw new InvalidRangeParameter("The page number must be greater than 0.");
		}

		if (!hasPage(pageIndex) || option == null) {
			throw new InvalidRangeParameter("Invalid range parameter.");
		}

		try {

			// Writes the offset into the shared option object, which later position calls reuse.
			option.setOffset((pageIndex * itemsPerPage) - itemsPerPage);
			CatalogIterator iterator = getIteratorProvider(option, null);
			setCatalogIteratorInfo(iterator);
			page = pageIndex;
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in previous()", e);
		}

	}

	@Override
	public void jsonToObject(JSONObject aJsonObject) throws JSONException {

		JSONObject objData = aJsonObject.getJSONObject("data");

		// The paging fields are read from the inner "data" object, not the outer response.
		super.jsonToObject(objData);
		
		
		this.jItems = objData.getJSONArray("items");
	}

	@Override
	public JSONObject objectToJson() throws JSONException {
		return super.objectToJson();
	}

	public JSONArray getDatasets() throws JSONException {
		return this.jItems;
	}

	public List<CatalogCollection> getCollections() throws JSONException {

		List<CatalogCollection> collections = new ArrayList<CatalogCollection>();
		for (int i = 0; i < jItems.length(); i++) {
			collections.add(new CatalogCollection(jItems.getJSONObject(i)));
		}

		return collections;
	}

	public List<CatalogItem> getItems() throws JSONException {

		List<CatalogItem> items = new ArrayList<CatalogItem>();
		for (int i = 0; i < jItems.length(); i++) {
			items.add(CatalogItem.getInternalItem(jItems.getJSONObject(i)));
		}

		return items;
	}

	/**
	 * Copies paging fields and items only; page, option and provider stay with this instance, so
	 * callers update page themselves.
	 */
	private void setCatalogIteratorInfo(CatalogIterator iterator) {
		this.currentItemCount = iterator.currentItemCount;
		this.totalItems = iterator.totalItems;
		this.itemsPerPage = iterator.itemsPerPage;
		this.nextLink = iterator.nextLink;
		this.previousLink = iterator.previousLink;
		this.jItems = iterator.jItems;
	}

	public void setOptionPage(CatalogOption optionPage) {
		this.option = optionPage;
	}

	public void setProvider(int provider) {
		this.provider = provider;
	}

	public CatalogIterator getIteratorProvider(CatalogOption option, String link) throws CatalogException {
		CatalogIterator result = null;
		// Every link is passed through Utils.encodeAfterFilterParam before the request, including
		// the null link that position passes.
		link = Utils.encodeAfterFilterParam(link);
		if (provider == DATASET_PROVIDER) {
			result = Intel.catalog.getAdmin().getDatasets(option, link);
		} else if (provider == COLLECTION_PROVIDER) {
			result = Intel.catalog.getAdmin().getCollections(option, link);
		}
		if (provider == ITEM_PROVIDER) {
			// A CatalogCollection with no ids is enough here, because getItems takes its ids from
			// option or requests the link as given.
			result = new CatalogCollection().getItems(option, link);
		}
		return result;
	}

}
