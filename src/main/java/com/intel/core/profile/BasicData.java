package com.intel.core.profile;

/**
 * Basic information of the user profile: first and last name, read from and written to
 * the "basic" object of the full profile.
 */
public class BasicData {

    private String firstName;
    private String lastName;

    /**
     * Default constructor.
     */
    public BasicData() {
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Stored as given, with no check; null is kept.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; a new object gives "BasicData [firstName=null,
        // lastName=null]".
        StringBuilder builder = new StringBuilder();
        builder.append("BasicData [firstName=");
        builder.append(firstName);
        builder.append(", lastName=");
        builder.append(lastName);
        builder.append("]");
        return builder.toString();
    }

}
