/*
 * Names an appointment type by code and display name and supplies an Identifier derived from the
 * code.
 */
package com.seltalia.patientreach.model;

import com.seltalia.patientreach.RequestWorkflow.Identifiable;
import com.seltalia.patientreach.RequestWorkflow.Identifier;

public class OnlineSchedulingAppointmentType implements Identifiable {

    private String code;
    private String name;
    private Identifier identifier = null;
    public String getCode() { return code;}

    @Override
    public Identifier getIdentifier() {
        // Built once and cached: a null or empty code gives Identifier.none(), any other code is
        // wrapped, and a later setCode does not change the cached value.
        if(identifier == null) {
            if(code == null || code.isEmpty()) {
                identifier = Identifier.none();
            } else {
                identifier = new Identifier(code);
            }
        }

        return identifier;
    }
    public String getName() { return name; }

    public void setCode(String code) { this.code = code; }
    public void setName(String name) { this.name = name; }
}
