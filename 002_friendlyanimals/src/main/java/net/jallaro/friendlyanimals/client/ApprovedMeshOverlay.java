/*
 * Loads per-species, per-variant JSON derivative resources from the classpath and turns them into
 * replacement meshes keyed by name, plus optional per-bone translation offsets. Both loaders check
 * a species allow-list, require format 1 and a species and variant in the file that match the
 * request, and wrap any IO or parse failure in IllegalStateException. Each polygon becomes
 * four-corner quads: a quad is kept as is, and any other polygon is fanned from its first corner,
 * with each triangle's last corner doubled. Callers look up a mesh by name together with the bone,
 * origin and rotation they expect, which must match the file. transform then maps corners into
 * local space and divides positions by 16.
 */
package net.jallaro.friendlyanimals.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ApprovedMeshOverlay {
    /**
     * Returned for species outside the allow-list, so names() is empty, mesh() returns null and
     * every bone offset reads as zero.
     */
    static final ApprovedMeshOverlay EMPTY = new ApprovedMeshOverlay(Map.of(), Map.of());
    private final Map<String, Mesh> meshes;
    private final Map<String, float[]> boneOffsets;

    private ApprovedMeshOverlay(Map<String, Mesh> meshes, Map<String, float[]> boneOffsets) {
        // Map.copyOf makes both maps unmodifiable, but the float arrays inside are shared rather
        // than copied.
        this.meshes = Map.copyOf(meshes);
        this.boneOffsets = Map.copyOf(boneOffsets);
    }

    /**
     * Returns the file's "runtimeRig" object re-serialised as JSON text, which the caller must
     * parse. It returns null when the species is not listed or the file has no such key. The
     * StringReader holds its own text, so it stays usable after the resource stream closes.
     */
    static Reader runtimeRig(String species, String variant) {
        if (!Set.of("brown_bear", "skunk", "squirrel", "capybara", "duck", "otter", "penguin", "raccoon", "deer", "red_panda", "gundi").contains(species)) return null;
        String path = "/assets/friendlyanimals/approved_derivatives/" + species + "/" + variant + ".json";
        try (InputStream stream = ApprovedMeshOverlay.class.getResourceAsStream(path)) {
            if (stream == null) throw new IOException("Missing approved derivative " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "format", "species" or "variant" key makes get return null, and the
            // resulting NullPointerException is also turned into IllegalStateException by the
            // catch.
            if (root.get("format").getAsInt() != 1 || !species.equals(root.get("species").getAsString())
                    || !variant.equals(root.get("variant").getAsString())) throw new IOException("Derivative identity mismatch");
            return root.has("runtimeRig") ? new StringReader(root.getAsJsonObject("runtimeRig").toString()) : null;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load approved runtime rig " + path, e);
        }
    }

    static ApprovedMeshOverlay load(String species, String variant) {
        if (!Set.of("capybara", "raccoon", "red_panda", "brown_bear", "squirrel", "deer", "otter", "duck", "skunk", "penguin", "gundi").contains(species)) return EMPTY;
        String path = "/assets/friendlyanimals/approved_derivatives/" + species + "/" + variant + ".json";
        try (InputStream stream = ApprovedMeshOverlay.class.getResourceAsStream(path)) {
            if (stream == null) throw new IOException("Missing approved derivative " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("format").getAsInt() != 1 || !species.equals(root.get("species").getAsString()) || !variant.equals(root.get("variant").getAsString()))
                throw new IOException("Derivative identity mismatch");
            Map<String, Mesh> meshes = new LinkedHashMap<>();
            // Each entry under "overrides" becomes one Mesh under the entry's name, and the
            // LinkedHashMap keeps file order for names().
            for (var entry : root.getAsJsonObject("overrides").entrySet()) {
                JsonObject mesh = entry.getValue().getAsJsonObject();
                JsonArray positions = mesh.getAsJsonArray("vertices");
                List<Corner> corners = new ArrayList<>();
                JsonArray curled = mesh.getAsJsonArray("curlVertices");
                JsonArray rootWeights = mesh.getAsJsonArray("curlRootWeights");
                List<Corner> curlCorners = new ArrayList<>();
                List<Float> weights = new ArrayList<>();
                // Curl data is accepted only on a squirrel "tail" mesh and needs root weights.
                // Both arrays must match the vertex count, because appendCurl indexes them with
                // the same polygon indices as the plain positions.
                if (curled != null && (!species.equals("squirrel") || !mesh.get("bone").getAsString().equals("tail")
                        || curled.size() != positions.size() || rootWeights == null || rootWeights.size() != positions.size()))
                    throw new IOException("Invalid squirrel plume deformation");
                for (JsonElement element : mesh.getAsJsonArray("polygons")) {
                    JsonObject face = element.getAsJsonObject();
                    JsonArray indices = face.getAsJsonArray("vertices");
                    JsonArray uvs = face.getAsJsonArray("uv");
                    float[] normal = vector(face.getAsJsonArray("normal"));
                    int n = indices.size();
                    // Every polygon needs at least three corners and exactly one UV per corner.
                    if (n < 3 || uvs.size() != n) throw new IOException("Invalid derivative polygon");
                    // For example, a triangle yields corners (0,1,2,2), and a pentagon yields
                    // (0,1,2,2), (0,2,3,3) and (0,3,4,4). The curl corners follow the same order,
                    // so they stay parallel to the plain ones.
                    if (n == 4) {
                        append(corners, positions, indices, uvs, normal, 0, 1, 2, 3);
                        appendCurl(curlCorners, weights, curled, rootWeights, indices, uvs, normal, 0, 1, 2, 3);
                    } else {
                        for (int i = 1; i < n - 1; ++i) {
                            append(corners, positions, indices, uvs, normal, 0, i, i + 1, i + 1);
                            appendCurl(curlCorners, weights, curled, rootWeights, indices, uvs, normal, 0, i, i + 1, i + 1);
                        }
                    }
                }
                // curl is null when the mesh has no curlVertices. Otherwise it holds one curled
                // corner and one root weight for each plain corner.
                meshes.put(entry.getKey(), new Mesh(
                        mesh.get("bone").getAsString(), vector(mesh.getAsJsonArray("origin")),
                        vector(mesh.getAsJsonArray("rotation")), List.copyOf(corners),
                        curled == null ? null : new Curl(List.copyOf(curlCorners), List.copyOf(weights))));
            }
            // "boneOffsets" is optional, and each value must be exactly three finite numbers.
            Map<String, float[]> offsets = new LinkedHashMap<>();
            if (root.has("boneOffsets")) {
                for (var entry : root.getAsJsonObject("boneOffsets").entrySet()) {
                    float[] value = vector(entry.getValue().getAsJsonArray());
                    if (value.length != 3) throw new IOException("Invalid derivative bone offset");
                    offsets.put(entry.getKey(), value);
                }
            }
            return new ApprovedMeshOverlay(meshes, offsets);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load approved mesh " + path, e);
        }
    }

    /**
     * Rejects NaN and infinities. The length follows the JSON array, so callers that read fixed
     * indices rely on the file supplying enough values.
     */
    private static float[] vector(JsonArray array) {
        float[] v = new float[array.size()];
        for (int i = 0; i < v.length; ++i) {
            v[i] = array.get(i).getAsFloat();
            if (!Float.isFinite(v[i])) throw new IllegalArgumentException("Non-finite mesh value");
        }
        return v;
    }

    /**
     * Does nothing for meshes without curl data. Otherwise it appends curled corners and one
     * weight per corner, looked up by that corner's vertex index; each weight must lie in [0, 1].
     */
    private static void appendCurl(List<Corner> out, List<Float> weights, JsonArray positions,
            JsonArray sourceWeights, JsonArray indices, JsonArray uvs, float[] normal, int... order) {
        if (positions == null) return;
        append(out, positions, indices, uvs, normal, order);
        for (int i : order) {
            float weight = sourceWeights.get(indices.get(i).getAsInt()).getAsFloat();
            if (!Float.isFinite(weight) || weight < 0f || weight > 1f) throw new IllegalArgumentException("Invalid plume root weight");
            weights.add(weight);
        }
    }

    /**
     * Takes the position by vertex index but the UV by corner position within the polygon, and
     * gives every corner the polygon's single face normal.
     */
    private static void append(List<Corner> out, JsonArray positions, JsonArray indices, JsonArray uvs,
            float[] normal, int... order) {
        for (int i : order) {
            float[] p = vector(positions.get(indices.get(i).getAsInt()).getAsJsonArray());
            float[] uv = vector(uvs.get(i).getAsJsonArray());
            out.add(new Corner(p[0], p[1], p[2], uv[0], uv[1], normal[0], normal[1], normal[2]));
        }
    }

    /**
     * Names without an offset leave the matrix untouched.
     */
    void applyBoneOffset(String name, Matrix4f matrix) {
        float[] value = boneOffsets.get(name);
        if (value != null) matrix.translate(value[0], value[1], value[2]);
    }

    Set<String> offsetNames() { return boneOffsets.keySet(); }

    float[] boneOffset(String name) {
        float[] value = boneOffsets.get(name);
        // A copy is returned, so callers cannot alter the stored offset; unknown names get a new
        // zero vector.
        return value == null ? new float[3] : value.clone();
    }

    Set<String> names() { return meshes.keySet(); }

    /**
     * Returns null for unknown names. For a known name, the caller's bone, origin and rotation
     * must equal the file's values exactly, otherwise it throws.
     */
    Mesh mesh(String name, String bone, float[] origin, float[] rotation) {
        Mesh mesh = meshes.get(name);
        if (mesh != null && (!mesh.bone().equals(bone)
                || !Arrays.equals(mesh.origin(), origin) || !Arrays.equals(mesh.rotation(), rotation)))
            throw new IllegalStateException("Approved derivative attachment mismatch: " + name);
        return mesh;
    }

    static Corner transform(Corner corner, Matrix4f local) {
        // The position goes through the full matrix and is then scaled by 1/16, so with an
        // identity matrix x = 8 becomes 0.5. The normal is transformed without translation and
        // renormalised.
        Vector3f p = local.transformPosition(new Vector3f(corner.x(), corner.y(), corner.z())).div(16f);
        Vector3f n = local.transformDirection(new Vector3f(corner.nx(), corner.ny(), corner.nz())).normalize();
        return new Corner(p.x, p.y, p.z, corner.u(), corner.v(), n.x, n.y, n.z);
    }

    record Corner(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
    }

    record Curl(List<Corner> corners, List<Float> rootWeights) {
    }

    record Mesh(String bone, float[] origin, float[] rotation, List<Corner> corners, Curl curl) {
    }
}
