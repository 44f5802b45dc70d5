package com.intel.api;

import com.intel.core.catalog.CatalogItem;
import com.intel.core.filter.FilterQuery;
import com.intel.core.recommendation.Recommendation;
import com.intel.core.recommendation.RecommendationIterator;
import com.intel.exception.RecommendationException;

import org.json.JSONObject;

/**
 * Recommendations for items and for the signed-in user. Failures are thrown as
 * RecommendationException.
 */
public interface RecommendationAPI {

    /**
     * Retrieves the items related to the given item by the given relationship type.
     * @return for success the first page of related items
     */
    RecommendationIterator getSimilarItems(CatalogItem item, Recommendation.RelationshipType type) throws RecommendationException;

    /**
     * Retrieves the user's estimated rate for the given item.
     * @return for success the estimated rate
     */
    Double getUserEstimation(CatalogItem item) throws RecommendationException;

    /**
     * Retrieves recommendations for the user; the context fields are sent all together or not at all.
     * @return for success the first page of recommendations
     */
    RecommendationIterator getUserRecommendation(FilterQuery filter, String fields, String orderby, Integer limit, Integer offset,
                                                 String dayOfWeek, JSONObject location, String place, String timeOfDay) throws RecommendationException;

    /**
     * Retrieves the items related to the given item for the user.
     * @return for success the first page of related items
     */
    RecommendationIterator getUserSimilarItems(CatalogItem item, FilterQuery filter, String fields, String orderby, Integer limit, Integer offset) throws RecommendationException;
}
