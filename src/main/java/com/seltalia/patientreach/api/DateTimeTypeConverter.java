/*
 * Converts Joda DateTime values to and from JSON strings for Gson. Writing always uses the ISO
 * date-time form without milliseconds, yyyy-MM-dd'T'HH:mm:ssZZ. Reading goes through the broader
 * ISO parser, so a write followed by a read drops any milliseconds.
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

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeTypeConverter implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {
	private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
	private static final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

	@Override
	public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// An offset in the text fixes the instant, but the DateTime returned is in the default
		// time zone.
		return parser.parseDateTime(json.getAsString());
	}

	@Override
	public JsonElement serialize(DateTime date, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(formatter.print(date));
	}
}
