// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext: the application's
// context as React Native hands it to native modules, with the Activity that is in front.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** React Native calls this when an Activity of the app is resumed. */
    public void onHostResume(Activity activity) {
        // Only stores the Activity; React Native's also notifies its lifecycle event listeners.
        currentActivity = activity;
    }
}
