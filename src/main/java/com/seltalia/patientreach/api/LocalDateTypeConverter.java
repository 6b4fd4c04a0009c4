package com.seltalia.patientreach.api;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;
import com.google.a.q;
import com.google.a.r;
import com.google.a.s;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

/**
 * Gson adapter for LocalDate using its plain ISO string form, e.g. 2020-01-31.
 */
public class LocalDateTypeConverter implements k<LocalDate>, s<LocalDate> {
	@Override
	public LocalDate deserialize(l json, Type typeOfT, j context) throws p {
		// A value carrying a time part is accepted by LocalDate's parser, which keeps only the
		// date.
		return new LocalDate(json.b());
	}

	@Override
	public l serialize(LocalDate date, Type typeOfSrc, r context) {
		return new q(date.toString());
	}
}
