/*
 * Checks FaceRecognitionModule under Robolectric along the path React Native takes. Each module
 * comes from FaceRecognitionPackage on a ReactApplicationContext with a resumed Activity. Every
 * bridge method is called with a RecordingPromise, and the test then asserts either its resolved
 * map or its rejection code. Images are small two-coloured PNGs written into the app's files
 * directory, and their different split points let a test show that embeddings depend on the
 * pixels. The context decides which assets model loading sees: the app's own, the framework's
 * alone, or an asset package whose model has the wrong output size.
 */
package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionModuleTest {
    private Application application;
    /**
     * Some tests replace this with a module on other assets; the helpers always call whichever
     * module is current.
     */
    private FaceRecognitionModule module;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // A fresh module from the package for each test.
        module = moduleFor(application);
    }

    /** Takes the module from the package by its name, as React Native does. */
    private static FaceRecognitionModule moduleFor(Context context) {
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        // Gives the context a current Activity, as a running app would have.
        reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        for (NativeModule nativeModule : new FaceRecognitionPackage().createNativeModules(reactContext)) {
            if (nativeModule.getName().equals("FaceRecognition")) {
                return (FaceRecognitionModule) nativeModule;
            }
        }
        // Fails the test when the package offers no module under that name.
        throw new AssertionError("no module named FaceRecognition");
    }

    /** Writes a PNG whose left part, up to splitX, is one colour and the rest another. */
    private String writeImage(String name, int splitX, int left, int right) throws IOException {
        // 200 by 160 pixels; with splitX 100, columns 0 to 99 get left and columns 100 to 199 get
        // right.
        Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, x < splitX ? left : right);
            }
        }
        File file = new File(application.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file holds exactly these colours; Android ignores the
            // quality argument for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes raw text, for files that exist but hold no image, or nothing at all when text is
     * empty.
     */
    private String writeFile(String name, String text) throws IOException {
        File file = new File(application.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns the promise itself, so a test can read either its resolved map or its rejection
     * code.
     */
    private RecordingPromise initializeModel() {
        RecordingPromise promise = new RecordingPromise();
        module.initializeModel(promise);
        return promise;
    }

    private RecordingPromise getEmbedding(String path) {
        RecordingPromise promise = new RecordingPromise();
        module.getEmbedding(path, promise);
        return promise;
    }

    private WritableMap getModelInfo() {
        RecordingPromise promise = new RecordingPromise();
        module.getModelInfo(promise);
        // Throws AssertionError if getModelInfo rejects, because resolvedMap checks for a code.
        return promise.resolvedMap();
    }

    private static float[] toFloats(WritableArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            // Numbers come back as Double from the project's WritableArray, so each is narrowed to
            // float; an element that is no number throws ClassCastException.
            values[i] = (float) array.getDouble(i);
        }
        return values;
    }

    @Test
    public void getModelInfoBeforeLoadingReportsNoModelAndTheFixedFields() {
        // Runs on a fresh module, so no model has been loaded yet.
        WritableMap info = getModelInfo();

        assertFalse(info.getBoolean("isInitialized"));
        assertFalse(info.getBoolean("isModelLoaded"));
        // modelType is empty until a model loads, while the name and the two tensor sizes are
        // reported either way.
        assertEquals("", info.getString("modelType"));
        assertEquals("w600k_r50_slim", info.getString("modelName"));
        assertEquals(112, info.getInt("inputSize"));
        assertEquals(512, info.getInt("outputSize"));
    }

    @Test
    public void validateImagePathAcceptsOnlyAnExistingNonEmptyFile() throws IOException {
        String image = writeImage("face.png", 100, 0xFFFF0000, 0xFF0000FF);
        RecordingPromise promise = new RecordingPromise();
        module.validateImagePath(image, promise);
        WritableMap result = promise.resolvedMap();
        assertEquals(image, result.getString("path"));
        assertTrue(result.getBoolean("exists"));
        assertTrue(result.getBoolean("readable"));
        // size has to be put as a double: the project's WritableMap casts to Double in getDouble,
        // so an Integer would throw; delta 0 demands the exact byte count.
        assertEquals(new File(image).length(), result.getDouble("size"), 0);
        assertTrue(result.getBoolean("valid"));

        promise = new RecordingPromise();
        // An existing but empty file must still count as invalid.
        module.validateImagePath(writeFile("empty.png", ""), promise);
        result = promise.resolvedMap();
        assertTrue(result.getBoolean("exists"));
        assertFalse(result.getBoolean("valid"));

        promise = new RecordingPromise();
        // A missing file resolves too, with exists false, rather than rejecting.
        module.validateImagePath(application.getFilesDir() + "/missing.png", promise);
        result = promise.resolvedMap();
        assertFalse(result.getBoolean("exists"));
        assertFalse(result.getBoolean("valid"));
    }

    @Test
    public void initializeModelLoadsTheFloat16Model() {
        // resolvedMap throws if loading rejects, so the test fails here with the rejection in its
        // message.
        WritableMap result = initializeModel().resolvedMap();

        assertTrue(result.getBoolean("success"));
        assertEquals("float16", result.getString("modelType"));
        // ShadowToast keeps the text of the latest toast Robolectric saw; it must name the loaded
        // file and the 512 output size.
        assertEquals("Model loaded successfully: w600k_r50_slim_float16.tflite (512D)",
                ShadowToast.getTextOfLatestToast());
        WritableMap info = getModelInfo();
        assertTrue(info.getBoolean("isInitialized"));
        assertTrue(info.getBoolean("isModelLoaded"));
        assertEquals("float16", info.getString("modelType"));
    }

    /** A context whose assets are the given ones instead of the app's. */
    private FaceRecognitionModule moduleWithAssets(AssetManager assets) {
        // Only getAssets is overridden; everything else, such as getFilesDir, comes from the
        // application.
        return moduleFor(new ContextWrapper(application) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }

    @Test
    public void initializeModelRejectsWhenNoModelLoadsOrTheModelHasTheWrongShape() {
        // The framework's assets alone, so neither model file is there.
        module = moduleWithAssets(Resources.getSystem().getAssets());

        RecordingPromise promise = initializeModel();

        // Loading with no model file must reject with INIT_FAILED and a userInfo map whose success
        // is false.
        assertEquals("INIT_FAILED", promise.code);
        assertFalse(promise.userInfo.getBoolean("success"));
        assertFalse(getModelInfo().getBoolean("isInitialized"));

        // The float16 model's file name, with 100 output values instead of 512.
        AssetManager wrongShape = new AssetManager();
        // A relative path, so it is resolved against the directory the tests run in.
        wrongShape.addAssetPath("target/wrong-shape.ap_");
        module = moduleWithAssets(wrongShape);

        assertEquals("INIT_FAILED", initializeModel().code);
        // The wrong-shaped model must not stay loaded after the rejection.
        assertFalse(getModelInfo().getBoolean("isModelLoaded"));
    }

    @Test
    public void getEmbeddingGivesAUnitVectorThatDependsOnTheImage() throws IOException {
        String leftRed = writeImage("left-red.png", 100, 0xFFFF0000, 0xFF0000FF);
        // leftRed splits at column 100 into red and blue, while mostlyBlue has only columns 0 to
        // 19 white, so the two images differ in most pixels.
        String mostlyBlue = writeImage("mostly-blue.png", 20, 0xFFFFFFFF, 0xFF0000FF);
        // Before initializeModel, getEmbedding must reject with EMBEDDING_FAILED.
        assertEquals("EMBEDDING_FAILED", getEmbedding(leftRed).code);
        initializeModel().resolvedMap();

        WritableMap result = getEmbedding(leftRed).resolvedMap();

        assertTrue(result.getBoolean("success"));
        assertEquals(512, result.getInt("dimension"));
        assertEquals("float16", result.getString("modelType"));
        float[] first = toFloats(result.getArray("embedding"));
        assertEquals(512, first.length);
        double length = 0;
        for (float value : first) {
            length += value * value;
        }
        // The sum of squares must be 1 within 1e-4, so the vector has unit length; 512 equal
        // values would each be about 0.0442.
        assertEquals(1.0, Math.sqrt(length), 1e-4);
        // Compares the text of both arrays, so a second call on the same image must give exactly
        // the same values.
        assertEquals(result.getArray("embedding").toString(),
                getEmbedding(leftRed).resolvedMap().getArray("embedding").toString());
        float[] second = toFloats(getEmbedding(mostlyBlue).resolvedMap().getArray("embedding"));
        // A different image must change at least one value.
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void getEmbeddingRejectsAFileThatIsNoImage() throws IOException {
        // The .png name alone must not pass; the content decides.
        String text = writeFile("notes.png", "this is no image");
        initializeModel().resolvedMap();

        RecordingPromise promise = getEmbedding(text);

        assertEquals("EMBEDDING_FAILED", promise.code);
        // The rejection's userInfo must carry the path that failed and success false.
        assertEquals(text, promise.userInfo.getString("imagePath"));
        assertFalse(promise.userInfo.getBoolean("success"));
    }

    @Test
    public void getBatchEmbeddingsFailsABadPathAloneAndKeepsTheOrder() throws IOException {
        String first = writeImage("first.png", 100, 0xFFFF0000, 0xFF0000FF);
        // Never written, so the middle item fails while its neighbours succeed.
        String missing = application.getFilesDir() + "/missing.png";
        String third = writeImage("third.png", 50, 0xFF00FF00, 0xFF000000);
        // Built directly, and passed to the module as a ReadableArray.
        WritableArray paths = new WritableArray();
        paths.pushString(first);
        paths.pushString(missing);
        paths.pushString(third);
        initializeModel().resolvedMap();

        RecordingPromise promise = new RecordingPromise();
        module.getBatchEmbeddings(paths, promise);

        WritableMap batch = promise.resolvedMap();
        // Three paths give two successes and one failure: a bad path fails only its own item
        // instead of rejecting the whole batch.
        assertEquals(3, batch.getInt("total"));
        assertEquals(2, batch.getInt("success"));
        assertEquals(1, batch.getInt("failed"));
        assertEquals("float16", batch.getString("modelType"));
        WritableArray results = batch.getArray("results");
        assertEquals(3, results.size());
        String[] expectedPaths = {first, missing, third};
        boolean[] expectedSuccess = {true, false, true};
        for (int i = 0; i < 3; i++) {
            WritableMap item = results.getMap(i);
            // Each item keeps its input index and path, so results line up with paths even where
            // one of them failed.
            assertEquals(i, item.getInt("index"));
            assertEquals(expectedPaths[i], item.getString("imagePath"));
            assertEquals(expectedSuccess[i], item.getBoolean("success"));
        }
        assertEquals(512, results.getMap(0).getArray("embedding").size());
        // A batch call and a single call must give the same embedding for the same image.
        assertEquals(getEmbedding(third).resolvedMap().getArray("embedding").toString(),
                results.getMap(2).getArray("embedding").toString());
    }

    @Test
    public void getBatchEmbeddingsRejectsWithoutAModelOrForAnElementThatIsNoString() throws IOException {
        WritableArray paths = new WritableArray();
        paths.pushString(writeImage("first.png", 100, 0xFFFF0000, 0xFF0000FF));
        RecordingPromise promise = new RecordingPromise();
        module.getBatchEmbeddings(paths, promise);
        // Without a loaded model the whole batch rejects with BATCH_FAILED, unlike a bad path
        // inside it.
        assertEquals("BATCH_FAILED", promise.code);

        initializeModel().resolvedMap();
        // A number as the second element: getString throws ClassCastException on it, and the whole
        // batch must then reject.
        paths.pushDouble(7);
        promise = new RecordingPromise();
        module.getBatchEmbeddings(paths, promise);
        assertEquals("BATCH_FAILED", promise.code);
    }

    @Test
    public void releaseModelAndBridgeTeardownUnloadTheModel() throws IOException {
        String image = writeImage("face.png", 100, 0xFFFF0000, 0xFF0000FF);
        initializeModel().resolvedMap();

        // releaseModel takes no Promise, so it is called directly.
        module.releaseModel();

        // After a release, getEmbedding rejects again and getModelInfo reports nothing initialised
        // or loaded.
        assertEquals("EMBEDDING_FAILED", getEmbedding(image).code);
        assertFalse(getModelInfo().getBoolean("isInitialized"));
        assertFalse(getModelInfo().getBoolean("isModelLoaded"));

        initializeModel().resolvedMap();
        getEmbedding(image).resolvedMap();
        // Bridge teardown must unload the model just as releaseModel does.
        module.onCatalystInstanceDestroy();

        assertEquals("EMBEDDING_FAILED", getEmbedding(image).code);
        assertFalse(getModelInfo().getBoolean("isModelLoaded"));
    }
}
