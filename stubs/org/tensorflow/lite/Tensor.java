// Stand-in for TensorFlow Lite's org.tensorflow.lite.Tensor: a model's input or output tensor, by
// the shape that the model declares for it.
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
