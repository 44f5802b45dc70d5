/*
 * Sends user feedback to a recommendation service over REST and reads it back. The writes create
 * and delete action types and record events, rates, purchases, reviews, visits, context status and
 * blacklist entries; the reads fetch histories, an item's reviews and its average rate. Each
 * method validates its arguments, gets a three-legged authorization from Intel.auth, builds a
 * SyncroRestService from a Settings URL, adds headers and sometimes a JSON body, executes it, and
 * compares the status with the one that operation expects. A status that differs goes to
 * Utils.errorMessage. RestException is rethrown as RecommendationException with its message only,
 * and other exceptions are wrapped with their cause. The read methods return a
 * RecommendationIterator tagged with a provider constant and the option used.
 */
package com.intel.core.recommendation;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.catalog.CatalogItem;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RecommendationException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so one instance can be shared, and each call builds its own service, headers
 * and body.
 */
public class Feedback {
	public Feedback() { }
	/**
	 * Registers a new action type by POST with no body, using the feedback-action setting and
	 * actionType; success means HTTP_CREATED. A null or empty actionType is rejected before any
	 * auth lookup or network call.
	 */
	public void createActionType(String actionType) throws RecommendationException {
		if (actionType == null || actionType.length() == 0) {
			throw new RecommendationException("The 'actionType' is requerid");
		}
		String auth = "";
		try {
			// Auth is fetched before the request is built, so a missing login fails fast as a
			// RecommendationException that keeps the NotAuthenticatedException as its cause.
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		}catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		SyncroRestService service = new SyncroRestService(Settings.getFeedBackAction(), actionType);
		service.addHeader("authorization", auth);
		service.addHeader("Content-Type", "application/json");
		try {
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.POST);
			// Any status other than created counts as failure and is passed to Utils.errorMessage;
			// whatever that throws is then rewrapped by the catches below.
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			// RestException is caught before the generic Exception so that its message surfaces as
			// is; its stack and cause are not carried into the new exception.
			throw new RecommendationException(e.getMessage());
		}  catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Records a custom user action on an item with PUT. The three strings are checked first and
	 * the item second, so a bad actionType is reported even when item is also null.
	 */
	public void registerUserEvent(CatalogItem item, String actionType, String actionAttribute, String actionValue)  throws RecommendationException {
		if (actionType == null || actionAttribute == null || actionValue == null || 
			actionType.length() == 0 || actionAttribute.length() == 0 || actionValue.length() == 0) {
			throw new RecommendationException("The 'actionType', 'actionAttribute', 'actionValue' and 'item' are requerid");
		}
		if (item == null || item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		}catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			JSONObject bodyContent = new JSONObject();
			JSONObject payload = new JSONObject();
			payload.put("ItemUri", item.getLink());
			bodyContent.put("ActionPayload", payload);
			// The caller's attribute goes into the same payload as ItemUri. For example, attribute
			// "Color" with value "red" gives {"ActionPayload":{"ItemUri":link,"Color":"red"}}. An
			// attribute named ItemUri would replace the link, since JSONObject.put overwrites an
			// existing key.
			bodyContent.getJSONObject("ActionPayload").put(actionAttribute, actionValue);

			// The URL is built from the feedback setting, the action type and the item id, so one
			// item can carry events of several action types.
			SyncroRestService service = new SyncroRestService(Settings.getFeedBack(), actionType, item.getItemId() );
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			service.setObject(bodyContent.toString());
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		}  catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Rates an item from 1 to 5 inclusive together with the caller's context. A value of 0 or 6 is
	 * rejected before the item is checked. The context arguments are not validated here and go
	 * straight to checkContext.
	 */
	public void rateItem(CatalogItem item, int rate, String dayOfWeek, JSONObject location, String place, String timeOfDay) throws RecommendationException {
		if (rate < 1 || rate > 5) {
			throw new RecommendationException("Rate value should be between 1-5.");
		}
		if (item == null || item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			// checkContext is reached through a cast of the shared Intel.recommendation field, so
			// that field must hold a Recommendation. A ClassCastException here is wrapped by the
			// generic catch below.
			Recommendation recommendation = (Recommendation) Intel.recommendation;
			JSONObject context = recommendation.checkContext(dayOfWeek, location, place, timeOfDay);
			JSONObject bodyContent = new JSONObject();
			JSONObject payload = new JSONObject();
			payload.put("ItemUri", item.getLink());
			bodyContent.put("ActionPayload", payload);
			// Context sits beside ActionPayload at the top level of the body, while Rate and Date
			// go inside the payload.
			bodyContent.put("Context", context);
			bodyContent.getJSONObject("ActionPayload").put("Rate", rate);
			// The pattern writes a literal 'Z', so the formatter is set to UTC below to match. A new
			// formatter is made per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			String nowAsString = df.format(new Date());
			bodyContent.getJSONObject("ActionPayload").put("Date", nowAsString);

			// Unlike registerUserEvent, the action type is fixed by the rate setting, so only the
			// item id is added.
			SyncroRestService service = new SyncroRestService(Settings.getFeedBackActionRate(), item.getItemId());
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			// Of the calls in this class, only rateItem and updateUserStatus send this header.
			service.addHeader("X-DeveloperID", "devuser01");
			service.setObject(bodyContent.toString());
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage()); 
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}


	/**
	 * Records a purchase of an item. The body holds only ItemUri and a current UTC timestamp, with
	 * no context.
	 */
	public void registerPurchase(CatalogItem item) throws RecommendationException {
		if (item == null || item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			JSONObject bodyContent = new JSONObject();
			JSONObject payload = new JSONObject();
			payload.put("ItemUri", item.getLink());
			bodyContent.put("ActionPayload", payload);
			// Uses the same per-call UTC formatter as rateItem; the timestamp has second precision
			// and no milliseconds.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			String nowAsString = df.format(new Date());
			bodyContent.getJSONObject("ActionPayload").put("Date", nowAsString);

			SyncroRestService service = new SyncroRestService(Settings.getFeedBackPurchase(), item.getItemId());
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			service.setObject(bodyContent.toString());
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage()); 
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Stores free-text review content, which must be non-empty. The null-item check comes first,
	 * so item.getItemId is never called on null.
	 */
	public void reviewItem(CatalogItem item, String review) throws RecommendationException {
		if (item == null || review == null || review.length() == 0) {
			throw new RecommendationException("Should be an object item and review properties.");
		}
		if (item.getItemId() == null || item.getItemId().length() == 0 ||
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("Item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			JSONObject bodyContent = new JSONObject();
			JSONObject payload = new JSONObject();
			payload.put("ItemUri", item.getLink());
			bodyContent.put("ActionPayload", payload);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			String nowAsString = df.format(new Date());
			bodyContent.getJSONObject("ActionPayload").put("Date", nowAsString);
			// Review goes into the same payload after Date, so the body is
			// {"ActionPayload":{"ItemUri":..,"Date":..,"Review":..}}.
			bodyContent.getJSONObject("ActionPayload").put("Review", review);

			SyncroRestService service = new SyncroRestService(Settings.getFeedBackReview(), item.getItemId());
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			service.setObject(bodyContent.toString());
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}
	/**
	 * Updates the user's current context with either all four fields at once or exactly one.
	 * Success means HTTP_NO_CONTENT.
	 */
	public void updateUserStatus(String dayOfWeek, JSONObject location, String place, String timeOfDay) throws RecommendationException {
		// Only the case where all four are null or empty is rejected here; location counts as
		// empty when it has no keys. For example, dayOfWeek "Monday" with the rest null passes
		// this check, and checkContext then shapes the context.
		if ((dayOfWeek == null || dayOfWeek.length() == 0) && (location == null || location.length() == 0) && (place == null || place.length() == 0) && (timeOfDay == null || timeOfDay.length() == 0)) {
			throw new RecommendationException("one or all of the required fields 'timeOfDay', 'dayOfWeek', 'location' and 'place'.");
		}
		String auth = "";
		SyncroRestService service = null;
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			Recommendation recommendation = (Recommendation) Intel.recommendation;
			JSONObject context = recommendation.checkContext(dayOfWeek, location, place, timeOfDay);
			// The branch depends on how many keys checkContext returns. With four keys the request
			// goes to the base status URL. With one key, that key is appended as a path segment,
			// so a context holding only key k goes to status + "/" + k.
			if (context.length() == 4) {
				service = new SyncroRestService(Settings.getFeedBackStatus());
			}else if (context.length() == 1) {
				Iterator<String> keys = context.keys();
				service = new SyncroRestService(Settings.getFeedBackStatus() + "/" + keys.next());
			}else {
				// Two or three keys are refused. This RecommendationException leaves the method
				// directly, because the surrounding try only catches JSONException.
				throw new RecommendationException("Only one or all of the required fields 'timeOfDay', 'dayOfWeek', 'location' and 'place'.");
			}
			JSONObject bodyContent = new JSONObject();
			bodyContent.put("Context", context);

			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			service.addHeader("X-DeveloperID", "devuser01");
			service.setObject(bodyContent.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	

		// The request runs in its own try, so RestException and other failures are wrapped the
		// same way as in the other calls.
		try {
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);
			// A status update expects 204 no-content, not the 201 that the item writes expect.
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Records that the user visited an item, with a body of ItemUri plus a UTC timestamp. A null
	 * item gets its own message before the id and link check.
	 */
	public void registerVisit(CatalogItem item) throws RecommendationException {
		if (item == null) {
			throw new RecommendationException("Item is required.");
		}
		if (item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("Item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			JSONObject bodyContent = new JSONObject();
			JSONObject payload = new JSONObject();
			payload.put("ItemUri", item.getLink());
			bodyContent.put("ActionPayload", payload);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			String nowAsString = df.format(new Date());
			bodyContent.getJSONObject("ActionPayload").put("Date", nowAsString);

			SyncroRestService service = new SyncroRestService(Settings.getFeedBackVisit(), item.getItemId());
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			service.setObject(bodyContent.toString());
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Deletes an action type by DELETE, appending the name as a path segment to the
	 * feedback-action URL; success means 204.
	 */
	public void deleteActionType(String actionType) throws RecommendationException {
		if(actionType == null || actionType.length() == 0) {
			throw new RecommendationException("ActionType is required.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		SyncroRestService service = new SyncroRestService(Settings.getFeedBackAction()+ "/" + actionType);
		service.addHeader("authorization", auth);
		service.addHeader("Content-Type", "application/json");
		try {
			ServiceResponse response = service.executeResponse(SyncroRestService.DELETE);
			if (response.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
				Utils.errorMessage(response);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Blacklists an item with a PUT that has no body. The item id forms the last path segment, and
	 * success means 201. The link is required even though only the id is sent.
	 */
	public void addItemToBlacklist(CatalogItem item) throws RecommendationException {
		if (item == null) {
			throw new RecommendationException("Item is requerid.");
		}
		if (item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("Item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		SyncroRestService service = new SyncroRestService(Settings.getFeedBackBlackList()+ "/" + item.getItemId());
		service.addHeader("authorization", auth);
		service.addHeader("Content-Type", "application/json");
		try {
			ServiceResponse response = service.executeResponse(SyncroRestService.PUT);
			if (response.getResponseCode() != SyncroRestService.HTTP_CREATED) {
				Utils.errorMessage(response);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Reverses addItemToBlacklist by sending DELETE to the same URL, expecting 204.
	 */
	public void removeItemFromBlacklist(CatalogItem item) throws RecommendationException {
		if (item == null) {
			throw new RecommendationException("Item is requerid.");
		}
		if (item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("Item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		SyncroRestService service = new SyncroRestService(Settings.getFeedBackBlackList()+ "/" + item.getItemId());
		service.addHeader("authorization", auth);
		service.addHeader("Content-Type", "application/json");
		try {
			ServiceResponse response = service.executeResponse(SyncroRestService.DELETE);
			if (response.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
				Utils.errorMessage(response);
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Returns the first page of rate history with a default option and no link.
	 */
	public RecommendationIterator getRateHistory() throws RecommendationException {
		return getRateHistory(new RecommendationOption(), null);
	}

	/**
	 * A non-null link is used as the whole URL and the option is not applied to the request.
	 * Otherwise the rate path is built and Recommendation.setOptionService applies the option to
	 * the service. In both cases the option is stored on the result.
	 */
	public RecommendationIterator getRateHistory(RecommendationOption option, String link) throws RecommendationException {
		RecommendationIterator result = null;
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try{
			SyncroRestService service = null;
			if (link != null) {
				service = new SyncroRestService(link);
			}else {
				service = new SyncroRestService(Settings.getFeedBackAction()+ "/rate");
				Recommendation.setOptionService(option, service);
			}
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			// No status comparison is made here; the response is mapped straight into a
			// RecommendationIterator.
			result = service.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			// Provider and option are set after mapping, so the iterator records which query
			// produced it.
			result.setProvider(RecommendationIterator.RATE_HISTORY);
			result.setOption(option);
			return result;
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Returns purchase history with a default option and no link.
	 */
	public RecommendationIterator getPurchaseHistory() throws RecommendationException {
		return getPurchaseHistory(new RecommendationOption(), null);
	}

	/**
	 * Follows the same flow as getRateHistory against the purchase path, and tags the result
	 * PURCHASE_HISTORY.
	 */
	public RecommendationIterator getPurchaseHistory(RecommendationOption option, String link) throws RecommendationException {
		RecommendationIterator result = null;
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			SyncroRestService service = null;
			if (link != null) {
				service = new SyncroRestService(link);
			}else {
				service = new SyncroRestService(Settings.getFeedBackAction()+ "/purchase");
				Recommendation.setOptionService(option, service);
			}
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			result = service.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			result.setProvider(RecommendationIterator.PURCHASE_HISTORY);
			result.setOption(option);
			return result;
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}
	
	/**
	 * Returns review history with a default option and no link.
	 */
	public RecommendationIterator getReviewHistory() throws RecommendationException {
		return getReviewHistory(new RecommendationOption(), null);
	}

	/**
	 * Follows the same flow against the review path, tagged REVIEW_HISTORY; getReviews differs by
	 * adding an item id to that path.
	 */
	public RecommendationIterator getReviewHistory(RecommendationOption option, String link) throws RecommendationException {
		RecommendationIterator result = null;
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			SyncroRestService service = null;
			if (link != null) {
				service = new SyncroRestService(link);
			}else {
				service = new SyncroRestService(Settings.getFeedBackAction()+ "/review");
				Recommendation.setOptionService(option, service);
			}
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			result = service.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			result.setProvider(RecommendationIterator.REVIEW_HISTORY);
			result.setOption(option);
			return result;
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Lists action types with a default option and no link.
	 */
	public RecommendationIterator getActionType() throws RecommendationException {
		return getActionType(new RecommendationOption(), null);
	}

	/**
	 * Follows the same flow against the actionType path, tagged ACTION_TYPE.
	 */
	public RecommendationIterator getActionType(RecommendationOption option, String link)  throws RecommendationException {
		RecommendationIterator result = null;
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try {
			SyncroRestService service = null;
			if (link != null) {
				service = new SyncroRestService(link);
			}else {
				service = new SyncroRestService(Settings.getFeedBackAction()+ "/actionType");
				Recommendation.setOptionService(option, service);
			}
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			result = service.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			result.setProvider(RecommendationIterator.ACTION_TYPE);
			result.setOption(option);
			return result;
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Wraps the item in a fresh option so it travels into the general overload, which reads it
	 * back from there.
	 */
	public RecommendationIterator getReviews(CatalogItem item) throws RecommendationException {
		RecommendationOption opt = new RecommendationOption(); opt.setItem(item);
		return getReviews(opt, null);
	}

	public RecommendationIterator getReviews(RecommendationOption option, String link) throws RecommendationException {
		RecommendationIterator result = null;
		// The item is read from option, so a null option and an option without an item fail with
		// the same item-required error.
		CatalogItem item = (option != null) ? option.getItem() : null;
		if (item == null) {
			throw new RecommendationException("Item is requerid.");
		}
		if (item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("Item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		try{
			SyncroRestService service = null;
			if (link != null) {
				service = new SyncroRestService(link);
			}else {
				// The item id is the last path segment. When a link is given, the item is still
				// validated, but the link replaces this URL.
				service = new SyncroRestService(Settings.getFeedBackAction()+ "/review/" + item.getItemId());
				Recommendation.setOptionService(option, service);
			}
			service.addHeader("authorization", auth);
			service.addHeader("Content-Type", "application/json");
			result = service.executeResponse(SyncroRestService.GET, RecommendationIterator.class);
			result.setProvider(RecommendationIterator.REVIEWS);
			result.setOption(option);
			return result;
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}
	}

	/**
	 * Fetches an item's average rate with GET, expecting 200, and reads the AverageRate number
	 * from the JSON body.
	 */
	public Double getAverageRate(CatalogItem item) throws RecommendationException {
		// Starts at 0.0, which is the value returned if the status is not 200 and
		// Utils.errorMessage returns without throwing.
		Double average = 0.0;
		if (item == null) {
			throw new RecommendationException("Item is requerid.");
		}
		if (item.getItemId() == null || item.getItemId().length() == 0 || 
			item.getLink() == null || item.getLink().length() == 0) {
			throw new RecommendationException("Item should be an object with at least id and link properties.");
		}
		String auth = "";
		try {
			auth = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch(NotAuthenticatedException ex) {
			throw new RecommendationException("Authentication required to perform this action", ex);
		}
		SyncroRestService service = new SyncroRestService(Settings.getFeedBackAction()+ "/rate/" + item.getItemId());
		service.addHeader("authorization", auth);
		service.addHeader("Content-Type", "application/json");
		try {
			ServiceResponse response = service.executeResponse(SyncroRestService.GET);
			if (response.getResponseCode() != SyncroRestService.HTTP_OK) {
				Utils.errorMessage(response);
			}else{
				// getDouble throws JSONException if AverageRate is missing or not numeric, and the
				// generic catch wraps it.
				average = response.getJson().getDouble("AverageRate");
			}
		} catch (RestException e) {
			throw new RecommendationException(e.getMessage());
		} catch (Exception e) {
			throw new RecommendationException("Error to perform this action", e);
		}

		return average;
	}
}
