/*
 * Stand-in for Capacitor's JSObject: a JSONObject whose puts throw nothing.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject source) {
        JSObject copy = new JSObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, source.opt(key));
        }
        return copy;
    }

    /**
     * A number under the key gives the default value in this stub, whereas Capacitor's JSObject
     * returns the number as text.
     */
    public String getString(String name, String defaultValue) {
        Object value = opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, double value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
