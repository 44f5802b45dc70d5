/*
 * Contract for the context service: reading type definitions, listing, storing and deleting
 * historical items, and storing and fetching states, each failing with ContextException.
 */
package com.intel.api;

import com.intel.core.context.Context;
import com.intel.core.context.Item;
import com.intel.core.context.ItemIterator;
import com.intel.core.context.QueryOption;
import com.intel.core.context.State;
import com.intel.exception.ContextException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public interface ContextAPI {

    JSONObject getTypes(List<Context.Types> ids, String identifier) throws ContextException;

    ItemIterator getHistoricalStates(QueryOption queryOption) throws ContextException;

    void setHistoricalStates(List<Item> items) throws ContextException;

    /**
     * Deletes matching private historical items, filtered by ids, providers and before and after
     * bounds on client creation, server creation and server modification times.
     */
    void removePrivateHistoricalStates(ArrayList<String> ids, String providers, String clientCreatedTimeBefore, String clientCreatedTimeAfter,
                                       String serverCreatedTimeBefore, String serverCreatedTimeAfter, String serverModifiedTimeBefore, String serverModifiedTimeAfter) throws ContextException;

    /**
     * Takes the Android Context fully qualified, because the imported Context is the class that
     * implements this interface.
     */
    void setStates(List<State> states, android.content.Context context) throws ContextException;

    /**
     * Takes lists of types, devices and activities to filter by alongside the Android Context.
     */
    List<State> getStates(android.content.Context context, List<String> types, List<String> devices, List<String> activities) throws ContextException;
}
