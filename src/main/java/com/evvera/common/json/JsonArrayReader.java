/*
 * Parses the text once in the constructor and turns the org.json library's unchecked errors into
 * the checked JsonParseException.
 */
package com.evvera.common.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the elements of a JSON array given as text.
 */
public class JsonArrayReader {
    private final JSONArray array;

    public JsonArrayReader(String json) throws JsonParseException {
        try {
            array = new JSONArray(json);
        } catch (JSONException | NullPointerException e) {
            throw new JsonParseException("not a JSON array: " + json, e);
        }
    }

    public int length() {
        return array.length();
    }

    public String getString(int index) throws JsonParseException {
        try {
            return array.getString(index);
        } catch (JSONException e) {
            throw new JsonParseException("not a string at " + index, e);
        }
    }
}
