/*
 * Exposes on-device face embedding extraction to JavaScript as a React Native native module named
 * "FaceRecognition", where every call goes through one TFLiteHelper created in the constructor.
 * The calls follow an order: initializeModel loads the model and sets isInitialized, and only then
 * do getEmbedding and getBatchEmbeddings accept image file paths and resolve with float vectors
 * converted to JavaScript number arrays. Extraction checks both the isInitialized flag and the
 * helper's own loaded state, and rejects if either is false. releaseModel clears the flag and
 * frees the helper, and it also runs when the React instance is destroyed. getModelInfo and
 * validateImagePath report status and do not need a loaded model.
 */
package com.cyroria;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

public class FaceRecognitionModule extends ReactContextBaseJavaModule {
    private static final String TAG = "FaceRecognitionModule";

    private final ReactApplicationContext reactContext;
    /**
     * Created once in the constructor and shared by every method; it holds the model state that
     * isInitialized mirrors.
     */
    private TFLiteHelper tfliteHelper;
    /**
     * Becomes true only after loadModel succeeds, and is reset to false on a failed initialization
     * or on release.
     */
    private boolean isInitialized = false;

    public FaceRecognitionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.tfliteHelper = new TFLiteHelper(reactContext);
        Log.d(TAG, "FaceRecognitionModule 已创建");
    }

    @Override
    public String getName() {
        // JavaScript uses this string to find the module among the native modules.
        return "FaceRecognition";
    }

    /**
     * 初始化模型
     */
    @ReactMethod
    public void initializeModel(Promise promise) {
        try {
            Log.i(TAG, "🚀 开始初始化 w600k_r50_slim 模型...");

            boolean loadSuccess = tfliteHelper.loadModel();

            if (loadSuccess) {
                isInitialized = true;

                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("modelType", tfliteHelper.getModelType());
                result.putString("message", "w600k_r50_slim 模型初始化成功");

                Log.i(TAG, "✅ 模型初始化成功，类型: " + tfliteHelper.getModelType());
                promise.resolve(result);
            } else {
                // A false return becomes an exception so the catch block below handles it the same
                // way as a thrown load error, leaving isInitialized false.
                throw new Exception("TensorFlow Lite 模型加载失败");
            }
        } catch (Exception e) {
            isInitialized = false;
            String errorMsg = "模型初始化失败: " + e.getMessage();
            Log.e(TAG, "❌ " + errorMsg, e);

            WritableMap error = Arguments.createMap();
            error.putBoolean("success", false);
            error.putString("error", errorMsg);
            // The third argument attaches the map as userInfo, so JavaScript receives the success
            // and error fields along with the INIT_FAILED code.
            promise.reject("INIT_FAILED", errorMsg, error);
        }
    }

    /**
     * 获取人脸特征向量
     */
    @ReactMethod
    public void getEmbedding(String imagePath, Promise promise) {
        try {
            if (!isInitialized || !tfliteHelper.isModelLoaded()) {
                throw new Exception("模型未初始化，请先调用 initializeModel()");
            }

            Log.d(TAG, "📸 开始提取人脸特征: " + imagePath);
            long startTime = System.currentTimeMillis();

            float[] embedding = tfliteHelper.getEmbedding(imagePath);

            // Anything other than exactly 512 floats is rejected, including null; the null test
            // comes first so length is never read on null.
            if (embedding == null || embedding.length != 512) {
                throw new Exception("特征提取失败，输出维度错误");
            }

            // 转换为 JavaScript 数组
            WritableArray embeddingArray = Arguments.createArray();
            for (float value : embedding) {
                // Each float is widened to double because WritableArray has no float push, so 0.1f
                // arrives as 0.10000000149011612.
                embeddingArray.pushDouble(value);
            }

            WritableMap result = Arguments.createMap();
            result.putArray("embedding", embeddingArray);
            result.putInt("dimension", embedding.length);
            result.putString("modelType", tfliteHelper.getModelType());
            // processingTime is taken before the log line computes its own elapsed time, so the
            // logged duration can be slightly larger.
            result.putInt("processingTime", (int)(System.currentTimeMillis() - startTime));
            result.putBoolean("success", true);

            Log.i(TAG, "✅ 特征提取成功，维度: " + embedding.length +
                    ", 用时: " + (System.currentTimeMillis() - startTime) + "ms");
            promise.resolve(result);

        } catch (Exception e) {
            String errorMsg = "特征提取失败: " + e.getMessage();
            Log.e(TAG, "❌ " + errorMsg, e);

            WritableMap error = Arguments.createMap();
            error.putBoolean("success", false);
            error.putString("error", errorMsg);
            error.putString("imagePath", imagePath);
            promise.reject("EMBEDDING_FAILED", errorMsg, error);
        }
    }

    /**
     * 批量处理多张图片
     */
    @ReactMethod
    public void getBatchEmbeddings(ReadableArray imagePaths, Promise promise) {
        try {
            if (!isInitialized || !tfliteHelper.isModelLoaded()) {
                throw new Exception("模型未初始化，请先调用 initializeModel()");
            }

            int totalImages = imagePaths.size();
            Log.i(TAG, "🔄 开始批量提取 " + totalImages + " 张图片的特征...");

            long batchStartTime = System.currentTimeMillis();
            WritableArray results = Arguments.createArray();
            int successCount = 0;

            // Each image has its own try, so a failure is recorded in that image's entry and the
            // loop continues; the outer promise rejects only for errors outside this loop, such as
            // an uninitialized model.
            for (int i = 0; i < totalImages; i++) {
                String imagePath = imagePaths.getString(i);
                WritableMap imageResult = Arguments.createMap();

                try {
                    // Unlike getEmbedding, this path applies no length check, so whatever array is
                    // returned is passed through.
                    float[] embedding = tfliteHelper.getEmbedding(imagePath);
                    WritableArray embeddingArray = Arguments.createArray();

                    for (float value : embedding) {
                        embeddingArray.pushDouble(value);
                    }

                    imageResult.putBoolean("success", true);
                    imageResult.putString("imagePath", imagePath);
                    imageResult.putArray("embedding", embeddingArray);
                    imageResult.putInt("index", i);
                    successCount++;

                } catch (Exception e) {
                    Log.w(TAG, "图片 " + (i+1) + " 处理失败: " + e.getMessage());
                    imageResult.putBoolean("success", false);
                    imageResult.putString("imagePath", imagePath);
                    imageResult.putString("error", e.getMessage());
                    imageResult.putInt("index", i);
                }

                results.pushMap(imageResult);
            }

            long totalTime = System.currentTimeMillis() - batchStartTime;

            WritableMap batchResult = Arguments.createMap();
            batchResult.putArray("results", results);
            batchResult.putInt("total", totalImages);
            batchResult.putInt("success", successCount);
            // failed is derived from the other two counts: for example, 5 paths with 3 successes
            // gives failed 2.
            batchResult.putInt("failed", totalImages - successCount);
            batchResult.putInt("totalTime", (int)totalTime);
            batchResult.putString("modelType", tfliteHelper.getModelType());

            Log.i(TAG, "✅ 批量处理完成: " + successCount + "/" + totalImages +
                    " 成功, 用时: " + totalTime + "ms");
            promise.resolve(batchResult);

        } catch (Exception e) {
            String errorMsg = "批量特征提取失败: " + e.getMessage();
            Log.e(TAG, "❌ " + errorMsg, e);
            // This rejection carries only a code and a message, with no userInfo map.
            promise.reject("BATCH_FAILED", errorMsg);
        }
    }

    /**
     * 获取模型信息
     */
    @ReactMethod
    public void getModelInfo(Promise promise) {
        try {
            WritableMap info = Arguments.createMap();
            info.putBoolean("isInitialized", isInitialized);
            info.putBoolean("isModelLoaded", tfliteHelper.isModelLoaded());
            info.putString("modelType", tfliteHelper.getModelType());
            info.putString("modelName", "w600k_r50_slim");
            // These are fixed constants reported as they are, not values read from the loaded
            // model.
            info.putInt("inputSize", 112);
            info.putInt("outputSize", 512);
            info.putString("framework", "TensorFlow Lite (原生 Java)");

            promise.resolve(info);
        } catch (Exception e) {
            promise.reject("INFO_FAILED", "获取模型信息失败: " + e.getMessage());
        }
    }

    /**
     * 验证图片路径是否有效
     */
    @ReactMethod
    public void validateImagePath(String imagePath, Promise promise) {
        try {
            // Constructing a File does not touch the disk, so a missing path yields exists false
            // rather than an exception.
            File imageFile = new File(imagePath);

            WritableMap result = Arguments.createMap();
            result.putString("path", imagePath);
            result.putBoolean("exists", imageFile.exists());
            result.putBoolean("readable", imageFile.canRead());
            // File.length returns 0 for a missing file, and valid also requires a non-empty file,
            // so an existing empty file gives valid false.
            result.putDouble("size", imageFile.length());
            result.putBoolean("valid", imageFile.exists() && imageFile.canRead() && imageFile.length() > 0);

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("VALIDATION_FAILED", "图片路径验证失败: " + e.getMessage());
        }
    }

    /**
     * 释放模型资源
     */
    @ReactMethod
    public void releaseModel() {
        try {
            if (tfliteHelper != null) {
                // Exceptions from release are only logged; this method takes no promise, so
                // JavaScript callers get no result either way.
                tfliteHelper.release();
                isInitialized = false;
                Log.i(TAG, "🗑️ 模型资源已释放");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放模型资源失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Frees the model when the React instance tears down, without needing a call from
        // JavaScript.
        releaseModel();
    }
}
