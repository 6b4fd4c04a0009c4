/*
 * Holds one practice location's address, phone and fax numbers, photo name and coordinates, and
 * moves it between Android components as a Parcelable. The private constructor and writeToParcel
 * share one fixed field order, and CREATOR is the only way to rebuild an instance from a parcel.
 * Three methods turn the address parts into strings: a multi-line display form, a space-joined
 * form for geocoding and a one-line street-and-city form. Only latitude and longitude can be
 * changed after construction.
 */
package com.seltalia.patientreach.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltalia.patientreach.Utils.CommonHelpers;

public class Location implements Parcelable {

    private int locationIdx ;
    private int locSubscriberIdx ;
    private String locAddress1;
    private String locAddress2;
    private String locCity;
    private String locState;
    private String locZip;
    private String locationPhoto;
    private String locPhoneNumber;
    private String locFaxNumber;
    private double locLatitude;
    private double locLongitude;

    /**
     * Reads fields in exactly the order writeToParcel writes them: two ints, eight strings, then
     * two doubles. Adding, removing or reordering a field on one side without the other shifts
     * every later value.
     */
    private Location(Parcel in) {

        locationIdx = in.readInt();
        locSubscriberIdx = in.readInt();
        locAddress1 = in.readString();
        locAddress2 = in.readString();
        locCity = in.readString();
        locState = in.readString();
        locZip = in.readString();
        locationPhoto = in.readString();
        locPhoneNumber = in.readString();
        locFaxNumber = in.readString();
        locLatitude = in.readDouble();
        locLongitude = in.readDouble();
    }

    /**
     * Used by the platform to rebuild instances; newArray only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirror of the parcel constructor and must keep its order; flags is ignored, and a null
     * string is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.locationIdx);
        dest.writeInt(this.locSubscriberIdx);
        dest.writeString(this.locAddress1);
        dest.writeString(this.locAddress2);
        dest.writeString(this.locCity);
        dest.writeString(this.locState);
        dest.writeString(this.locZip);
        dest.writeString(this.locationPhoto);
        dest.writeString(this.locPhoneNumber);
        dest.writeString(this.locFaxNumber);
        dest.writeDouble(this.locLatitude);
        dest.writeDouble(this.locLongitude);
    }

    /**
     * Builds a multi-line address, skipping null or empty parts, so a location with only city,
     * state and zip shows "City, ST 12345".
     */
    public String getDisplayAddress() {
        String AddressString = "";

        if (locAddress1 != null && locAddress1.length() > 0) {
            AddressString += locAddress1;
        }

        if (locAddress2 != null && locAddress2.length() > 0) {
            if (AddressString.length() > 0)
                AddressString += "\n" + locAddress2;
            else
                AddressString += locAddress2;
        }

        if (locCity != null && locCity.length() > 0) {
            if (AddressString.length() > 0)
                AddressString += "\n" + locCity;
            else
                AddressString += locCity;
        }

        // State follows city on the same line after a comma; with no city it goes after a comma on
        // the previous line instead, so address1 "12 Main St" and state "IL" give "12 Main St,
        // IL".
        if(locState != null && locState.length() > 0) {
            if (AddressString.length() > 0)
                AddressString += ", " + locState;
            else
                AddressString += locState;
        }

        // With every part but address2, "12 Main St", "Springfield", "IL" and "62701" give "12
        // Main St", a line break, then "Springfield, IL 62701".
        if (locZip != null && locZip.length() > 0) {
            if (AddressString.length() == 0)
                AddressString += locZip;
            else
                AddressString += " " + locZip;
        }

        return AddressString;
    }

    /**
     * Joins the parts with single spaces, checking only for null, so an empty part still adds its
     * separator. All parts present give "12 Main St Suite 4 Springfield IL 62701", and a null
     * locAddress1 leaves a leading space.
     */
    public String getGeocodingAddress () {
        String geocodeString = "";

        if(locAddress1 != null) {
            geocodeString += locAddress1;
        }

        if(locAddress2 != null) {
            geocodeString += " " + locAddress2;
        }

        if(locCity != null) {
            geocodeString += " " + locCity;
        }

        if(locState != null) {
            geocodeString += " " + locState;
        }

        if(locZip != null) {
            geocodeString += " " + locZip;
        }

        return geocodeString;
    }

    public String getLocAddress1 () { return locAddress1; }

    public String getLocAddress2 () { return locAddress2; }

    public String getLocCity () { return locCity; }

    public double getLocLatitude () { return locLatitude; }

    public double getLocLongitude () { return locLongitude; }

    /**
     * Returns the stored number passed through CommonHelpers.formattedPhoneNumber, not the raw
     * value written to the parcel.
     */
    public String getLocPhoneNumber () {
        return CommonHelpers.formattedPhoneNumber(locPhoneNumber);
    }

    public String getLocState () { return locState; }

    public String getLocZip () { return locZip; }

    public int getLocationIdx () { return locationIdx; }

    public String getLocationPhoto () { return locationPhoto; }


    /**
     * Street lines and city only, skipping null parts; a separator is added only when text is
     * already present, so empty strings add nothing either. "12 Main St", "Suite 4" and
     * "Springfield" give "12 Main St Suite 4, Springfield".
     */
    public String getShortAddress() {
        String AddressString = "";

        if (locAddress1 != null) {
            AddressString += locAddress1;
        }

        if (locAddress2 != null) {
            if (AddressString.length() == 0)
                AddressString += locAddress2;
            else
                AddressString += " " + locAddress2;
        }

        if (locCity != null) {
            if (AddressString.length() == 0)
                AddressString += locCity;
            else
                AddressString += ", " + locCity;
        }

        return AddressString;
    }

    /**
     * The coordinates are the only fields with setters, so callers can store a position after the
     * location has been built.
     */
    public void setLocLatitude (double lat) { locLatitude = lat; }

    public void setLocLongitude (double lon) { locLongitude = lon; }

    /**
     * Reading from a freshly obtained empty parcel leaves the ints and doubles at zero; the
     * strings are then set to "" so callers get no nulls. The parcel is then recycled.
     */
    public static Location blankLocation() {
        Parcel empty = Parcel.obtain();
        Location blank = new Location(empty);
        empty.recycle();
        blank.locAddress1 = "";
        blank.locAddress2 = "";
        blank.locCity = "";
        blank.locState = "";
        blank.locZip = "";
        blank.locationPhoto = "";
        blank.locPhoneNumber = "";
        blank.locFaxNumber = "";

        return blank;
    }
}
