/*
 * Maps Joda LocalDate to and from a JSON string: reading parses the text as an ISO local date, and
 * writing uses toString, which gives the yyyy-MM-dd form.
 */
package com.seltalia.patientreach.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

public class LocalDateTypeConverter implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {
	@Override
	public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Text that Joda can't parse as a date raises its IllegalArgumentException rather than a
		// JsonParseException.
		return new LocalDate(json.getAsString());
	}

	@Override
	public JsonElement serialize(LocalDate date, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(date.toString());
	}
}
