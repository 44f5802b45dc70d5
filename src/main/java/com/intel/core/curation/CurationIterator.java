package com.intel.core.curation;

import com.intel.api.Intel;
import com.intel.core.RowIterator;
import com.intel.exception.CurationException;
import com.intel.exception.InvalidRangeParameter;
import com.intel.exception.RangeException;
import com.intel.util.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Iterates lists of curation lists or curation items
 *
 */
public class CurationIterator implements JSONable, RowIterator{
	private int provider;
	private Integer totalItems;
	private Integer limit;
	private Integer startIndex;
	private Integer pageNumber;
	private String previous;
	private String next;
	private String type;
	private CurationOption optionPage;
	private JSONArray jItems;
	/**
	 * Calling this value means that an array of lists will be obtained from
	 * the Lists object
	 */
	public static final int LIST_PROVIDER = 0;
	/**
	 * Calling this value means that an array of items will be obtained from
	 * the Items object
	 */
	public static final int ITEM_PROVIDER = 1;
	/**
	 * Calling this value means that an array of items will be obtained from
	 * the object ItemsByVersion
	 */
	public static final int ITEM_PROVIDER_BY_VERSION = 2;
	
	// get and set

	public Integer getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(Integer totalItems) {
		this.totalItems = totalItems;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Integer getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getPrevious() {
		return previous;
	}

	public void setPrevious(String previous) {
		this.previous = previous;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public CurationOption getOptionPage() {
		return optionPage;
	}

	public void setOptionPage(CurationOption optionPage) {
		this.optionPage = optionPage;
	}

	public int getProvider() {
		return provider;
	}

	public void setProvider(int provider) {
		this.provider = provider;
	}
	
	
	/**
	 * Skip to the next page of curation 
	 * @throws InvalidRangeParameter
	 */
	@Override
	public void next() throws InvalidRangeParameter {
		
		if (!hasNext()){
			throw new InvalidRangeParameter("Invalid range parameter.");
		}
		try {
			CurationIterator page = getIteratorProvider(null,next);
			setCurationIteratorInfo(page);
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in next()", e);
		}
	}
	
	/**
	 * Skip to the previous page of curation 
	 * @throws InvalidRangeParameter
	 */
	@Override
	public void previous() throws InvalidRangeParameter {
		
		if (!hasPrevious()){
			throw new InvalidRangeParameter("Invalid range parameter.");
		}
		try {
			CurationIterator page = getIteratorProvider(null,previous);
			setCurationIteratorInfo(page);
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in previous()", e);
		}
	}
	
	/**
	 * Moves a page of curation 
	 * @param page 
	 * @throws InvalidRangeParameter
	 */
	@Override
	public void position(int page) throws InvalidRangeParameter {
		CurationOption optionPage = getOptionPage();
		int offset = 0;
		if(page <= 0){
			throw new InvalidRangeParameter("The page number must be greater than 0.");
		}
		if(!hasPage(page) || optionPage == null){
			throw new InvalidRangeParameter("Invalid range parameter.");
		}
		try {
			// Offset is zero-based while pages start at 1, e.g. limit 20 and page 3 give offset
			// 40; the shared option object is changed in place.
			offset = (limit * page) - limit;
			optionPage.setOffset(offset);
			CurationIterator iteratorObj = getIteratorProvider(optionPage, null);
			setCurationIteratorInfo(iteratorObj);
			// The page number is set from the request here, replacing the one parsed from the
			// reply.
			this.pageNumber = page;
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in previous()", e);
		}
	
	}
/**
 * Not supported; always returns null.
 * @throws JSONException
 */

	@Override
	public JSONObject objectToJson() throws JSONException {
		return null;
	}

	/**
	 * Extracts data from the JSON object
	 * @throws JSONException
	 */
	@Override
	public void jsonToObject(JSONObject aJsonObject) throws JSONException {
		// Extracting meta 
		if (aJsonObject.has("Meta")) {
			JSONObject aMeta = aJsonObject.getJSONObject("Meta");
			this.type = aMeta.getString("Type");
			if (aMeta.has("Paging")) {
				JSONObject aPaging = aMeta.getJSONObject("Paging");
				this.totalItems = aPaging.getInt("TotalItems");
				this.limit = aPaging.getInt("Limit");
				this.startIndex = aPaging.getInt("StartIndex");
				// The reply counts pages from 0; one is added so pageNumber starts at 1, which
				// hasNext, hasPrevious and position rely on.
				this.pageNumber = aPaging.getInt("PageNumber") + 1;
				this.previous = aPaging.getString("Previous");
				this.next = aPaging.getString("Next");
			}
		}
		// Extracting data 
		if (aJsonObject.has("Data")) {
			JSONObject data = aJsonObject.getJSONObject("Data");
			if (data.has("Items")) {
				jItems = data.getJSONArray("Items");
			} else {
				// Item pages use "Items" and list pages use "Curation"; a reply with neither
				// throws a JSONException.
				jItems = data.getJSONArray("Curation");
			}
		}
	}
	
	public List<CurationList> getCurationList() throws JSONException {
		List<CurationList> curations = new ArrayList<CurationList>();
		// jItems is null when the reply had no "Data", so this throws a NullPointerException.
		for (int i = 0; i < jItems.length(); i++) {
			curations.add(new CurationList(jItems.getJSONObject(i)));
		}
		return curations;
	}
	
	public List<CurationItem> getItems() throws JSONException {
		List<CurationItem> items = new ArrayList<CurationItem>();
		for (int i = 0; i < jItems.length(); i++) {
			items.add(new CurationItem(jItems.getJSONObject(i)));
		}
		return items;
	}

	
	
	/**
	 * Checks whether the next page
	 * @return Return BOOL
	 */
	@Override
	public boolean hasNext() {
		// Needs the paging fields; if the reply had no "Paging" they are null and this throws.
		// E.g. 45 total, page 2, limit 20: 45 > 40, so a next page exists.
		return totalItems > pageNumber * limit;
	}

	/**
	 * Checks whether the previous page
	 * @return Return BOOL
	 */
	@Override
	public boolean hasPrevious() {
		return pageNumber > 1;
	}
	
	/**
	 * Checks if a particular page
	 * @return Return BOOL
	 */
	@Override
	public boolean hasPage(int page) {
		// Zero-based index of the page's first item, e.g. page 3 with limit 20 starts at 40, valid
		// only if below totalItems.
		int firstItemIndex = page * limit - limit;
		return firstItemIndex < totalItems;
	}

/**
 * Copies paging state and items from another iterator.
 * @param iterator
 */

	private void setCurationIteratorInfo(CurationIterator iterator) {
		this.totalItems = iterator.getTotalItems();
		this.pageNumber = iterator.getPageNumber();
		this.startIndex = iterator.getStartIndex();
		this.limit = iterator.getLimit();
		this.next = iterator.getNext();
		this.previous = iterator.getPrevious();
		// Shares the other iterator's array; type, provider and option are kept from this object.
		this.jItems = iterator.jItems;
	}
	
	/**
	 * Method of data collector Lists or Items
	 * @param option
	 * @param link
	 * @return
	 * @throws CurationException
	 * @throws RangeException
	 */
	private CurationIterator getIteratorProvider(CurationOption option, String link) throws CurationException, RangeException{
		CurationIterator result = null;
		if(provider == CurationIterator.LIST_PROVIDER){
			result = Intel.curation.getLists(option, link);
		}else if(provider == CurationIterator.ITEM_PROVIDER){
			result = new CurationList().getItems(option, link);
		}else if(provider == CurationIterator.ITEM_PROVIDER_BY_VERSION){
			result = new CurationList().getItemsByVersion(option, link);
		}
		return result;
	}


	
}
