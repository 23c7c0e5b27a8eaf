/*
 * Loads a convolutional image encoder and a catalogue of named product descriptors from one
 * big-endian binary stream, then ranks the catalogue against a photo. search rejects frames that
 * are too small, mis-sized or contain a QR code. It asks PackagePixels for several views and
 * encodes each one through six 3x3 ReLU convolutions and a linear projection into a unit-length
 * 128-float descriptor. Each product is scored by dot product. The constructor must consume the
 * stream exactly.
 */
package cn.torsatec.inventory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PackageModel {
    private static final int MAGIC = 0x4c4d4132;
    /**
     * Layer i maps CHANNELS[i] inputs to CHANNELS[i+1] outputs, so encode expects W*H*3
     * interleaved floats from PackagePixels.detail.
     */
    private static final int[] CHANNELS = {3, 16, 24, 32, 48, 64, 64};
    /**
     * With a 40x64 input, the sizes run 20x32, 10x16, 10x16, 5x8, 5x8 and finally 3x4.
     */
    private static final int[] STEPS = {2, 2, 1, 2, 1, 2};
    static final int W = 40, H = 64;
    static final int D = 128;
    static final float MIN_SIMILARITY = 0.48F;

    private final float[][] kernels = new float[STEPS.length][];
    private final float[][] bias = new float[STEPS.length][];
    private final float[] projection, offset;
    private final String[] names;
    private final float[] descriptors;

    PackageModel(InputStream input) throws IOException {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(input, 32_768));
        if (stream.readInt() != MAGIC) throw new IOException("Incorrect package model");
        int count = stream.readInt();
        if (count < 1 || count > 10_000) throw new IOException("Invalid index size");
        for (int layer = 0; layer < STEPS.length; layer++) {
            int out = CHANNELS[layer + 1];
            // Each layer header must repeat the expected output channels and stride. The first
            // layer then reads 3*9*16 = 432 kernel floats and 16 biases.
            if (stream.readInt() != out || stream.readInt() != STEPS[layer])
                throw new IOException("Layer mismatch");
            kernels[layer] = floats(stream, CHANNELS[layer] * 9 * out);
            bias[layer] = floats(stream, out);
        }
        // Projects the final 3x4x64 feature map onto the descriptor.
        projection = floats(stream, 98304);
        offset = floats(stream, D);

        names = new String[count];
        descriptors = new float[count * D];
        for (int item = 0; item < count; item++) {
            int bytes = stream.readInt();
            // Each entry is a length-prefixed UTF-8 name of 1 to 400 bytes followed by its 128
            // descriptor floats.
            if (bytes <= 0 || bytes > 400) throw new IOException("Invalid product");
            byte[] name = new byte[bytes];
            stream.readFully(name);
            names[item] = new String(name, StandardCharsets.UTF_8);
            System.arraycopy(floats(stream, D), 0,
                    descriptors, item * D, D);
        }
        // Trailing bytes reject the whole file, so a stream built for another layout fails here
        // instead of loading silently.
        if (stream.read() != -1) throw new IOException("Unrecognized trailer");
    }

    private static float[] floats(DataInputStream stream, int count) throws IOException {
        byte[] bytes = new byte[count * Float.BYTES];
        stream.readFully(bytes);
        float[] values = new float[count];
        // Big-endian, matching the ints read through DataInputStream.
        ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).asFloatBuffer().get(values);
        return values;
    }

    private static float[] convolution(float[] input, int width, int height,
                                       int inChannels, int stride,
                                       float[] kernel, float[] outputBias) {
        int outChannels = outputBias.length;
        // Output size is the ceiling of input over stride: width 5 with stride 2 samples x = 0, 2,
        // 4 and gives 3.
        int outWidth = (width + stride - 1) / stride;
        int outHeight = (height + stride - 1) / stride;
        float[] output = new float[outWidth * outHeight * outChannels];
        int target = 0;
        // Input and output are interleaved per pixel: (y * width + x) * channels + channel.
        for (int y = 0; y < height; y += stride)
            for (int x = 0; x < width; x += stride) {
                System.arraycopy(outputBias, 0, output, target, outChannels);
                // Neighbours outside the image are skipped, which acts like zero padding of one
                // pixel.
                for (int ky = Math.max(0, y - 1); ky <= Math.min(height - 1, y + 1); ky++) {
                    int minX = Math.max(0, x - 1), maxX = Math.min(width, x + 2);
                    // Kernels are laid out [ky][kx][in][out]. At x = 0, minX is 0, so the column
                    // offset starts at 1 and the left kernel column is skipped.
                    int weight = (((ky - y + 1) * 3 + minX - x + 1) * inChannels) * outChannels;
                    int source = (ky * width + minX) * inChannels;
                    int sourceEnd = (ky * width + maxX) * inChannels;
                    while (source < sourceEnd) {
                        float value = input[source++];
                        // Zero inputs, which are common after the ReLU, contribute nothing and are
                        // skipped.
                        if (value != 0) for (int out = 0; out < outChannels; out++)
                            output[target + out] += value * kernel[weight + out];
                        weight += outChannels;
                    }
                }
                // ReLU clamps negative sums to zero.
                for (int out = 0; out < outChannels; out++)
                    if (output[target + out] < 0) output[target + out] = 0;
                target += outChannels;
            }
        return output;
    }

    float[] encode(float[] grid) {
        float[] values = grid;
        int width = W, height = H;
        for (int layer = 0; layer < STEPS.length; layer++) {
            values = convolution(values, width, height, CHANNELS[layer],
                    STEPS[layer], kernels[layer], bias[layer]);
            width = (width + STEPS[layer] - 1) / STEPS[layer];
            height = (height + STEPS[layer] - 1) / STEPS[layer];
        }
        float[] descriptor = offset.clone();
        for (int feature = 0; feature < values.length; feature++) {
            // The negated test also skips NaN.
            if (!(values[feature] > 0)) continue;
            for (int output = 0; output < D; output++)
                descriptor[output] += values[feature]
                        * projection[feature * D + output];
        }
        float length = 0;
        for (float value : descriptor) length += value * value;
        // Scaling to unit length makes each later dot product a cosine of the query. The 1e-12
        // floor turns an all-zero vector into zeros instead of dividing by zero.
        float scale = (float) (1 / Math.sqrt(Math.max(1e-12, length)));
        for (int output = 0; output < D; output++) descriptor[output] *= scale;
        return descriptor;
    }

    int size() { return names.length; }

    static final class Hit {
        final String name; final float similarity;
        Hit(String item, float value) { name = item; similarity = value; }
    }

    List<Hit> search(int[] rgb, int width, int height, int limit) {
        List<Hit> best = new ArrayList<>();
        // Frames narrower than 32, shorter than 40, whose pixel count differs from rgb.length, or
        // that contain a QR code give no hits.
        if (limit <= 0 || width < 32 || height < 40
                || (long) width * height != rgb.length || PackageFrame.hasQr(rgb, width, height))
            return best;
        float[][] views = PackagePixels.views(rgb, width, height);
        if (views.length == 0) return best;
        float[] maxima = new float[names.length], sums = new float[names.length];
        Arrays.fill(maxima, -1);
        for (float[] view : views) {
            // An interrupt returns an empty immutable list, discarding partial scores.
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            float[] query = encode(PackagePixels.detail(view));
            for (int item = 0; item < names.length; item++) {
                float score = 0;
                for (int value = 0; value < D; value++)
                    score += query[value] * descriptors[item * D + value];
                maxima[item] = Math.max(maxima[item], score);
                sums[item] += score;
            }
        }
        for (int item = 0; item < names.length; item++) {
            // Mostly the best view, with a little of the mean: a best score of 0.8 and a mean of
            // 0.5 give 0.728 + 0.045 = 0.773.
            float score = 0.91F * maxima[item]
                    + sums[item] * (0.09F / views.length);
            // best stays sorted in descending order and capped at limit; on ties the earlier
            // catalogue entry stays ahead, and an item that cannot beat the current last hit is
            // skipped.
            if (best.size() >= limit && best.get(limit - 1).similarity >= score) continue;
            int index = 0;
            while (index < best.size() && best.get(index).similarity >= score) index++;
            best.add(index, new Hit(names[item], score));
            if (best.size() > limit) best.remove(limit);
        }
        return best;
    }
}
