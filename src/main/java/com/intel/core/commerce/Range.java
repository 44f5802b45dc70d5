package com.intel.core.commerce;

/**
 * Date range of a list call: the start and end dates sent as start_date and end_date. The
 * dates are kept as given; PageInfoContainer and Commerce check them.
 */
public class Range {

    private String startDate;
    private String endDate;

    /**
     * No check is made: either date may be null, and start may fall after end.
     */
    public Range(String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
