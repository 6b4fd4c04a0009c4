/*
 * Gson deserializer that turns a JSON object holding a named array, such as {"appointment": [ ...
 * ]}, into a List of the configured element class. PatientReachAPI registers one instance per list
 * type, giving the key and the class. Gson then calls deserialize whenever that list type is read,
 * and hands each element back to the context.
 */
package com.seltalia.patientreach.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class KeyedCollectionDeserializer<T> implements JsonDeserializer<List<T>> {
	private String collectionKey;
	private Class collectionClass;

	public KeyedCollectionDeserializer(String collectionKey, Class collectionClass) {
		this.collectionKey = collectionKey;
		this.collectionClass = collectionClass;
	}

	@Override
	public List<T> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (!json.isJsonObject())
			throw new JsonParseException("Expected top level JSON object while deserializing keyed collection JSON.");
		JsonObject jsonObject = json.getAsJsonObject();
		// A missing key and a non-array value both end here with JsonParseException; an empty
		// array gives an empty list.
		if (!jsonObject.has(collectionKey) || !jsonObject.get(collectionKey).isJsonArray())
			throw new JsonParseException(String.format("Missing collection key '%s' while deserializing keyed collection JSON.", collectionKey));
		JsonArray jsonArray = jsonObject.get(collectionKey).getAsJsonArray();
		List<T> list = new ArrayList<T>();
		for (JsonElement jsonElement : jsonArray)
			list.add(context.deserialize(jsonElement, collectionClass));
		return list;
	}

	/**
	 * Reads a bare array with the class passed in, which shadows the field; no key is checked.
	 */
	public List<T> deserializeArray(JsonArray jsonArray, Class collectionClass, JsonDeserializationContext context) {
		List<T> list = new ArrayList<T>();
		for (JsonElement jsonElement : jsonArray)
			list.add(context.deserialize(jsonElement, collectionClass));
		return list;
	}
}
