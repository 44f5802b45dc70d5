package com.intel.core.curation;

import com.intel.core.filter.FilterQuery;

/**
 * Request options for a curation listing: the list id, the version (items by version only),
 * and the filter, fields, limit and offset query parameters. Null values are left out of the
 * request.
 */
public class CurationOption {
	private String listId;
	private String fields;
	private FilterQuery filter;
	private Integer limit;
	private Integer offset;
	/**
	 * Boxed, so null means no version is sent.
	 */
	private Integer version;

	/**
	 * Every field stays null, so nothing is sent until a setter fills it.
	 */
	public CurationOption() {
	}

	/**
	 * listId stays null here; it must be set separately with setListId.
	 */
	public CurationOption(Integer version) {
		this.version = version;
	}

	// get and set

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public FilterQuery getFilter() {
		return filter;
	}

	public void setFilter(FilterQuery filter) {
		this.filter = filter;
	}

	public Integer getLimit() {
		return limit;
	}

	/**
	 * No range check is made; a negative limit is stored as given.
	 */
	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Integer getOffset() {
		return offset;
	}

	/**
	 * No range check is made; a negative offset is stored as given.
	 */
	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

}
