package com.intel.core.context;

import com.intel.api.Intel;
import com.intel.common.Logger;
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
 * This class contains the items and libs to iterate.
 */
public class ItemIterator extends BasicPage implements JSONable, RowIterator {
    /**
     * to rows response the response has the following structure "items": [ {} ].
     */
    private JSONArray jItems;

    /**
     * Query options.
     */
    private QueryOption options;

    /**
     * To get the items.
     *
     * @return the response.
     * @throws JSONException if a JSONException occurs.
     */
    public List<Item> getItems() throws JSONException {

        List<Item> items = new ArrayList<Item>();

        // A new list of new Item objects is built on each call, so changes to the returned items
        // do not affect the page.
        for (int i = 0; i < jItems.length(); i++) {
            items.add(new Item(jItems.getJSONObject(i)));
        }

        return items;
    }

    /**
     * To set the query options.
     *
     * @param option to retrieve the items.
     */
    public void setOptions(final QueryOption option) {
        this.options = option;
    }

    /**
     * Json to object.
     *
     * @param objJson json object to convert.
     * @throws JSONException when a error occurs in the json to service communication.
     */
    @Override
    public void jsonToObject(final JSONObject objJson) throws JSONException {

        // Page metadata and items both sit under "data". BasicPage reads the paging fields and
        // this class reads the items array.
        JSONObject objData = objJson.getJSONObject("data");
        super.jsonToObject(objData);

        jItems = objData.getJSONArray("items");
    }

    /**
     * To get the next items.
     *
     * @throws InvalidRangeParameter if a InvalidRangeParameter occurs.
     */
    public void next() throws InvalidRangeParameter {

        if (hasNext()) {
            try {
                Logger.debug("nextLink " + nextLink);
                // The next page is fetched through the shared context service using the
                // server-provided link. The query options are not reapplied.
                ItemIterator iterator = ((Context) Intel.context).getHistoricalStates(nextLink);
                Logger.debug("iterator " + iterator.toString());
                // This iterator's state is replaced in place and the page counter is moved only
                // after a successful fetch, so a failed request leaves it unchanged.
                this.setIteratorInfo(iterator);
                page++;

            } catch (Exception e) {
                throw new InvalidRangeParameter("Error in next()", e);
            }
        } else {
            throw new InvalidRangeParameter("Invalid range parameter.");
        }
    }

    /**
     * To get the previous items.
     *
     * @throws InvalidRangeParameter if a InvalidRangeParameter occurs.
     */
    public void previous() throws InvalidRangeParameter {

        if (hasPrevious()) {
            try {

                ItemIterator iterator = ((Context) Intel.context).getHistoricalStates(previousLink);
                this.setIteratorInfo(iterator);
                page--;
            } catch (Exception e) {
                throw new InvalidRangeParameter("Error in previous()", e);
            }
        } else {
            throw new InvalidRangeParameter("Invalid range parameter.");
        }
    }

    /**
     * To get the items iterator in a page selected.
     *
     * @param pageIndex specify the page where the position is.
     * @throws InvalidRangeParameter if a InvalidRangeParameter occurs.
     */
    public void position(final int pageIndex) throws InvalidRangeParameter {

        ItemIterator iterator;
        QueryOption opt = options;

        // Page indexes start at 1.
        if (pageIndex <= 0) {
            throw new InvalidRangeParameter("The page number must be greater than 0.");
        }
        // The page asked for must exist. The move also needs options, which are absent after
        // following a link.
        if (hasPage(pageIndex) && opt != null) {

            try {

                // The offset comes from the 1-based page: for example, page 3 at 10 per page gives
                // offset 20. This changes the shared QueryOption object.
                opt.setOffset((pageIndex * itemsPerPage) - itemsPerPage);
                iterator = ((Context) Intel.context).getHistoricalStates(opt, null);
                this.setIteratorInfo(iterator);
                page = pageIndex;

            } catch (Exception e) {
                throw new InvalidRangeParameter("Error in previous()", e);
            }
        } else {
            throw new InvalidRangeParameter("Invalid range parameter.");
        }
    }

    /**
     * To set all properties equal to the obtaining clause.
     *
     * @param iterator to copy the properties of this clause in the items collection from getHistoricalStates.
     */
    private void setIteratorInfo(final ItemIterator iterator) {
        // page is not copied here. Each caller updates it itself after the copy.
        currentItemCount = iterator.currentItemCount;
        totalItems = iterator.totalItems;
        itemsPerPage = iterator.itemsPerPage;
        nextLink = iterator.nextLink;
        previousLink = iterator.previousLink;
        jItems = iterator.jItems;
    }
}
