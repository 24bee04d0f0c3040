// Stand-in for React Native's com.facebook.react.bridge.WritableMap: a map that is handed to
// JavaScript, holding its values in plain Java.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return (Boolean) values.get(key);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public int getInt(String key) {
        // Casts strictly, so getInt on a putDouble value throws here; React Native's map holds
        // numbers as doubles and converts.
        return (Integer) values.get(key);
    }

    public double getDouble(String key) {
        return (Double) values.get(key);
    }

    public WritableArray getArray(String key) {
        return (WritableArray) values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
