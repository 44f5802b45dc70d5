/*
 * Exercises the curation API against a stub backend that is started before each test and stopped
 * after it. Lists are created, renamed, given extra fields, paged through and deleted. Items are
 * uploaded, filtered, paged, reordered and deleted, and earlier versions of a list are read back.
 * setUp only authorizes, so each test that needs a user calls Host.signIn first. The helpers build
 * catalog items, make a private list filled with items, and collect ids or names from the
 * iterator's current page only.
 */
package com.intel.core.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.core.catalog.CatalogItem;
import com.intel.core.filter.ANDCondition;
import com.intel.core.filter.Expression;
import com.intel.core.filter.Expression.Operator;
import com.intel.core.filter.FilterQuery;
import com.intel.core.filter.ORCondition;
import com.intel.exception.CurationException;
import com.intel.exception.InvalidRangeParameter;
import com.intel.stub.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurationTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The backend returned here is kept so tearDown can stop it after each test.
        backend = Host.start();
        // Authorization alone is not a signed-in user: the last test relies on this to get
        // "Authentication required" before it calls Host.signIn.
        Host.authorize();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A catalog item in the shape the catalog stores it. */
    private CatalogItem item(String id) throws Exception {
        // The link is built from the running backend's URL, so uploads refer to an item on the
        // same stub.
        return CatalogItem.getInternalItem(new JSONObject().put("id", id)
                .put("link", backend.url() + "/catalog/v1/datasets/d1/collections/c1/items/" + id)
                .put("value", new JSONObject().put("title", "Title " + id)));
    }

    private CurationList listWith(String... ids) throws Exception {
        // Every list is private and named "Picks"; the versions test reads that name back from an
        // older version.
        CurationList list = Intel.curation.createList("Picks", null, Curation.PRIVATE);
        for (String id : ids) {
            // Each upload is a separate change to the list, so a list made with "a" and "b"
            // already holds versions 1 (create), 2 and 3.
            list.uploadItem(item(id));
        }
        return list;
    }

    private static List<String> ids(CurationIterator page) throws Exception {
        List<String> ids = new ArrayList<>();
        for (CurationItem item : page.getItems()) {
            ids.add(item.getItemId());
        }
        return ids;
    }

    private static List<String> names(CurationIterator page) throws Exception {
        List<String> names = new ArrayList<>();
        for (CurationList list : page.getCurationList()) {
            names.add(list.getContent().getString("Name"));
        }
        return names;
    }

    private static Expression expression(String attr, Operator op, Object value) {
        Expression expression = new Expression();
        expression.setAttribute(attr);
        expression.setOperator(op);
        expression.addValue(value);
        return expression;
    }

    @Test
    public void createsGetsRenamesAddsFieldsAndDeletesAList() throws Exception {
        Host.signIn();
        // Fields given at creation are kept under "Fields", and PUBLIC is read back as the string
        // "public".
        CurationList created = Intel.curation.createList("Books", new JSONObject().put("genre", "sf"), Curation.PUBLIC);
        String id = created.getListId();

        Intel.curation.renameList(id, "Novels");
        // addFields merges into the existing fields, so "genre" from creation survives next to the
        // new "shelf".
        Intel.curation.getListById(id).addFields(new JSONObject().put("shelf", 2));
        JSONObject content = Intel.curation.getListById(id).getContent();

        assertEquals("Novels", content.getString("Name"));
        assertEquals("public", content.getString("Access"));
        assertEquals("sf", content.getJSONObject("Fields").getString("genre"));
        assertEquals(2, content.getJSONObject("Fields").getInt("shelf"));
        Intel.curation.deleteList(id);
        // Once the list is deleted, fetching it by id throws instead of returning null.
        assertThrows(CurationException.class, () -> Intel.curation.getListById(id));
    }

    @Test
    public void pagesThroughMyLists() throws Exception {
        Host.signIn();
        for (String name : Arrays.asList("L0", "L1", "L2", "L3", "L4")) {
            Intel.curation.createList(name, null, Curation.PRIVATE);
        }
        // Without an option, every list comes back at once, in creation order.
        assertEquals(Arrays.asList("L0", "L1", "L2", "L3", "L4"), names(Intel.curation.getLists()));

        CurationOption option = new CurationOption();
        option.setLimit(2);
        // With a limit of 2, the five lists fall into pages of 2, 2 and 1, so there are three
        // pages.
        CurationIterator lists = Intel.curation.getLists(option, null);
        assertEquals(Arrays.asList("L0", "L1"), names(lists));
        assertFalse(lists.hasPrevious());
        lists.next();
        assertEquals(Arrays.asList("L2", "L3"), names(lists));
        lists.next();
        assertEquals(Arrays.asList("L4"), names(lists));
        assertFalse(lists.hasNext());
        // A failed next leaves the iterator on page 3, which is why previous then lands on page 2.
        assertThrows(InvalidRangeParameter.class, lists::next);
        lists.previous();
        assertEquals(Arrays.asList("L2", "L3"), names(lists));
        // Page numbers start at 1, and position(4) is refused because only three pages exist.
        lists.position(1);
        assertEquals(Arrays.asList("L0", "L1"), names(lists));
        lists.position(3);
        assertEquals(Arrays.asList("L4"), names(lists));
        assertEquals(Integer.valueOf(3), lists.getPageNumber());
        assertThrows(InvalidRangeParameter.class, () -> lists.position(4));
    }

    @Test
    public void uploadsFiltersPagesReordersAndDeletesItems() throws Exception {
        Host.signIn();
        CurationList list = listWith("a", "b", "c");
        // The upload returns the stored item as JSON, with its id under "ItemId".
        JSONObject uploaded = list.uploadItem(item("d"));
        assertEquals("d", uploaded.getString("ItemId"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), ids(list.getItems(null, null, null, null)));

        // 'Position' gt 0 and 'ItemId' ne 'c' or 'ItemId' eq 'a'
        ANDCondition and = new ANDCondition();
        and.addExpression(expression("Position", Operator.GREATER, 0));
        and.addExpression(expression("ItemId", Operator.NOT_EQUAL, "c"));
        ORCondition or = new ORCondition();
        or.setANDCondition(and);
        or.addExpression(expression("ItemId", Operator.EQUAL, "a"));
        // The filter matches a, b and d (c fails the AND part), so the total is 3. A limit of 2
        // gives pages [a, b] and [d]. Only ItemId and CatalogUri are requested.
        CurationIterator page = list.getItems(new FilterQuery(or), "ItemId,CatalogUri", 2, null);
        assertEquals(Arrays.asList("a", "b"), ids(page));
        assertEquals(Integer.valueOf(3), page.getTotalItems());
        page.next();
        assertEquals(Arrays.asList("d"), ids(page));

        // reorderItems takes the whole list in its new order: d, c, b, a. Deleting b afterwards
        // leaves d, c, a.
        List<CurationItem> reversed = list.getItems(null, null, null, null).getItems();
        Collections.reverse(reversed);
        list.reorderItems(reversed);
        list.deleteItem("b");
        assertEquals(Arrays.asList("d", "c", "a"), ids(list.getItems(null, null, null, null)));
    }

    @Test
    public void versionsKeepWhatTheListHeldThen() throws Exception {
        Host.signIn();
        CurationList list = listWith("a", "b");
        list.deleteItem("a");
        Intel.curation.renameList(list.getListId(), "Renamed");

        // Each change adds one version: 1 create, 2 upload a, 3 upload b, 4 delete a, 5 rename.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), list.getVersions());
        assertEquals(Arrays.asList("a"), ids(list.getItemsByVersion(2)));
        assertEquals(Arrays.asList("a", "b"), ids(list.getItemsByVersion(3)));
        assertEquals(Arrays.asList("b"), ids(list.getItemsByVersion(4)));
        // Version 4 comes before the rename, so its metadata still carries the old name "Picks"
        // under the same list id.
        CurationList then = list.getMetadata(4);
        assertEquals(list.getListId(), then.getListId());
        assertEquals("Picks", then.getContent().getString("Name"));
        assertEquals("Renamed", list.getMetadata(5).getContent().getString("Name"));
        // Version 6 was never made, so both the items lookup and the metadata lookup throw.
        assertThrows(CurationException.class, () -> list.getItemsByVersion(6));
        assertThrows(CurationException.class, () -> list.getMetadata(6));
    }

    @Test
    public void failsWithoutASignedInUserOrOnARejectedChange() throws Exception {
        // No user is signed in yet, so creating a list fails with this message.
        CurationException e = assertThrows(CurationException.class,
                () -> Intel.curation.createList("Books", null, Curation.PUBLIC));
        assertEquals("Authentication required to perform this action", e.getMessage());
        assertThrows(CurationException.class, () -> Intel.curation.getLists());

        Host.signIn();
        CurationList list = listWith("a");
        // Uploading an id the list already holds is rejected, and so is deleting an id it does not
        // hold.
        assertThrows(CurationException.class, () -> list.uploadItem(item("a")));
        assertThrows(CurationException.class, () -> list.deleteItem("zz"));
    }
}
