// Stand-in for React Native's com.facebook.react.bridge.NativeModule: a module that the bridge
// reaches from JavaScript under its name, and tells when the bridge is torn down.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void onCatalystInstanceDestroy();
}
