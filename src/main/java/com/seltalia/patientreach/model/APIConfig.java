/*
 * Data holder for one configuration URL, exposed only through a getter.
 */
package com.seltalia.patientreach.model;

public class APIConfig {
    private String cardConnectUrl;

    public String getCardConnectUrl() {
        return cardConnectUrl;
    }
}
