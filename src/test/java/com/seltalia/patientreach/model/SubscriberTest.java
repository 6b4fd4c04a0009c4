/*
 * Builds Subscriber objects straight from JSON fragments with Gson and checks the rules that
 * derive a subscriber's payment options (preferred method, whether payments and AmEx are allowed)
 * and how its website URL is normalised.
 */
package com.seltalia.patientreach.model;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import org.junit.Test;

public class SubscriberTest {
    @Test
    public void paymentMethodChoice() {
        // With CardConnect among the methods it is preferred over Plug and Pay, and payments and
        // AmEx come out enabled even though amexEnabled is not set.
        Subscriber both = subscriber("'prmEnabled':true,'supportedPaymentMethods':['Plug and Pay','CardConnect']");
        assertEquals(Subscriber.kPaymentMethodCardConnect, both.preferredPaymentMethod());
        assertTrue(both.allowPayments());
        assertTrue(both.getAmExEnabled());
        // Plug and Pay alone with only a publisher name still refuses payments; it takes both
        // publisherName and remotePassword, and AmEx then follows amexEnabled.
        Subscriber plugAndPay = subscriber("'prmEnabled':true,'supportedPaymentMethods':['Plug and Pay'],'publisherName':'pub'");
        assertEquals(Subscriber.kPaymentMethodPlugAndPay, plugAndPay.preferredPaymentMethod());
        assertFalse(plugAndPay.allowPayments());
        assertFalse(plugAndPay.getAmExEnabled());
        plugAndPay = subscriber("'prmEnabled':true,'supportedPaymentMethods':['Plug and Pay'],'publisherName':'pub','remotePassword':'pw','amexEnabled':true");
        assertTrue(plugAndPay.allowPayments());
        assertTrue(plugAndPay.getAmExEnabled());
        // A Manual practice never takes payments in the app, and amexEnabled true does not change
        // that.
        Subscriber manual = subscriber("'prmEnabled':true,'supportedPaymentMethods':['Manual'],'amexEnabled':true");
        assertEquals(Subscriber.kPaymentMethodManual, manual.preferredPaymentMethod());
        assertFalse(manual.allowPayments());
        assertFalse(manual.getAmExEnabled());
        // prmEnabled false turns payments off even when CardConnect is listed.
        assertFalse(subscriber("'prmEnabled':false,'supportedPaymentMethods':['CardConnect']").allowPayments());
    }

    @Test
    public void websiteGetsAScheme() {
        assertEquals("", subscriber("'url':' '").getUrl());
        assertEquals("http://riverside.example", subscriber("'url':' riverside.example '").getUrl());
        assertEquals("https://riverside.example", subscriber("'url':'https://riverside.example'").getUrl());
    }

    /**
     * Gson's default reader accepts single-quoted names and strings, which is why the fragments
     * use ' and need no escaping.
     */
    private static Subscriber subscriber(String fields) {
        return new Gson().fromJson("{" + fields + "}", Subscriber.class);
    }
}
