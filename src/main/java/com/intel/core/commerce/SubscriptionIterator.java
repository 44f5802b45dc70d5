package com.intel.core.commerce;

import com.intel.api.CommerceAPI;
import com.intel.api.Intel;
import com.intel.core.BasicPage;
import com.intel.core.RowIterator;
import com.intel.exception.InvalidRangeParameter;
import com.intel.util.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a RowIterator that contains {@link Subscription} entities.<br>
 * It uses to navigate through all entities stored in the Intel Services.
 */
public class SubscriptionIterator extends BasicPage implements JSONable, RowIterator {

	private PageInfoContainer optionPage;
	private JSONArray jItems;
	
	@Override
	public void jsonToObject(JSONObject objJson) throws JSONException {
		// The paging fields and the item array both sit under "data"; a missing "data" or "items"
		// key throws JSONException.
		JSONObject objData = objJson.getJSONObject("data");
		super.jsonToObject(objData);
		this.jItems = objData.getJSONArray("items");
	}

	public JSONObject objectToJson() throws JSONException {
		return super.objectToJson();
	}

	/**
	 * Load next page of subscriptions.
	 * Use to navigate through subscriptions.
	 * 
	 * For example, given the following usage: <code>SubscriptionIterator iterator = Intel.commerce.getSubscriptions();</code><br>
	 * since the SubscriptionIterator is first retrieved, it's safe to assume its page value is 1.
	 *  
	 * Calling this method will load the next page's items in the variable <code>iterator</code>, readable with <code>List<Subscription> paymentPlans = iterator.getSubscriptions();</code>
	 * and will increment its page value to 2.
	 *
	 * Every time this method gets called, <br>it checks if current's page is the last by calling {@link #hasNext()}, in order to avoid exceptions. 
	 * 
	 * @throws	InvalidRangeParameter
	 */
	@Override
	public void next() throws InvalidRangeParameter {
		if(!hasNext()) {
			throw new InvalidRangeParameter("Invalid range parameter.");
		}
		
		try {
			CommerceAPI commerce = Intel.commerce;
			// Fetches the page the service linked as next; page is only incremented after the
			// fetch and copy succeed, so a failure leaves the counter unchanged.
			SubscriptionIterator iterator = commerce.getSubscriptions(null, this.nextLink);
			setIteratorInfo(iterator);
			this.page++;
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in next()", e);
		}
	}
	
	/**
	 * Load previous page of subscriptions.
	 * Use to navigate through subscriptions.<br>
	 * 
	 * For example, given the following usage: <code>SubscriptionIterator iterator = Intel.commerce.getSubscriptions();</code><br>
	 * since the SubscriptionIterator is first retrieved, it's safe to assume its page value is 1.
	 *  
	 * Calling this method then results in an exception because the page value is the lowest available;<br>
	 * hasPrevious() will return false in this case.
	 * 
	 * To avoid exceptions, call hasPrevious in a conditional flow:<br>
	 * 
	 * <code>while(iterator.hasPrevious()) {<br>
	 * iterator.previous();<br>
	 * List<Subscription> paymentPlans = iterator.getSubscriptions();<br>
	 * }</code>
	 * 
	 * Otherwise it loads the previous page's items in the variable <code>iterator</code><br>
	 * and decrements its page value.
	 * 
	 * @throws	InvalidRangeParameter
	 */
	@Override
	public void previous() throws InvalidRangeParameter {
		if(!hasPrevious())
			throw new InvalidRangeParameter("Invalid range parameter.");
		
		try {
			CommerceAPI commerce = Intel.commerce;
			// Mirror of next(): follows previousLink, and page is decremented only once the new
			// page has loaded.
			SubscriptionIterator iterator = commerce.getSubscriptions(null, this.previousLink);
			setIteratorInfo(iterator);
			this.page--;
		} catch (Exception e) {
			throw new InvalidRangeParameter("Error in previous()", e);
		}
	}
	
	/**
	 * Navigates directly to a given page.<br>
	 * 
	 * The following line will navigate directly to the third page available: <code>iterator.position(3);</code>
	 * 
	 * @param	pageIndex	the desired page.
	 * @throws	InvalidRangeParameter
	 */
	@Override
	public void position(int pageIndex) throws InvalidRangeParameter {
		if (pageIndex <= 0) {
	        throw new InvalidRangeParameter("The page number must be greater than 0.");
	    }
	    
	    // Only allowed for an existing page when optionPage has been set; otherwise every call
	    // ends in InvalidRangeParameter.
	    if (hasPage(pageIndex) && optionPage != null) {
	    	try {
	    		// Turns a 1-based page into an item offset: page 3 with 10 items per page gives
	    		// 3*10-10 = 20.
	    		optionPage.setOffset((pageIndex * this.itemsPerPage) - this.itemsPerPage);
				CommerceAPI commerce = Intel.commerce;
				SubscriptionIterator iterator = commerce.getSubscriptions(optionPage, null);
				setIteratorInfo(iterator);
				this.page = pageIndex;
			} catch (Exception e) {
				// The message names previous() although this is position(); only the cause tells
				// them apart.
				throw new InvalidRangeParameter("Error in previous()", e);
			}
	    } else {
	    	throw new InvalidRangeParameter("Invalid range parameter.");
	    }
	}
	
	/**
	 * Retrieves a list of objects of the {@link Subscription} class.
	 * 
	 * @return	a list of subscriptions.
	 * @throws	JSONException
	 */
	public List<Subscription> getSubscriptions() throws JSONException {
		// Builds fresh Subscription objects from the current page's raw items on every call, so
		// edits to returned objects are not kept. Throws NullPointerException if no page has been
		// loaded into jItems yet.
		List<Subscription> lstSubs = new ArrayList<Subscription>();
		
		for (int i = 0; i < jItems.length(); i++) {
			Subscription sub = new Subscription();
			sub.jsonToObject(jItems.getJSONObject(i));
			lstSubs.add(sub);
		}
		
		return lstSubs;
	}
	
	/**
	 * Copies the counts, links and raw items of the freshly fetched page into this iterator so
	 * callers keep using the same instance. page and optionPage are left for the caller to set.
	 */
	private void setIteratorInfo(SubscriptionIterator iterator) {
		this.currentItemCount = iterator.currentItemCount;
		this.totalItems = iterator.totalItems;
		this.itemsPerPage = iterator.itemsPerPage;
		this.nextLink = iterator.nextLink;
		this.previousLink = iterator.previousLink;
		this.jItems = iterator.jItems;
	}

	public void setOptionPage(PageInfoContainer optionPage) {
		this.optionPage = optionPage;
	}
}
