/*
 * Stand-in for the trained package model, src/main/assets/recognizer.bin, whose weights cannot be
 * had. It writes the file in the layout PackageModel reads, with fixed pseudo-random encoder
 * weights (seed 7) and one descriptor for each product of the replacement server's catalogue
 * (the names in stubs/catalog.json). Each descriptor is the app's own encoding (PackagePixels
 * and PackageModel.encode) of a plain reference picture of that product's package: a box in its
 * own main colour with an upright band of the opposite hue, the band further right for each
 * later product.
 *
 * Plain random ReLU layers map every picture to nearly the same direction (a QR code on white
 * scored 0.83 to 0.87 against every product), so anything would pass the 0.48 threshold. Here
 * each channel pair 2j, 2j+1 carries +v and -v of one random signed value v, the ReLU keeps
 * whichever half is positive, and the next layer and the projection read the pair as 2j minus
 * 2j+1. The encoder is thus a fixed random linear map of the app's detail grid, and a similarity
 * is close to the cosine of two such grids.
 *
 * Run from the project folder:
 * mvn -B -q test-compile exec:java -Dexec.mainClass=cn.torsatec.inventory.RecognizerFile -Dexec.classpathScope=test
 */
package cn.torsatec.inventory;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecognizerFile {
    private static final int[] CHANNELS = {3, 16, 24, 32, 48, 64, 64}, STEPS = {2, 2, 1, 2, 1, 2};

    /** Product k of n as an ARGB picture: its main colour with a band of the opposite hue. */
    static int[] pack(int k, int n, int width, int height) {
        float hue = k / (float) n;
        int main = Color.HSBtoRGB(hue, 0.85f, 0.6f), band = Color.HSBtoRGB(hue + 0.5f, 0.5f, 1);
        int left = (int) (width * (0.1 + 0.5 * k / n)), right = left + (int) (width * 0.3);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            pixels[i] = x >= left && x < right ? band : main; }
        return pixels;
    }

    /**
     * Writes rows x in x outputs Gaussian weights. Paired inputs are read as 2j minus 2j+1;
     * paired outputs make 2j the value and 2j+1 its negative.
     */
    private static void weights(DataOutputStream out, Random random, int rows, int in, boolean pairedIn,
                                int outputs, boolean pairedOut) throws IOException {
        int inputs = pairedIn ? in / 2 : in, values = pairedOut ? outputs / 2 : outputs;
        float[] value = new float[rows * inputs * values];
        for (int i = 0; i < value.length; i++) value[i] = (float) (random.nextGaussian() / Math.sqrt(rows * inputs));
        for (int row = 0; row < rows; row++) for (int i = 0; i < in; i++) for (int o = 0; o < outputs; o++) {
            float v = value[(row * inputs + (pairedIn ? i / 2 : i)) * values + (pairedOut ? o / 2 : o)];
            out.writeFloat((pairedIn && i % 2 == 1) != (pairedOut && o % 2 == 1) ? -v : v);
        }
    }

    private static byte[] file(int count, byte[] encoder, byte[] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x4c4d4132); out.writeInt(count); out.write(encoder); out.write(entries);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException, JSONException {
        JSONArray items = new JSONObject(Files.readString(Path.of("stubs/catalog.json"))).getJSONArray("items");
        Random random = new Random(7);
        ByteArrayOutputStream encoder = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(encoder);
        for (int layer = 0; layer < STEPS.length; layer++) {
            // Kernels run [ky][kx][in][out]; the biases are 0.
            out.writeInt(CHANNELS[layer + 1]); out.writeInt(STEPS[layer]);
            weights(out, random, 9, CHANNELS[layer], layer > 0, CHANNELS[layer + 1], true);
            out.write(new byte[CHANNELS[layer + 1] * 4]);
        }
        // The projection reads the final 3x4x64 map as 384 pairs; the offset is 0.
        weights(out, random, 1, 3 * 4 * 64, true, PackageModel.D, false);
        out.write(new byte[PackageModel.D * 4]);

        // PackageModel needs one entry before it can encode: a name "x" with a zero descriptor.
        byte[] placeholder = new byte[4 + 1 + PackageModel.D * 4];
        placeholder[3] = 1; placeholder[4] = 'x';
        PackageModel model = new PackageModel(new ByteArrayInputStream(file(1, encoder.toByteArray(), placeholder)));
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream entry = new DataOutputStream(entries);
        for (int k = 0; k < items.length(); k++) {
            byte[] name = items.getJSONObject(k).getString("name").getBytes(StandardCharsets.UTF_8);
            entry.writeInt(name.length); entry.write(name);
            // The picture is all package, so the first view is the whole of it.
            float[] view = PackagePixels.views(pack(k, items.length(), 250, 400), 250, 400)[0];
            for (float value : model.encode(PackagePixels.detail(view))) entry.writeFloat(value);
        }
        Path target = Path.of("src/main/assets/recognizer.bin");
        Files.createDirectories(target.getParent());
        Files.write(target, file(items.length(), encoder.toByteArray(), entries.toByteArray()));
    }
}
