/*
 * Implements the curation API against a REST service: creating, renaming, deleting, fetching and
 * paging a user's curation lists. Each method checks its required argument, gets a three-legged
 * authorization, builds a SyncroRestService on the curation base URL with the path segments me and
 * lists, plus a list id where one is needed, and checks for one expected status. Failures come
 * back as CurationException. getLists returns a CurationIterator that carries its option page and
 * list provider, which lets the iterator page further by calling getLists again.
 */
package com.intel.core.curation;

import com.intel.api.CurationAPI;
import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.CurationException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RangeException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import org.json.JSONObject;

/**
 * Gives access to the methods of the curation service.
 */
public class Curation implements CurationAPI {
	/**
	 * Calling this value means that the curation list created will be public
	 */
	public static final String PUBLIC = "public";
	/**
	 * Calling this value means that the curation list created will be private
	 */
	public static final String PRIVATE = "private";

	/**
	 * Create a new curation list
	 * 
	 * @param name
	 *            name of the list
	 * @param fields
	 *            a custom json field
	 * @param access
	 *            public or private
	 * @return a curation list 
	 * @throws CurationException
	 */
	@Override
	public CurationList createList(String name, JSONObject fields, String access)	throws CurationException {
		CurationList result = null;
		String authorization = null;

		// An empty or null name is rejected before authentication, so no token is requested for a
		// bad call.
		if (name == null || name.length() == 0) {
			throw new CurationException("The name list is Required.");
		}

		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CurationException("Authentication required to perform this action", ex);
		}

		try {
			JSONObject postObj = new JSONObject();
			postObj.put("Name", name);
			postObj.put("Fields", fields);
			// The access value is used as a JSON key set to true, e.g. PUBLIC yields "public":
			// true next to Name and Fields.
			postObj.put(access, true);

			// Posts to the base URL followed by the segments me and lists.
			SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me", "lists");
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			service.setObject(postObj.toString());

			ServiceResponse sResponse = service.executeResponse(SyncroRestService.POST);
			// Only 201 yields a list; on any other status Utils.errorMessage throws.
			if (sResponse.getResponseCode() == SyncroRestService.HTTP_CREATED) {
				result = new CurationList(sResponse.getJson());
			} else {
				Utils.errorMessage(sResponse); 
			}
		} catch (RestException e) {
			// A RestException keeps its own cause; any other exception, such as a JSON error, gets
			// the generic message.
			throw new CurationException(e);
		} catch (Exception e) {
			throw new CurationException("Error to perform this action", e);
		}
		return result;
	}

	@Override
	public void deleteList(String listId) throws CurationException {
		String authorization = null;
		// The id is needed as the last path segment, so null or empty stops the call before
		// authentication.
		if (listId == null || listId.length() == 0) {
			throw new CurationException("The id list is Required.");
		}

		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CurationException("Authentication required to perform this action", ex);
		}

		try {

			// Building HTTP Request
			SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me", "lists", listId);
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.DELETE);
			// A delete succeeds only on 204 No Content.
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new CurationException(e);
		} catch (Exception e) {
			throw new CurationException("Error to perform this action", e);
		}
	}

	@Override
	public void renameList(String listId, String listName)	throws CurationException {
		String authorization = null;
		if (listId == null || listId.length() == 0) {
			throw new CurationException("The id list is Required.");
		}
		try {
			authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CurationException("Authentication required to perform this action", ex);
		}

		try {
			JSONObject objPut = new JSONObject();
			// Only the new name is sent; listName is not checked here, unlike listId.
			objPut.put("Name", listName);

			SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(), "me","lists", listId);
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			service.setObject(objPut.toString());

			ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);
			// A rename, like a delete, expects 204 No Content.
			if (sResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new CurationException(e);
		} catch (Exception e) {
			throw new CurationException("Error to perform this action", e);
		}
	}

	@Override
	public CurationIterator getLists() throws CurationException,RangeException {
		// Starts from a fresh CurationOption with no link, so the first request adds only the
		// paging parameters that option leaves non-null.
		return getLists(new CurationOption(), null);
	}

	@Override
	public CurationIterator getLists(CurationOption optionPage, String link)throws CurationException, RangeException {
		CurationIterator result = null;
		String authorization = null;

		try {
			authorization = Intel.auth
					.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CurationException(
					"Authentication required to perform this action", ex);
		}
		try {
			// Building HTTP Request
			SyncroRestService service = null;
			// A link from an earlier page takes precedence; the option's limit and offset are then
			// not added, since the link itself addresses the page.
			if (link != null) {
				service = new SyncroRestService(link);
			} else {
				service = new SyncroRestService(Settings.getCurationBaseURL(), "me","lists");
				// Example: limit 10 and offset 20 add $limit=10 and $offset=20 to the request.
				if (optionPage.getLimit() != null) {
					service.addParam("$limit",String.valueOf(optionPage.getLimit()));
				}
				if (optionPage.getOffset() != null) {
					service.addParam("$offset",	String.valueOf(optionPage.getOffset()));
				}
			}

			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");

			// The response body is turned straight into a CurationIterator.
			result = service.executeResponse(SyncroRestService.GET, CurationIterator.class);
			// The option page and LIST_PROVIDER let the iterator's next, previous and position
			// fetch more pages through getLists, and position rewrites that option's offset.
			result.setOptionPage(optionPage);
			result.setProvider(CurationIterator.LIST_PROVIDER);

		} catch (Exception e) {
			throw new CurationException("Error to perform this action", e);
		}

		return result;
	}

	@Override
	public CurationList getListById(String listId)throws CurationException {
		CurationList result = null;
		String authorization = null;
		if (listId == null || listId.length() == 0) {
			throw new CurationException("The listId is Required.");
		}

		try {
			authorization = Intel.auth
					.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
		} catch (NotAuthenticatedException ex) {
			throw new CurationException(
					"Authentication required to perform this action", ex);
		}
		try {
			// Building HTTP Request
			SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me", "lists", listId);
			service.addHeader("Authorization", authorization);
			service.addHeader("Content-Type", "application/json");
			ServiceResponse sResponse = service.executeResponse(SyncroRestService.GET);
			// A 200 is the only success; otherwise Utils.errorMessage throws.
			if (sResponse.getResponseCode() == SyncroRestService.HTTP_OK) {
				result = new CurationList(sResponse.getJson());
			} else {
				Utils.errorMessage(sResponse);
			}
		} catch (RestException e) {
			throw new CurationException(e);
		} catch (Exception e) {
			throw new CurationException("Error to perform this action", e);
		}

		return result;
	}
}
