/*
 * Account data for an API user that can travel between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the fields in exactly the same
 * order, since a Parcel is read back by position. Both dates are stored as epoch milliseconds,
 * with 0 standing for null. The email and phone lists are created empty and changed in place
 * through the add and removeAll methods.
 */
package com.seltalia.patientreach.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class APIUser implements Parcelable {
    private boolean active;
    private int apiUserIdx;
    private DateTime birthdate;
    private String countryCode;
    private DateTime created;
    /**
     * Starts as an empty list so addEmailAddress works on a fresh object; after unparceling it
     * holds whatever readArrayList returned.
     */
    private List<String> emailAddresses = new ArrayList<>();
    private String firstName;
    private String lastName;
    private String password;
    private List<String> phoneNumbers = new ArrayList<>();
    private String userName;
    private boolean verified;

    public APIUser() {

    }

    /**
     * Reads values in the same order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later value.
     */
    private APIUser(Parcel source) {
        active = source.readInt() != 0;
        apiUserIdx = source.readInt();
        long longDate = source.readLong();
        // 0 is the null marker, so a birthdate exactly at the epoch (1970-01-01T00:00Z) also comes
        // back as null.
        birthdate = (longDate == 0 ? null : new DateTime(longDate));
        countryCode = source.readString();
        longDate = source.readLong();
        created = (longDate == 0 ? null : new DateTime(longDate));
        // A null class loader is passed; the list elements are written as Strings, which Parcel
        // reads without one.
        emailAddresses = source.readArrayList(null);
        firstName = source.readString();
        lastName = source.readString();
        password = source.readString();
        phoneNumbers = source.readArrayList(null);
        userName = source.readString();
        verified = source.readInt() != 0;
    }

    public void addEmailAddress(String address) {
        emailAddresses.add(address);
    }

    public void addPhoneNumber(String number) {
        phoneNumbers.add(number);
    }

    public int describeContents() {
        return 0;
    }

    public int getApiUserIdx() {
        return apiUserIdx;
    }

    public DateTime getBirthdate() {
        return birthdate;
    }

    /**
     * Returns the live list, so changes a caller makes here change this user.
     */
    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Joins first and last name with one space, skipping null or empty parts: "Ana" and "Lee" give
     * "Ana Lee", "Ana" and null give "Ana", and both empty give "".
     */
    public String getFullName() {
        String name = "";
        if (firstName != null && firstName.length() > 0) {
            name = firstName;
        }
        if (lastName != null && lastName.length() > 0) {
            if (name.length() > 0) {
                name = name + " " + lastName;
            } else {
                // Here name is still "", so the result is just lastName with no leading space.
                name = name + lastName;
            }
        }

        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isVerified() {
        return verified;
    }

    public void removeAllEmailAddresses() {
        emailAddresses.clear();
    }

    public void removeAllPhoneNumbers() {
        phoneNumbers.clear();
    }

    public void setBirthdate(DateTime birthdate) {
        this.birthdate = birthdate;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The order here must match the Parcel constructor; a null date is written as 0L.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(apiUserIdx);
        if (birthdate == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(birthdate.getMillis());
        }
        dest.writeString(countryCode);
        if (created == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(created.getMillis());
        }
        dest.writeList(emailAddresses);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(password);
        dest.writeList(phoneNumbers);
        dest.writeString(userName);
        dest.writeInt(verified ? 1 : 0);
    }

    /**
     * Android's Parcelable machinery uses this static CREATOR to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<APIUser> CREATOR = new Parcelable.Creator<APIUser>() {
        public APIUser createFromParcel(Parcel source) {
            return new APIUser(source);
        }

        public APIUser[] newArray(int size) {
            return new APIUser[size];
        }
    };
}
