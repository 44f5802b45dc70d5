package com.intel.core.recommendation;

import com.intel.api.Intel;
import com.intel.core.RowIterator;
import com.intel.exception.InvalidRangeParameter;
import com.intel.exception.RecommendationException;
import com.intel.util.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of results together with paging metadata; the provider code chooses which service call
 * fetches further pages.
 */
public class RecommendationIterator implements JSONable, RowIterator {
	
	private int provider;
	
	private Integer totalItems;
	private Integer limit;
	private Integer startIndex;
	private Integer pageNumber;
	
	private String previous;
	private String next;
	private String type;
	
	private RecommendationOption option;
	
	/**
	 * Provider codes read by getIteratorProvider; each value must match a case in its switch.
	 */
	public static final int USER_SIMILAR_ITEMS = 0;
	public static final int USER_RECOMENDATION= 1;
	public static final int SIMILAR_ITEMS = 2;
	public static final int ACTION_TYPE = 3;
	public static final int RATE_HISTORY = 4;	
	public static final int PURCHASE_HISTORY = 5;	
	public static final int REVIEWS = 6;
	public static final int REVIEW_HISTORY = 7;
		
	/**
	 * @return the totalItems
	 */
	public Integer getTotalItems() {
		return totalItems;
	}
	
	/**
	 * @return the limit
	 */
	public Integer getLimit() {
		return limit;
	}

	/**
	 * @return the startIndex
	 */
	public Integer getStartIndex() {
		return startIndex;
	}

	/**
	 * @return the pageNumber
	 */
	public Integer getPageNumber() {
		return pageNumber;
	}

	/**
	 * @return the previous
	 */
	public String getPrevious() {
		return previous;
	}

	/**
	 * @return the next
	 */
	public String getNext() {
		return next;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the option
	 */
	public RecommendationOption getOption() {
		return option;
	}

	public void setOption(RecommendationOption optionPage) {
		this.option = optionPage;
	}
	
	/**
	 * @return the provider
	 */
	public int getProvider() {
		return provider;
	}

	/**
	 * @param provider the provider to set
	 */
	public void setProvider(int provider) {
		this.provider = provider;
	}

	/**
	 * Array containing the items of the current page, if any.
	 */
	private JSONArray jItems;
	
	/**
	 * Function to move to the next page, following the next link.
	 * @throws InvalidRangeParameter 
	 */
	public void next() throws InvalidRangeParameter {
		RecommendationIterator itr;
		
		if(!this.hasNext()){
			throw new InvalidRangeParameter("Invalid range parameter.");
		}
		
		try {
			itr = this.getIteratorProvider(this.option, this.next);
			this.setIteratorInfo(itr);
		}catch(Exception e) {
			e.printStackTrace();
				throw new InvalidRangeParameter("Error in next()",e);
			}
	}
	
	/**
	 * Function to move to the previous page, following the previous link.
	 * @throws InvalidRangeParameter 
	 */
	public void previous() throws InvalidRangeParameter {
		RecommendationIterator itr;
		if(!this.hasPrevious()){
			throw new InvalidRangeParameter("Invalid range parameter.");
		}
		
		try {
			itr = this.getIteratorProvider(this.option, this.previous);
			this.setIteratorInfo(itr);
		}catch(Exception e) {
			e.printStackTrace();
			throw new InvalidRangeParameter("Error in previous()",e);
		}
	}
	/**
	 * Function to move the iterator to the page especified. 
	 * @param page the page number, starting at 1.
	 * @throws InvalidRangeParameter 
	 */
	public void position(int page) throws InvalidRangeParameter {
		RecommendationIterator itr;
		int newOffset;

		RecommendationOption opt = this.getOption(); 
		
		if(!this.hasPage(page) || opt==null){
			throw new InvalidRangeParameter("Invalid range parameter.");
		}
		
		try {
			/* 
			 * Returns the request with the new offset so that the first object on the desired page is at the top of the content 
			*/
			newOffset = page*this.limit - this.limit;
			opt.setOffset(newOffset);
			
			itr = this.getIteratorProvider(opt, null);
			this.setIteratorInfo(itr);		
			// Overrides the page number the service reported, storing it one less than the page
			// passed in.
			this.pageNumber = page-1;
			
			} catch(Exception e) {
				throw new InvalidRangeParameter("Error in position()",e);
			}		
	}
	
	/**
	 * A page is read from Meta.Paging and from the first data array found, in this order:
	 * Recommendation, purchase, rate, review, actionType.
	 */
	public void jsonToObject(JSONObject aJsonObject) throws JSONException {
				
		if(aJsonObject.has("Meta")){
			JSONObject aMeta = aJsonObject.getJSONObject("Meta");							
			type = aMeta.getString("Type");		
			if(aMeta.has("Paging")){
				JSONObject aPaging = aMeta.getJSONObject("Paging");
				totalItems = aPaging.getInt("TotalItems");
				limit = aPaging.getInt("Limit");
				startIndex = aPaging.getInt("StartIndex");
				pageNumber = aPaging.getInt("PageNumber");
				String previousLink = aPaging.getString("Previous");
				// The literal string "null" stands for a missing link and becomes a Java null, so
				// hasNext() and hasPrevious() work.
				previous = previousLink.equals("null")?null:previousLink;
				String nextLink = aPaging.getString("Next");
				next = nextLink.equals("null")?null:nextLink;
			}
			
		}
		if(aJsonObject.has("Data")){
			JSONObject data = aJsonObject.getJSONObject("Data");
			if(data.has("Recommendation")){
				jItems = data.getJSONArray("Recommendation");
			} else 
			if(data.has("purchase")){
				jItems = data.getJSONArray("purchase");
			} else
			if(data.has("rate")){
				jItems = data.getJSONArray("rate");
			} else
			if(data.has("review")){
				jItems = data.getJSONArray("review");
			} else
			if(data.has("actionType")){
				jItems = data.getJSONArray("actionType");
			}
		}
	}
	
	/**
	 * Builds a new list on every call; it is empty when the response had no data array.
	 */
	public List<RecommendationItem> getItems() throws JSONException {
		List<RecommendationItem> items = new ArrayList<RecommendationItem>();	
		if(jItems != null) {
			for (int i=0; i<jItems.length() ;i++) {
				items.add(new RecommendationItem(jItems.getJSONObject(i)));
			}
		}
		
		return items;
	}

	public JSONObject objectToJson() throws JSONException {
		return null;
	}
	
	public boolean hasNext() {
		return this.next != null;
	}

	public boolean hasPrevious() {
		return this.previous != null;
	}

	/**
	 * True when the page's first item lies within totalItems, for example 25 items with a limit of
	 * 10 allow pages 1 to 3. It throws a NullPointerException when the paging fields were never
	 * set.
	 */
	public boolean hasPage(int page) {
		if (page > 0) {
			return page*this.limit - this.limit < this.totalItems;
		} else {
			return false;
		}
	}
	/*
	 * Function to set the information of the parameters. 
	 * @param RecommendationIterator
	 */
	private void setIteratorInfo(RecommendationIterator itr) {
		this.totalItems = itr.getTotalItems();
		this.pageNumber = itr.getPageNumber();
		this.startIndex = itr.getStartIndex();
		this.limit = itr.getLimit();
		this.next = itr.getNext();
		this.previous = itr.getPrevious();
		this.jItems = itr.jItems;
	}
	
	/**
	 * Function to return the response for the type of iterator. 
	 * @param option
	 * @param nextTokenURI
	 * @return the iterator for the requested page, or null for an unknown provider
	 * @throws RecommendationException
	 */
	public RecommendationIterator getIteratorProvider(RecommendationOption option,String nextTokenURI) throws RecommendationException {
		RecommendationIterator itr = null;
		Feedback feedback = new Feedback(); 
		switch (this.provider)
		{
		case USER_SIMILAR_ITEMS:
			itr = ((Recommendation)Intel.recommendation).getUserSimilarItems(option, nextTokenURI);
			break;
		case USER_RECOMENDATION:
			itr = ((Recommendation)Intel.recommendation).getUserRecommendation(option, nextTokenURI);
			break;
		case SIMILAR_ITEMS:
			itr = ((Recommendation)Intel.recommendation).getSimilarItems(option, nextTokenURI);
			break;
		case ACTION_TYPE:
			itr = feedback.getActionType(option, nextTokenURI);
			break;
		case PURCHASE_HISTORY:
			itr = feedback.getPurchaseHistory(option, nextTokenURI);
			break;
		case RATE_HISTORY:
			itr = feedback.getRateHistory(option, nextTokenURI);
			break;
		case REVIEW_HISTORY:
			itr = feedback.getReviewHistory(option, nextTokenURI);
			break;
		case REVIEWS:
			itr = feedback.getReviews(option, nextTokenURI);
			break;
		default:
		}	

		return itr;
	}
}
