package com.seltalia.patientreach.api;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;
import com.google.a.q;
import com.google.a.r;
import com.google.a.s;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Gson adapter that writes DateTime as ISO-8601 without milliseconds and reads any ISO-8601 form.
 */
public class DateTimeTypeConverter implements k<DateTime>, s<DateTime> {
	private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
	/**
	 * The reader is looser than the writer, so values with or without millis or offset parse
	 * alike.
	 */
	private static final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

	@Override
	public DateTime deserialize(l json, Type typeOfT, j context) throws p {
		// A JSON null or a non-ISO string makes the parser throw, not return null.
		return parser.parseDateTime(json.b());
	}

	@Override
	public l serialize(DateTime date, Type typeOfSrc, r context) {
		return new q(formatter.print(date));
	}
}
