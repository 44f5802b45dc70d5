package com.intel.core.catalog;

import com.intel.core.filter.FilterQuery;

/**
 * Request options for a catalog listing: the dataset and collection to read from, plus the
 * filter, fields, orderby, limit and offset query parameters. Null values are left out of the
 * request.
 */
public class CatalogOption {

	private String datasetId;
	private String collectionId;
	private String fields;
	private String orderby;
	private FilterQuery filter;
	private Integer limit;
	private Integer offset;

	/**
	 * Every field stays null, so nothing is sent until a setter fills it.
	 */
	public CatalogOption() {
	}

	/**
	 * collectionId stays null; set it with setCollectionId when a collection is needed.
	 */
	public CatalogOption(String datasetId) {
		this.datasetId = datasetId;
	}

	public CatalogOption(String datasetId, String collectionId) {
		this.datasetId = datasetId;
		this.collectionId = collectionId;
	}

	/**
	 * @return the datasetId
	 */
	public String getDatasetId() {
		return datasetId;
	}

	/**
	 * @param datasetId
	 *            the datasetId to set
	 */
	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	/**
	 * @return the collectionId
	 */
	public String getCollectionId() {
		return collectionId;
	}

	/**
	 * @param collectionId
	 *            the collectionId to set
	 */
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	/**
	 * @return the fields
	 */
	public String getFields() {
		return fields;
	}

	/**
	 * @param fields
	 *            the fields to set
	 */
	public void setFields(String fields) {
		this.fields = fields;
	}

	/**
	 * @return the orderby
	 */
	public String getOrderby() {
		return orderby;
	}

	/**
	 * @param orderby
	 *            the orderby to set
	 */
	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	/**
	 * @return the filter
	 */
	public FilterQuery getFilter() {
		return filter;
	}

	/**
	 * @param filter
	 *            the filter to set
	 */
	public void setFilter(FilterQuery filter) {
		// The FilterQuery is kept by reference, so changing it after this call changes the stored
		// filter.
		this.filter = filter;
	}

	/**
	 * @return the limit
	 */
	public Integer getLimit() {
		return limit;
	}

	/**
	 * @param limit
	 *            the limit to set
	 */
	public void setLimit(Integer limit) {
		// No range check is made; zero or a negative limit is stored as given, and null leaves it
		// out.
		this.limit = limit;
	}

	/**
	 * @return the offset
	 */
	public Integer getOffset() {
		return offset;
	}

	/**
	 * @param offset
	 *            the offset to set
	 */
	public void setOffset(Integer offset) {
		// No range check is made; with limit 10, offset 20 asks for the third page of 10.
		this.offset = offset;
	}

}
