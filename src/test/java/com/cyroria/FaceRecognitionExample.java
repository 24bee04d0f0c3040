/*
 * Drives the module from the command line the way React Native's bridge would. It resumes a
 * Robolectric Activity on a React context and takes the module named FaceRecognition from the
 * package. It then initialises the model, asks for model info, validates and embeds each path,
 * embeds all of them as one batch, releases the model, asks for info again and runs the teardown
 * hook. Each call goes through reflection on @ReactMethod names and prints how its promise
 * settled, so a name that is no bridge method fails with NoSuchMethodException.
 */
package com.cyroria;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does React Native's part for the module, and no more: run it with
 * {@code mvn -q test -Dtest=FaceRecognitionExample -Dimages=/path/a.png,/path/b.jpg}.
 * Surefire's default includes leave it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionExample {
    private NativeModule module;

    @Test
    public void run() throws Exception {
        // Defaults to empty, so a run without the property prints its usage and passes instead of
        // failing.
        String images = System.getProperty("images", "");
        if (images.isEmpty()) {
            System.out.println("Give the image paths as -Dimages=/path/a.png,/path/b.jpg");
            return;
        }
        // split keeps gaps inside the list and drops trailing ones: "a,,b" gives a, an empty path
        // and b, while "a,b," gives only a and b.
        String[] paths = images.split(",");

        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Gives the context a current Activity, as a running app would have.
        reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        for (NativeModule candidate : new FaceRecognitionPackage().createNativeModules(reactContext)) {
            // If no module has this name, module stays null and the first call throws
            // NullPointerException.
            if (candidate.getName().equals("FaceRecognition")) {
                module = candidate;
            }
        }

        call("initializeModel");
        call("getModelInfo");
        for (String path : paths) {
            call("validateImagePath", path);
        }
        for (String path : paths) {
            call("getEmbedding", path);
        }
        WritableArray batch = Arguments.createArray();
        for (String path : paths) {
            batch.pushString(path);
        }
        call("getBatchEmbeddings", batch);
        call("releaseModel");
        call("getModelInfo");
        System.out.println("onCatalystInstanceDestroy()");
        module.onCatalystInstanceDestroy();
    }

    /** Calls a @ReactMethod by name as the bridge does, with a Promise appended where it takes one. */
    private void call(String name, Object... args) throws Exception {
        // Takes the first public method in getMethods order with this name and @ReactMethod;
        // overloads are not told apart by their argument types.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                // Only a last parameter of type Promise counts, as with the bridge:
                // getEmbedding(String, Promise) gets the path plus a RecordingPromise, while
                // releaseModel() gets the arguments unchanged.
                boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
                RecordingPromise promise = new RecordingPromise();
                Object[] withPromise = Arrays.copyOf(args, args.length + 1);
                withPromise[args.length] = promise;
                method.invoke(module, takesPromise ? withPromise : args);
                // For a method without a Promise only its name and arguments print, since nothing
                // settles.
                System.out.println(name + Arrays.toString(args) + (takesPromise ? " -> " + promise : ""));
                return;
            }
        }
        // Reached when no public @ReactMethod has the name, for example a misspelt call.
        throw new NoSuchMethodException(name);
    }
}
