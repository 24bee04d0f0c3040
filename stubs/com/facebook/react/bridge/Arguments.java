// Stand-in for React Native's com.facebook.react.bridge.Arguments: React Native's own builds its
// maps and arrays in Android-only native libraries, so these hold their values in plain Java.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
