/*
 * Tests feedback and recommendation queries against a stub backend, with a user signed in before
 * each test. Feedback covers action types, ratings, purchases, reviews, visits, custom events, the
 * blacklist and user status. The recommendation queries cover user recommendations, similar items,
 * user similar items and estimations. Feedback is recorded through a Feedback instance in one test
 * and read back as histories or recommendations in that same test. The helpers build items linked
 * to the stub, collect target item ids from one page, fetch unfiltered recommendations, and assert
 * that each given call throws RecommendationException.
 */
package com.intel.core.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.core.catalog.CatalogItem;
import com.intel.core.filter.Expression;
import com.intel.core.filter.FilterQuery;
import com.intel.core.recommendation.Recommendation.RelationshipType;
import com.intel.exception.RecommendationException;
import com.intel.stub.Backend;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendationTest {

    private Backend backend;
    /**
     * JUnit makes a new test object for each test method, so each test starts with a new Feedback.
     */
    private final Feedback feedback = new Feedback();
    private final JSONObject location;

    public RecommendationTest() throws JSONException {
        // This latitude and longitude pair is the location passed with ratings and user status
        // below.
        location = new JSONObject().put("lat", 45.5).put("lon", -122.6);
    }

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // Only a user sign-in, with no app authorization; similarItemsByEachRelationship adds one
        // later.
        Host.signIn();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A catalog item in the shape a stored catalog item has. */
    private CatalogItem item(String id) throws JSONException {
        return CatalogItem.getInternalItem(new JSONObject().put("id", id)
                .put("link", backend.url() + "/catalog/v1/datasets/shop/collections/books/items/" + id)
                .put("value", new JSONObject().put("title", "Book " + id)));
    }

    private static List<String> ids(RecommendationIterator page) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (RecommendationItem entry : page.getItems()) {
            ids.add(entry.getTargetItemId());
        }
        return ids;
    }

    /**
     * All nine arguments are null: no filter, projection, order, paging or context.
     */
    private static RecommendationIterator recommendations() throws RecommendationException {
        return Intel.recommendation.getUserRecommendation(null, null, null, null, null, null, null, null, null);
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Each call must throw RecommendationException. A normal return fails the test, and any other
     * exception propagates and fails it too.
     */
    private static void rejected(Call... calls) throws Exception {
        for (Call call : calls) {
            try {
                call.run();
                fail("RecommendationException expected");
            } catch (RecommendationException expected) {
                // refused
            }
        }
    }

    @Test
    public void feedbackEventsAreStoredForTheUser() throws Exception {
        CatalogItem a = item("a");
        feedback.createActionType("share");
        // A new action type appears when the action types are listed.
        assertEquals("share", feedback.getActionType().getItems().get(0).getId());

        TimeZone zone = TimeZone.getDefault();
        // The default time zone is changed only for this rating and restored in finally even if
        // rateItem throws. The Date check below still expects an instant within five minutes of
        // now.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            feedback.rateItem(a, 4, null, null, null, null);
        } finally {
            TimeZone.setDefault(zone);
        }
        feedback.registerPurchase(a);
        feedback.reviewItem(a, "Good read");
        feedback.registerVisit(item("b"));
        feedback.registerUserEvent(item("c"), "share", "channel", "mail");

        // The stored rating points at the item's link and keeps the rate under "Rate".
        RecommendationItem rate = feedback.getRateHistory().getItems().get(0);
        assertEquals(a.getLink(), rate.getTargetItemUri());
        assertEquals(4, rate.getActionPayload().getInt("Rate"));
        Instant rated = Instant.parse(rate.getActionPayload().getString("Date"));
        assertTrue(Math.abs(Duration.between(rated, Instant.now()).toMinutes()) < 5);
        assertEquals(List.of("a"), ids(feedback.getPurchaseHistory()));
        assertEquals("Good read", feedback.getReviewHistory().getItems().get(0).getActionPayload().getString("Review"));
        // the visit and the custom event relate b and c to a for this user
        assertEquals(List.of("b", "c"), ids(Intel.recommendation.getUserSimilarItems(a, null, null, null, null, null)));

        feedback.deleteActionType("share");
        assertTrue(feedback.getActionType().getItems().isEmpty());
        // Once its action type is deleted, an event of that type is refused.
        rejected(() -> feedback.registerUserEvent(a, "share", "channel", "mail"));
    }

    @Test
    public void userStatusWithAllFourFieldsOrOne() throws Exception {
        // These two ratings differ only in the place value: a is rated with "home" and b with
        // "work".
        feedback.rateItem(item("a"), 5, null, null, "home", null);
        feedback.rateItem(item("b"), 3, null, null, "work", null);

        // With the status set to "work", only b, rated in that context, is recommended.
        feedback.updateUserStatus("monday", location, "work", "morning");
        assertEquals(List.of("b"), ids(recommendations()));

        // One field is enough for a status update. The last test shows that two fields, or none,
        // are refused.
        feedback.updateUserStatus(null, null, "home", null);
        assertEquals(List.of("a"), ids(recommendations()));
    }

    @Test
    public void blacklistedItemsAreLeftOut() throws Exception {
        CatalogItem a = item("a");
        feedback.rateItem(a, 5, null, null, null, null);
        feedback.rateItem(item("b"), 3, null, null, null, null);
        // Recommendations come in order of rate, highest first: a (5) before b (3).
        assertEquals(List.of("a", "b"), ids(recommendations()));

        // A blacklisted item drops out, and removing it from the blacklist brings it back in its
        // old place.
        feedback.addItemToBlacklist(a);
        assertEquals(List.of("b"), ids(recommendations()));

        feedback.removeItemFromBlacklist(a);
        assertEquals(List.of("a", "b"), ids(recommendations()));
    }

    @Test
    public void historiesArePaged() throws Exception {
        for (int rate = 1; rate <= 5; rate++) {
            // Items i1 to i5 get rates 1 to 5, and the history keeps them in that order.
            feedback.rateItem(item("i" + rate), rate, null, null, null, null);
        }
        RecommendationOption option = new RecommendationOption();
        option.setLimit(2);
        RecommendationIterator rates = feedback.getRateHistory(option, null);
        // The total counts all five ratings, not just the two on the current page.
        assertEquals(5, (int) rates.getTotalItems());
        assertEquals(List.of("i1", "i2"), ids(rates));
        rates.next();
        assertEquals(List.of("i3", "i4"), ids(rates));
        rates.previous();
        assertEquals(List.of("i1", "i2"), ids(rates));
        // Five entries at two per page make three pages, and the third holds only i5.
        rates.position(3);
        assertEquals(List.of("i5"), ids(rates));
        assertFalse(rates.hasNext());

        CatalogItem a = item("a");
        feedback.reviewItem(a, "first");
        feedback.reviewItem(item("b"), "other");
        feedback.reviewItem(a, "second");
        // getReviews(a) returns only a's two reviews, leaving out the one for b.
        assertEquals(2, feedback.getReviews(a).getItems().size());
        RecommendationOption byItem = new RecommendationOption();
        byItem.setItem(a);
        byItem.setLimit(1);
        // Filtering by item with a limit of 1 puts one review on each page: "first" on page 1 and
        // "second" on page 2.
        RecommendationIterator reviews = feedback.getReviews(byItem, null);
        reviews.next();
        assertEquals("second", reviews.getItems().get(0).getActionPayload().getString("Review"));
        reviews.previous();
        assertEquals("first", reviews.getItems().get(0).getActionPayload().getString("Review"));

        feedback.rateItem(a, 2, null, null, null, null);
        feedback.rateItem(a, 5, null, null, null, null);
        // Only ratings of a count: (2 + 5) / 2 = 3.5.
        assertEquals(3.5, feedback.getAverageRate(a), 0);
    }

    @Test
    public void similarItemsByEachRelationship() throws Exception {
        CatalogItem a = item("a");
        String[] ids = {"a", "b", "c", "d"};
        // a, b and c are bought and d is only visited. The rates are a 3, b 5, c 2 and d 4.
        int[] rates = {3, 5, 2, 4};
        for (int i = 0; i < ids.length; i++) {
            feedback.rateItem(item(ids[i]), rates[i], null, null, null, null);
            if (i < 3) {
                feedback.registerPurchase(item(ids[i]));
            } else {
                feedback.registerVisit(item(ids[i]));
            }
        }

        // signed in without an app token: the user token is used
        RecommendationIterator similars = Intel.recommendation.getSimilarItems(a, RelationshipType.SIMILARS);
        // SIMILARS returns every other item, each with a as its source.
        assertEquals(List.of("b", "c", "d"), ids(similars));
        assertEquals("a", similars.getItems().get(0).getSourceItemId());
        // CROSS_SELL keeps only items bought along with a, so the visited d is left out.
        assertEquals(List.of("b", "c"), ids(Intel.recommendation.getSimilarItems(a, RelationshipType.CROSS_SELL)));
        // bought or visited along with a and rated higher than a
        assertEquals(List.of("b", "d"), ids(Intel.recommendation.getSimilarItems(a, RelationshipType.UP_SALE)));

        // With an app token present as well, cross-sell gives the same result.
        Host.authorize();
        assertEquals(List.of("b", "c"), ids(Intel.recommendation.getSimilarItems(a, RelationshipType.CROSS_SELL)));
    }

    @Test
    public void userRecommendationsInContextFilteredAndPaged() throws Exception {
        // Only a and c carry a context; b and d are rated without one.
        feedback.rateItem(item("a"), 5, "monday", location, "home", "morning");
        feedback.rateItem(item("b"), 4, null, null, null, null);
        feedback.rateItem(item("c"), 2, "friday", location, "work", "evening");
        feedback.rateItem(item("d"), 3, null, null, null, null);

        assertEquals(List.of("a", "b", "d", "c"), ids(recommendations()));
        // In the friday/work/evening context, a drops out because it was rated in another context.
        // Items with no context stay, and the rest remain in rate order: b 4, d 3, c 2.
        assertEquals(List.of("b", "d", "c"), ids(Intel.recommendation.getUserRecommendation(null, null, null, null, null,
                "friday", location, "work", "evening")));

        Expression rated = new Expression();
        rated.setAttrOperValue("UserEstimatedRate", Expression.Operator.GREATER, 2);
        // UserEstimatedRate > 2 keeps b (4), d (3) and a (5), a total of 3. Ascending order with
        // one item per page gives d, then b, then a on page 3.
        RecommendationIterator page = Intel.recommendation.getUserRecommendation(new FilterQuery(rated),
                "UserEstimatedRate", "UserEstimatedRate asc", 1, null, null, null, null, null);
        assertEquals(3, (int) page.getTotalItems());
        assertEquals(List.of("d"), ids(page));
        // The projection asks only for UserEstimatedRate, so the target URI is null while the
        // target id is still filled.
        assertNull(page.getItems().get(0).getTargetItemUri());
        page.next();
        assertEquals(List.of("b"), ids(page));
        page.position(3);
        assertEquals(List.of("a"), ids(page));

        Expression notC = new Expression();
        notC.setAttrOperValue("TargetItemId", Expression.Operator.NOT_EQUAL, "c");
        // Excluding c leaves b and d, with 2 and 0 as the last two arguments.
        assertEquals(List.of("b", "d"), ids(Intel.recommendation.getUserSimilarItems(item("a"), new FilterQuery(notC),
                null, null, 2, 0)));
        // The estimation for b equals the single rate it was given.
        assertEquals(4.0, Intel.recommendation.getUserEstimation(item("b")), 0);
    }

    @Test
    public void invalidArgumentsAreRefusedBeforeAnyRequest() throws Exception {
        // One item has no link and the other has an empty id; every item-based call below must
        // refuse both.
        CatalogItem noLink = new CatalogItem("a", new JSONObject());
        CatalogItem noId = item("a");
        noId.setItemId("");
        rejected(() -> Intel.recommendation.getSimilarItems(noLink, RelationshipType.SIMILARS),
                () -> Intel.recommendation.getUserEstimation(noId),
                () -> feedback.rateItem(noLink, 3, null, null, null, null),
                () -> feedback.registerPurchase(noId),
                () -> feedback.registerVisit(noLink),
                () -> feedback.reviewItem(noId, "text"),
                () -> feedback.addItemToBlacklist(noLink),
                () -> feedback.getAverageRate(noId),
                () -> feedback.rateItem(item("a"), 0, null, null, null, null),
                () -> feedback.rateItem(item("a"), 6, null, null, null, null),
                () -> Intel.recommendation.getUserRecommendation(null, null, null, null, null, "monday", null, "home", null),
                () -> feedback.updateUserStatus("monday", null, "home", null),
                () -> feedback.updateUserStatus(null, null, null, null));

        // Empty histories show that none of the refused ratings or purchases was stored.
        assertTrue(feedback.getRateHistory().getItems().isEmpty());
        assertTrue(feedback.getPurchaseHistory().getItems().isEmpty());
    }
}
