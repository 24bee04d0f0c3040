// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter: TensorFlow Lite for Android runs
// only on Android's own native libraries. This one reads the model's input and output shapes from
// the TFLite flatbuffer, and computes each output value from the input: it runs no network, so its
// vectors are no face embeddings.
package org.tensorflow.lite;

import org.tensorflow.lite.support.metadata.MetadataExtractor;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class Interpreter {
    private MetadataExtractor model;

    /** Throws IllegalArgumentException when the buffer holds no TFLite model. */
    public Interpreter(ByteBuffer modelBuffer) {
        try {
            model = new MetadataExtractor(modelBuffer);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a TFLite model: " + e.getMessage(), e);
        }
    }

    public Tensor getInputTensor(int index) {
        return new Tensor(model.getInputTensorShape(index));
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(model.getOutputTensorShape(index));
    }

    /**
     * Reads the input as floats from index 0, in the buffer's own byte order, and sets each
     * output[0][j] to the mean of the input values i with i % output[0].length == j.
     */
    public void run(ByteBuffer input, float[][] output) {
        // Any input length and output width pass here; TensorFlow Lite's run throws
        // IllegalArgumentException when they mismatch the model.
        int outputSize = output[0].length;
        float[] sums = new float[outputSize];
        int[] counts = new int[outputSize];
        for (int i = 0; i < input.limit() / 4; i++) {
            sums[i % outputSize] += input.getFloat(4 * i);
            counts[i % outputSize]++;
        }
        for (int j = 0; j < outputSize; j++) {
            output[0][j] = counts[j] == 0 ? 0 : sums[j] / counts[j];
        }
    }

    public void close() {
        // Later calls then throw NullPointerException; TensorFlow Lite's throw
        // IllegalStateException.
        model = null;
    }
}
