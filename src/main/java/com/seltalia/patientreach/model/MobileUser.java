/*
 * Carries a signed-in user's names, birthdate, flags and numeric indexes between Android
 * components as a Parcelable. writeToParcel and the parcel constructor share one field order,
 * encoding the birthdate as epoch milliseconds and each boolean as an int. getFullName builds the
 * display name that toString also returns.
 */
package com.seltalia.patientreach.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class MobileUser implements Parcelable {

    private DateTime birthdate;
    private String firstName;
    private int houseIdx;
    private boolean isActive;
    private boolean isAgeOfMajority;
    private String lastName;
    private int subscriberIdx;
    private int userIdx;

    /**
     * Zero in the birthdate slot stands for no birthdate. Any other value becomes a DateTime in
     * the device's default time zone, so the instant survives the parcel but the original zone
     * does not.
     */
    private MobileUser(Parcel in) {
        long millisecondsUTC = in.readLong();
        if(millisecondsUTC == 0)
            this.birthdate = null;
        else
            this.birthdate = new DateTime(millisecondsUTC);

        this.firstName = in.readString();
        this.houseIdx = in.readInt();
        // Any nonzero int reads as true, matching the 1 or 0 that writeToParcel stores.
        this.isActive = in.readInt() != 0;
        this.isAgeOfMajority = in.readInt() != 0;
        this.lastName = in.readString();

        this.subscriberIdx = in.readInt();
        this.userIdx = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(this.birthdate == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(this.birthdate.getMillis());
        }

        dest.writeString(this.firstName);
        dest.writeInt(this.houseIdx);
        dest.writeInt(this.isActive ? 1 : 0);
        dest.writeInt(this.isAgeOfMajority ? 1 : 0);
        dest.writeString(this.lastName);

        dest.writeInt(this.subscriberIdx);
        dest.writeInt(this.userIdx);
    }

    public static final Parcelable.Creator<MobileUser> CREATOR = new Parcelable.Creator<MobileUser>() {
        @Override
        public MobileUser createFromParcel(Parcel source) {
            return new MobileUser(source);
        }

        @Override
        public MobileUser[] newArray(int size) {
            return new MobileUser[size];
        }
    };

    /**
     * Joins first and last name with one space only when both are non-empty: "Ann" and "Lee" give
     * "Ann Lee", a missing first name gives "Lee", and neither gives an empty string.
     */
    public String getFullName() {
        String fullName = "";

        if (firstName != null && firstName.length() > 0)
            fullName += firstName;

        if (lastName != null && lastName.length() > 0) {
            if (fullName.length() > 0)
                fullName += " " + lastName;
            else
                fullName += lastName;
        }

        return fullName;
    }

    public int getSubscriberIdx() {
        return subscriberIdx;
    }

    public int getUserIdx() {
        return userIdx;
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
