package com.intel.core.curation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a curation list, as returned in the "Data.Items" array of a list items page. Only
 * its id is kept, which is what reorderItems sends back.
 */
public class CurationItem
{

    /**
     * Set only in the constructor, since there is no setter.
     */
    private String itemId;

    /**
     * Takes the id from the entry's "ItemId" key. A missing key throws JSONException.
     */
    public CurationItem(JSONObject aItem) throws JSONException
    {
        itemId = aItem.getString("ItemId");
    }

    //Getter
    public String getItemId()
    {
        // Returns the id as read; every other key of the entry is dropped.
        return itemId;
    }
}
