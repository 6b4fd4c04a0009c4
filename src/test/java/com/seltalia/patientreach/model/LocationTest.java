/*
 * Checks Location's display address, short address and phone text, using instances parsed by Gson
 * with only the listed fields set.
 */
package com.seltalia.patientreach.model;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import org.junit.Test;

public class LocationTest {
    @Test
    public void addressAndPhoneFormatting() {
        Location full = location("'locAddress1':'100 Main Street','locAddress2':'Suite 200','locCity':'Springfield','locState':'IL',"
            + "'locZip':'62701','locPhoneNumber':'555-555-0100'");
        // The street lines each go on their own line, followed by "city, state zip".
        assertEquals("100 Main Street\nSuite 200\nSpringfield, IL 62701", full.getDisplayAddress());
        // The street lines are joined by a space, followed by ", city".
        assertEquals("100 Main Street Suite 200, Springfield", full.getShortAddress());
        // A ten-digit number is regrouped with its area code in parentheses, while the four-digit
        // number below is returned unchanged.
        assertEquals("(555) 555-0100", full.getLocPhoneNumber());
        Location noStreet = location("'locAddress2':'','locCity':'Springfield','locState':'IL','locZip':'62701','locPhoneNumber':'0100'");
        // With no first street line and an empty second one, the short form is just the city and
        // the display form skips the empty lines.
        assertEquals("Springfield", noStreet.getShortAddress());
        assertEquals("Springfield, IL 62701", noStreet.getDisplayAddress());
        assertEquals("0100", noStreet.getLocPhoneNumber());
        // With only a zip, the display address is the zip alone, with no comma.
        assertEquals("62701", location("'locZip':'62701'").getDisplayAddress());
    }

    private static Location location(String fields) {
        return new Gson().fromJson("{" + fields + "}", Location.class);
    }
}
