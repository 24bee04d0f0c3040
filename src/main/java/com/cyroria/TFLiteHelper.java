/*
 * Loads a face-embedding TensorFlow Lite model from the app's assets and turns an image file into
 * an L2-normalized feature vector. loadModel tries two asset models in turn through
 * loadModelDirectlyFromAssets, which reads the asset into a direct ByteBuffer, builds the
 * Interpreter and checks the tensor shapes; the first success sets currentModelType. getEmbedding
 * needs a loaded interpreter; it scales the image to 112x112, packs the pixels as floats in [-1,
 * 1], runs inference into an output sized from the model, and normalizes the result.
 * loadModelFromAssets is a second loading path: it copies the asset to private storage,
 * memory-maps it, and throws RuntimeException on failure instead of returning false. The
 * interpreter field is the shared state; release closes it, and both loading paths call release
 * before creating a new one.
 */
package com.cyroria;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

public class TFLiteHelper {
    private static final String TAG = "TFLiteHelper";
    /**
     * Null until a load succeeds and set back to null by release; getEmbedding and isModelLoaded
     * both depend on it.
     */
    private Interpreter interpreter;
    private ReactApplicationContext reactContext;
    /**
     * Only loadModel sets this, and release does not clear it, so after release it still holds the
     * last type that loaded.
     */
    private String currentModelType = "";  // 记录当前使用的模型类型
    
    // 人脸识别模型参数
    private static final int INPUT_SIZE = 112;  // 输入尺寸112x112
    private static final int CHANNELS = 3;      // RGB三通道
    /**
     * One of the two output widths the shape checks accept, the other being the literal 128;
     * getEmbedding sizes its output from the model's tensor, not from this value.
     */
    private static final int OUTPUT_SIZE = 512; // 512维特征向量
    
    public TFLiteHelper(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        Log.d(TAG, "TFLiteHelper initialized");
    }
    
    /**
     * 加载人脸识别模型 (从assets直接加载)
     * @return true如果加载成功，false如果所有模型都加载失败
     */
    public boolean loadModel() {
        try {
            // 首先尝试mobilefacenet_128d
            Log.d(TAG, "Loading mobilefacenet_128d.tflite directly from assets...");
            // The order sets preference: the 128-dimension model is tried first, and its failure
            // shows a toast and falls through to the second model.
            if (loadModelDirectlyFromAssets("mobilefacenet_128d.tflite")) {
                currentModelType = "mobilefacenet_128d";
                Log.i(TAG, "MobileFaceNet 128D loaded successfully");
                return true;
            }
            
            // 如果MobileFaceNet失败，尝试float16
            Log.w(TAG, "MobileFaceNet failed, trying w600k_r50_slim_float16 from assets...");
            if (loadModelDirectlyFromAssets("w600k_r50_slim_float16.tflite")) {
                // The stored type is the short label "float16", not the asset name.
                currentModelType = "float16";
                Log.i(TAG, "w600k_r50_slim_float16 loaded successfully");
                return true;
            }
            
            // Reached when both helper calls return false, since that helper catches its own
            // Exceptions.
            Log.e(TAG, "All models failed to load");
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "Model loading exception: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 直接从assets加载模型到ByteBuffer，绕过文件复制
     */
    private boolean loadModelDirectlyFromAssets(String modelName) {
        try {
            // 检查assets中是否存在该模型文件
            Log.e(TAG, "FORCE_DEBUG: Loading model directly from assets: " + modelName);
            try {
                // 先检查文件是否存在（获取文件大小信息）
                AssetFileDescriptor fd = reactContext.getAssets().openFd("models/" + modelName);
                // The descriptor is opened only to confirm the asset exists and to read its
                // length, then closed at once; openFd throws for assets stored compressed in the
                // package, and this catch reports that as not found.
                long fileSize = fd.getLength();
                fd.close();
                // Megabytes come from integer division, so 5,000,000 bytes shows as 4MB (5,000,000
                // / 1024 = 4882, then 4882 / 1024 = 4).
                Log.e(TAG, "FORCE_DEBUG: Model found in assets, size: " + fileSize + " bytes (" + (fileSize / 1024 / 1024) + "MB)");
                showToast("Loading from assets: " + modelName + " (" + (fileSize / 1024 / 1024) + "MB)");
            } catch(Exception e) {
                String errorMsg = "Model not found in assets: " + modelName + " - " + e.getMessage();
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg, e);
                showToast(errorMsg);
                return false;
            }
            
            // 直接将模型读成ByteBuffer，不经过文件系统
            try {
                Log.e(TAG, "FORCE_DEBUG: Reading model file directly from assets...");
                
                // 打开模型文件流并直接读入ByteBuffer（无文件系统操作）
                InputStream inputStream = reactContext.getAssets().open("models/" + modelName);
                // This value sizes both the direct buffer and the staging array below.
                int fileSize = inputStream.available();
                Log.e(TAG, "FORCE_DEBUG: File size: " + fileSize + " bytes (" + (fileSize / 1024 / 1024) + "MB)");
                
                // 创建DirectByteBuffer（关键：必须是direct buffer）
                ByteBuffer modelBuffer = ByteBuffer.allocateDirect(fileSize);
                // Native order affects only multi-byte reads and writes on this buffer; the bytes
                // copied in by put(byte[]) are stored as they are.
                modelBuffer.order(ByteOrder.nativeOrder());
                
                // 直接读入ByteBuffer
                byte[] buffer = new byte[fileSize];
                inputStream.read(buffer);
                inputStream.close();
                
                modelBuffer.put(buffer);
                // After put the position sits at the end of the data, so it is moved back to 0 so
                // the interpreter is handed the model from its first byte.
                modelBuffer.position(0); // 重置位置
                
                Log.e(TAG, "FORCE_DEBUG: ByteBuffer created successfully, capacity: " + modelBuffer.capacity() + ", isDirect: " + modelBuffer.isDirect());
                
                // 创建TensorFlow Lite解释器
                Log.e(TAG, "FORCE_DEBUG: Creating TensorFlow Lite interpreter...");
                // Any earlier interpreter is closed before the field is replaced; if the
                // constructor then throws, the field stays null.
                release();
                this.interpreter = new Interpreter(modelBuffer);
                Log.e(TAG, "FORCE_DEBUG: Interpreter created successfully!");
                
            } catch(Exception interpreterException) {
                // This catch also covers failures to open or read the asset stream, since those
                // calls are in the same try, and reports them under the TensorFlow Lite heading.
                String errorType = interpreterException.getClass().getSimpleName();
                String errorMessage = interpreterException.getMessage();
                String causeInfo = interpreterException.getCause() != null ? 
                    interpreterException.getCause().getMessage() : "null";
                String errorMsg = "❌ TensorFlow Lite错误\n" +
                    "类型: " + errorType + "\n" +
                    "信息: " + errorMessage + "\n" +
                    "原因: " + causeInfo + "\n" +
                    "建议: 检查模型文件和内存";
                Log.e(TAG, "CRITICAL_ERROR: " + errorMsg, interpreterException);
                Log.e(TAG, "STACK_TRACE: " + Log.getStackTraceString(interpreterException));
                showToast(errorMsg);
                return false;
            }
            
            // 验证模型形状
            try {
                // Only the first input and first output tensor are checked.
                int[] inputShape = interpreter.getInputTensor(0).shape();
                int[] outputShape = interpreter.getOutputTensor(0).shape();
                
                Log.e(TAG, "FORCE_DEBUG: Model shapes:");
                // Indexes up to [3] are read before the length test, so an input of fewer than
                // four dimensions throws here and goes to the shape catch, which releases the
                // interpreter.
                Log.e(TAG, "FORCE_DEBUG:   input: [" + inputShape[0] + ", " + inputShape[1] + ", " + inputShape[2] + ", " + inputShape[3] + "]");
                Log.e(TAG, "FORCE_DEBUG:   output: [" + outputShape[0] + ", " + outputShape[1] + "]");
                
                // 验证输入输出形状
                if (inputShape.length == 4 && 
                    inputShape[1] == INPUT_SIZE && inputShape[2] == INPUT_SIZE && inputShape[3] == CHANNELS &&
                    outputShape.length == 2 && 
                    (outputShape[1] == 128 || outputShape[1] == OUTPUT_SIZE)) {
                    
                    // Accepted shapes are a four-dimension input with 112, 112, 3 in dimensions 1
                    // to 3 (the batch dimension is not checked) and a two-dimension output of
                    // width 128 or 512; [1,112,112,3] to [1,128] passes, while [1,112,112,3] to
                    // [1,256] fails.
                    Log.e(TAG, "FORCE_DEBUG: Model verification successful! Output dimensions: " + outputShape[1] + "D");
                    showToast("Model loaded successfully: " + modelName + " (" + outputShape[1] + "D)");
                    return true;
                } else {
                    String errorMsg = "Model shape error! expected[1,112,112,3]->[1,128|512], actual[" + 
                        inputShape[0] + "," + inputShape[1] + "," + inputShape[2] + "," + inputShape[3] + "]->[" + outputShape[0] + "," + outputShape[1] + "]";
                    Log.e(TAG, "FORCE_DEBUG: " + errorMsg);
                    showToast(errorMsg);
                    // Releasing leaves the field null, so isModelLoaded reports false and
                    // loadModel can go on to the next model.
                    release();
                    return false;
                }
            } catch(Exception shapeException) {
                String errorMsg = "Model shape check failed: " + shapeException.getMessage();
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg, shapeException);
                showToast(errorMsg);
                release();
                return false;
            }
            
        } catch(Exception e) {
            // Outer catch for anything not handled by the three inner blocks; like them it returns
            // false rather than throwing.
            String errorMsg = "Direct model loading failed: " + e.getMessage();
            Log.e(TAG, "FORCE_DEBUG: " + errorMsg, e);
            showToast(errorMsg);
            return false;
        }
    }
    
    /**
     * 从assets复制模型到私有存储后加载
     */
    private boolean loadModelFromAssets(String modelName) {
        // Unlike the direct path, every failure here throws a RuntimeException; the method only
        // returns true. Inner throws are caught by the outer catch and wrapped again, so the
        // caller sees a message prefixed "Model loading completely failed:", and the user may see
        // two toasts.
        try {
            Log.e(TAG, "FORCE_DEBUG: Starting model load verification: " + modelName);
            
            // 首先检查assets中是否有文件
            try {
                // Opening a stream confirms the asset exists; available() is used only for the
                // size in the toast.
                InputStream assetsCheck = reactContext.getAssets().open("models/" + modelName);
                int assetSize = assetsCheck.available();
                assetsCheck.close();
                Log.e(TAG, "FORCE_DEBUG: Model exists in assets, size: " + assetSize + " bytes");
                showToast("Assets check: " + modelName + " (" + (assetSize/1024/1024) + "MB)");
            } catch(Exception assetsError) {
                String errorMsg = "Model not found in assets: " + modelName + " - " + assetsError.getMessage();
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg, assetsError);
                showToast(errorMsg);
                throw new RuntimeException(errorMsg, assetsError);
            }
            
            // 复制到私有存储
            File modelFile = copyModelToPrivateStorage(modelName);
            if (modelFile == null || !modelFile.exists()) {
                throw new RuntimeException("Model copy failed: " + modelName);
            }
            
            // 详细验证复制后的文件
            Log.e(TAG, "FORCE_DEBUG: File verification:");
            Log.e(TAG, "FORCE_DEBUG:   exists: " + modelFile.exists());
            Log.e(TAG, "FORCE_DEBUG:   path: " + modelFile.getAbsolutePath());
            Log.e(TAG, "FORCE_DEBUG:   size: " + modelFile.length() + " bytes (" + (modelFile.length()/1024/1024) + " MB)");
            
            // 检查文件大小是否合理（应不小于2MB）
            long expectedMinSize = 2 * 1024 * 1024; // 2MB
            // The minimum is 2 * 1024 * 1024 = 2,097,152 bytes; a smaller file is treated as a bad
            // copy before any mapping is attempted.
            if (modelFile.length() < expectedMinSize) {
                String errorMsg = "File too small! actual: " + modelFile.length() + " bytes, expected: >= " + (expectedMinSize/1024/1024) + "MB";
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg);
                showToast(errorMsg);
                throw new RuntimeException(errorMsg);
            }
            
            // 载入模型到内存（MappedByteBuffer）
            MappedByteBuffer modelBuffer = loadModelFromFile(modelFile);
            if (modelBuffer == null) {
                throw new RuntimeException("Model file loading failed: " + modelName);
            }
            
            Log.e(TAG, "FORCE_DEBUG: Model buffer size: " + (modelBuffer.capacity()/1024/1024) + "MB");
            
            // 读取文件头部用于调试输出
            byte[] header = new byte[8];
            // Reading the 8 header bytes moves the position to 8; the rewind returns it to 0 so
            // the interpreter gets the buffer from its start.
            modelBuffer.get(header);
            modelBuffer.rewind(); // 重置position
            String headerHex = "";
            for(byte b : header) {
                // Each byte becomes two upper-case hex digits and a space; a byte of -1 prints as
                // "FF", because %X formats a Byte as its unsigned value.
                headerHex += String.format("%02X ", b);
            }
            Log.e(TAG, "FORCE_DEBUG: File header: " + headerHex);
            
            // 在创建Interpreter前再次确认文件状态
            String debugInfo = "Path: " + modelFile.getAbsolutePath() + 
                "\nSize: " + (modelFile.length() / 1024 / 1024) + 
                "MB\nHeader: " + headerHex + 
                "\nREADY TO CREATE INTERPRETER";
            showToast(debugInfo);
            Log.e(TAG, "FORCE_DEBUG: " + debugInfo);
            
            Log.e(TAG, "FORCE_DEBUG: Creating minimal TensorFlow Lite interpreter...");
            
            // 创建TF Lite解释器
            try {
                Log.e(TAG, "FORCE_DEBUG: About to create Interpreter with buffer position: " + modelBuffer.position() + ", limit: " + modelBuffer.limit());
                release();
                interpreter = new Interpreter(modelBuffer);
                Log.e(TAG, "FORCE_DEBUG: Interpreter created successfully!");
            } catch(Throwable tfError) {
                // 使用Throwable而不是Exception，因为OutOfMemoryError不是Exception的子类
                String errorMsg = "TFLite Error: " + tfError.getClass().getSimpleName() + "\nMessage: " + tfError.getMessage() + 
                    "\nCause: " + (tfError.getCause() != null ? tfError.getCause().getMessage() : "null");
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg, tfError);
                Log.e(TAG, "FORCE_DEBUG: Full stack trace: " + Log.getStackTraceString(tfError));
                showToast(errorMsg);
                throw new RuntimeException(errorMsg, tfError);
            }
            
            if (interpreter == null) {
                String errorMsg = "Interpreter is null";
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg);
                showToast(errorMsg);
                throw new RuntimeException(errorMsg);
            }
            
            // 验证模型形状
            try {
                int[] inputShape = interpreter.getInputTensor(0).shape();
                int[] outputShape = interpreter.getOutputTensor(0).shape();
                
                Log.e(TAG, "FORCE_DEBUG: Model shapes:");
                Log.e(TAG, "FORCE_DEBUG:   input: [" + inputShape[0] + ", " + inputShape[1] + ", " + inputShape[2] + ", " + inputShape[3] + "]");
                Log.e(TAG, "FORCE_DEBUG:   output: [" + outputShape[0] + ", " + outputShape[1] + "]");
                
                // 验证输入输出形状
                if (inputShape.length != 4 || 
                    inputShape[1] != INPUT_SIZE || inputShape[2] != INPUT_SIZE || inputShape[3] != CHANNELS ||
                    outputShape.length != 2 || 
                    (outputShape[1] != 128 && outputShape[1] != OUTPUT_SIZE)) {
                    
                    // The expected part of the message is built from the constants, so it stays in
                    // line with the check above.
                    String errorMsg = "Model shape error! expected[1," + INPUT_SIZE + "," + INPUT_SIZE + "," + CHANNELS + "]->[1,128|512], actual[" + 
                        inputShape[0] + "," + inputShape[1] + "," + inputShape[2] + "," + inputShape[3] + "]->[" + outputShape[0] + "," + outputShape[1] + "]";
                    Log.e(TAG, "FORCE_DEBUG: " + errorMsg);
                    showToast(errorMsg);
                    throw new RuntimeException(errorMsg);
                }
                
                Log.e(TAG, "FORCE_DEBUG: Model verification successful! Output dimensions: " + outputShape[1] + "D");
                showToast("Model loaded successfully: " + modelName + " (" + outputShape[1] + "D)");
                return true;
                
            } catch(Exception shapeError) {
                String errorMsg = "Model shape check failed: " + shapeError.getMessage();
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg, shapeError);
                showToast(errorMsg);
                release();
                throw new RuntimeException(errorMsg, shapeError);
            }
            
        } catch (Exception e) {
            String errorMsg = "Model loading completely failed: " + e.getMessage();
            Log.e(TAG, "FORCE_DEBUG: " + errorMsg, e);
            Log.e(TAG, "FORCE_DEBUG: Full stack: " + Log.getStackTraceString(e));
            showToast(errorMsg);
            throw new RuntimeException(errorMsg, e); // 重新抛出异常，让上层捕获
        }
    }
    
    /**
     * 复制模型从assets到私有存储
     */
    private File copyModelToPrivateStorage(String modelName) {
        try {
            // The copy is stored in the app's files directory under the model's own name, so later
            // loads can reuse it.
            File modelFile = new File(reactContext.getFilesDir(), modelName);
            
            // 如果文件已存在且大小正常，直接返回
            long expectedMinSize = 2 * 1024 * 1024; // 2MB
            // An existing file larger than 2,097,152 bytes is reused without comparing it to the
            // asset; a file of exactly 2,097,152 bytes fails this strict test and is copied again,
            // although the check after copying accepts that size.
            if (modelFile.exists() && modelFile.length() > expectedMinSize) {
                Log.e(TAG, "FORCE_DEBUG: Model already exists: " + modelName + ", size: " + modelFile.length() + " bytes");
                return modelFile;
            }
            
            // 删除旧的（可能有问题的）文件
            if (modelFile.exists()) {
                // Deleting first means the new stream writes a fresh file, not one mixed with old
                // contents.
                boolean deleted = modelFile.delete();
                Log.e(TAG, "FORCE_DEBUG: Deleted old file: " + deleted);
            }
            
            Log.e(TAG, "FORCE_DEBUG: Starting model copy: " + modelName);
            Log.e(TAG, "FORCE_DEBUG: Target path: " + modelFile.getAbsolutePath());
            
            InputStream is = reactContext.getAssets().open("models/" + modelName);
            FileOutputStream fos = new FileOutputStream(modelFile);
            
            // The copy goes in 32 KB chunks, so the whole model is never held in one array.
            byte[] buffer = new byte[32768]; // 32KB缓冲区
            int length;
            long totalBytes = 0;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                totalBytes += length;
            }
            
            is.close();
            fos.flush();
            fos.close();
            
            // 详细的复制后验证
            long fileSize = modelFile.length();
            Log.e(TAG, "FORCE_DEBUG: Copy completed: " + fileSize + " bytes (" + (fileSize/1024/1024) + " MB)");
            Log.e(TAG, "FORCE_DEBUG: Post-copy verification:");
            Log.e(TAG, "FORCE_DEBUG:   file exists: " + modelFile.exists());
            Log.e(TAG, "FORCE_DEBUG:   file size: " + fileSize + " bytes");
            Log.e(TAG, "FORCE_DEBUG:   absolute path: " + modelFile.getAbsolutePath());
            
            // With this check, a copy that comes out under 2 MB ends in an exception, not a
            // returned file.
            if (fileSize < expectedMinSize) { // 小于2MB认为异常
                String errorMsg = "Copied file too small: " + fileSize + " bytes, expected >= 2MB";
                Log.e(TAG, "FORCE_DEBUG: " + errorMsg);
                showToast(errorMsg);
                throw new RuntimeException(errorMsg);
            }
            
            return modelFile;
            
        } catch (Exception e) {
            String errorMsg = "Model copy exception: " + e.getMessage();
            Log.e(TAG, "FORCE_DEBUG: " + errorMsg, e);
            showToast(errorMsg);
            // The size error above is also caught here, so the caller sees messages such as "Model
            // copy exception: Copied file too small: ...".
            throw new RuntimeException(errorMsg, e);
        }
    }
    
    /**
     * 显示Toast消息（UI线程）
     */
    private void showToast(final String message) {
        try {
            // Nothing is shown when no activity is current; the message is then only in the logs
            // written by the callers.
            if (reactContext.getCurrentActivity() != null) {
                // The toast is posted to the UI thread, so it can appear after this method has
                // returned; errors raised while posting are only logged.
                reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The React application context is the context passed to the Toast.
                        Toast.makeText(reactContext, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Toast display failed: " + e.getMessage());
        }
    }
    
    /**
     * 从文件路径加载人脸识别模型
     */
    private MappedByteBuffer loadModelFromFile(File modelFile) throws IOException {
        // Maps the whole file read-only, from offset 0 to the channel's size.
        FileInputStream inputStream = new FileInputStream(modelFile);
        FileChannel fileChannel = inputStream.getChannel();
        long fileSize = fileChannel.size();
        
        Log.e(TAG, "FORCE_DEBUG: Loading model with MappedByteBuffer, size: " + fileSize + " bytes");
        
        // 使用MappedByteBuffer进行内存映射
        MappedByteBuffer modelBuffer = fileChannel.map(
            FileChannel.MapMode.READ_ONLY, 
            0, 
            fileSize
        );
        
        // A mapping created by FileChannel.map stays valid after its channel is closed, so both
        // can be closed before the buffer is returned.
        fileChannel.close();
        inputStream.close();
        
        Log.e(TAG, "FORCE_DEBUG: MappedByteBuffer loaded: " + modelBuffer.capacity() + " bytes");
        return modelBuffer;
    }
    
    /**
     * 获取人脸特征向量
     * @param imagePath 图片文件路径
     * @return 归一化特征向量（维度与模型输出一致）
     * @throws Exception 如果模型未加载或推理失败
     */
    public float[] getEmbedding(String imagePath) throws Exception {
        // Fails at once with a message pointing to loadModel, before any image work.
        if (interpreter == null) {
            throw new Exception("Model not loaded, call loadModel() first");
        }
        
        Log.d(TAG, "Starting face feature extraction: " + imagePath);
        long startTime = System.currentTimeMillis();
        
        // 加载和预处理图像
        Bitmap bitmap = loadAndPreprocessImage(imagePath);
        // A null bitmap covers both an undecodable file and a preprocessing exception, since
        // loadAndPreprocessImage turns both into null.
        if (bitmap == null) {
            throw new Exception("Image loading failed: " + imagePath);
        }
        
        // 转换为ByteBuffer格式（112*112*3*4字节）
        ByteBuffer inputBuffer;
        try {
            // Packing errors are wrapped with their cause so the caller sees one checked Exception
            // type.
            inputBuffer = bitmapToByteBuffer(bitmap);
        } catch (Exception e) {
            String errorMsg = "图像预处理失败: " + e.getMessage();
            Log.e(TAG, "INPUT_BUFFER_ERROR: " + errorMsg, e);
            throw new Exception(errorMsg, e);
        }
        
        // 准备输出缓冲区，维度取自已加载模型的输出张量
        float[][] output = new float[1][interpreter.getOutputTensor(0).shape()[1]];
        
        // 执行推理
        try {
            Log.d(TAG, "开始TensorFlow Lite推理...");
            interpreter.run(inputBuffer, output);
            Log.d(TAG, "TensorFlow Lite推理成功完成");
        } catch (Exception e) {
            String errorMsg = "TensorFlow Lite推理失败: " + e.getClass().getSimpleName() + " - " + e.getMessage();
            Log.e(TAG, "INFERENCE_ERROR: " + errorMsg, e);
            throw new Exception(errorMsg, e);
        }
        
        // 获取特征向量并进行L2归一化
        float[] embedding = output[0];
        
        // l2Normalize returns a new array unless the vector is all zeros, in which case the raw
        // output comes back unchanged.
        embedding = l2Normalize(embedding);
        
        long endTime = System.currentTimeMillis();
        // Elapsed time covers decoding, scaling, packing, inference and normalization.
        Log.i(TAG, "Feature extraction completed (" + (endTime - startTime) + "ms), model: " + currentModelType);
        
        return embedding;
    }
    
    /**
     * 加载和预处理图像
     * 尺寸112x112
     */
    private Bitmap loadAndPreprocessImage(String imagePath) {
        try {
            // 加载图像
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 makes getPixels return packed 0xAARRGGBB ints, the layout the channel
            // shifts in bitmapToByteBuffer expect.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            // decodeFile returns null when the path cannot be read or decoded, which is turned
            // into a null return here.
            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, options);
            if (originalBitmap == null) {
                Log.e(TAG, "Cannot decode image: " + imagePath);
                return null;
            }
            
            // 调整尺寸为112x112
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                originalBitmap, INPUT_SIZE, INPUT_SIZE, true);
            
            // 回收原图避免内存泄漏
            if (originalBitmap != resizedBitmap) {
                // The image is stretched to 112x112 without keeping its aspect ratio, so 640x480
                // becomes 112x112; createScaledBitmap can return the same object when no scaling
                // is needed, which is why the original is recycled only when it differs.
                originalBitmap.recycle();
            }
            
            Log.d(TAG, "Image preprocessing completed: " + INPUT_SIZE + "x" + INPUT_SIZE);
            return resizedBitmap;
            
        } catch (Exception e) {
            Log.e(TAG, "Image preprocessing failed: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 将Bitmap转换为ByteBuffer
     * 按照(x-127.5)/127.5进行归一化
     */
    private ByteBuffer bitmapToByteBuffer(Bitmap bitmap) {
        // 计算预期缓冲区大小
        int expectedSize = 1 * INPUT_SIZE * INPUT_SIZE * CHANNELS * 4; // float = 4 bytes
        ByteBuffer inputBuffer;
        try {
            // 分配输入缓冲区 (1, 112, 112, 3) * 4 bytes per float
            inputBuffer = ByteBuffer.allocateDirect(expectedSize);
            // Native order makes putFloat write each float in the device's byte order, which is
            // how the interpreter reads a direct input buffer.
            inputBuffer.order(ByteOrder.nativeOrder());
            Log.d(TAG, "Input ByteBuffer allocated successfully: " + expectedSize + " bytes");
        } catch (Exception e) {
            Log.e(TAG, "ByteBuffer allocation failed: " + e.getMessage());
            throw new RuntimeException("无法分配输入缓冲区: " + e.getMessage());
        }
        
        // 获取像素
        int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];
        // Reads the top-left 112x112 region, which is the whole bitmap because
        // loadAndPreprocessImage already scaled it to that size.
        bitmap.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
        
        // 转换为归一化的float值
        for (int pixel : pixels) {
            // 提取RGB通道
            int r = (pixel >> 16) & 0xFF;
            // The alpha byte is dropped; only the red, green and blue bytes become model inputs.
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            
            // 按照(x-127.5)/127.5归一化到[-1, 1]区间
            float normalizedR = (r - 127.5f) / 127.5f;
            // Maps 0 to -1.0, 255 to 1.0 and 128 to about 0.0039, since (128 - 127.5) / 127.5 =
            // 0.0039.
            float normalizedG = (g - 127.5f) / 127.5f;
            float normalizedB = (b - 127.5f) / 127.5f;
            
            // Channels go in R, G, B order per pixel, row by row, matching the [1,112,112,3]
            // layout; 12,544 pixels × 3 × 4 bytes = 150,528 bytes, exactly the size allocated.
            inputBuffer.putFloat(normalizedR);
            inputBuffer.putFloat(normalizedG);
            inputBuffer.putFloat(normalizedB);
        }
        
        return inputBuffer;
    }
    
    /**
     * L2归一化特征向量
     */
    private float[] l2Normalize(float[] embedding) {
        // 计算L2范数
        float norm = 0.0f;
        // Sums the squares of all components before the square root.
        for (float value : embedding) {
            norm += value * value;
        }
        // For [3, 4] the sum is 25 and the norm is 5, so the result is [0.6, 0.8].
        norm = (float) Math.sqrt(norm);
        
        // 避免除零
        if (norm == 0.0f) {
            // An all-zero vector cannot be scaled to unit length, so the same array is returned as
            // it is.
            Log.w(TAG, "Zero vector cannot be normalized");
            return embedding;
        }
        
        // 归一化
        float[] normalized = new float[embedding.length];
        // The division writes into a new array; the input array is not changed.
        for (int i = 0; i < embedding.length; i++) {
            normalized[i] = embedding[i] / norm;
        }
        
        return normalized;
    }
    
    /**
     * 获取当前模型类型
     */
    public String getModelType() {
        // Empty before the first successful loadModel.
        return currentModelType;
    }
    
    /**
     * 检查模型是否已加载
     */
    public boolean isModelLoaded() {
        // True only while an interpreter is held; both release and a failed shape check make this
        // false.
        return interpreter != null;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // A second call finds the field null and does nothing.
        if (interpreter != null) {
            interpreter.close();
            // Clearing the field makes getEmbedding throw its "Model not loaded" error until a
            // model is loaded again.
            interpreter = null;
            Log.d(TAG, "TensorFlow Lite model resources released");
        }
    }
}
