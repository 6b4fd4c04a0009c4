/*
 * Describes a schedulable provider by numeric id, name and image path, giving an Identifier from
 * the id and an absolute image address from the path.
 */
package com.seltalia.patientreach.model;

import com.seltalia.patientreach.RequestWorkflow.Identifiable;
import com.seltalia.patientreach.RequestWorkflow.Identifier;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.net.URI;
import java.net.URISyntaxException;

public class OnlineSchedulingProvider implements Identifiable {

    private int id;
    private String image;
    private String name;

    private Identifier identifier = null;

    public int getId() { return id; }

    @Override
    public Identifier getIdentifier() {
        if(identifier == null) {
            // An id of 0 maps to Identifier.none(); the result is cached, so a later setId leaves
            // it unchanged.
            if(id == 0) {
                identifier = Identifier.none();
            } else {
                identifier = new Identifier(id);
            }
        }

        return identifier;
    }

    public String getImage() {
        // A null image gives an empty string, and any value containing "http" is returned
        // unchanged as already absolute.
        if(image == null)
            return "";
        else if(image.contains("http"))
            return image;

        URI uri = URI.create(PatientReachAPI.getInstance().getBaseOnlineSchedulingURL());
        String absoluteURL = "";
        try {
            absoluteURL = new URI(uri.getScheme(),
                    uri.getAuthority(),
                    image.startsWith("/") ? image : "/" + image,
                    null,
                    null).toString();
        } catch (URISyntaxException e) {
        }

        return absoluteURL;
    }

    public String getName() { return name; }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }
}
