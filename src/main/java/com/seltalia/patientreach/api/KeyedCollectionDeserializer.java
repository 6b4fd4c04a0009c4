package com.seltalia.patientreach.api;

import com.google.a.i;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list that the server wraps in an object under one key, e.g. {"entry":[...]} gives the
 * array's items.
 */
public class KeyedCollectionDeserializer<T> implements k<List<T>> {
	private String collectionKey;
	/**
	 * Raw Class, so each element is decoded as this class whatever T is declared as.
	 */
	private Class collectionClass;

	public KeyedCollectionDeserializer(String collectionKey, Class collectionClass) {
		this.collectionKey = collectionKey;
		this.collectionClass = collectionClass;
	}

	@Override
	public List<T> deserialize(l json, Type typeOfT, j context) throws p {
		// Only an object wrapper is accepted; a bare top-level array is rejected here.
		if (!json.h())
			throw new p("Expected top level JSON object while deserializing keyed collection JSON.");
		o jsonObject = json.k();
		// The key must exist and hold an array; an empty array still yields an empty list.
		if (!jsonObject.b(collectionKey) || !jsonObject.c(collectionKey).g())
			throw new p(String.format("Missing collection key '%s' while deserializing keyed collection JSON.", collectionKey));
		i jsonArray = jsonObject.c(collectionKey).l();
		List<T> list = new ArrayList<T>();
		for (l jsonElement : jsonArray)
			list.add(context.a(jsonElement, collectionClass));
		return list;
	}

	/**
	 * Same element loop for callers that already hold the array; the argument shadows the field.
	 */
	public List<T> deserializeArray(i jsonArray, Class collectionClass, j context) {
		List<T> list = new ArrayList<T>();
		for (l jsonElement : jsonArray)
			list.add(context.a(jsonElement, collectionClass));
		return list;
	}
}
