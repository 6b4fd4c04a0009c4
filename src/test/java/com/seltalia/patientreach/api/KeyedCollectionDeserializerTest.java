/*
 * Checks that KeyedCollectionDeserializer builds a ParticipantEntry list from the array under the
 * "entry" key and rejects any other shape.
 */
package com.seltalia.patientreach.api;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.seltalia.patientreach.model.ParticipantEntry;

import java.lang.reflect.Type;
import java.util.List;

import org.junit.Test;

public class KeyedCollectionDeserializerTest {
    /**
     * The anonymous TypeToken subclass keeps the generic List<ParticipantEntry> type, and the
     * deserializer is registered for exactly that type.
     */
    private final Type type = new TypeToken<List<ParticipantEntry>>() {}.getType();
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(type, new KeyedCollectionDeserializer<ParticipantEntry>("entry", ParticipantEntry.class)).create();

    @Test
    public void readsOnlyTheListUnderItsKey() {
        List<ParticipantEntry> list = gson.fromJson("{\"entry\":[{\"key\":501,\"value\":\"Ann Lee\"}]}", type);
        assertEquals(501, list.get(0).getKey());
        assertEquals("Ann Lee", list.get(0).getValue());
        assertTrue(gson.<List<ParticipantEntry>>fromJson("{\"entry\":[]}", type).isEmpty());
        // The three bad inputs are a bare array, the wrong key, and the right key holding an
        // object; each must throw, and fail(bad) names the input that was wrongly accepted.
        for (String bad : new String[]{"[{\"key\":501}]", "{\"entries\":[]}", "{\"entry\":{}}"}) {
            try {
                gson.fromJson(bad, type);
                fail(bad);
            } catch (JsonParseException expected) {
            }
        }
    }
}
