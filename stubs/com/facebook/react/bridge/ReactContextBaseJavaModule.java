// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule: the base
// class of native modules that are made with the React context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Drops context, which React Native's keeps.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
