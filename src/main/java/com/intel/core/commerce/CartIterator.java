/*
 * Pages through a server-side list of carts. jsonToObject takes the response's "data" object, lets
 * BasicPage read the paging fields from it, and keeps the raw "items" array. next, previous and
 * position each fetch another page through the Commerce object in Intel.commerce, copy that page's
 * counts, links and items in with setCartIteratorInfo, and only then change the page number.
 * getCarts turns the items currently held into Cart objects, and position relies on setOptionPage
 * having been called first.
 */
package com.intel.core.commerce;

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

public class CartIterator extends BasicPage implements JSONable, RowIterator {

    private PageInfoContainer optionPage;
    /**
     * The raw items of the current page, replaced on every page move and parsed only when getCarts
     * is called.
     */
    private JSONArray jItems;

    @Override
    public void jsonToObject(JSONObject objJson) throws JSONException {
        JSONObject objData = objJson.getJSONObject("data");
        super.jsonToObject(objData);

        jItems = objData.getJSONArray("items");
    }

    @Override
    public JSONObject objectToJson() throws JSONException {
        return super.objectToJson();
    }

    /**
     * The page counter moves only after the fetch and the copy both succeed, so a failing request
     * leaves this iterator on its old page. The failure is rethrown as InvalidRangeParameter with
     * the original exception as its cause.
     */
    public void next() throws InvalidRangeParameter {
        if (hasNext()) {
            try {
                CartIterator carts

                = ((Commerce) Intel.commerce).getCarts(nextLink);

                setCartIteratorInfo(carts);
                page++;

            } catch (Exception ex) {
                throw new InvalidRangeParameter("Error in next()", ex);
            }
        } else {
            throw new InvalidRangeParameter("Invalid range parameter.");
        }
    }

    /**
     * Mirrors next, but follows previousLink and lowers the page number by one.
     */
    public void previous() throws InvalidRangeParameter {
        if (hasPrevious()) {
            try {
                CartIterator carts

                = ((Commerce) Intel.commerce).getCarts(previousLink);

                setCartIteratorInfo(carts);
                page--;

            } catch (Exception ex) {
                throw new InvalidRangeParameter("Error in previous()", ex);
            }
        } else {
            throw new InvalidRangeParameter("Invalid range parameter.");
        }

    }

    /**
     * The offset counts from zero, so with 10 items per page, page 3 gives offset 20. Pages
     * below 1 are refused here.
     */
    public void position(int pageIndex) throws InvalidRangeParameter {
        // This local hides the field of the same name, but the getter returns that same field's
        // value.
        PageInfoContainer optionPage = this.getOptionPage();

        if (pageIndex <= 0) {
            throw new InvalidRangeParameter(
                    "The page number must be greater than 0.");
        }

        // The requested page must exist, and an option page must have been set first.
        if (hasPage(pageIndex) && optionPage != null) {
            try {

                // Writes the offset into the shared PageInfoContainer, so the object passed to
                // setOptionPage keeps the new offset after this call returns.
                optionPage.setOffset((pageIndex * this.itemsPerPage)
                        - this.itemsPerPage);

                CartIterator carts

                = ((Commerce) Intel.commerce).getCarts(optionPage, null);

                setCartIteratorInfo(carts);
                // Sets the page number directly, whereas next and previous step it by one.
                page = pageIndex;
            } catch (Exception ex) {
                throw new InvalidRangeParameter("Error in previous()", ex);
            }
        } else {
            throw new InvalidRangeParameter("Invalid range parameter.");
        }

    }

    /**
     * Builds a new list on each call by parsing every held item, so repeated calls repeat the
     * parsing. A non-object entry in the array raises a JSONException.
     */
    public List<Cart> getCarts() throws JSONException {
        ArrayList<Cart> carts = new ArrayList<Cart>();

        for (int index = 0; index < jItems.length(); index++) {
            carts.add(new Cart(jItems.getJSONObject(index)));

        }

        return carts;
    }

    /**
     * Copies the paging fields inherited from BasicPage and the items, but not page itself, so
     * each caller sets the page number after this copy.
     */
    private void setCartIteratorInfo(CartIterator carts) {

        this.currentItemCount = carts.currentItemCount;
        this.totalItems = carts.totalItems;
        this.itemsPerPage = carts.itemsPerPage;
        this.nextLink = carts.nextLink;
        this.previousLink = carts.previousLink;
        this.jItems = carts.jItems;

    }

    public PageInfoContainer getOptionPage() {
        return optionPage;
    }

    public void setOptionPage(PageInfoContainer optionPage) {
        this.optionPage = optionPage;
    }

}
