/*
 * Stand-in for Capacitor's PluginCall: the JSON options of one call from JavaScript, their getters,
 * and the call's outcome, which the host reads as "resolve <json>" or "reject <message>".
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    /** Null until the call settles; a call settles once. */
    public volatile String outcome;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Integer getInt(String name, Integer defaultValue) {
        return data.opt(name) instanceof Number ? Integer.valueOf(data.optInt(name)) : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        return data.opt(name) instanceof Number ? Double.valueOf(data.optDouble(name)) : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        return value instanceof org.json.JSONObject ? JSObject.fromJSONObject((org.json.JSONObject) value) : defaultValue;
    }

    public void resolve(JSObject result) {
        settle("resolve " + result);
    }

    public void reject(String message, String code, Exception exception) {
        settle("reject " + message);
    }

    private synchronized void settle(String value) {
        if (outcome == null) {
            outcome = value;
        }
    }
}
