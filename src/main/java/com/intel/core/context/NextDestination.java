package com.intel.core.context;

/**
 * The NextDestination.
 */
public class NextDestination {

    /**
     * Name of the poi type, example "restaurant".
     */
    private String poiType;
    /**
     * Distance factor.
     */
    private Double distanceFactor;
    /**
     * Weight.
     */
    private Double weight;
    /**
     * Place identifier.
     */
    private String placeID;
    /**
     * Lon.
     */
    private Double lon;
    /**
     * Lat.
     */
    private Double lat;

    /**
     * Gets the poi type.
     *
     * @return the poiType
     */
    public String getPoiType() {
        return poiType;
    }

    /**
     * Sets the poi type.
     *
     * @param poiType the poiType to set
     */
    public void setPoiType(final String poiType) {
        this.poiType = poiType;
    }


    /**
     * Gets the distance factor.
     *
     * @return distanceFactor the distanceFactor
     */
    public Double getDistanceFactor() {
        return distanceFactor;
    }

    /**
     * Set the distance factor.
     *
     * @param distanceFactor to route.
     */
    public void setDistanceFactor(final Double distanceFactor) {
        this.distanceFactor = distanceFactor;
    }

    /**
     * Gets the weight.
     *
     * @return weight the weight
     */
    public Double getWeight() {
        return weight;
    }

    /**
     * Set the weight.
     *
     * @param weight to route.
     */
    public void setWeight(final Double weight) {
        this.weight = weight;
    }

    /**
     * Gets the place id.
     *
     * @return the placeID
     */
    public String getPlaceID() {
        return placeID;
    }

    /**
     * Sets the place Id.
     *
     * @param placeID the placeID to set
     */
    public void setPlaceID(final String placeID) {
        this.placeID = placeID;
    }

    /**
     * Get the Longitude.
     *
     * @return lon the lon
     */
    public Double getLon() {
        return lon;
    }

    /**
     * Set the Longitude.
     *
     * @param lon to set.
     */
    public void setLon(final Double lon) {
        this.lon = lon;
    }

    /**
     * Get the Latitude.
     *
     * @return lat the lat
     */
    public Double getLat() {
        return lat;
    }

    /**
     * Set the Latitude.
     *
     * @param lat to set.
     */
    public void setLat(final Double lat) {
        this.lat = lat;
    }
}
