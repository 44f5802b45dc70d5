package com.intel.core.profile;

/**
 * Telephone numbers of the user profile, read from and written to the "extended" "telephone"
 * object of the full profile.
 */
public class TelephoneData {

    /**
     * Numbers are held as strings, so leading zeros and a "+" prefix are kept.
     */
    private String home;
    private String mobile;
    private String work;

    /**
     * Default constructor.
     */
    public TelephoneData() {
    }

    public String getHome() {
        return home;
    }

    /**
     * Stored as given, with no format check; null is kept.
     */
    public void setHome(String home) {
        this.home = home;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; a new object gives "TelephoneData [home=null, mobile=null,
        // work=null]".
        StringBuilder builder = new StringBuilder();
        builder.append("TelephoneData [home=");
        builder.append(home);
        builder.append(", mobile=");
        builder.append(mobile);
        builder.append(", work=");
        builder.append(work);
        builder.append("]");
        return builder.toString();
    }

}
