package com.intel.core.context;

/**
 * The PointOfInterest.
 */
public class PointOfInterest {

    /**
     * Weight.
     */
    private Double weight;
    /**
     * Cuisine, example "mexican".
     */
    private String cuisine;
    /**
     * Price.
     */
    private Double price;

    /**
     * Gets the weight.
     *
     * @return the weight
     */
    public Double getWeight() {
        // Boxed, so null means the weight was never set.
        return weight;
    }

    /**
     * Sets the weight.
     *
     * @param weight the weight to set
     */
    public void setWeight(final Double weight) {
        // Stored as given, with no range check; null clears it.
        this.weight = weight;
    }

    /**
     * Gets the cuisine.
     *
     * @return the cuisine
     */
    public String getCuisine() {
        return cuisine;
    }

    /**
     * Sets the cuisine.
     *
     * @param cuisine the cuisine to set
     */
    public void setCuisine(final String cuisine) {
        this.cuisine = cuisine;
    }

    /**
     * Gets the price.
     *
     * @return the price
     */
    public Double getPrice() {
        return price;
    }

    /**
     * Sets the price.
     *
     * @param price the price to set
     */
    public void setPrice(final Double price) {
        // Stored as given, with no range check; null clears it.
        this.price = price;
    }
}
