package com.seltalia.patientreach.model;

import com.seltalia.patientreach.RequestWorkflow.Identifiable;
import com.seltalia.patientreach.RequestWorkflow.Identifier;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A location offered by online scheduling; its id is the PRM locationIdx.
 */
public class OnlineSchedulingLocation implements Identifiable {

    private int id;
    private String name;
    private String image;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String timezone;

    private transient Identifier identifier = null;

    public int getId() { return id; }

    @Override
    public Identifier getIdentifier() {
        // Cached after the first call; an id of 0 maps to Identifier.none().
        if (identifier == null)
            identifier = id == 0 ? Identifier.none() : new Identifier(id);
        return identifier;
    }

    public String getName() { return name; }

    public String getTimezone() { return timezone; }

    /**
     * Same rules as OnlineSchedulingProvider.getImage: null gives "", "http" values are kept,
     * anything else is resolved against the online scheduling scheme and host.
     */
    public String getImage() {
        if (image == null)
            return "";
        else if (image.contains("http"))
            return image;

        URI uri = URI.create(PatientReachAPI.getInstance().getBaseOnlineSchedulingURL());
        try {
            return new URI(uri.getScheme(), uri.getAuthority(), image, "", "").toString();
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * "line1, line2", skipping empty lines.
     */
    public String getCombinedAddressLines() {
        return join(", ", address1, address2);
    }

    public String getCityState() {
        return join(", ", city, state);
    }

    /**
     * "line1, line2, City, ST 12345" on one line.
     */
    public String getCompactFullAddress() {
        return join(" ", join(", ", getCombinedAddressLines(), getCityState()), zip);
    }

    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (builder.length() > 0)
                    builder.append(separator);
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
