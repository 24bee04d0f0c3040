// Stand-in for React Native's com.facebook.react.bridge.WritableArray: an array that is handed to
// JavaScript, holding its values in plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * A class here, while React Native's WritableArray is an interface implemented by
 * WritableNativeArray.
 */
public class WritableArray implements ReadableArray {
    private final List<Object> values = new ArrayList<>();

    public void pushDouble(double value) {
        values.add(value);
    }

    public void pushString(String value) {
        values.add(value);
    }

    public void pushMap(WritableMap map) {
        values.add(map);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    public double getDouble(int index) {
        return (Double) values.get(index);
    }

    public WritableMap getMap(int index) {
        return (WritableMap) values.get(index);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
