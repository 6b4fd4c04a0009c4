/*
 * Four private fields are filled through setters before the object is sent. Only userName has a
 * getter, so the password, key and birth date cannot be read back through this class.
 */
package com.seltalia.patientreach.model;

import org.joda.time.LocalDate;

/**
 * Body of the password change and password reset requests.
 */
public class Password {
    private String userName;
    private String password;
    private String passwordKey;
    private LocalDate birthdate;

    public String getUserName() {
        return userName;
    }

    public void setBirthdate(LocalDate birthdate) {
        this.birthdate = birthdate;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
