package com.intel.core.context;

import com.intel.api.ContextAPI;
import com.intel.api.Intel;
import com.intel.common.DeviceId;
import com.intel.common.Logger;
import com.intel.common.Settings;
import com.intel.core.AccessToken;
import com.intel.exception.ContextException;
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

/**
 * This class contains methods that provide access to the context core service. Use this service to retrieve and set
 * data sources.
 */
public class Context implements ContextAPI {

    /**
     * ContextTypes to supported context types.
     */
    public enum Types {

        /**
         * Search providers.
         */
        SEARCH("urn:x-intel:context:type:search"),

        /**
         * Routing providers.
         */
        ROUTE("urn:x-intel:context:type:location:route"),

        /**
         * Location visits.
         */
        LOCATION_VISITS("urn:x-intel:context:type:location:checkin"),
        /**
         * Current location.
         */
        CURRENT_LOCATION("urn:x-intel:context:type:location:current"),

        /**
         * Rating.
         */
        RATING("urn:x-intel:context:type:rating"),

        /**
         * Private.
         */
        PRIVATE("urn:x-intel:context:type:developer-private"),

        /**
         * Behavioral Model.
         */
        BEHAVIORAL("urn:x-intel:context:behaviormodel");


        /**
         * Text value of the context type.
         */
        private final String text;

        /**
         * Context Types initialization.
         *
         * @param text context value
         */
        Types(final String text) {
            this.text = text;
        }

        /**
         * Return context type text.
         *
         * @return text context type
         */
        @Override
        public String toString() {
            return text;
        }
    }


    /**
     * Retrieves supported types for context filters, if not parameters is send generic defaults are returned.
     *
     * @param ids        id of context type.
     * @param identifier Example: type 3 characters to get all types than start on these value.
     * @return all context types with help information.
     * @throws ContextException If an error occurs while calling the service or while processing the results.
     */
    public JSONObject getTypes(final List<Types> ids,
                               final String identifier)
            throws ContextException {

        JSONObject json = null;
        String authorization = "";


        try {
            // Every call in this class needs a three-legged token. A missing login is turned into
            // a ContextException before any request is built.
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new ContextException("Authentication required to perform this action", ex);
        }

        SyncroRestService service = new SyncroRestService(Settings.getSupportedTypesURL());
        service.addHeader("authorization", authorization);

        // ids and identifier exclude each other. When ids is non-null, identifier is ignored even
        // if set. When both are null, no filter is sent and the service returns its defaults.
        if (ids != null) {
            for (Types id : ids) {
                // The same "ids" key is added once per type, so the list is sent as repeated
                // parameters.
                service.addParam("ids", id.toString());
            }
        } else {
            if (identifier != null) {
                service.addParam("identifierBeginsWith", identifier);
            }
        }

        ServiceResponse response;
        try {
            response = service.executeResponse(SyncroRestService.GET);

            if (response.getResponseCode() == SyncroRestService.HTTP_OK) {
                json = response.getJson();
            } else {
                Utils.errorMessage(response);
            }

        } catch (RestException e) {
            // RestException is caught first so its own message is wrapped directly. Every other
            // failure, including JSON parsing, gets the generic message.
            throw new ContextException(e);
        } catch (Exception e) {
            throw new ContextException("Error to perform this action", e);
        }


        return json;
    }


    /**
     * This method allows to get historical states filtered by a set of parameters.
     *
     * @param query includes the configuration of the query.
     * @return itemIterator with a collection of items and paginations with a small metadata page.
     * @throws ContextException If an error occurs while calling the service or while processing the results.
     */
    public ItemIterator getHistoricalStates(final QueryOption query) throws ContextException {
        return getHistoricalStates(query, null);
    }

    /**
     * This method allows to get the iterator items.
     *
     * @param linkUrl to retrieve the iterator items.
     * @return itemIterator with a collection of items.
     * @throws ContextException If an error occurs while calling the service or while processing the results.
     */
    public ItemIterator getHistoricalStates(final String linkUrl) throws ContextException {
        return getHistoricalStates(null, linkUrl);
    }


    /**
     * GetHistoricalStates allows retrieving historical states filtered by a set of parameters.
     *
     * @param query   includes the configuration of the query.
     * @param linkUrl to retrieve the iterator items.
     * @return iterator with a collection of items and pagination with a small metadata page.
     * @throws ContextException If an error occurs while calling the service or while processing the results.
     */
    public ItemIterator getHistoricalStates(final QueryOption query, final String linkUrl) throws ContextException {
        String authorization = "";
        ItemIterator items = null;
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new ContextException("Authentication required to perform this action", ex);
        }
        try {
            SyncroRestService service = null;
            // A non-null linkUrl is a full page link from a previous response. It already carries
            // the query, so the query options are not applied in that case.
            if (linkUrl != null) {
                service = new SyncroRestService(linkUrl);

            } else {

                service = new SyncroRestService(Settings.getItemsURL());
                // query must be non-null on this path, because setParamOptions dereferences it
                // without a check.
                setParamOptions(service, query);
            }
            service.addHeader("authorization", authorization);
            items = service.executeResponse(SyncroRestService.GET, ItemIterator.class);
            // The options are stored even when null, for example when following a link.
            // ItemIterator.position then refuses to move.
            items.setOptions(query);

        } catch (Exception e) {
            // Only the message is kept and the cause is dropped, so stack traces from the REST
            // layer are lost here.
            throw new ContextException(e.getMessage());
        }


        return items;
    }


    /**
     * Private method to set params.
     *
     * @param service SyncroRestService object
     * @param query   QueryOption object
     */
    private void setParamOptions(final SyncroRestService service,
                                 final QueryOption query) {

        if (query.getIds() != null) {
            for (String id : query.getIds()) {
                service.addParam("ids", id);
            }
        }

        if (query.getContextTypes() != null) {
            for (String contextType : query.getContextTypes()) {
                service.addParam("contextType", contextType);
            }
        }

        if (query.getOwners() != null) {
            // Owners, providers and fields are passed as single preformatted strings, unlike ids
            // and context types, which are repeated per element.
            service.addParam("owners", query.getOwners());
        }
        if (query.getProviders() != null) {
            service.addParam("providers", query.getProviders());
        }
        if (query.getClientCreatedTimeBefore() != null) {
            service.addParam("clientCreatedTimeBefore", query.getClientCreatedTimeBefore());
        }
        if (query.getClientCreatedTimeAfter() != null) {
            service.addParam("clientCreatedTimeAfter", query.getClientCreatedTimeAfter());
        }
        if (query.getServerCreatedTimeBefore() != null) {
            service.addParam("serverCreatedTimeBefore", query.getServerCreatedTimeBefore());
        }
        if (query.getServerCreatedTimeAfter() != null) {
            service.addParam("serverCreatedTimeAfter", query.getServerCreatedTimeAfter());
        }
        if (query.getServerModifiedTimeBefore() != null) {
            service.addParam("serverModifiedTimeBefore", query.getServerModifiedTimeBefore());
        }
        if (query.getServerModifiedTimeAfter() != null) {
            service.addParam("serverModifiedTimeAfter", query.getServerModifiedTimeAfter());
        }
        if (query.getFilter() != null) {
            // The filter object is serialized to a MongoDB-style query string for the $filter
            // parameter.
            service.addParam("$filter", query.getFilter().toMongoDBString());
        }
        if (query.getFields() != null) {
            service.addParam("$fields", query.getFields());
        }
        if (query.getLimit() != null) {
            // Limit and offset are boxed, so a null check means "not set", while 0 is still sent.
            service.addParam("$limit", String.valueOf(query.getLimit()));
        }
        if (query.getOffset() != null) {
            service.addParam("$offset", String.valueOf(query.getOffset()));
        }
        if (query.getOrderby() != null) {
            service.addParam("$orderby", query.getOrderby());
        }
    }


    /**
     * This method stores historical states and updates the given items with the data returned by the server.
     *
     * @param items items to add.
     * @throws ContextException If an error occurs while calling the service or while processing the results
     */
    public void setHistoricalStates(final List<Item> items) throws ContextException {

        JSONObject data;
        JSONObject body = new JSONObject();
        String authorization = "";

        try {
            data = new JSONObject();
            JSONArray jsonItems = new JSONArray();
            // A null items list throws NullPointerException here. It is not wrapped, because only
            // JSONException is caught.
            for (Item item : items) {
                jsonItems.put(item.objectToJson());
            }
            data.put("items", jsonItems);

            // The request body has the shape {"data":{"items":[...]}}.
            body.put("data", data);
        } catch (JSONException e1) {
            throw new ContextException("Invalid Item.", e1);
        }

        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new ContextException("Authentication required to perform this action", ex);
        }

        try {

            SyncroRestService service = new SyncroRestService(Settings.getItemsURL());
            service.addHeader("authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            service.setObject(body.toString());
            ServiceResponse serviceResponse = service.executeResponse(SyncroRestService.POST);
            if (serviceResponse.getResponseCode() != SyncroRestService.HTTP_CREATED) {
                Utils.errorMessage(serviceResponse);
            } else {
                //Return obtained items with their IDs from server
                JSONArray array = new JSONArray();
                // Server items are matched to the caller's items by position. Each input Item is
                // overwritten with the server copy, including its new id. This assumes the server
                // returns them in request order and no more than were sent; extra entries would
                // throw IndexOutOfBoundsException.
                array = serviceResponse.getJson().getJSONObject("data").getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    items.get(i).jsonToObject(array.getJSONObject(i));
                }

            }
        } catch (RestException e) {
            throw new ContextException(e);
        } catch (Exception e) {
            throw new ContextException("Error to perform this action", e);
        }


    }

    /**
     * This method allows to remove a set of private states.
     *
     * @param ids                    the id of the item to be removed.
     * @param providers              the providers of the item. Filter is only taken into account when ids is not set.
     * @param clientCreatedTimeBefore the client created time before of the item. Filter is only taken into account
     *                               when ids is not set.
     * @param clientCreatedTimeAfter the client created time after of the item. Filter is only taken into account
     *                               when ids is not set.
     * @param serverCreatedTimeBefore the server created time before of the item. Filter is only taken into account
     *                               when ids is not set.
     * @param serverCreatedTimeAfter the server created time after of the item. Filter is only taken into account when
     *                               ids is not set.
     * @param serverModifiedTimeBefore the server modified time before of the item. Filter is only taken into account
     *                               when ids is not set.
     * @param serverModifiedTimeAfter the server modified time after of the item. Filter is only taken into account
     *                               when ids is not set.
     * @throws ContextException If an error occurs while calling the service or while processing the results
     */
    public void removePrivateHistoricalStates(final ArrayList<String> ids,
                                              final String providers,
                                              final String clientCreatedTimeBefore,
                                              final String clientCreatedTimeAfter,
                                              final String serverCreatedTimeBefore,
                                              final String serverCreatedTimeAfter,
                                              final String serverModifiedTimeBefore,
                                              final String serverModifiedTimeAfter) throws ContextException {
        String authorization = "";
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (NotAuthenticatedException ex) {
            throw new ContextException("Authentication required to perform this action", ex);
        }

        StringBuilder strIds = new StringBuilder();
        // The ids are appended by hand to the URL as ?ids=a&ids=b rather than through addParam. An
        // empty list still adds a bare "?".
        if (ids != null) {
            strIds.append("?");
            final Iterator<String> iter = ids.iterator();
            while (iter.hasNext()) {
                strIds.append("ids=");
                strIds.append(iter.next());
                if (iter.hasNext()) {
                    strIds.append("&");
                }
            }
        }

        final SyncroRestService service = new SyncroRestService(Settings.getItemsURL()
                + strIds.toString());
        service.addHeader("authorization", authorization);
        // The filter parameters are used only when ids is null. contextType is then forced to the
        // private type, so only private states can match the filter.
        if (ids == null) {
            service.addParam("contextType", Types.PRIVATE.toString());
            if (providers != null) {
                service.addParam("providers", providers);
            }
            if (clientCreatedTimeBefore != null) {
                service.addParam("clientCreatedTimeBefore", clientCreatedTimeBefore);
            }
            if (clientCreatedTimeAfter != null) {
                service.addParam("clientCreatedTimeAfter", clientCreatedTimeAfter);
            }
            if (serverCreatedTimeBefore != null) {
                service.addParam("serverCreatedTimeBefore", serverCreatedTimeBefore);
            }
            if (serverCreatedTimeAfter != null) {
                service.addParam("serverCreatedTimeAfter", serverCreatedTimeAfter);
            }
            if (serverModifiedTimeBefore != null) {
                service.addParam("serverModifiedTimeBefore", serverModifiedTimeBefore);
            }
            if (serverModifiedTimeAfter != null) {
                service.addParam("serverModifiedTimeAfter", serverModifiedTimeAfter);
            }
        }
        ServiceResponse response;
        try {
            response = service.executeResponse(SyncroRestService.DELETE);
            if (response.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
                Utils.errorMessage(response);
            }
        } catch (RestException e) {
            throw new ContextException(e);
        } catch (Exception e) {
            Logger.debug(e.getMessage());
            throw new ContextException("Error to perform this action", e);
        }
    }


    /**
     * This method allows to set states to supported devices.
     *
     * @param lstStates the state to set.
     * @param appContext the application android context.
     * @throws ContextException If an error occurs while calling the service or while processing the results.
     */
    public void setStates(final List<State> lstStates, final android.content.Context appContext) throws ContextException {
        // Validation happens before authentication, so bad input fails without a token lookup.
        // Each state needs a non-empty type and value.
        if ((lstStates == null) || (lstStates.size() == 0)) {
            throw new ContextException("State is required");
        } else {
            for (final Iterator<State> iter = lstStates.iterator();
                 iter.hasNext(); ) {
                final State state = iter.next();
                if ((state.getType() == null) || (state.getType().length() == 0)
                        || (state.getValue() == null) || (state.getValue().length() == 0)) {
                    throw new ContextException("Type and Value are required");
                }

            }
        }

        String authorization = "";
        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (final NotAuthenticatedException ex) {
            throw new ContextException("Authentication required to perform this action",
                    ex);
        }

        try {
            final SyncroRestService service = new SyncroRestService(Settings
                    .getSensingState());
            service.addHeader("authorization", authorization);
            service.addHeader("Content-Type", "application/json");
            // A fixed fallback runtime id is used if DeviceId throws. In that case the states are
            // posted under that id instead of failing.
            String deviceID = "111222333";
            //Get DeviceID using DeviceId class
            final DeviceId deviceId = new DeviceId(appContext);
            try {
                deviceID = deviceId.getDeviceId();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            final JSONObject json;
            final JSONArray states = new JSONArray();
            for (final Iterator<State> iter = lstStates.iterator();
                 iter.hasNext(); ) {
                final State state = iter.next();
                states.put(state.objectToJson());
            }
            final JSONObject device = new JSONObject();
            // The body has the shape {"states":[...],"owner":{"device":{"runtime":deviceID}}}.
            device.put("runtime", deviceID);
            final JSONObject owner = new JSONObject();
            owner.put("device", device);
            json = new JSONObject();
            json.put("states", states);
            json.put("owner", owner);
            service.setObject(json.toString());
            final ServiceResponse serviceResponse = service.executeResponse(SyncroRestService.PUT);
            if (serviceResponse.getResponseCode() != SyncroRestService.HTTP_NO_CONTENT) {
                Utils.errorMessage(serviceResponse);
            }
        } catch (final RestException e) {
            throw new ContextException(e);
        } catch (final Exception e) {
            throw new ContextException("Error to perform this action", e);
        }
    }


    /**
     * getStates allows retrieve the latest states sensed by the device or explicity filtered by a set of parameters.
     *
     * @param appContext the application android context
     * @param types array of Types
     * @param devices array of devices
     * @param activities array of activities
     * @return list of State object
     * @throws ContextException if an exception occurs.
     */
    public List<State> getStates(final android.content.Context appContext,
                                 final List<String> types, final List<String> devices,
                                 final List<String> activities) throws ContextException {
        List<State> lstStates = new ArrayList<State>();
        String authorization = "";

        try {
            authorization = Intel.auth.getAuthorization(AccessToken.AuthenticationType.THREE_LEGGED);
        } catch (final NotAuthenticatedException ex) {
            throw new ContextException("Authentication required to perform this action", ex);
        }

        try {

            final SyncroRestService service = new SyncroRestService(Settings.getSensingState());
            service.addHeader("authorization", authorization);

            final JSONObject filter = new JSONObject();

            //Add each array as list of elements
            if ((types != null) && (types.size() > 0)) {
                final JSONArray jsonTypes = new JSONArray();
                for (final String type : types) {
                    jsonTypes.put(type);
                }
                filter.put("types", jsonTypes);
            }

            if (devices != null) {
                final JSONArray jsonDevices = new JSONArray();
                for (final String device : devices) {
                    jsonDevices.put(device);
                }
                filter.put("devices", jsonDevices);
            }

            if (activities != null) {
                final JSONArray jsonActivities = new JSONArray();
                for (final String activity : activities) {
                    jsonActivities.put(activity);
                }
                filter.put("activities", jsonActivities);
            }


            //If exists filter parameters then include them as part of the request
            if (filter.length() > 0) {
                service.addParam("$filter", filter.toString());
            }

            final ServiceResponse serviceResponse = service.executeResponse(SyncroRestService.GET);


            if (serviceResponse.getResponseCode() != SyncroRestService.HTTP_OK) {
                Utils.errorMessage(serviceResponse);
            } else {
                //Return obtained states from server
                JSONArray array = new JSONArray();
                array = serviceResponse.getJson()
                        .getJSONObject("data").getJSONArray("items");
                State state = null;
                for (int i = 0; i < array.length(); i++) {
                    // A new State is made for each element, so the returned list never shares
                    // instances.
                    state = new State();
                    state.jsonToObject(array.getJSONObject(i));
                    lstStates.add(state);
                }

            }

        } catch (final RestException e) {
            throw new ContextException(e);
        } catch (final Exception e) {
            throw new ContextException("Error to perform this action", e);
        }

        return lstStates;
    }

}
