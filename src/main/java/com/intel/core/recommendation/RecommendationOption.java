package com.intel.core.recommendation;

import com.intel.core.catalog.CatalogItem;
import com.intel.core.filter.FilterQuery;

import org.json.JSONObject;

/**
 * Options of a recommendation or feedback request; they are kept on the returned iterator so that
 * further pages can be requested with the same values.
 */
public class RecommendationOption {
	
	/**
	 * All fields start null and the setters store values as given, with no check of format or
	 * range.
	 */
	private CatalogItem item;
	private Recommendation.RelationshipType type;
	private FilterQuery filter;
	private String fields;
	private String orderby;
	/**
	 * Boxed Integer rather than int, so an unset limit or offset stays null and can be told apart
	 * from 0.
	 */
	private Integer limit;
	/**
	 * A negative or oversized offset is kept as given; nothing here rejects it.
	 */
	private Integer offset;
	private String dayOfWeek;
	/**
	 * The JSONObject is kept by reference, so later changes the caller makes to it show up here
	 * too.
	 */
	private JSONObject location;
	private String place;
	private String timeOfDay;

	/**
	 * The same instance is kept on the returned iterator, so changing it after the request also
	 * changes what further pages use.
	 */
	public RecommendationOption() {}

	/**
	 * @return the catalog item the request is about
	 */
	public CatalogItem getItem() {
		return item;
	}

	/**
	 * @param item the item to set
	 */
	public void setItem(CatalogItem item) {
		this.item = item;
	}

	/**
	 * @return the relationship type for similar items
	 */
	public Recommendation.RelationshipType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Recommendation.RelationshipType type) {
		this.type = type;
	}

	/**
	 * @return the filter sent as $filter
	 */
	public FilterQuery getFilter() {
		return filter;
	}

	/**
	 * @param filter the filter to set
	 */
	public void setFilter(FilterQuery filter) {
		this.filter = filter;
	}

	/**
	 * @return the fields sent as $fields
	 */
	public String getFields() {
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(String fields) {
		this.fields = fields;
	}

	/**
	 * @return the order sent as $orderby
	 */
	public String getOrderby() {
		return orderby;
	}

	/**
	 * @param orderby the orderby to set
	 */
	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	/**
	 * @return the page size sent as $limit
	 */
	public Integer getLimit() {
		return limit;
	}

	/**
	 * @param limit the limit to set
	 */
	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	/**
	 * @return the offset sent as $offset
	 */
	public Integer getOffset() {
		return offset;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	/**
	 * @return the day of week context
	 */
	public String getDayOfWeek() {
		return dayOfWeek;
	}

	/**
	 * @param dayOfWeek the dayOfWeek to set
	 */
	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * @return the location context
	 */
	public JSONObject getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(JSONObject location) {
		this.location = location;
	}

	/**
	 * @return the place context
	 */
	public String getPlace() {
		return place;
	}

	/**
	 * @param place the place to set
	 */
	public void setPlace(String place) {
		this.place = place;
	}

	/**
	 * @return the time of day context
	 */
	public String getTimeOfDay() {
		return timeOfDay;
	}

	/**
	 * @param timeOfDay the timeOfDay to set
	 */
	public void setTimeOfDay(String timeOfDay) {
		this.timeOfDay = timeOfDay;
	}
}
