package com.seltalia.patientreach.api;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;
import com.google.a.r;
import com.google.a.s;
import com.seltalia.patientreach.model.AppointmentTimeSlot;

import java.lang.reflect.Type;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * This Gson adapter reads only the "time" field into a parsed DateTime. It keeps the whole JSON
 * element so serialization can round-trip it unchanged.
 */
public class TimeSlotConverter implements k<AppointmentTimeSlot>, s<AppointmentTimeSlot> {

    /**
     * This formatter accepts the ISO 8601 date-time forms that ISODateTimeFormat.dateTimeParser
     * supports.
     */
    DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

    @Override
    public AppointmentTimeSlot deserialize(l json, Type typeOfT, j context) throws p {

        o jsonObj = json.k();
        AppointmentTimeSlot obj = new AppointmentTimeSlot();

        l e = jsonObj.c("time");
        // If "time" is absent, jsonObj.c returns no element and this line throws.
        obj.setTime(parser.parseDateTime(e.b()));
        obj.setRaw(json);
        return obj;
    }

    @Override
    public l serialize(AppointmentTimeSlot src, Type typeOfSrc, r context) {
        // This re-emits the stored JSON, so edits made to the parsed time are not serialized.
        return src.getRaw();
    }

}
