package com.intel.core.context;

import com.intel.core.filter.FilterQuery;

import java.util.List;

/**
 * Query options for the historical states. Every option left null is not sent.
 */
public class QueryOption {

    /**
     * Identifiers of the items to retrieve, sent as one ids parameter each.
     */
    private List<String> ids;
    /**
     * Context type URNs, sent as one contextType parameter each.
     */
    private List<String> contextTypes;
    /**
     * Owners of the items.
     */
    private String owners;
    /**
     * Providers of the items.
     */
    private String providers;
    /**
     * Items created on the client before this time.
     */
    private String clientCreatedTimeBefore;
    /**
     * Items created on the client after this time.
     */
    private String clientCreatedTimeAfter;
    /**
     * Items created on the server before this time.
     */
    private String serverCreatedTimeBefore;
    /**
     * Items created on the server after this time.
     */
    private String serverCreatedTimeAfter;
    /**
     * Items modified on the server before this time.
     */
    private String serverModifiedTimeBefore;
    /**
     * Items modified on the server after this time.
     */
    private String serverModifiedTimeAfter;
    /**
     * Filter, sent as a MongoDB-style $filter.
     */
    private FilterQuery filter;
    /**
     * Fields to return, sent as $fields.
     */
    private String fields;
    /**
     * Maximum number of items per page, sent as $limit.
     */
    private Integer limit;
    /**
     * Index of the first item, sent as $offset.
     */
    private Integer offset;
    /**
     * Sort order, sent as $orderby.
     */
    private String orderby;

    /**
     * QueryOption constructor.
     */
    public QueryOption() {
    }

    /**
     * Identifiers of the items to retrieve, sent as one ids parameter each.
     *
     * @return the ids
     */
    public List<String> getIds() {
        // Returns the list held by this option, not a copy; null when never set.
        return ids;
    }

    /**
     * Identifiers of the items to retrieve, sent as one ids parameter each.
     *
     * @param ids the ids to set
     */
    public void setIds(final List<String> ids) {
        // The caller's list is kept by reference, so adding to it after this call changes what a
        // later query sends.
        this.ids = ids;
    }

    /**
     * Context type URNs, sent as one contextType parameter each.
     *
     * @return the contextTypes
     */
    public List<String> getContextTypes() {
        // Returns the held list itself; null means no contextType parameter is sent.
        return contextTypes;
    }

    /**
     * Context type URNs, sent as one contextType parameter each.
     *
     * @param contextTypes the contextTypes to set
     */
    public void setContextTypes(final List<String> contextTypes) {
        // Kept by reference like ids; duplicates in the list are kept as given.
        this.contextTypes = contextTypes;
    }

    /**
     * Owners of the items.
     *
     * @return the owners
     */
    public String getOwners() {
        return owners;
    }

    /**
     * Owners of the items.
     *
     * @param owners the owners to set
     */
    public void setOwners(final String owners) {
        // A single string, stored as given with no check of its content.
        this.owners = owners;
    }

    /**
     * Providers of the items.
     *
     * @return the providers
     */
    public String getProviders() {
        return providers;
    }

    /**
     * Providers of the items.
     *
     * @param providers the providers to set
     */
    public void setProviders(final String providers) {
        // Stored as given; null leaves the providers parameter out.
        this.providers = providers;
    }

    /**
     * Items created on the client before this time.
     *
     * @return the clientCreatedTimeBefore
     */
    public String getClientCreatedTimeBefore() {
        return clientCreatedTimeBefore;
    }

    /**
     * Items created on the client before this time.
     *
     * @param clientCreatedTimeBefore the clientCreatedTimeBefore to set
     */
    public void setClientCreatedTimeBefore(final String clientCreatedTimeBefore) {
        // Time strings are stored unparsed; no format check is made here.
        this.clientCreatedTimeBefore = clientCreatedTimeBefore;
    }

    /**
     * Items created on the client after this time.
     *
     * @return the clientCreatedTimeAfter
     */
    public String getClientCreatedTimeAfter() {
        return clientCreatedTimeAfter;
    }

    /**
     * Items created on the client after this time.
     *
     * @param clientCreatedTimeAfter the clientCreatedTimeAfter to set
     */
    public void setClientCreatedTimeAfter(final String clientCreatedTimeAfter) {
        // Not checked against clientCreatedTimeBefore, so an after time later than the before time
        // is accepted.
        this.clientCreatedTimeAfter = clientCreatedTimeAfter;
    }

    /**
     * Items created on the server before this time.
     *
     * @return the serverCreatedTimeBefore
     */
    public String getServerCreatedTimeBefore() {
        return serverCreatedTimeBefore;
    }

    /**
     * Items created on the server before this time.
     *
     * @param serverCreatedTimeBefore the serverCreatedTimeBefore to set
     */
    public void setServerCreatedTimeBefore(final String serverCreatedTimeBefore) {
        // Stored unparsed, with no format check.
        this.serverCreatedTimeBefore = serverCreatedTimeBefore;
    }

    /**
     * Items created on the server after this time.
     *
     * @return the serverCreatedTimeAfter
     */
    public String getServerCreatedTimeAfter() {
        return serverCreatedTimeAfter;
    }

    /**
     * Items created on the server after this time.
     *
     * @param serverCreatedTimeAfter the serverCreatedTimeAfter to set
     */
    public void setServerCreatedTimeAfter(final String serverCreatedTimeAfter) {
        // Not checked against serverCreatedTimeBefore; an empty range is accepted as given.
        this.serverCreatedTimeAfter = serverCreatedTimeAfter;
    }

    /**
     * Items modified on the server before this time.
     *
     * @return the serverModifiedTimeBefore
     */
    public String getServerModifiedTimeBefore() {
        return serverModifiedTimeBefore;
    }

    /**
     * Items modified on the server before this time.
     *
     * @param serverModifiedTimeBefore the serverModifiedTimeBefore to set
     */
    public void setServerModifiedTimeBefore(final String serverModifiedTimeBefore) {
        // Stored unparsed, with no format check.
        this.serverModifiedTimeBefore = serverModifiedTimeBefore;
    }

    /**
     * Items modified on the server after this time.
     *
     * @return the serverModifiedTimeAfter
     */
    public String getServerModifiedTimeAfter() {
        return serverModifiedTimeAfter;
    }

    /**
     * Items modified on the server after this time.
     *
     * @param serverModifiedTimeAfter the serverModifiedTimeAfter to set
     */
    public void setServerModifiedTimeAfter(final String serverModifiedTimeAfter) {
        // Not checked against serverModifiedTimeBefore; an empty range is accepted as given.
        this.serverModifiedTimeAfter = serverModifiedTimeAfter;
    }

    /**
     * Filter, sent as a MongoDB-style $filter.
     *
     * @return the filter
     */
    public FilterQuery getFilter() {
        return filter;
    }

    /**
     * Filter, sent as a MongoDB-style $filter.
     *
     * @param filter the filter to set
     */
    public void setFilter(final FilterQuery filter) {
        // The FilterQuery is kept by reference, so changing it after this call changes the stored
        // filter.
        this.filter = filter;
    }

    /**
     * Fields to return, sent as $fields.
     *
     * @return the fields
     */
    public String getFields() {
        return fields;
    }

    /**
     * Fields to return, sent as $fields.
     *
     * @param fields the fields to set
     */
    public void setFields(final String fields) {
        // Stored as given; null leaves $fields out.
        this.fields = fields;
    }

    /**
     * Maximum number of items per page, sent as $limit.
     *
     * @return the limit
     */
    public Integer getLimit() {
        return limit;
    }

    /**
     * Maximum number of items per page, sent as $limit.
     *
     * @param limit the limit to set
     */
    public void setLimit(final Integer limit) {
        // No range check is made; zero or a negative limit is stored as given, and null leaves
        // $limit out.
        this.limit = limit;
    }

    /**
     * Index of the first item, sent as $offset.
     *
     * @return the offset
     */
    public Integer getOffset() {
        return offset;
    }

    /**
     * Index of the first item, sent as $offset.
     *
     * @param offset the offset to set
     */
    public void setOffset(final Integer offset) {
        // No range check is made; with limit 10, offset 20 asks for the third page of 10.
        this.offset = offset;
    }

    /**
     * Sort order, sent as $orderby.
     *
     * @return the orderby
     */
    public String getOrderby() {
        return orderby;
    }

    /**
     * Sort order, sent as $orderby.
     *
     * @param orderby the orderby to set
     */
    public void setOrderby(final String orderby) {
        // Stored as given, with no check of the field names.
        this.orderby = orderby;
    }
}
