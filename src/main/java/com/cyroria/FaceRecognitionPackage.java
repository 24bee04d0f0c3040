/*
 * Hands React Native one FaceRecognitionModule built on the given context and no view managers, so
 * the app registers the module's bridge methods and no native views.
 */
package com.cyroria;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers FaceRecognitionModule with React Native, which asks each package of the app for its
 * native modules.
 */
public class FaceRecognitionPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module on each call, so each context gets its own.
        return Collections.singletonList(new FaceRecognitionModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
