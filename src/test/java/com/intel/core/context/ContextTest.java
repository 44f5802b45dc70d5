/*
 * Checks the context API against the local backend. Historical items are stored and then queried
 * by id, type, client time, filter, field list and order, and ItemIterator pages through them.
 * Private items are removed by id or by time, device states are set and read per type, a Watch
 * polls for new items, and Behavior derives likely next places and weighted points of interest
 * from stored check-ins. setUp authorizes the app, and every test except the last also signs a
 * user in.
 */
package com.intel.core.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.core.filter.Expression;
import com.intel.core.filter.FilterQuery;
import com.intel.exception.ContextException;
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
public class ContextTest {

    /**
     * Written as the device's Settings.Secure ANDROID_ID so the test can check that setStates
     * records it.
     */
    private static final String ANDROID_ID = "0123456789abcdef";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // Authorizes only; callsWithoutASignedInUserFail relies on no user being signed in at this
        // point.
        Host.authorize();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** An item of the type with the given value and client time. */
    private static Item item(Context.Types type, String value, String clientTime) throws Exception {
        Item item = new Item(type);
        // The value is parsed from JSON text, and the client time is returned unchanged, as the
        // check in setHistoricalStatesStoresAndQueriesFindThem shows.
        item.setValue(new JSONObject(value));
        item.setClientCreatedTime(clientTime);
        return item;
    }

    private static void store(Item... items) throws Exception {
        // Storing fills in ids on the passed items, which the tests then read through getId.
        Intel.context.setHistoricalStates(Arrays.asList(items));
    }

    /** Five search items n=0..4 (client times 2024-01-01..05) and one rating item. */
    private static List<Item> storeSearches() throws Exception {
        List<Item> items = new ArrayList<>();
        for (int n = 0; n < 5; n++) {
            // Builds values such as {"n":0,"q":"q0"}; each item's client time is one day after the
            // previous one.
            items.add(item(Context.Types.SEARCH, "{\"n\":" + n + ",\"q\":\"q" + n + "\"}", "2024-01-0" + (n + 1) + "T00:00:00Z"));
        }
        items.add(item(Context.Types.RATING, "{\"n\":9}", "2024-02-01T00:00:00Z"));
        Intel.context.setHistoricalStates(items);
        return items;
    }

    private static List<String> values(ItemIterator page, String key) throws Exception {
        List<String> values = new ArrayList<>();
        for (Item item : page.getItems()) {
            // A key that the field list left out reads as "-".
            values.add(item.getValue().optString(key, "-"));
        }
        return values;
    }

    private static List<String> ids(JSONObject types) throws Exception {
        // Reads the id of each entry under data.items in the raw reply.
        JSONArray items = types.getJSONObject("data").getJSONArray("items");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void getTypesNarrowsToEachIdOrTheIdentifierPrefix() throws Exception {
        Host.signIn();
        // When types are given, their ids come back in that order and the second argument has no
        // effect.
        assertEquals(Arrays.asList("urn:x-intel:context:type:search", "urn:x-intel:context:type:rating"),
                ids(Intel.context.getTypes(Arrays.asList(Context.Types.SEARCH, Context.Types.RATING), "ignored")));
        assertEquals(Arrays.asList("urn:x-intel:context:type:location:route", "urn:x-intel:context:type:location:checkin",
                "urn:x-intel:context:type:location:current"), ids(Intel.context.getTypes(null, "loc")));
        assertEquals(7, ids(Intel.context.getTypes(null, null)).size());
    }

    @Test
    public void setHistoricalStatesStoresAndQueriesFindThem() throws Exception {
        Host.signIn();
        List<Item> items = storeSearches();
        Item first = items.get(0);
        assertNotNull(first.getId());
        assertNotNull(first.getOwner());
        assertNotNull(first.getProvider());
        assertNotNull(first.getServerCreatedTime());
        assertEquals("2024-01-01T00:00:00Z", first.getClientCreatedTime());

        QueryOption byIds = new QueryOption();
        // Ids of search n=1 and rating n=9; sorting value.n descending gives 9 then 1.
        byIds.setIds(Arrays.asList(items.get(1).getId(), items.get(5).getId()));
        byIds.setOrderby("value.n desc");
        assertEquals(Arrays.asList("9", "1"), values(Intel.context.getHistoricalStates(byIds), "n"));

        QueryOption query = new QueryOption();
        query.setContextTypes(Arrays.asList(Context.Types.SEARCH.toString(), Context.Types.RATING.toString()));
        // "After" drops n=0, whose client time comes earlier that day; "before" drops the rating,
        // whose time equals the bound, so that bound is exclusive; the filter then drops 3,
        // leaving 1, 2, 4.
        query.setClientCreatedTimeAfter("2024-01-01T12:00:00Z");
        query.setClientCreatedTimeBefore("2024-02-01T00:00:00Z");
        Expression notThree = new Expression();
        notThree.setAttrOperValue("value.n", Expression.Operator.NOT_EQUAL, 3);
        query.setFilter(new FilterQuery(notThree));
        // Only value.n is returned, so q reads "-" on every item.
        query.setFields("value.n");
        query.setOrderby("value.n");
        assertEquals(Arrays.asList("1", "2", "4"), values(Intel.context.getHistoricalStates(query), "n"));
        assertEquals(Arrays.asList("-", "-", "-"), values(Intel.context.getHistoricalStates(query), "q"));
    }

    @Test
    public void itemIteratorPagesAndRefusesAnOutOfRangePosition() throws Exception {
        Host.signIn();
        storeSearches();
        QueryOption query = new QueryOption();
        query.setContextTypes(Arrays.asList(Context.Types.SEARCH.toString()));
        query.setOrderby("value.n desc");
        // Searches n=4..0 sorted down in pages of two: [4,3], [2,1], [0].
        query.setLimit(2);
        ItemIterator page = Intel.context.getHistoricalStates(query);
        assertEquals(Arrays.asList("4", "3"), values(page, "n"));
        page.next();
        assertEquals(Arrays.asList("2", "1"), values(page, "n"));
        page.previous();
        assertEquals(Arrays.asList("4", "3"), values(page, "n"));
        assertThrows(InvalidRangeParameter.class, page::previous);
        page.position(3);
        assertEquals(Arrays.asList("0"), values(page, "n"));
        assertThrows(InvalidRangeParameter.class, page::next);

        // Positions outside 1..3 throw and leave the current page as it was.
        assertThrows(InvalidRangeParameter.class, () -> page.position(4));
        assertThrows(InvalidRangeParameter.class, () -> page.position(0));
        assertEquals(Arrays.asList("0"), values(page, "n"));
    }

    @Test
    public void removePrivateHistoricalStatesRemovesOnlyPrivateItems() throws Exception {
        Host.signIn();
        Item search = item(Context.Types.SEARCH, "{\"n\":0}", "2024-01-01T00:00:00Z");
        Item byId = item(Context.Types.PRIVATE, "{\"n\":1}", "2024-01-01T00:00:00Z");
        Item old = item(Context.Types.PRIVATE, "{\"n\":2}", "2024-01-01T00:00:00Z");
        Item recent = item(Context.Types.PRIVATE, "{\"n\":3}", "2024-03-01T00:00:00Z");
        store(search, byId, old, recent);

        // Both ids are passed, but only the private item is removed; the search item n=0 survives.
        Intel.context.removePrivateHistoricalStates(new ArrayList<>(Arrays.asList(search.getId(), byId.getId())),
                null, null, null, null, null, null, null);
        // The time in the third position removes the private item n=2 created before it and keeps
        // n=3, created later.
        Intel.context.removePrivateHistoricalStates(null, null, "2024-02-01T00:00:00Z", null, null, null, null, null);

        QueryOption all = new QueryOption();
        all.setOrderby("value.n");
        assertEquals(Arrays.asList("0", "3"), values(Intel.context.getHistoricalStates(all), "n"));
    }

    @Test
    public void setStatesRecordsTheDeviceAndGetStatesAnswersTheLatestPerType() throws Exception {
        Host.signIn();
        android.provider.Settings.Secure.putString(Host.app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
        State walking = state("activity", "walking", null);
        walking.setActivity("walking");
        // A state with a null device is recorded with the device's ANDROID_ID; the explicit
        // "watch-1" is kept.
        Intel.context.setStates(Arrays.asList(walking, state("place", "home", "watch-1")), Host.app());
        Intel.context.setStates(Arrays.asList(state("activity", "running", null)), Host.app());

        // Only the latest state of each type comes back, so "running" replaces "walking" for
        // activity.
        List<State> latest = Intel.context.getStates(Host.app(), null, null, null);
        assertEquals(2, latest.size());
        assertEquals("running", latest.get(0).getValue());
        assertEquals(ANDROID_ID, latest.get(0).getDevice());
        assertEquals("watch-1", latest.get(1).getDevice());

        // With filters, the earlier "walking" state is found even though "running" is newer.
        List<State> filtered = Intel.context.getStates(Host.app(), Arrays.asList("activity", "place"),
                Arrays.asList(ANDROID_ID), Arrays.asList("walking"));
        assertEquals(1, filtered.size());
        assertEquals("walking", filtered.get(0).getValue());
    }

    private static State state(String type, String value, String device) {
        State state = new State();
        state.setType(type);
        state.setValue(value);
        state.setDevice(device);
        return state;
    }

    @Test
    public void watchNotifiesMatchingNewItemsUntilDeactivated() throws Exception {
        Host.signIn();
        List<Item> notified = new ArrayList<>();
        Watch watch = new Watch();
        watch.setContextType(Context.Types.SEARCH.toString());
        // With a short poll interval the watch picks up the new item quickly.
        watch.setInterval(50);
        watch.activate(notified::addAll);
        try {
            Item search = item(Context.Types.SEARCH, "{\"n\":1}", "2024-01-01T00:00:00Z");
            store(search, item(Context.Types.RATING, "{\"n\":2}", "2024-01-01T00:00:00Z"));
            // Waits up to five seconds, idling the main looper so that callbacks posted to it run.
            for (long end = System.currentTimeMillis() + 5000; notified.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Only the search item matches the watched type; the rating is not reported.
            assertEquals(1, notified.size());
            assertEquals(search.getId(), notified.get(0).getId());
        } finally {
            // Deactivates in finally so that polling stops even when an assertion fails.
            watch.deactivate();
        }
        // The first pause lets a poll already under way finish; an unchanged count over the second
        // shows polling has stopped.
        Thread.sleep(300);
        int polls = backend.context.polls;
        Thread.sleep(300);
        assertEquals(polls, backend.context.polls);
    }

    @Test
    public void behaviorComputesPlacesAndWeightsFromNearbyCheckIns() throws Exception {
        Host.signIn();
        store(item(Context.Types.LOCATION_VISITS,
                        "{\"lat\":45.01,\"lon\":7.0,\"category\":\"restaurant\",\"cuisine\":\"thai\",\"price\":10}", "2024-01-01T00:00:00Z"),
                item(Context.Types.LOCATION_VISITS,
                        "{\"lat\":45.03,\"lon\":7.0,\"category\":\"restaurant\",\"cuisine\":\"thai\",\"price\":20}", "2024-01-01T00:00:00Z"),
                item(Context.Types.LOCATION_VISITS,
                        "{\"lat\":45.0,\"lon\":7.01,\"category\":\"cafe\",\"cuisine\":\"coffee\",\"price\":4}", "2024-01-01T00:00:00Z"),
                item(Context.Types.LOCATION_VISITS,
                        "{\"lat\":48.0,\"lon\":2.0,\"category\":\"museum\",\"cuisine\":\"none\",\"price\":9}", "2024-01-01T00:00:00Z"),
                item(Context.Types.SEARCH, "{\"lat\":45.0,\"lon\":7.0,\"category\":\"shop\"}", "2024-01-01T00:00:00Z"));
        // The three check-ins near 45.0, 7.0 count; the one at 48.0, 2.0 and the search item do
        // not.
        Behavior behavior = new Behavior(45.0, 7.0, "2024-01-02T10:00:00Z");

        List<NextDestination> places = behavior.getPossibleNextDestinations();
        assertEquals(2, places.size());
        assertEquals("restaurant", places.get(0).getPoiType());
        // Two of the three nearby check-ins are restaurants, giving weight 2/3, at the mean
        // latitude (45.01 + 45.03) / 2 = 45.02.
        assertEquals(2.0 / 3, places.get(0).getWeight(), 1e-9);
        assertEquals(45.02, places.get(0).getLat(), 1e-9);
        assertEquals("cafe", places.get(1).getPoiType());

        List<PointOfInterest> weights = behavior.getPointOfInterestWeights();
        assertEquals(2, weights.size());
        assertEquals("thai", weights.get(0).getCuisine());
        // The thai price is (10 + 20) / 2 = 15, and coffee has one check-in out of three.
        assertEquals(15.0, weights.get(0).getPrice(), 1e-9);
        assertEquals(1.0 / 3, weights.get(1).getWeight(), 1e-9);
    }

    @Test
    public void callsWithoutASignedInUserFail() throws Exception {
        // No user is signed in, so the query fails with exactly this message.
        assertEquals("Authentication required to perform this action", assertThrows(ContextException.class,
                () -> Intel.context.getHistoricalStates(new QueryOption())).getMessage());
        Watch watch = new Watch();
        watch.setInterval(50);
        // Activating a watch also fails without a signed-in user.
        assertThrows(ContextException.class, () -> watch.activate(items -> { }));
    }
}
