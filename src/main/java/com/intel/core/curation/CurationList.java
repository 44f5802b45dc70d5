/*
 * Wraps one curation list, identified by listId, and sends REST calls against it to add, remove
 * and reorder items, set user fields, read versions and metadata, and page through items. Each
 * request method first asks Intel.auth for a three-legged authorization. It then builds a
 * SyncroRestService from Settings.getCurationBaseURL() plus path segments, sets the Authorization
 * and JSON Content-Type headers, executes the request and checks the status code. A missing login
 * becomes a CurationException before any request is built. The two paging methods return a
 * CurationIterator that carries the CurationOption and a provider constant.
 */
package com.intel.core.curation;

import com.intel.api.Intel;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.core.catalog.CatalogItem;
import com.intel.core.filter.FilterQuery;
import com.intel.exception.CurationException;
import com.intel.exception.NotAuthenticatedException;
import com.intel.exception.RestException;
import com.intel.internal.communication.ServiceResponse;
import com.intel.internal.communication.SyncroRestService;
import com.intel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationList
{

    /**
     * Null after the no-arg constructor until setListId is called. uploadItem, deleteItem,
     * getVersions, getMetadata, addFields, reorderItems and the two short paging overloads put it
     * into the request path, so it must be set before they run.
     */
    private String listId;
    /**
     * Only the JSONObject constructor sets this, so it stays null for lists built any other way.
     */
    private JSONObject content;

    public CurationList()
    {
    }

    /**
     * Keeps aList itself as content, so getContent returns that same object. It reads the ID from
     * the "ListId" key; org.json throws JSONException when that key is absent, so this constructor
     * never ends with listId unset.
     */
    public CurationList(JSONObject aList) throws JSONException
    {
        content = aList;
        listId = aList.getString("ListId");
    }

    //Getter and Setters
    public String getListId()
    {
        return listId;
    }

    public void setListId(String listId)
    {
        this.listId = listId;
    }

    public JSONObject getContent()
    {
        return content;
    }

    //Class Methods
    /**
     * Upload item to a curation list.
     *
     * @param item a CatalogItem content the id and link.
     * @return JSONObject
     * @throws CurationException
     */
    public JSONObject uploadItem(CatalogItem item) throws CurationException
    {
        JSONObject result = null;
        String authorization = null;

        // check if the param is valid
        if (item == null || item.getItemId() == null || item.getItemId().length() == 0 || item.getLink() == null || item.getLink().length() == 0)
        {
            throw new CurationException("item should be an object with at least id and link properties.");
        }

        // check if there is the authorization
        try
        {
            // A NotAuthenticatedException is turned into a CurationException here, and no request
            // is sent.
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            // The path becomes base + me/lists/{listId}/items. The POST body is {"CatalogUri":
            // <link>}, so only the link is sent; the itemId is only required to be non-empty.
            SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me/lists", this.listId, "items");
            JSONObject data = new JSONObject();
            data.put("CatalogUri", item.getLink());
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(data.toString());
            ServiceResponse sResponse = service.executeResponse(SyncroRestService.POST);

            // Only 200 counts as success here; on any other code Utils.errorMessage throws.
            if (sResponse.getResponseCode() == SyncroRestService.HTTP_OK)
            {
                // The reply JSON is returned as it is, without being parsed into any item type.
                result = sResponse.getJson();
            }
            else
            {
                // If errorMessage returns instead of throwing, result is still null and the method
                // returns null.
                Utils.errorMessage(sResponse);
            }

            return result;
        }
        catch (RestException e)
        {
            // A RestException is passed on as the cause with no new message. Java requires this
            // catch to come before the catch of Exception.
            throw new CurationException(e);
        }
        catch (Exception e)
        {
            // Any other failure, such as a JSONException while building the body, gets the generic
            // message with the original exception as its cause.
            throw new CurationException("Error to perform this action", e);
        }
    }

    /**
     * Remove item from a curation list (item will not be removed from the catalog).
     *
     * @param itemId the ID of item to be removed.
     * @throws CurationException
     */
    public void deleteItem(String itemId) throws CurationException
    {
        String authorization = null;

        // check if the param is valid
        if (itemId == null || itemId.length() == 0)
        {
            // Checked before authorization, like uploadItem, because the ID becomes part of the
            // path.
            throw new CurationException("The itemId property is Required.");
        }

        // check if there is the authorization
        try
        {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            // The path becomes base + me/lists/{listId}/items/{itemId}. The DELETE carries no body
            // even though a JSON Content-Type is set.
            SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me/lists", this.listId, "items/" + itemId);
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");

            ServiceResponse sResponse = service.executeResponse(SyncroRestService.DELETE);

            // Only 204 No Content counts as success here; even a 200 is passed to
            // Utils.errorMessage.
            if (sResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT)
            {
                Utils.errorMessage(sResponse);
            }
        }
        catch (RestException e)
        {
            throw new CurationException(e);
        }
        catch (Exception e)
        {
            throw new CurationException("Error to perform this action", e);
        }
    }

    /**
     * Get list versions.
     *
     * @return a List of versions.
     * @throws CurationException
     */
    public List<Integer> getVersions() throws CurationException
    {
        // The list starts out empty, so a non-200 reply whose errorMessage call returns gives an
        // empty list rather than null.
        List<Integer> result = new ArrayList<Integer>();
        String authorization = null;

        // check if there is the authorization
        try
        {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            // GET base + me/lists/{listId}/versions; no input needs checking, because only listId
            // goes into the path.
            SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me/lists", this.listId,"versions");
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");

            ServiceResponse sResponse = service.executeResponse(SyncroRestService.GET);

            if (sResponse.getResponseCode() == SyncroRestService.HTTP_OK)
            {
                // Expects a reply such as {"Versions":[1,2,3]} and copies it in order into [1, 2,
                // 3]. A missing key or a non-numeric entry raises JSONException, which leaves
                // through the generic catch below.
                JSONArray versions = sResponse.getJson().getJSONArray("Versions");
                for (int i = 0; i < versions.length(); i++)
                {
                    result.add(versions.getInt(i));
                }
            }
            else
            {
                Utils.errorMessage(sResponse);
            }

            return result;
        }
        catch (RestException e)
        {
            throw new CurationException(e);
        }
        catch (Exception e)
        {
            throw new CurationException("Error to perform this action", e);
        }
    }

    /**
     * Get list meta data for a specific version.
     *
     * @param version a integer that corresponds to the version that we want an snapshot.
     * @return a CurationList content current listId and a JSONObject content the list properties
     * @throws CurationException
     */
    public CurationList getMetadata(Integer version) throws CurationException
    {
        CurationList result = null;
        String authorization = null;

        // check if the param is valid
        if (version == null)
        {
            // Rejected here because version.toString() builds the path below and would throw on
            // null.
            throw new CurationException("The version property is Required.");
        }

        // check if there is the authorization
        try
        {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            // The path becomes base + me/lists/{listId}/{version}; for example, version 3 gives
            // me/lists/{listId}/3.
            SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me/lists", this.listId, version.toString());
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");

            ServiceResponse sResponse = service.executeResponse(SyncroRestService.GET);

            if (sResponse.getResponseCode() == SyncroRestService.HTTP_OK)
            {
                // The reply must hold a "ListId" key, or the constructor's JSONException leaves as
                // a generic CurationException. The new CurationList keeps the whole reply as its
                // content and does not change this object.
                result = new CurationList(sResponse.getJson());
            }
            else
            {
                Utils.errorMessage(sResponse);
            }

            return result;
        }
        catch (RestException e)
        {
            throw new CurationException(e);
        }
        catch (Exception e)
        {
            throw new CurationException("Error to perform this action", e);
        }
    }

    /**
     * Add a set of user-defined fields to a curation list.
     *
     * @param fields is a JSONObject with key and value pairs.
     * @throws CurationException
     */
    public void addFields(JSONObject fields) throws CurationException
    {
        String authorization = null;

        // check if the param is valid
        if (fields == null)
        {
            // Only null is refused; an empty object is still sent.
            throw new CurationException("The fields param can't be null.");
        }

        // check if there is the authorization
        try
        {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            JSONObject putObject = new JSONObject();
            // The fields object is nested as given; for example, {"theme":"dark"} is sent as
            // {"Fields":{"theme":"dark"}}.
            putObject.put("Fields", fields);

            // Here the segments "me", "lists" and listId give base + me/lists/{listId}, so the PUT
            // targets the list itself rather than its items.
            SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me", "lists", this.listId);
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(putObject.toString());

            ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);

            // As in deleteItem, only 204 counts as success.
            if (sResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT)
            {
                Utils.errorMessage(sResponse);
            }
        }
        catch (RestException e)
        {
            throw new CurationException(e);
        }
        catch (Exception e)
        {
            throw new CurationException("Error to perform this action", e);
        }
    }

    /**
     * Update list items order.
     *
     * @param curationItems a List of CurationItem to update order
     * @throws CurationException
     */
    public void reorderItems(List<CurationItem> curationItems) throws CurationException
    {
        String authorization = null;

        // check if the param is valid
        if (curationItems == null || curationItems.size() == 0)
        {
            // An empty list is refused as well as null, so a reorder always sends at least one ID.
            throw new CurationException("The catalogItems param can't be null or empty.");
        }

        // check if there is the authorization
        try
        {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            // Only each CurationItem's itemId is sent, in list order, so the order of
            // curationItems is the new order; for example, items B, A, C give
            // {"Items":["B","A","C"]}.
            List<String> itemsIds = new ArrayList<String>();
            for (CurationItem curationItem : curationItems)
            {
                itemsIds.add(curationItem.getItemId());
            }

            JSONObject putObject = new JSONObject();
            putObject.put("Items", new JSONArray(itemsIds));

            // Same path as uploadItem, but with PUT instead of POST.
            SyncroRestService service = new SyncroRestService(Settings.getCurationBaseURL(),"me/lists", this.listId, "items");
            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(putObject.toString());

            ServiceResponse sResponse = service.executeResponse(SyncroRestService.PUT);

            // Both 204 and 200 count as success here, unlike deleteItem and addFields.
            if (sResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT && sResponse.getResponseCode() != SyncroRestService.HTTP_OK)
            {
                Utils.errorMessage(sResponse);
            }
        }
        catch (RestException e)
        {
            throw new CurationException(e);
        }
        catch (Exception e)
        {
            throw new CurationException("Error to perform this action", e);
        }
    }

    /**
     * Get the items of the list.
     *
     * @param filter for the list items
     * @param fields string that contains the atts to include or exclude in the response
     * @param limit max number of items per page
     * @param offset initial current page request.
     * @return a CurationIterator object.
     * @throws CurationException
     * @throws JSONException
     */
    public CurationIterator getItems(FilterQuery filter, String fields, Integer limit, Integer offset) throws CurationException, JSONException
    {
        // Copies the arguments into a CurationOption tied to this list. Null arguments stay null
        // and are left out of the query by the overload below.
        CurationOption option = new CurationOption();
        option.setListId(listId);
        option.setLimit(limit);
        option.setOffset(offset);
        option.setFields(fields);
        option.setFilter(filter);

        // A null link makes the other overload build the URL from the option.
        return getItems(option, null);
    }

    /**
     * Fetches one page of items. When link is given it is the whole URL; otherwise the URL comes
     * from optionPage, using optionPage's listId rather than this object's.
     */
    public CurationIterator getItems(CurationOption optionPage, String link) throws CurationException
    {
        CurationIterator result = null;
        String authorization = null;

        // check if there is the authorization
        try
        {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            SyncroRestService service = null;

            // With a link, nothing from optionPage is added, so the link must already carry any
            // paging and filter parameters.
            if (link != null)
            {
                service = new SyncroRestService(link);
            }
            else
            {
                service = new SyncroRestService(Settings.getCurationBaseURL(),"me/lists", optionPage.getListId(),"items");
                if (optionPage.getFilter() != null)
                {
                    // The filter is rendered by FilterQuery.toODataString. A condition with no
                    // OData form yields "", which is still added as an empty $filter.
                    service.addParam("$filter", optionPage.getFilter().toODataString());
                }

                if (optionPage.getFields() != null)
                {
                    service.addParam("$fields", optionPage.getFields());
                }
                if (optionPage.getLimit() != null)
                {
                    // For example, limit 10 and offset 20 add $limit=10 and $offset=20; a null
                    // limit or offset adds nothing.
                    service.addParam("$limit", String.valueOf(optionPage.getLimit()));
                }

                if (optionPage.getOffset() != null)
                {
                    service.addParam("$offset", String.valueOf(optionPage.getOffset()));
                }
            }

            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");

            // The reply is mapped straight into a CurationIterator and no status code is checked.
            // Errors show up only as exceptions, and all of them, RestException included, get the
            // generic message.
            result = service.executeResponse(SyncroRestService.GET, CurationIterator.class);
            result.setOptionPage(optionPage);
            // The two paging methods set different provider constants: ITEM_PROVIDER here and
            // ITEM_PROVIDER_BY_VERSION in getItemsByVersion.
            result.setProvider(CurationIterator.ITEM_PROVIDER);
            return result;
        }
        catch (Exception e)
        {
            throw new CurationException("Error to perform this action", e);
        }
    }

    public CurationIterator getItemsByVersion(Integer version) throws CurationException
    {
        // The version goes in through the CurationOption constructor; no limit or offset is set
        // here.
        CurationOption option = new CurationOption(version);
        option.setListId(listId);

        return getItemsByVersion(option, null);
    }

    public CurationIterator getItemsByVersion(CurationOption optionPage, String link) throws CurationException
    {
        CurationIterator result = null;
        String authorization = null;

        // check if there is the authorization
        try
        {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        }
        catch (NotAuthenticatedException ex)
        {
            throw new CurationException("Authentication required to perform this action", ex);
        }

        try
        {
            SyncroRestService service = null;

            if (link != null)
            {
                service = new SyncroRestService(link);
            }
            else
            {
                // Builds base + me/lists/{listId} + items/{version}; for example, version 2 gives
                // .../items/2. A null version turns into the text items/null through string
                // concatenation.
                String listUri = "me/lists/" + optionPage.getListId();
                String itemsUri = "items/" + optionPage.getVersion();

                service = new SyncroRestService(Settings.getCurationBaseURL(),listUri, itemsUri);

                // Only limit and offset apply here; any filter or fields on optionPage are
                // ignored.
                if (optionPage.getLimit() != null)
                {
                    service.addParam("$limit", String.valueOf(optionPage.getLimit()));
                }

                if (optionPage.getOffset() != null)
                {
                    service.addParam("$offset", String.valueOf(optionPage.getOffset()));
                }
            }

            service.addHeader("Authorization", authorization);
            service.addHeader("Content-Type", "application/json");

            result = service.executeResponse(SyncroRestService.GET, CurationIterator.class);
            result.setOptionPage(optionPage);
            result.setProvider(CurationIterator.ITEM_PROVIDER_BY_VERSION);

            return result;
        }
        catch (Exception e)
        {
            throw new CurationException("Error to perform this action", e);
        }
    }
}
