/*
 * Parses a Summary holding two identical practices except for prmEnabled and checks that the
 * disabled one comes back with secure messaging and payment details off and its publisher
 * credentials emptied, while the enabled one keeps them.
 */
package com.seltalia.patientreach.model;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;

public class SummaryTest {
    @Test
    public void practicesWithoutPrmLoseMessagingAndPayments() {
        String practice = "'secureMsgsEnabled':true,'paymentDetailsEnabled':true,'publisherName':'pub','remotePassword':'pw'";
        List<Subscriber> subscribers = new Gson().fromJson("{'allSubscribers':[{'prmEnabled':true," + practice + "},{'prmEnabled':false,"
            + practice + "}]}", Summary.class).getSubscribers();
        assertTrue(subscribers.get(0).isSecureMsgsEnabled());
        assertTrue(subscribers.get(0).isPaymentDetailsEnabled());
        assertEquals("pub", subscribers.get(0).getPublisherName());
        Subscriber off = subscribers.get(1);
        assertFalse(off.isSecureMsgsEnabled());
        assertFalse(off.isPaymentDetailsEnabled());
        // The cleared credentials are empty strings, not null.
        assertEquals("", off.getPublisherName());
        assertEquals("", off.getRemotePassword());
    }
}
