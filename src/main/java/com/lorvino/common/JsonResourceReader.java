/*
 * Reads a raw resource as UTF-8 text in the constructor and lets parse map it to a class with
 * Gson. Lines are joined without their line breaks. A read error is logged, and whatever text was
 * read before it, possibly none, is kept for parse.
 */
package com.lorvino.common;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class JsonResourceReader {

    private static final String logTag = "c";
    private String json;

    public JsonResourceReader(Resources resources, int id) {

        InputStream resourceReader = resources.openRawResource(id);
        Writer writer = new StringWriter();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(resourceReader, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            Log.e(logTag, "Unhandled exception while using JSONResourceReader", e);
        } finally {
            try {
                resourceReader.close();
            } catch (Exception e) {
                Log.e(logTag, "Unhandled exception while using JSONResourceReader", e);
            }
        }

        json = writer.toString();
    }

    /**
     * Creates a fresh Gson on each call and deserializes the text stored by the constructor into
     * an instance of k.
     */
    public <T> T parse(Class<T> k) {
        com.google.gson.Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, k);
    }
}
