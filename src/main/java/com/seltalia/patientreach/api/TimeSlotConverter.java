/*
 * Gson adapter for appointment time slots. Reading parses only the ISO-8601 "time" field into a
 * Joda DateTime and stores the whole JSON element beside it. Writing returns that stored element,
 * so fields the model does not hold survive a round trip.
 */
package com.seltalia.patientreach.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.seltalia.patientreach.model.AppointmentTimeSlot;

import java.lang.reflect.Type;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeSlotConverter implements JsonDeserializer<AppointmentTimeSlot>, JsonSerializer<AppointmentTimeSlot> {

    /**
     * Joda formatters are immutable, so one parser can serve every call.
     */
    DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

    @Override
    public AppointmentTimeSlot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Gson throws IllegalStateException here if the element is not a JSON object.
        JsonObject jsonObj = json.getAsJsonObject();
        AppointmentTimeSlot timeSlot = new AppointmentTimeSlot();

        JsonElement timeElement = jsonObj.get("time");
        // If "time" is absent, jsonObj.get returns no element and this line throws.
        timeSlot.setTime(parser.parseDateTime(timeElement.getAsString()));
        timeSlot.setRaw(json);
        return timeSlot;
    }

    @Override
    public JsonElement serialize(AppointmentTimeSlot src, Type typeOfSrc, JsonSerializationContext context) {
        // Output ignores the parsed time, so a later setTime does not change what is written.
        return src.getRaw();
    }

}
