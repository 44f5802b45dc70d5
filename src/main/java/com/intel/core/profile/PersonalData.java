/*
 * Mutable holder for six personal fields of the profile, all of them Strings that are stored
 * without checks. toString joins the fields in their declared order.
 */
package com.intel.core.profile;

/**
 * Personal information of the user profile, read from and written to the "personal" object of
 * the full profile.
 */
public class PersonalData {

    private String education;
    /**
     * Kept as a String and never parsed as a date, so its format is whatever the caller set.
     */
    private String birthday;
    private String gender;
    private String language;
    private String maritalStatus;
    private String occupation;

    /**
     * Default constructor.
     */
    public PersonalData() {
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    /**
     * Each name and value is appended in field order; StringBuilder.append writes "null" for a
     * null String. With only gender set to "f", the result is "PersonalData [education=null,
     * birthday=null, gender=f, language=null, maritalStatus=null, occupation=null]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PersonalData [education=");
        builder.append(education);
        builder.append(", birthday=");
        builder.append(birthday);
        builder.append(", gender=");
        builder.append(gender);
        builder.append(", language=");
        builder.append(language);
        builder.append(", maritalStatus=");
        builder.append(maritalStatus);
        builder.append(", occupation=");
        builder.append(occupation);
        builder.append("]");
        return builder.toString();
    }

}
