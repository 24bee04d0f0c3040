// Stand-in for React Native's com.facebook.react.bridge.Promise: the bridge hands an
// implementation to each @ReactMethod that ends in a Promise, and JavaScript's promise settles
// with what it is given.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, WritableMap userInfo);
}
