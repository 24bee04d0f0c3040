/*
 * Keeps what the last resolve or reject call gave, so tests can read it back; code stays null
 * until a reject, which is how resolvedMap tells the two apart.
 */
package com.cyroria;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** A Promise as React Native's bridge hands one to a module, keeping what the module settled. */
class RecordingPromise implements Promise {
    Object value;
    String code;
    String message;
    WritableMap userInfo;

    @Override
    public void resolve(Object value) {
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        // Passes null as userInfo, so after a two-argument reject userInfo reads null.
        reject(code, message, null);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        this.code = code;
        this.message = message;
        this.userInfo = userInfo;
    }

    /** The map the promise resolved with; fails when it was rejected instead. */
    WritableMap resolvedMap() {
        if (code != null) {
            throw new AssertionError("rejected " + this);
        }
        // Returns null if nothing settled, and throws ClassCastException if the value is no map.
        return (WritableMap) value;
    }

    @Override
    public String toString() {
        return code == null ? "resolved " + value : "rejected " + code + ": " + message + " " + userInfo;
    }
}
