/*
 * An insurance card's data, including image URLs, sizes, an active flag and the subscriber indexes
 * it is shared with, passed between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor must keep the same field order, and dates travel as epoch
 * milliseconds with 0 meaning null. The static ratios let views draw a card from its height alone:
 * width = height × aspectRatio and corner radius = height / heightToCornerRatio, so a height of
 * 200 gives a width of about 317 and a radius of about 11.8.
 */
package com.seltalia.patientreach.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class InsuranceCard implements Parcelable {
    private int userInsuranceCardIdx;
    private int portalMsgIdx;
    private int apiUserIdx;
    private DateTime createDate;
    private DateTime activationDate;
    private String frontImageUrl;
    private String backImageUrl;
    private int frontFileSize;
    private int backFileSize;
    private boolean isActive;
    private ArrayList<Integer> subscriberIdxs;

    // Height to card corner radius ratio
    public static double heightToCornerRatio = 16.974842767295595;
    // Card width to height ratio
    public static double aspectRatio = 1.585772508336421;

    /**
     * A new card has index -1, both dates set to the moment of construction, the active flag on
     * and an empty sharing list.
     */
    public InsuranceCard() {
        userInsuranceCardIdx = -1;
        portalMsgIdx = 0;
        apiUserIdx = 0;
        createDate = new DateTime();
        activationDate = new DateTime();
        frontImageUrl = null;
        backImageUrl = null;
        frontFileSize = 0;
        backFileSize = 0;
        isActive = true;
        subscriberIdxs = new ArrayList<>();
    }

    /**
     * Reads values in writeToParcel's order; an epoch-0 date comes back as null, even though the
     * public constructor never leaves a date null.
     */
    private InsuranceCard(Parcel source) {
        userInsuranceCardIdx = source.readInt();
        portalMsgIdx = source.readInt();
        apiUserIdx = source.readInt();
        long longDate = source.readLong();
        createDate = (longDate == 0 ? null : new DateTime(longDate));
        longDate = source.readLong();
        activationDate = (longDate == 0 ? null : new DateTime(longDate));
        frontImageUrl = source.readString();
        backImageUrl = source.readString();
        frontFileSize = source.readInt();
        backFileSize = source.readInt();
        isActive = source.readInt() != 0;
        // readArrayList returns null when a null list was written, so subscriberIdxs can be null
        // after unparceling.
        subscriberIdxs = source.readArrayList(null);
    }

    /**
     * Creates the list on first use because it may be null, for example after unparceling a card
     * written with a null list.
     */
    public void addSharedSubscriberIdx(int subscriberIdx) {
        if (null == subscriberIdxs) {
            subscriberIdxs = new ArrayList<>();
        }
        subscriberIdxs.add(subscriberIdx);
    }

    public int describeContents() {
        return 0;
    }

    public String getBackImageUrl() {
        return backImageUrl;
    }

    public String getFrontImageUrl() {
        return frontImageUrl;
    }

    /**
     * May return null, as noted above; otherwise it returns the live list, so edits made here
     * change the card.
     */
    public ArrayList<Integer> getSubscriberIdxs() {
        return subscriberIdxs;
    }

    public int getUserInsuranceCardIdx() {
        return userInsuranceCardIdx;
    }

    public void setBackImageUrl(String backImageUrl) {
        this.backImageUrl = backImageUrl;
    }

    public void setFrontImageUrl(String frontImageUrl) {
        this.frontImageUrl = frontImageUrl;
    }

    /**
     * Field order must match the Parcel constructor; null dates are written as 0L.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userInsuranceCardIdx);
        dest.writeInt(portalMsgIdx);
        dest.writeInt(apiUserIdx);
        if (createDate == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(createDate.getMillis());
        }
        if (activationDate == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(activationDate.getMillis());
        }
        dest.writeString(frontImageUrl);
        dest.writeString(backImageUrl);
        dest.writeInt(frontFileSize);
        dest.writeInt(backFileSize);
        dest.writeInt(isActive ? 1 : 0);
        dest.writeList(subscriberIdxs);
    }

    /**
     * Android uses this CREATOR to rebuild cards and card arrays from a Parcel.
     */
    public static final Creator<InsuranceCard> CREATOR = new Creator<InsuranceCard>() {
        public InsuranceCard createFromParcel(Parcel source) {
            return new InsuranceCard(source);
        }

        public InsuranceCard[] newArray(int size) {
            return new InsuranceCard[size];
        }
    };
}
