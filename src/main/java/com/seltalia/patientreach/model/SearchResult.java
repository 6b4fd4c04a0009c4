/*
 * Holds one provider search hit: the provider's names and prefix, the location's address, phone
 * and coordinates, the subscriber's index, name and email, a title and subtitle, rating figures, a
 * favorite value and a distance. Every getter and setter stores and returns values unchanged, with
 * no checks or conversions. The fields are protected, so subclasses can read and write them
 * directly without these methods.
 */
package com.seltalia.patientreach.model;

public class SearchResult {
    /**
     * The distance is a number, while the coordinates below are kept as text, so callers have to
     * parse them before doing any arithmetic.
     */
    protected double distanceFromLocation;
    /**
     * Kept as a string, not a boolean; no method here interprets its value.
     */
    protected String favorite;
    protected String locationAddress1;
    protected String locationAddress2;
    protected String locationCity;
    /**
     * Latitude and longitude are strings; nothing here checks that they hold numbers.
     */
    protected String locationLatitude;
    protected String locationLongitude;
    protected String locationName;
    protected String locationPhone;
    protected String locationState;
    protected String locationZip;
    /**
     * numRatings and rating are separate fields; nothing here derives one from the other or limits
     * their range.
     */
    protected int numRatings;
    protected double rating;
    /**
     * Returned exactly as stored, with no resolving of relative paths.
     */
    protected String profileImageURL;
    protected String providerFirstName;
    protected String providerLastName;
    protected String providerPrefix;
    protected String subTitle;
    protected String subscriberEmail;
    /**
     * The only integer identifier in the record.
     */
    protected int subscriberIdx;
    protected String subscriberName;
    protected String title;

    /**
     * A primitive field, so the distance reads as 0.0 until the setter runs.
     */
    public double getDistanceFromLocation() {
        return distanceFromLocation;
    }

    public String getFavorite() {
        return favorite;
    }

    public String getLocationAddress1() {
        return locationAddress1;
    }

    public String getLocationAddress2() {
        return locationAddress2;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public String getLocationLatitude() {
        return locationLatitude;
    }

    public String getLocationLongitude() {
        return locationLongitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationPhone() {
        return locationPhone;
    }

    public String getLocationState() {
        return locationState;
    }

    public String getLocationZip() {
        return locationZip;
    }

    /**
     * Also primitive, so an unset count reads as 0 and an unset rating as 0.0.
     */
    public int getNumRatings() {
        return numRatings;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public String getProviderFirstName() {
        return providerFirstName;
    }

    public String getProviderLastName() {
        return providerLastName;
    }

    public String getProviderPrefix() {
        return providerPrefix;
    }

    public double getRating() {
        return rating;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getSubscriberEmail() {
        return subscriberEmail;
    }

    public int getSubscriberIdx() {
        return subscriberIdx;
    }

    public String getSubscriberName() {
        return subscriberName;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Setters store values as given, including null, with no range checks, so a negative distance
     * or rating is kept as is.
     */
    public void setDistanceFromLocation(double distanceFromLocation) {
        this.distanceFromLocation = distanceFromLocation;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public void setLocationAddress1(String locationAddress1) {
        this.locationAddress1 = locationAddress1;
    }

    public void setLocationAddress2(String locationAddress2) {
        this.locationAddress2 = locationAddress2;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLocationPhone(String locationPhone) {
        this.locationPhone = locationPhone;
    }

    public void setLocationState(String locationState) {
        this.locationState = locationState;
    }

    public void setLocationZip(String locationZip) {
        this.locationZip = locationZip;
    }

    public void setNumRatings(int numRatings) {
        this.numRatings = numRatings;
    }

    public void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    public void setProviderFirstName(String providerFirstName) {
        this.providerFirstName = providerFirstName;
    }

    public void setProviderLastName(String providerLastName) {
        this.providerLastName = providerLastName;
    }

    public void setProviderPrefix(String providerPrefix) {
        this.providerPrefix = providerPrefix;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setSubscriberEmail(String subscriberEmail) {
        this.subscriberEmail = subscriberEmail;
    }

    public void setSubscriberIdx(int subscriberIdx) {
        this.subscriberIdx = subscriberIdx;
    }

    public void setSubscriberName(String subscriberName) {
        this.subscriberName = subscriberName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
