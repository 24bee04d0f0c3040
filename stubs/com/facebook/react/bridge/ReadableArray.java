// Stand-in for React Native's com.facebook.react.bridge.ReadableArray: an array that JavaScript
// passed in.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    /** Throws ClassCastException when the element is no string. */
    String getString(int index);
}
