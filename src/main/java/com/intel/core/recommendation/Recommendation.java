/*
 * Sends recommendation queries to a REST service and returns paged results as
 * RecommendationIterator objects. Each query method gets an authorization string from Intel.auth
 * and builds a SyncroRestService, either from a Settings base URL plus path segments and
 * option-derived query parameters or from a ready-made page link. It then adds authorization and
 * JSON content-type headers and executes the request. The returned iterator is given the option
 * and a provider constant, which its getIteratorProvider uses to call back into the matching
 * two-argument method here when paging. Overloads taking loose arguments pack them into a
 * RecommendationOption and delegate.
 */
package com.intel.core.recommendation;

import com.intel.api.Intel;
import com.intel.api.RecommendationAPI;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.catalog.CatalogItem;
import com.intel.core.filter.FilterQuery;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RecommendationException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Recommendation implements RecommendationAPI {
	
	/**
	 * The text of each constant, returned by toString, becomes the last path segment of the
	 * similar-items request URL; for example CROSS_SELL gives "cross-sell".
	 */
	public enum RelationshipType {
		SIMILARS("similars"), CROSS_SELL("cross-sell"),UP_SALE("up_sale");
		
		private final String text;

		//-----------------------------------------------------------------------
		private RelationshipType(String text) {
			this.text = text;
		}

		//-----------------------------------------------------------------------
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Rejects an item lacking a non-empty id or link before any authorization or request, and
	 * delegates with a null link, which means the first page. The option overload below, which
	 * paging uses, does not repeat this check.
	 */
	public RecommendationIterator getSimilarItems(CatalogItem item, Recommendation.RelationshipType type) throws RecommendationException {
		RecommendationOption option = new RecommendationOption();
		option.setItem(item);
		option.setType(type);
		
		if (option.getItem() == null || option.getItem().getItemId() == null || option.getItem().getItemId().length() == 0 || option.getItem().getLink() == null || option.getItem().getLink().length()==0) {
			throw new RecommendationException("item should be an object with at least id and link properties.");
		}
		return this.getSimilarItems(option, null);
	}
	
	/**
	 * Both a null nextTokenURI and a page link end in a GET. The link form ignores the option's
	 * item, type and offset and requests the URL as given, while the option is still attached to
	 * the result.
	 */
	public RecommendationIterator getSimilarItems(RecommendationOption option, String nextTokenURI) throws RecommendationException {
		RecommendationIterator itr = null;
		SyncroRestService srs;
		String authorization = "";
		// Two-legged authorization first, three-legged as fallback.
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.TWO_LEGGED);
		} catch (NotAuthenticatedException ex) {
			try {
				authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
			} catch (NotAuthenticatedException ex2) {
				throw new RecommendationException("Authentication required to perform this action", ex);
			}
		}
		try {
			if(nextTokenURI==null)
			{
				// Initial API url: the item id and the relationship type are appended to the base URL.
				srs = new SyncroRestService(Settings.getRecommendationItems(), option.getItem().getItemId(), option.getType().toString());
				// Only the offset is taken from the option here; filter, fields, order and limit
				// are not sent for this endpoint. The iterator's position() sets this offset to
				// reach a given page.
				if (option.getOffset() != null) {
					srs.addParam("$offset", option.getOffset().toString());
				}
			}else
			{
				srs = new SyncroRestService(nextTokenURI);
				}
			srs.addHeader("authorization", authorization);
			srs.addHeader("Content-Type", "application/json");

			// Send the request to service.
			itr = srs.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			// The option and the SIMILAR_ITEMS provider let the iterator's next(), previous() and
			// position() route back to this method.
			itr.setOption(option);
			itr.setProvider(RecommendationIterator.SIMILAR_ITEMS); 
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RecommendationException("Error to perform this action", e);
		}
		
		return itr;	
	}
	
	public Double getUserEstimation(CatalogItem item) throws RecommendationException {
		
		Double rate = null;
		
		// Same check as getSimilarItems, though only the item's id is sent in the request.
		if (item == null || item.getItemId() == null || item.getItemId().length() == 0 || item.getLink() == null || item.getLink().length()==0) {
			throw new RecommendationException("item should be an object with at least id and link properties.");
		}
		
		String authorization = "";
		try {
			// Unlike getSimilarItems there is no two-legged fallback: only a three-legged token is
			// accepted.
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		
		try {
			// Request the user's preference for the item.
			SyncroRestService srs = new SyncroRestService(Settings.getRecommendationUser(), "preference", item.getItemId());
			
			srs.addHeader("authorization", authorization);
			srs.addHeader("Content-Type", "application/json");
			ServiceResponse response = srs.executeResponse(SyncroRestService.GET);
			// Any code but 200 goes to Utils.errorMessage, which throws.
			if (response.getResponseCode() == SyncroRestService.HTTP_OK){
				// getDouble throws JSONException when "data" is missing or not numeric, and the
				// generic catch below wraps it.
				rate =  response.getJson().getDouble("data");
			}
			else {
					Utils.errorMessage(response);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		}
		catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	
		return rate;
	}
	
	/**
	 * Packs the loose arguments into one option and delegates to the option overload, which
	 * fetches the first page.
	 */
	public RecommendationIterator getUserRecommendation(FilterQuery filter,
			String fields, String orderby, Integer limit, Integer offset,
			String dayOfWeek, JSONObject location, String place,
			String timeOfDay) throws RecommendationException {
		RecommendationOption option = new RecommendationOption();
		option.setFilter(filter);
		option.setFields(fields);
		option.setOrderby(orderby);
		option.setLimit(limit);
		option.setOffset(offset);
		option.setDayOfWeek(dayOfWeek);
		option.setLocation(location);
		option.setPlace(place);
		option.setTimeOfDay(timeOfDay);
		
		return this.getUserRecommendation(option);
	}
	
	public RecommendationIterator getUserRecommendation(RecommendationOption option) throws RecommendationException{
		SyncroRestService srs;
		RecommendationIterator itr = null;

		String authorization = "";
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}

		// Query parameters are taken from the option.
		srs = new SyncroRestService(Settings.getRecommendationUser());
		// Filter, fields, order, offset and limit go in the query string, while the context goes
		// in the POST body.
		setOptionService(option, srs);
		
		// Parsing the context Fields.
		
		JSONObject context = checkContext(option.getDayOfWeek(), option.getLocation(),option.getPlace(),option.getTimeOfDay());
		
		// The context must be complete or absent. With all four fields, or with none, a body
		// {"Context": {...}} is sent, holding an empty object when none are given. With, say, only
		// dayOfWeek and place the length is 2, and the call fails before any request is made.
		if (context.length() == 4 || context.length() == 0 ) {
			JSONObject body = new JSONObject();
			try{
				body.put("Context", context);	
			}catch (JSONException e){
				e.printStackTrace();
			}
			
			// where the body of post will be placing the context.
			 srs.setObject(body.toString());
		}else if(context.length() > 0)
		{
			throw new RecommendationException("None or All the required fields 'timeOfDay', 'dayOfWeek', 'location' and 'place'.");
		}
		
		try {
			srs.addHeader("authorization", authorization);
			srs.addHeader("Content-Type", "application/json");
			// The first page is fetched with POST so the context body can be sent; follow-up pages
			// in the overload below use GET.
			itr = srs.executeResponse(SyncroRestService.POST, RecommendationIterator.class);
			itr.setOption(option);
			itr.setProvider(RecommendationIterator.USER_RECOMENDATION); 
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		}
		catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
		
		return itr;

	}

	/**
	 * Follow-up page request: the link already carries the query, so the option is only attached
	 * to the result and nothing from it is re-sent. Without a link the first page is built from
	 * the option.
	 */
	public RecommendationIterator getUserRecommendation(RecommendationOption option, String nextTokenURI) throws RecommendationException{
		if (nextTokenURI == null) {
			return getUserRecommendation(option);
		}
		SyncroRestService srs;
		RecommendationIterator itr = null;
		String authorization = "";
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		
		try {
			// The page link replaces the base URL and every option parameter, and no context body
			// is sent.
			srs = new SyncroRestService(nextTokenURI);
			srs.addHeader("authorization", authorization);
			srs.addHeader("Content-Type", "application/json");
			itr = srs.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			itr.setOption(option);
			itr.setProvider(RecommendationIterator.USER_RECOMENDATION); 
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		}
		catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
		return itr;
	}

	/**
	 * Checking the Context and assigment fields in a jsonObject. 
	 * @param dayOfWeek
	 * @param location
	 * @param place
	 * @param timeOfDay
	 * @return a JSONObject holding only the non-empty context fields
	 */
	public JSONObject checkContext(String dayOfWeek, JSONObject location,String place,String timeOfDay)
	{
		// Null or empty values are left out, and location counts as empty when it has no keys. For
		// example ("Monday", null, "", "morning") yields two keys, day-of-week and time-of-day,
		// which getUserRecommendation then rejects as incomplete.
		JSONObject context = new JSONObject();
		try{
		if(dayOfWeek != null && dayOfWeek.length() > 0)
			context.put("day-of-week", dayOfWeek);
		if(location != null && location.length() > 0)
			context.put("location", location);
		if(place != null && place.length() > 0)
			context.put("place", place);	
		if(timeOfDay != null && timeOfDay.length() > 0)
			context.put("time-of-day", timeOfDay);
		}catch(JSONException e) {
			e.printStackTrace();
		}
		return context;
	}

	/**
	 * Adds a query parameter for each non-null option field, so an empty string is still sent.
	 * Shared by getUserRecommendation and getUserSimilarItems; context fields, item and type are
	 * not handled here.
	 */
	public static void setOptionService(RecommendationOption option, SyncroRestService srs){
		if (option.getFilter() != null) {
			srs.addParam("$filter", option.getFilter().toODataString());
		}
		if (option.getFields() != null) {
			srs.addParam("$fields", option.getFields());
		}
		if (option.getOrderby() != null) {
			srs.addParam("$orderby", option.getOrderby());
		}
		if (option.getOffset() != null) {
			srs.addParam("$offset", String.valueOf(option.getOffset()));
		}
		if (option.getLimit() != null) {
			srs.addParam("$limit", String.valueOf(option.getLimit()));
		}

	}

	/**
	 * Unlike getSimilarItems, the item is not validated here. A null item surfaces as a
	 * NullPointerException inside the request block and is wrapped as the generic
	 * RecommendationException.
	 */
	public RecommendationIterator getUserSimilarItems(CatalogItem item, FilterQuery filter,String fields, String orderby, Integer limit, Integer offset) throws RecommendationException {
		RecommendationOption option = new RecommendationOption();
		option.setFilter(filter);
		option.setItem(item);
		option.setFields(fields);
		option.setOrderby(orderby);
		option.setLimit(limit);
		option.setOffset(offset);
		
		return this.getUserSimilarItems(option, null);
	}

	public RecommendationIterator getUserSimilarItems(RecommendationOption option, String nextTokenURI) throws RecommendationException {
		RecommendationIterator itr = null;
		SyncroRestService srs;
		String authorization = "";
		
		// Three-legged authorization is required.
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		
		try {
			/*
			 *  Verifying the nextTokenURI. 
			 *  if is null the parameters defined in option will configurated. 
			 *  in other case the given link is requested as is.
			 */
			if(nextTokenURI==null)
			{
				// Initial API url: the item id is appended to the related-items resource.
				srs = new SyncroRestService(Settings.getRecommendationUser(), "related", option.getItem().getItemId());
				// Here every option query parameter applies, not only the offset as in
				// getSimilarItems.
				setOptionService(option, srs);
			}else
			{
				srs = new SyncroRestService(nextTokenURI);
				}
									
			// adding the content-type and authorization headers. 
			srs.addHeader("authorization", authorization);
			srs.addHeader("Content-Type", "application/json");
			
			// Send the request to service. 
			itr = srs.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			// USER_SIMILAR_ITEMS routes the iterator's paging back to this method.
			itr.setOption(option);
			itr.setProvider(RecommendationIterator.USER_SIMILAR_ITEMS); 
		}
		catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		}
		catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
			}
		
		return itr;	
	}

}
