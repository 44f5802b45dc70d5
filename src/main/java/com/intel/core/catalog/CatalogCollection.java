package com.intel.core.catalog;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.filter.FilterQuery;
import com.intel.exception.CatalogException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogCollection {

	private String datasetId;
	private String collectionId;
	private JSONObject content;
	
	
	/**
	 * Leaves both ids null. getItems(CatalogOption, String) still works on such an instance,
	 * because it reads the ids from the option or follows the link.
	 */
	public CatalogCollection() {
	}

	/**
	 * Keeps the raw JSON for getContent() and takes the ids from its "datasetId" and "id" keys; a
	 * missing key throws JSONException.
	 */
	public CatalogCollection(JSONObject aCollection) throws JSONException {
		content = aCollection;
		datasetId = aCollection.getString("datasetId");
		collectionId = aCollection.getString("id");
	}

	/**
	 * @return the datasetId
	 */
	public String getDatasetId() {
		return datasetId;
	}

	/**
	 * @param datasetId
	 *            the datasetId to set
	 */
	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	/**
	 * @return the collectionId
	 */
	public String getCollectionId() {
		return collectionId;
	}

	/**
	 * @param collectionId
	 *            the collectionId to set
	 */
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	/**
	 * Performs a single item retrieval from Catalog.
	 * 
	 * @param itemId
	 *            (required). ID of catalog item. Must be a non-empty string.
	 * 
	 * @return The retrieved CatalogItem
	 * 
	 * @throws CatalogException
	 */
	public CatalogItem getItemById(String itemId) throws CatalogException {
		CatalogItem item = null;
		if (itemId == null || itemId.length() == 0) {
			throw new CatalogException("Invalid 'itemId' parameter. Must be a non-empty string.");
		}

		// The token is fetched only after the itemId check, so an empty id fails without touching
		// authentication.
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException("Authentication required to perform this action", ex);
		}

		String datasetUri = "datasets/" + datasetId;
		String collectionUri = "collections/" + collectionId;
		String itemsUri = "items/" + itemId;
		SyncroRestService service = new SyncroRestService(Settings.getCatalogBaseURL(), datasetUri, collectionUri, itemsUri);
		service.addHeader("Authorization", authorization);
		service.addHeader("Content-Type", "application/json");

		try {

			ServiceResponse response = service.executeResponse(SyncroRestService.GET);
			// Only 200 yields an item; on any other status Utils.errorMessage throws.
			if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
				item = CatalogItem.getInternalItem(response.getJson().getJSONObject("data"));
			} else {
				Utils.errorMessage(response);
			}

		} catch (RestException e) {
			throw new CatalogException(e.getMessage());
		}

		catch (Exception e) {
			throw new CatalogException("Error to perform this action", e);
		}

		return item;

	}

	/**
	 * Performs items retrieval from Catalog.
	 * 
	 * @param filter
	 *            (optional). Filter specified as a FilterQuery instance.
	 * 
	 * @param fields
	 *            (optional). Fields to include/exclude (comma separated). Must be a non-empty string.
	 * 
	 * @param orderby
	 *            (optional). Orders the result set. The format is [+|-]field. Example: +name means order by name ascending. Must be a string (ie: -name)
	 * 
	 * @param limit
	 *            (optional). Limits the amount of results. If the value is 0, then the limit is not applied (same as not specifying a limit). Must be an Integer greater or equal to
	 *            zero
	 * 
	 * @param offset
	 *            (optional). First N results to be skipped. Must be an Integer greater or equal to zero.
	 * 
	 * @return An instance of CatalogIterator with items retrieved
	 * 
	 * @throws CatalogException
	 */
	public CatalogIterator getItems(FilterQuery filter, String fields, String orderby, Integer limit, Integer offset) throws CatalogException {
		CatalogOption option = new CatalogOption();
		option.setDatasetId(datasetId);
		option.setCollectionId(collectionId);
		option.setFilter(filter);
		option.setFields(fields);
		option.setLimit(limit);
		option.setOffset(offset);
		option.setOrderby(orderby);
		return getItems(option, null);
	}

	/**
	 * Performs items retrieval from Catalog.
	 * 
	 * @param optionPage
	 *            CatalogOption instance with filters params, used when no link is given.
	 * 
	 * @param link
	 *            (optional). Page link to request instead of building the URL from the options.
	 * 
	 * @return An instance of CatalogIterator with items retrieved
	 * 
	 * @throws CatalogException
	 */
	public CatalogIterator getItems(CatalogOption optionPage, String link) throws CatalogException {
		CatalogIterator result = null;
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException("Authentication required to perform this action", ex);
		}

		try {

			SyncroRestService service = null;

			if (link != null) {
				service = new SyncroRestService(link);

			} else {

				String datasetUri = "datasets/" + optionPage.getDatasetId();
				String collectionUri = "collections/" + optionPage.getCollectionId();
				String itemsUri = "items";

				service = new SyncroRestService(Settings.getCatalogBaseURL(), datasetUri, collectionUri, itemsUri);

				// Each query parameter is added only when its option is non-null. A null limit or
				// offset is left for the server to handle.
				if (optionPage.getFilter() != null) {
					service.addParam("$filter", optionPage.getFilter().toMongoDBString());
				}
				if (optionPage.getFields() != null) {
					service.addParam("$fields", optionPage.getFields());
				}
				if (optionPage.getLimit() != null) {
					service.addParam("$limit", String.valueOf(optionPage.getLimit()));
				}
				if (optionPage.getOffset() != null) {
					service.addParam("$offset", String.valueOf(optionPage.getOffset()));
				}
				if (optionPage.getOrderby() != null) {
					service.addParam("$orderby", optionPage.getOrderby());
				}

			}
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			result = service.executeResponse(SyncroRestService.GET, CatalogIterator.class);
			result.setOptionPage(optionPage);
			result.setProvider(CatalogIterator.ITEM_PROVIDER);
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action", e);
		}
		return result;
	}

	/**
	 * Performs a catalog item removal.
	 * 
	 * @param itemId
	 *            (required). ID of catalog item. Must be a non-empty string.
	 * 
	 * @throws CatalogException
	 */

	public void removeItemById(String itemId) throws CatalogException {

		String authorization = null;
		if (itemId == null || itemId.length() == 0) {
			throw new CatalogException("The itemId is required.");
		}

		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException("Authentication required to perform this action", ex);
		}

		try {
			String datasetUri = "datasets/" + datasetId;
			String collectionUri = "collections/" + collectionId;
			String itemUri = "items/" + itemId;
			SyncroRestService service = new SyncroRestService(Settings.getCatalogBaseURL(), datasetUri, collectionUri, itemUri);
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.DELETE);

			// Removing a single item expects 204, while removeItems expects 200 for the batch
			// DELETE.
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
				Utils.errorMessage(sResponse);
			}

		} catch (RestException e) {
			throw new CatalogException(e);
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action", e);
		}

	}

	/**
	 * Performs catalog item update.
	 * 
	 * @param CatalogItem
	 * 
	 * 
	 * @throws CatalogException
	 */

	public void updateItem(CatalogItem item) throws CatalogException {

		if (item == null) {
			throw new CatalogException("Invalid parameter. CatalogItem is required.");
		}
		List<CatalogItem> items = new ArrayList<CatalogItem>();
		items.add(item);

		this.updateItems(items);

	}

	/**
	 * Performs catalog item update.
	 * 
	 * @param List
	 *            <CatalogItem>
	 * 
	 * 
	 * @throws CatalogException
	 */

	public void updateItems(List<CatalogItem> lstItems) throws CatalogException {

		if (lstItems == null) {
			throw new CatalogException("Invalid parameter. Must be an object with required field 'itemsId'.");
		}
		if (lstItems.size() == 0) {
			throw new CatalogException("Invalid parameter. Must be a non-empty list of strings.");
		}

		Iterator<CatalogItem> iterator = lstItems.iterator();
		while (iterator.hasNext()) {
			CatalogItem catalogItem = iterator.next();
			// An item is rejected only when both id and value are null; one of them alone is
			// enough to pass.
			if (catalogItem.getItemId() == null && catalogItem.getValue() == null) {
				throw new CatalogException("Invalid parameter. CatalogItem Must be an object with required field 'Id' and 'value'.");
			}
		}

		// All items are validated before authentication, so a bad entry fails without any network
		// call.
		String authorization = "";
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException("Authentication required to perform this action", ex);
		}
		try {
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();

			JSONArray items = new JSONArray();
			Iterator<CatalogItem> iter = lstItems.iterator();
			while (iter.hasNext()) {
				CatalogItem catalogItem = iter.next();
				JSONObject item = new JSONObject();
				item.put("id", catalogItem.getItemId());
				item.put("value", catalogItem.getValue());
				items.put(item);
			}
			data.put("items", items);
			json.put("data", data);

			StringBuilder url = new StringBuilder();
			url.append(Settings.getCatalogBaseURL());
			url.append("/datasets/").append(datasetId);
			url.append("/collections/").append(collectionId);
			url.append("/items");

			SyncroRestService service = new SyncroRestService(url.toString());
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			service.setObject(json.toString());

			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);

			if (sResponse.getResponseCode() != SyncroRestService.HTTP_OK) {
				Utils.errorMessage(sResponse);
			} else {
				// A 200 reply can still mean nothing changed. When both "updated" and "inserted"
				// are 0, the server's "errors" array becomes the exception message. That
				// CatalogException is caught below and wrapped again as "Error to perform this
				// action".
				JSONObject results = sResponse.getJson().getJSONObject("results");
				if(results.getInt("updated") == 0 && results.getInt("inserted") ==0){
					throw new CatalogException(results.getJSONArray("errors").toString());
				}
				
			}

		} catch (RestException e) {
			throw new CatalogException(e);
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action", e);
		}

	}

	/**
	 * Performs catalog items removal.
	 * 
	 * @param List<String>
	 *            itemsId.
	 * 
	 * 
	 * @throws CatalogException
	 */

	public void removeItems(List<String> itemsId) throws CatalogException {

		if (itemsId == null) {
			throw new CatalogException("Invalid parameter. Must be an object with required field 'itemsId'.");
		}
		if (itemsId.size() == 0) {
			throw new CatalogException("Invalid parameter. Must be a non-empty list of strings.");
		}

		String authorization = "";
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException("Authentication required to perform this action", ex);
		}
		try {
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();

			JSONArray items = new JSONArray();
			Iterator<String> iter = itemsId.iterator();
			while (iter.hasNext()) {
				String id = iter.next();
				JSONObject item = new JSONObject();
				item.put("id", id);
				items.put(item);
			}
			data.put("items", items);
			json.put("data", data);

			StringBuilder url = new StringBuilder();
			url.append(Settings.getCatalogBaseURL());
			url.append("/datasets/").append(datasetId);
			url.append("/collections/").append(collectionId);
			url.append("/items");

			SyncroRestService service = new SyncroRestService(url.toString());
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			// The ids travel in the DELETE request body as {"data":{"items":[{"id":...}]}}, not in
			// the URL.
			service.setObject(json.toString());

			ServiceResponse sResponse = service.executeResponse(SyncroRestService.DELETE);

			if (sResponse.getResponseCode() != SyncroRestService.HTTP_OK) {
				Utils.errorMessage(sResponse);
			}

		} catch (RestException e) {
			throw new CatalogException(e);
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action", e);
		}

	}

	/**
	 * Uploads new catalog items and replaces each list entry with the stored item.
	 * 
	 * @param items
	 * 
	 * 
	 * @throws CatalogException
	 */
	public void uploadItem(List<CatalogItem> items) throws CatalogException {

		JSONArray jArray = new JSONArray();

		for (CatalogItem catalogItem : items) {
			jArray.put(catalogItem.getValue());
		}

		jArray = this.saveItem(null, jArray);
		// Each entry is replaced by the stored item at the same index, which assumes the server
		// returns the items in request order. An entry that fails to convert stays as it was, and
		// the caller gets a CatalogException.
		for (int i = 0; i < items.size(); i++) {
			try {
				items.set(i, CatalogItem.getInternalItem(jArray.getJSONObject(i)));
			} catch (Exception e) {
				throw new CatalogException("Error to perform this action", e);
			}

		}

	}

	/**
	 * A null itemId sends a POST to .../items. A non-null itemId sends a PUT to
	 * .../items/{itemId}. In both cases the body is {"data":{"items":items}}, and the method
	 * returns results.items from a 200 or 201 reply.
	 */
	private JSONArray saveItem(String itemId, JSONArray items) throws CatalogException {
		JSONArray array = null;
		String authorization = null;
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CatalogException("Authentication required to perform this action", ex);
		}

		try {
			JSONObject postObj = new JSONObject();
			JSONObject dataObj = new JSONObject();
			dataObj.put("items", items);
			postObj.put("data", dataObj);

			String datasetUri = "datasets/" + datasetId;
			String collectionUri = "collections/" + collectionId;
			String itemsUri = "items";

			if (itemId != null) {
				itemsUri = itemsUri + "/" + itemId;
			}
			SyncroRestService service = new SyncroRestService(Settings.getCatalogBaseURL(), datasetUri, collectionUri, itemsUri);
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			service.setObject(postObj.toString());

			// POST for new items, PUT for an existing item
			int method = itemId == null ? SyncroRestService.POST : SyncroRestService.PUT;

			ServiceResponse sResponse = service.executeResponse(method);

			if (sResponse.getResponseCode() != SyncroRestService.HTTP_CREATED && sResponse.getResponseCode() != SyncroRestService.HTTP_OK) {
				Utils.errorMessage(sResponse);
			} else {
				array = sResponse.getJson().getJSONObject("results").getJSONArray("items");
			}

		} catch (RestException e) {
			throw new CatalogException(e);
		} catch (Exception e) {
			throw new CatalogException("Error to perform this action", e);
		}

		return array;

	}
	
	public JSONObject getContent() {
		return content;
	}
}
