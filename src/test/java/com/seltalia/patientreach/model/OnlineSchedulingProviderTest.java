/*
 * Checks OnlineSchedulingProvider.getImage: an empty string when unset, an absolute URL returned
 * unchanged, and a bare path resolved against the scheduling URL's scheme and host.
 */
package com.seltalia.patientreach.model;

import static org.junit.Assert.*;

import com.seltalia.patientreach.api.PatientReachAPI;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineSchedulingProviderTest {
    @Test
    public void imagePathsResolveAgainstTheSchedulingHost() {
        OnlineSchedulingProvider provider = new OnlineSchedulingProvider();
        assertEquals("", provider.getImage());
        provider.setImage("https://cdn.example/p.png");
        assertEquals("https://cdn.example/p.png", provider.getImage());
        provider.setImage("/prm/download/7");
        URI scheduling = URI.create(PatientReachAPI.getInstance().getBaseOnlineSchedulingURL());
        URI image = URI.create(provider.getImage());
        // Only the scheme, authority and path are compared, so a query string on the result does
        // not affect the check.
        assertEquals(scheduling.getScheme() + "://" + scheduling.getAuthority() + "/prm/download/7",
            image.getScheme() + "://" + image.getAuthority() + image.getPath());
    }
}
