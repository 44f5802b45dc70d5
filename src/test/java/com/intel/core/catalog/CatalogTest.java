/*
 * Exercises the catalog API against a local backend that each test starts fresh and stops
 * afterwards. Datasets, collections, private schemas and items are created through CatalogAdmin
 * and CatalogCollection, then read back, paged with CatalogIterator and removed. Every test except
 * callsWithoutASignedInUserFail signs a user in first. The helpers build a paging option, filter
 * expressions and a six-item shoe collection, and join item names so that a whole page can be
 * checked with one string comparison.
 */
package com.intel.core.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.core.filter.ANDCondition;
import com.intel.core.filter.Expression;
import com.intel.core.filter.Expression.Operator;
import com.intel.core.filter.FilterQuery;
import com.intel.core.filter.ORCondition;
import com.intel.exception.CatalogException;
import com.intel.exception.InvalidRangeParameter;
import com.intel.stub.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Started in setUp and stopped in tearDown around every test; override lets a test replace the
     * reply of one endpoint.
     */
    private Backend backend;
    private CatalogAdmin admin;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // Fetched after the backend is up, so the admin calls reach the backend started for this
        // test.
        admin = Intel.catalog.getAdmin();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The dataset id is null when datasets themselves are listed; limit sets the page size that
     * CatalogIterator splits results by.
     */
    private static CatalogOption page(String datasetId, int limit) {
        CatalogOption option = new CatalogOption(datasetId);
        option.setLimit(limit);
        return option;
    }

    /**
     * The varargs go into a fresh mutable ArrayList, so single-value operators and multi-value
     * ones such as NIN share one call shape.
     */
    private static Expression expression(String attr, Operator op, Object... values) {
        Expression expression = new Expression();
        expression.setAttrOperValue(attr, op, new ArrayList<Object>(Arrays.asList(values)));
        return expression;
    }

    /** A signed-in user's collection holding shoes a..f priced 10..60, coloured in turn. */
    private CatalogCollection shoes(List<CatalogItem> uploaded) throws Exception {
        // Sign-in comes before createDataset because catalog calls fail without a signed-in user.
        Host.signIn();
        String ds = admin.createDataset("store");
        CatalogCollection collection = admin.createCollection(ds, "shoes", null);
        // Index order matters to the filters below: a red, b blue, c red, d green, e blue, f red.
        String[] colors = {"red", "blue", "red", "green", "blue", "red"};
        for (int i = 0; i < colors.length; i++) {
            // The name is the char 'a' + i, so index 1 gives "b" with price 10 * 2 = 20.
            uploaded.add(new CatalogItem(new JSONObject().put("name", String.valueOf((char) ('a' + i)))
                    .put("price", 10 * (i + 1)).put("color", colors[i])));
        }
        // The caller's list holds the very objects uploaded, so it can read the item ids and links
        // the upload fills in.
        collection.uploadItem(uploaded);
        return collection;
    }

    /**
     * Names are appended in page order, so "dc" means d came before c.
     */
    private static String names(CatalogIterator page) throws Exception {
        StringBuilder names = new StringBuilder();
        for (CatalogItem item : page.getItems()) {
            names.append(item.getValue().getString("name"));
        }
        return names.toString();
    }

    @Test
    public void datasetsAreCreatedReadListedInPagesAndRemoved() throws Exception {
        Host.signIn();
        String first = admin.createDataset("one");
        admin.createDataset("two");
        admin.createDataset("three");

        assertEquals("one", admin.getDatasetById(first).getJSONObject("data").getString("name"));
        // Three datasets with a page size of 2 split into a page of two and a page of one.
        CatalogIterator datasets = admin.getDatasets(page(null, 2), null);
        assertEquals(2, datasets.getDatasets().length());
        assertTrue(datasets.hasNext());
        datasets.next();
        assertEquals("three", datasets.getDatasets().getJSONObject(0).getString("name"));
        assertFalse(datasets.hasNext());

        admin.removeDatasetById(first);
        // A removed dataset makes getDatasetById throw, unlike getCollectionByName below, which
        // returns null.
        assertThrows(CatalogException.class, () -> admin.getDatasetById(first));
        assertEquals(2, admin.getDatasets().getDatasets().length());
    }

    @Test
    public void collectionsAreCreatedFoundPagedAndRemoved() throws Exception {
        Host.signIn();
        String ds = admin.createDataset("store");
        CatalogCollection shoes = admin.createCollection(ds, "shoes", null);
        admin.createCollection(ds, "hats", null);
        admin.createCollection(ds, "socks", null);

        CatalogCollection found = Intel.catalog.getCollectionById(ds, shoes.getCollectionId());
        assertEquals("shoes", found.getContent().getString("name"));
        assertEquals(ds, found.getDatasetId());
        assertEquals(3, admin.getCollections(ds).getCollections().size());

        // Pages of two over shoes, hats and socks: page one holds shoes and hats, page two holds
        // socks alone.
        CatalogIterator collections = admin.getCollections(page(ds, 2), null);
        collections.next();
        assertEquals("socks", collections.getCollections().get(0).getContent().getString("name"));
        collections.previous();
        assertEquals("hats", collections.getCollections().get(1).getContent().getString("name"));
        // Positions count from 1, so position(2) is the last page with its single collection.
        collections.position(2);
        assertEquals(1, collections.getCollections().size());

        assertEquals(shoes.getCollectionId(), admin.getCollectionByName(ds, "shoes").getCollectionId());
        admin.removeCollectionById(ds, shoes.getCollectionId());
        assertNull(admin.getCollectionByName(ds, "shoes"));
    }

    @Test
    public void privateSchemasAreVersionedReadAndRemoved() throws Exception {
        Host.signIn();
        Schema schema = new Schema("shoe", new JSONObject().put("price", "number"));
        // Creating the schema sets the version on the passed object to 1.
        admin.createPrivateSchema(schema);
        assertEquals(Integer.valueOf(1), schema.getVersion());
        String ds = admin.createDataset("store");
        String collection = admin.createCollection(ds, "shoes", "shoe").getCollectionId();

        schema.setSchema(new JSONObject().put("price", "number").put("size", "number"));
        // The update raises the version to 2 and lists the collection created against "shoe" in
        // getUsedBy.
        admin.updatePrivateSchema(schema);
        assertEquals(Integer.valueOf(2), schema.getVersion());
        assertEquals(collection, schema.getUsedBy().getString(0));

        // A third argument of 1 returns the first version, which still lacks "size".
        Schema first = admin.getSchemas("shoe", null, 1).get(0);
        assertEquals(Integer.valueOf(1), first.getVersion());
        assertFalse(first.getSchema().has("size"));
        // Filtering by "private" with no version yields one schema, the latest, which has "size".
        List<Schema> mine = admin.getSchemas(null, "private", null);
        assertEquals(1, mine.size());
        assertTrue(mine.get(0).getSchema().has("size"));

        admin.removePrivateSchemaByName("shoe");
        // Once the schema is removed, a lookup by name throws rather than returning an empty list.
        assertThrows(CatalogException.class, () -> admin.getSchemas("shoe", null, null));
    }

    @Test
    public void itemsAreUploadedReadAndSearched() throws Exception {
        List<CatalogItem> uploaded = new ArrayList<>();
        CatalogCollection collection = shoes(uploaded);
        assertEquals(6, uploaded.size());
        CatalogItem b = uploaded.get(1);
        assertNotNull(b.getItemId());
        // The link returned for an item ends with its own id.
        assertTrue(b.getLink().endsWith("/items/" + b.getItemId()));

        CatalogItem read = collection.getItemById(b.getItemId());
        assertEquals(b.getLink(), read.getLink());
        assertEquals("b", read.getValue().getString("name"));

        // (30 <= price < 50) or blue or green: b20 c30 d40 e50; by price down, skip one, two at most.
        ANDCondition range = new ANDCondition();
        range.addExpression(expression("price", Operator.GREATER_EQUAL, 30));
        range.addExpression(expression("price", Operator.LESS, 50));
        ORCondition colors = new ORCondition();
        colors.addExpression(expression("color", Operator.EQUAL, "blue"));
        colors.addExpression(expression("color", Operator.EQUAL, "green"));
        // The range joins the OR as one more alternative, which is why red c with price 30
        // matches.
        colors.setANDCondition(range);
        // The matches sort by price down as e50 d40 c30 b20; offset 1 drops e and limit 2 keeps d
        // and c. The field list "name,price" leaves colour out.
        CatalogIterator found = collection.getItems(new FilterQuery(colors), "name,price", "-price", 2, 1);
        assertEquals("dc", names(found));
        assertFalse(found.getItems().get(0).getValue().has("color"));

        // A reply that stores fewer items than were sent fails the upload and keeps the list.
        backend.override("POST", "/catalog/v1/datasets/{ds}/collections/{cid}/items", Backend.Access.USER,
                r -> Backend.json(201, new JSONObject().put("results", new JSONObject().put("items", new JSONArray()))));
        // Two items are sent and the overridden reply stores none, so fewer are stored than sent.
        List<CatalogItem> more = new ArrayList<>(Arrays.asList(new CatalogItem(new JSONObject().put("name", "g")),
                new CatalogItem(new JSONObject().put("name", "h"))));
        assertThrows(CatalogException.class, () -> collection.uploadItem(more));
        // After the failed upload the caller's list still holds the values it was given.
        assertEquals("h", more.get(1).getValue().getString("name"));
    }

    @Test
    public void itemPagesFollowLinksThatCarryTheFilter() throws Exception {
        CatalogCollection collection = shoes(new ArrayList<>());
        // NIN drops d, the only green item, leaving a, b, c, e and f.
        FilterQuery notGreen = new FilterQuery(expression("color", Operator.NIN, "green", "black"));

        // By price up with a page size of 2 the pages are ab, ce and f; the later pages still
        // leave out d, so the filter stays in force across next, previous and position.
        CatalogIterator pages = collection.getItems(notGreen, null, "+price", 2, null);
        assertEquals("ab", names(pages));
        pages.next();
        assertEquals("ce", names(pages));
        pages.next();
        assertEquals("f", names(pages));
        assertFalse(pages.hasNext());
        pages.previous();
        assertEquals("ce", names(pages));
        pages.position(1);
        assertEquals("ab", names(pages));
    }

    @Test
    public void itemsAreUpdatedAndRemoved() throws Exception {
        List<CatalogItem> items = new ArrayList<>();
        CatalogCollection collection = shoes(items);
        CatalogItem a = items.get(0);
        // The value is changed in place and then sent with updateItem.
        a.getValue().put("price", 15);
        collection.updateItem(a);
        assertEquals(15, collection.getItemById(a.getItemId()).getValue().getInt("price"));

        CatalogItem b = items.get(1);
        b.getValue().put("color", "black");
        // An item with a null id is added as a new item g, as the count of seven below shows.
        collection.updateItems(Arrays.asList(b, new CatalogItem(null, new JSONObject().put("name", "g"))));
        FilterQuery black = new FilterQuery(expression("color", Operator.EQUAL, "black"));
        assertEquals("b", names(collection.getItems(black, null, null, null, null)));
        // A limit of 0 still yields all seven items.
        assertEquals(7, collection.getItems(null, null, null, 0, null).getItems().size());

        CatalogException nothing = assertThrows(CatalogException.class,
                () -> collection.updateItem(new CatalogItem("no-such-item", new JSONObject())));
        // The cause of the failure names the unknown item id.
        assertTrue(nothing.getCause().getMessage().contains("no-such-item"));

        collection.removeItemById(a.getItemId());
        assertThrows(CatalogException.class, () -> collection.getItemById(a.getItemId()));
        collection.removeItems(Arrays.asList(b.getItemId(), items.get(2).getItemId()));
        // a, b and c are gone, and sorting by "name" returns the rest as d, e, f, g.
        assertEquals("defg", names(collection.getItems(null, null, "name", null, null)));
    }

    @Test
    public void callsWithoutASignedInUserFail() throws Exception {
        // Authorizes without signing a user in, so both the admin call and the direct collection
        // lookup throw.
        Host.authorize();

        assertThrows(CatalogException.class, () -> admin.createDataset("store"));
        assertThrows(CatalogException.class, () -> Intel.catalog.getCollectionById("ds", "c"));
    }

    @Test
    public void positionRejectsPagesOutOfRange() throws Exception {
        Host.signIn();
        for (String name : new String[] {"one", "two", "three"}) {
            admin.createDataset(name);
        }
        // Three datasets in pages of two give positions 1 and 2 only.
        CatalogIterator datasets = admin.getDatasets(page(null, 2), null);

        assertThrows(InvalidRangeParameter.class, () -> datasets.position(0));
        assertThrows(InvalidRangeParameter.class, () -> datasets.position(3));
        assertThrows(InvalidRangeParameter.class, () -> datasets.position(-1));
        // previous() on the first page is out of range as well.
        assertThrows(InvalidRangeParameter.class, () -> datasets.previous());
        datasets.position(2);
        assertEquals("three", datasets.getDatasets().getJSONObject(0).getString("name"));
    }
}
