/*
 * Loads a gzipped binary of per-vertex animation clips for one species and age from the classpath
 * and samples them at a given time. The stream holds a magic number, the vertex count, two UV
 * floats per vertex, and a clip count. Each clip follows as a name, duration, loop flag, sample
 * count, and timed frames of six floats per vertex: position xyz and then normal xyz. Every value
 * is bounds-checked or finiteness-checked, and any read or validation failure becomes an
 * IllegalStateException naming the path. vertices() then interpolates between the two frames
 * around the requested time.
 */
package net.jallaro.friendlyanimals.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

public final class NativeMeshClips {
    /**
     * This must be a multiple of 4 from 4 to 100,000.
     */
    public final int count;
    /**
     * Holds two floats per vertex, shared by every clip and frame.
     */
    public final float[] uv;
    /**
     * Kept in file order and unmodifiable, and it always contains "idle".
     */
    public final Map<String, Clip> clips;

    /**
     * The times are strictly increasing, and each frames[f] holds count × 6 floats aligned with
     * times[f].
     */
    public record Clip(float duration, boolean loop, float[] times, float[][] frames) {
    }

    public NativeMeshClips(String species, String age) {
        String path = "/assets/friendlyanimals/native_clips/" + species + "-" + age + ".bin.gz";
        // A missing resource throws here with the path as its message. That exception is caught
        // below as a RuntimeException and rewrapped.
        try (var raw = Objects.requireNonNull(getClass().getResourceAsStream(path), path);
             var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if (in.readInt() != 0x46413131) {
                throw new IOException("Native clip signature");
            }
            count = in.readInt();
            if (count < 4 || count > 100_000 || count % 4 != 0) {
                throw new IOException("Vertex count");
            }
            uv = new float[count * 2];
            for (int i = 0; i < uv.length; i++) {
                uv[i] = finite(in.readFloat());
            }
            Map<String, Clip> map = new LinkedHashMap<>();
            int size = in.readInt();
            if (size < 1 || size > 32) {
                throw new IOException("Clip count");
            }
            for (int c = 0; c < size; c++) {
                String name = in.readUTF();
                float duration = finite(in.readFloat());
                boolean loop = in.readBoolean();
                int samples = in.readInt();
                // The duration must be positive and a clip needs 2 to 2,000 samples. Sample times
                // are not checked against the duration.
                if (duration <= 0F || samples < 2 || samples > 2_000) {
                    throw new IOException("Clip bounds");
                }
                float[] times = new float[samples];
                float[][] frames = new float[samples][count * 6];
                for (int f = 0; f < samples; f++) {
                    times[f] = finite(in.readFloat());
                    // Strictly increasing times are what allow vertices() to locate frames with a
                    // binary search.
                    if (f > 0 && times[f] <= times[f - 1]) {
                        throw new IOException("Clip time order");
                    }
                    for (int i = 0; i < count * 6; i++) {
                        frames[f][i] = finite(in.readFloat());
                    }
                }
                map.put(name, new Clip(duration, loop, times, frames));
            }
            // Trailing bytes are rejected. The "idle" clip is required because vertices() falls
            // back to it.
            if (in.read() != -1 || !map.containsKey("idle")) {
                throw new IOException("Native clip structure");
            }
            clips = Collections.unmodifiableMap(map);
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("Cannot load " + path, ex);
        }
    }

    private static float finite(float f) throws IOException {
        if (!Float.isFinite(f)) {
            throw new IOException("Nonfinite mesh data");
        }
        return f;
    }

    /**
     * Unknown names fall back to "idle", and negative times clamp to 0. Looping clips wrap modulo
     * the duration, and others clamp at it. For example, with times [0, 0.5, 1.0], t = 0.75 gives
     * hi = 2, lo = 1 and a blend of 0.5. For a looping clip of duration 1.5, t = 1.2 lies past the
     * last sample, so hi wraps to 0 and blend = 0.2 / 0.5 = 0.4. A non-looping clip past its last
     * sample holds the final frame.
     */
    public List<ApprovedAnimalAsset.Vertex> vertices(String name, float seconds) {
        Clip c = clips.getOrDefault(name, clips.get("idle"));
        float t = Math.max(0F, seconds);
        t = c.loop ? t % c.duration : Math.min(t, c.duration);
        int hi = Arrays.binarySearch(c.times, t);
        if (hi < 0) {
            // A miss returns -(insertion point) - 1, so this recovers the first index whose time
            // is greater than t.
            hi = -hi - 1;
        }
        int lo = Math.max(0, hi - 1);
        float blend;
        if (hi >= c.times.length) {
            hi = c.loop ? 0 : lo;
            float end = c.loop ? c.duration : c.times[lo];
            blend = end > c.times[lo] ? (t - c.times[lo]) / (end - c.times[lo]) : 0F;
        } else {
            blend = c.times[hi] > c.times[lo] ? (t - c.times[lo]) / (c.times[hi] - c.times[lo]) : 0F;
        }
        float[] a = c.frames[lo], b = c.frames[hi];
        var result = new ArrayList<ApprovedAnimalAsset.Vertex>(count);
        for (int i = 0; i < count; i++) {
            int k = i * 6;
            float x = mix(a[k], b[k], blend), y = mix(a[k + 1], b[k + 1], blend),
                    z = mix(a[k + 2], b[k + 2], blend), nx = mix(a[k + 3], b[k + 3], blend),
                    ny = mix(a[k + 4], b[k + 4], blend), nz = mix(a[k + 5], b[k + 5], blend);
            // Interpolated normals are renormalized. A near-zero normal is replaced with straight
            // up, which avoids dividing by zero.
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length < 1e-6F) {
                nx = 0F;
                ny = 1F;
                nz = 0F;
                length = 1F;
            }
            result.add(new ApprovedAnimalAsset.Vertex(x, y, z, uv[i * 2], uv[i * 2 + 1],
                    nx / length, ny / length, nz / length));
        }
        return result;
    }

    /**
     * Linear interpolation: t = 0 gives a and t = 1 gives b.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
