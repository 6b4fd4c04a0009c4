/*
 * Holds a practice's settings and passes them between Android components as a Parcelable. The
 * private Parcel constructor, reached through CREATOR, reads values in exactly the order
 * writeToParcel writes them, so any field that is added, removed or moved must change in both
 * methods together. Payment behaviour is derived from supportedPaymentMethods:
 * preferredPaymentMethod ranks the methods, getAmExEnabled builds on that ranking, allowPayments
 * checks credentials, and usesPaymentFeatures combines it with the details flag. getUrl and
 * getRecommendedLocation return normalized or fallback values rather than the raw fields.
 */
package com.seltalia.patientreach.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Subscriber implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild a Subscriber from the data that writeToParcel
     * produced, and newArray to size arrays of it.
     */
    public static final Parcelable.Creator<Subscriber> CREATOR = new Parcelable.Creator<Subscriber>() {
        public Subscriber createFromParcel(Parcel in) {
            return new Subscriber(in);
        }

        public Subscriber[] newArray(int size) {
            return new Subscriber[size];
        }
    };
    /**
     * These names are matched with equals against entries of supportedPaymentMethods, so the
     * entries must use the same spelling and case.
     */
    public static final String kPaymentMethodCardConnect = "CardConnect";
    public static final String kPaymentMethodPlugAndPay = "Plug and Pay";
    public static final String kPaymentMethodManual = "Manual";
    private boolean amexEnabled;
    private double apptConfOffset;
    private String billingReceiptEmail;
    private String emailAddress;
    private String facebookID;
    private List<Location> locations;
    private double latitude;
    private double longitude;
    private List<String> supportedPaymentMethods;
    private String practiceName;
    private boolean prmEnabled;
    private String publisherName;
    private String remotePassword;
    private boolean secureMsgsEnabled;
    private int recommendedLocation;
    private int recommendedProvider;
    private List<Provider> providers;
    private boolean paymentDetailsEnabled;
    private boolean onlineSchedulingEnabled;
    private List<SecureFile> patientSecureDocuments;
    private List<SecureFile> publicSecureDocuments;
    private String subFirstName;
    private String subLastName;
    private int subscriberIdx;
    private String themeColor;
    private String timeZoneID;
    private String title;
    private String twitterHandle;
    private String url;

    /**
     * Booleans arrive as ints, with nonzero meaning true, matching the 1 or 0 that writeToParcel
     * writes.
     */
    private Subscriber(Parcel in) {
        providers = new ArrayList<>();
        locations = new ArrayList<>();
        supportedPaymentMethods = new ArrayList<>();
        publicSecureDocuments = new ArrayList<>();
        patientSecureDocuments = new ArrayList<>();

        this.subscriberIdx = in.readInt();
        this.secureMsgsEnabled = in.readInt() != 0;
        this.emailAddress = in.readString();
        this.practiceName = in.readString();
        this.title = in.readString();
        this.subFirstName = in.readString();
        this.subLastName = in.readString();
        this.url = in.readString();
        this.themeColor = in.readString();
        this.billingReceiptEmail = in.readString();
        this.remotePassword = in.readString();
        this.publisherName = in.readString();
        this.twitterHandle = in.readString();
        this.facebookID = in.readString();
        this.timeZoneID = in.readString();
        this.recommendedProvider = in.readInt();
        this.recommendedLocation = in.readInt();
        // The list reads replace the empty lists made above.
        this.providers = in.readArrayList(null);
        this.locations = in.readArrayList(null);
        // These doubles and flags come after the two lists because writeToParcel writes them in
        // that position; reading them any earlier would shift every later value.
        this.apptConfOffset = in.readDouble();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.amexEnabled = in.readInt() != 0;
        this.paymentDetailsEnabled = in.readInt() != 0;
        this.onlineSchedulingEnabled = in.readInt() != 0;
        this.prmEnabled = in.readInt() != 0;
        this.supportedPaymentMethods = in.readArrayList(null);
        this.publicSecureDocuments = in.readArrayList(null);
        this.patientSecureDocuments = in.readArrayList(null);
    }

    /**
     * Requires prmEnabled and a non-null method list. The result becomes true as soon as one
     * usable method appears, and later entries cannot turn it off. CardConnect alone is enough,
     * Plug and Pay counts only with a non-empty remotePassword and publisherName, and Manual or
     * unknown names never count. Example: ["Manual", "Plug and Pay"] with publisherName "" gives
     * false.
     */
    public boolean allowPayments() {
        if (this.prmEnabled && supportedPaymentMethods != null) {
            boolean allowPayments = false;
            for (String method : supportedPaymentMethods) {
                if (method.equals(kPaymentMethodPlugAndPay)) {
                    if (remotePassword != null && remotePassword.length() > 0 && publisherName != null && publisherName.length() > 0) {
                        allowPayments = true;
                    }
                } else if (method.equals(kPaymentMethodCardConnect)) {
                    allowPayments = true;
                }

            }
            return allowPayments;

        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CardConnect wins in preferredPaymentMethod, so when both methods are listed amexEnabled is
     * ignored and the result is true. Plug and Pay alone needs amexEnabled, and Manual gives
     * false.
     */
    public boolean getAmExEnabled() {
        boolean cardConnect = this.preferredPaymentMethod().equals(Subscriber.kPaymentMethodCardConnect);
        boolean plugAndPay = this.preferredPaymentMethod().equals(Subscriber.kPaymentMethodPlugAndPay);

        if (cardConnect || (plugAndPay && amexEnabled)) {
            return true;
        }

        return false;
    }

    public double getApptConfOffset() {
        return apptConfOffset;
    }

    public String getBillingReceiptEmail() {
        return billingReceiptEmail;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFacebookID() {
        return facebookID;
    }

    /**
     * Returns the first location whose index matches, and falls back to Location.blankLocation()
     * when none does. The loop reads locations directly, so that list must be non-null.
     */
    public Location getLocationWithIdx(int idx) {
        Location location = null;
        for (Location currentLocation : locations) {
            if (currentLocation.getLocationIdx() == idx) {
                location = currentLocation;
                break;
            }
        }
        if (location == null) {
            return Location.blankLocation();
        } else {
            return location;
        }
    }

    public List<SecureFile> getPatientSecureDocuments() {
        return this.patientSecureDocuments;
    }

    public String getPracticeName() {
        return practiceName;
    }

    public List<SecureFile> getPublicSecureDocuments() {
        return this.publicSecureDocuments;
    }

    public String getPublisherName() {
        return publisherName;
    }

    /**
     * When the stored index resolves to a location with index 0 and locations is non-empty, the
     * first location's index is written back into recommendedLocation. This getter therefore
     * changes state, and later calls find that location and keep it. Example: with locations
     * indexed 3 and 5 and a lookup yielding index 0, the field becomes 3 and 3 is returned.
     */
    public int getRecommendedLocation() {
        Location location = this.getLocationWithIdx(recommendedLocation);

        if ((location == null || location.getLocationIdx() == 0) && (locations != null && !locations.isEmpty())) {
            recommendedLocation = locations.get(0).getLocationIdx();
        }

        return recommendedLocation;
    }

    public String getRemotePassword() {
        return remotePassword;
    }

    public int getSubscriberIdx() {
        return subscriberIdx;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public String getTimeZoneID() {
        return timeZoneID;
    }

    public String getTitle() {
        return title;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public String getUrl() {
        if (url == null || url.trim().length() == 0) {
            return "";
        }

        if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")) {
            return "http://" + url.trim();
        }

        return url.trim();
    }

    public boolean isOnlineSchedulingEnabled() {
        return onlineSchedulingEnabled;
    }

    public boolean isPaymentDetailsEnabled() {
        return paymentDetailsEnabled;
    }

    public boolean isPrmEnabled() {
        return prmEnabled;
    }

    public boolean isSecureMsgsEnabled() {
        return secureMsgsEnabled;
    }

    /**
     * Ranks CardConnect over Plug and Pay and falls back to Manual, whatever the list order.
     * supportedPaymentMethods must be non-null here, because contains is called on it directly.
     */
    public String preferredPaymentMethod() {
        if (supportedPaymentMethods.contains(Subscriber.kPaymentMethodCardConnect)) {
            return Subscriber.kPaymentMethodCardConnect;
        } else if (supportedPaymentMethods.contains(Subscriber.kPaymentMethodPlugAndPay)) {
            return Subscriber.kPaymentMethodPlugAndPay;
        } else {
            return Subscriber.kPaymentMethodManual;
        }
    }

    public void setPaymentDetailsEnabled(boolean paymentDetailsEnabled) {
        this.paymentDetailsEnabled = paymentDetailsEnabled;
    }

    public void setPrmEnabled(boolean prmEnabled) {
        this.prmEnabled = prmEnabled;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public void setRemotePassword(String remotePassword) {
        this.remotePassword = remotePassword;
    }

    public void setSecureMsgsEnabled(boolean secureMsgsEnabled) {
        this.secureMsgsEnabled = secureMsgsEnabled;
    }

    /**
     * True when the details flag is set or when allowPayments finds a usable method; a subscriber
     * with PRM off can still return true through the details flag alone.
     */
    public boolean usesPaymentFeatures() {
        return (isPaymentDetailsEnabled() || allowPayments());
    }

    /**
     * This write order is the format that the private constructor reads back. Booleans go out as 1
     * or 0, and lists go out through writeList.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subscriberIdx);
        dest.writeInt(secureMsgsEnabled ? 1 : 0);
        dest.writeString(emailAddress);
        dest.writeString(practiceName);
        dest.writeString(title);
        dest.writeString(subFirstName);
        dest.writeString(subLastName);
        dest.writeString(url);
        dest.writeString(themeColor);
        dest.writeString(billingReceiptEmail);
        dest.writeString(remotePassword);
        dest.writeString(publisherName);
        dest.writeString(twitterHandle);
        dest.writeString(facebookID);
        dest.writeString(timeZoneID);
        dest.writeInt(recommendedProvider);
        dest.writeInt(recommendedLocation);

        dest.writeList(providers);
        dest.writeList(locations);
        dest.writeDouble(apptConfOffset);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(amexEnabled ? 1 : 0);
        dest.writeInt(paymentDetailsEnabled ? 1 : 0);
        dest.writeInt(onlineSchedulingEnabled ? 1 : 0);
        dest.writeInt(prmEnabled ? 1 : 0);
        dest.writeList(supportedPaymentMethods);
        dest.writeList(publicSecureDocuments);
        dest.writeList(patientSecureDocuments);
    }
}
