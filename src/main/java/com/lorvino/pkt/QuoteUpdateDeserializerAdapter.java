/*
 * Gson deserializer for QuoteUpdate that accepts only JSON objects and maps them with a separate
 * Gson reading only @Expose fields.
 */
package com.lorvino.pkt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lorvino.pkt.mqtt.response.QuoteUpdate;

import java.lang.reflect.Type;

public class QuoteUpdateDeserializerAdapter implements JsonDeserializer<QuoteUpdate> {
    /**
     * Built without this adapter registered, so fromJson here cannot loop back into deserialize.
     */
    Gson m_Gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public QuoteUpdate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Arrays and primitives become a null QuoteUpdate instead of a parse error.
        if (!json.isJsonObject()) {
            return null;
        }

        return m_Gson.fromJson( json, typeOfT );
    }
}
