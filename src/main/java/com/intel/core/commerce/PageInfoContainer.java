/*
 * Holds the query options for a paged listing: a date range, an optional status, limit and offset,
 * and a flag that tells getCarts whether to list orders or carts. Values are stored as given, and
 * null means the option is left out of the request. validateStartAndEndDate is the only check the
 * class makes.
 */
package com.intel.core.commerce;

public class PageInfoContainer {

    private Range range = null;
    private String status = null;
    private Integer limit = null;
    private Integer offset = null;
    private boolean isOrder = false;

    public PageInfoContainer(String startDate, String endDate, String status, Integer limit, Integer offset, boolean isOrder){
        
         range = new Range(startDate, endDate);
         this.status = status;
         this.limit = limit;
         this.offset = offset;
         this.isOrder = isOrder;
    }

    /**
     * Used for subscription listings; isOrder keeps its default of false.
     */
    public PageInfoContainer(String startDate, String endDate, String status, Integer limit, Integer offset){

         range = new Range(startDate, endDate);
         this.status = status;
         this.limit = limit;
         this.offset = offset;
    }
    
    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public boolean isOrder() {
        return isOrder;
    }
    
    /**
     * True only when a range exists and both of its dates are non-null and non-empty. Their format
     * is not checked.
     */
    public boolean validateStartAndEndDate(){
        
       return (range != null && 
               range.getStartDate() != null && range.getStartDate().length() > 0 && 
               range.getEndDate() != null && range.getEndDate().length() > 0);
    }
}
