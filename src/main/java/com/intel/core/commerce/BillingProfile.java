/*
 * Plain holder for one billing profile: each field has a getter and a setter, and values are kept
 * as set with no checks. The String fields start as null, while the two int fields start as 0.
 */
package com.intel.core.commerce;

/**
 * One billing profile of the user, filled by Commerce.getBillingProfile from the keys
 * confirmationType, billingCountry, billingCurrency, paymentType, paymentTypeId and
 * preferredPayment.
 */
public class BillingProfile {

    private String confirmationType;
    private String country;
    private String currency;
    private String paymentType;
    /**
     * Both of these fields are primitive int, so an unset profile reads 0, and that cannot be told
     * apart from a real 0.
     */
    private int paymentTypeId;
    private int preferredPayment;

    public BillingProfile() {

    }

    public String getConfirmationType() {
        return confirmationType;
    }

    public void setConfirmationType(String confirmationType) {
        this.confirmationType = confirmationType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(int paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public int getPreferredPayment() {
        return preferredPayment;
    }

    public void setPreferredPayment(int preferredPayment) {
        this.preferredPayment = preferredPayment;
    }
}
