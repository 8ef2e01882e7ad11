/*
 * Reads per-species, per-variant JSON resources that replace cube geometry with polygon meshes and
 * add per-bone translations, after checking each file's format and identity. load turns each mesh
 * into a flat list of corners in groups of four, with optional curl data, and collects the bone
 * offsets into an unmodifiable overlay. runtimeRig pulls a separate runtimeRig object out of the
 * same resource. Callers look meshes up with mesh, which also checks that the override still fits
 * the caller's bone, origin and rotation, and place the corners with transform. Any parse or
 * validation failure surfaces as IllegalStateException naming the resource path.
 */
package net.jallaro.friendlyanimals.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ApprovedMeshOverlay {
    /**
     * Result for species without derivative files: mesh returns null for every name and offsets
     * fall back to zero.
     */
    static final ApprovedMeshOverlay EMPTY = new ApprovedMeshOverlay(Map.of(), Map.of());
    private final Map<String, Mesh> meshes;
    private final Map<String, float[]> boneOffsets;

    /**
     * The maps become unmodifiable copies, but the float arrays inside stay shared, which is why
     * boneOffset hands out clones.
     */
    private ApprovedMeshOverlay(Map<String, Mesh> meshes, Map<String, float[]> boneOffsets) {
        this.meshes = Map.copyOf(meshes);
        this.boneOffsets = Map.copyOf(boneOffsets);
    }

    /**
     * Returns null for an unlisted species or a file without a runtimeRig entry. A listed species
     * whose file is missing, whose format is not 1, or whose species or variant field disagrees
     * with the arguments throws instead.
     */
    static Reader runtimeRig(String species, String variant) {
        if (!Set.of(
                "brown_bear", "skunk", "squirrel", "capybara", "duck",
                "otter", "penguin", "raccoon", "deer", "red_panda",
                "gundi", "owl"
        ).contains(species)) {
            return null;
        }
        String path = "/assets/friendlyanimals/approved_derivatives/" + species + "/" + variant + ".json";
        try (InputStream stream = ApprovedMeshOverlay.class.getResourceAsStream(path)) {
            if (stream == null) throw new IOException("Missing approved derivative " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("format").getAsInt() != 1
                    || !species.equals(root.get("species").getAsString())
                    || !variant.equals(root.get("variant").getAsString())) {
                throw new IOException("Derivative identity mismatch");
            }
            return root.has("runtimeRig")
                    ? new StringReader(root.getAsJsonObject("runtimeRig").toString()) : null;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot load approved runtime rig " + path, exception);
        }
    }

    static ApprovedMeshOverlay load(String species, String variant) {
        if (!Set.of(
                "capybara", "raccoon", "red_panda", "brown_bear", "squirrel", "deer",
                "otter", "duck", "skunk", "penguin", "gundi", "owl"
        ).contains(species)) {
            return EMPTY;
        }
        String path = "/assets/friendlyanimals/approved_derivatives/" + species + "/" + variant + ".json";
        try (InputStream stream = ApprovedMeshOverlay.class.getResourceAsStream(path)) {
            if (stream == null) throw new IOException("Missing approved derivative " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A file moved into the wrong folder is rejected, e.g. one whose variant field says
            // "adult" but that was loaded as baby.json.
            if (root.get("format").getAsInt() != 1
                    || !species.equals(root.get("species").getAsString())
                    || !variant.equals(root.get("variant").getAsString())) {
                throw new IOException("Derivative identity mismatch");
            }
            Map<String, Mesh> meshes = new LinkedHashMap<>();
            for (Map.Entry<String, com.google.gson.JsonElement> entry : root.getAsJsonObject("overrides").entrySet()) {
                JsonObject mesh = entry.getValue().getAsJsonObject();
                com.google.gson.JsonArray positions = mesh.getAsJsonArray("vertices");
                List<Corner> corners = new ArrayList<>();
                com.google.gson.JsonArray curled = mesh.getAsJsonArray("curlVertices");
                com.google.gson.JsonArray rootWeights = mesh.getAsJsonArray("curlRootWeights");
                List<Corner> curlCorners = new ArrayList<>();
                List<Float> weights = new ArrayList<>();
                // Curl data is accepted only on the squirrel's tail bone, and only with one curled
                // position and one root weight per base vertex, so the same polygon indices can
                // address all three arrays.
                if (curled != null && (!species.equals("squirrel")
                        || !mesh.get("bone").getAsString().equals("tail")
                        || curled.size() != positions.size()
                        || rootWeights == null
                        || rootWeights.size() != positions.size())) {
                    throw new IOException("Invalid squirrel plume deformation");
                }
                for (com.google.gson.JsonElement element : mesh.getAsJsonArray("polygons")) {
                    JsonObject face = element.getAsJsonObject();
                    com.google.gson.JsonArray indices = face.getAsJsonArray("vertices");
                    com.google.gson.JsonArray uvs = face.getAsJsonArray("uv");
                    float[] normal = vector(face.getAsJsonArray("normal"));
                    int n = indices.size();
                    if (n < 3 || uvs.size() != n) throw new IOException("Invalid derivative polygon");
                    // Quads stay as they are. Any other polygon is fan-split from corner 0 into
                    // triangles, each padded to four corners by repeating its last corner. A
                    // pentagon therefore gives (0,1,2,2), (0,2,3,3) and (0,3,4,4), twelve corners,
                    // so each polygon adds a multiple of four.
                    if (n == 4) {
                        append(corners, positions, indices, uvs, normal, 0, 1, 2, 3);
                        // Curl corners are appended in the same order as the base corners, so curl
                        // corner k pairs with mesh corner k and weight k.
                        appendCurl(curlCorners, weights, curled, rootWeights, indices, uvs, normal, 0, 1, 2, 3);
                    } else {
                        for (int i = 1; i < n - 1; i++) {
                            append(corners, positions, indices, uvs, normal, 0, i, i + 1, i + 1);
                            appendCurl(curlCorners, weights, curled, rootWeights, indices, uvs,
                                    normal, 0, i, i + 1, i + 1);
                        }
                    }
                }
                meshes.put(entry.getKey(), new Mesh(
                        mesh.get("bone").getAsString(),
                        vector(mesh.getAsJsonArray("origin")),
                        vector(mesh.getAsJsonArray("rotation")),
                        List.copyOf(corners),
                        curled == null ? null : new Curl(List.copyOf(curlCorners), List.copyOf(weights))));
            }
            // Optional section; each value must be exactly three numbers, later applied as an x,
            // y, z translation.
            Map<String, float[]> offsets = new LinkedHashMap<>();
            if (root.has("boneOffsets")) {
                for (Map.Entry<String, com.google.gson.JsonElement> entry
                        : root.getAsJsonObject("boneOffsets").entrySet()) {
                    float[] value = vector(entry.getValue().getAsJsonArray());
                    if (value.length != 3) throw new IOException("Invalid derivative bone offset");
                    offsets.put(entry.getKey(), value);
                }
            }
            return new ApprovedMeshOverlay(meshes, offsets);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot load approved mesh " + path, exception);
        }
    }

    /**
     * The length comes from the array as is. append reads three position slots and two UV slots,
     * so a shorter array throws an index exception, which load wraps.
     */
    private static float[] vector(com.google.gson.JsonArray array) {
        float[] vector = new float[array.size()];
        for (int i = 0; i < vector.length; i++) {
            vector[i] = array.get(i).getAsFloat();
            if (!Float.isFinite(vector[i])) throw new IllegalArgumentException("Non-finite mesh value");
        }
        return vector;
    }

    /**
     * Does nothing for meshes without curl data; otherwise adds the curled corners plus one root
     * weight per corner, each in [0, 1].
     */
    private static void appendCurl(List<Corner> out, List<Float> weights, com.google.gson.JsonArray positions,
            com.google.gson.JsonArray sourceWeights, com.google.gson.JsonArray indices,
            com.google.gson.JsonArray uvs, float[] normal, int... order) {
        if (positions == null) {
            return;
        }
        append(out, positions, indices, uvs, normal, order);
        for (int i : order) {
            // Weights are looked up by vertex index, so a vertex shared by several polygons
            // contributes the same weight each time.
            float weight = sourceWeights.get(indices.get(i).getAsInt()).getAsFloat();
            if (!Float.isFinite(weight) || weight < 0.0F || weight > 1.0F) {
                throw new IllegalArgumentException("Invalid plume root weight");
            }
            weights.add(weight);
        }
    }

    /**
     * The position is taken by vertex index, but the UV is taken by the corner's slot in the
     * polygon, so one vertex can carry different UVs on different faces.
     */
    private static void append(List<Corner> out, com.google.gson.JsonArray positions,
            com.google.gson.JsonArray indices, com.google.gson.JsonArray uvs, float[] normal, int... order) {
        for (int i : order) {
            float[] p = vector(positions.get(indices.get(i).getAsInt()).getAsJsonArray());
            float[] uv = vector(uvs.get(i).getAsJsonArray());
            out.add(new Corner(p[0], p[1], p[2], uv[0], uv[1],
                    normal[0], normal[1], normal[2]));
        }
    }

    void applyBoneOffset(String name, Matrix4f matrix) {
        float[] value = boneOffsets.get(name);
        if (value != null) matrix.translate(value[0], value[1], value[2]);
    }

    Set<String> offsetNames() {
        return boneOffsets.keySet();
    }

    /**
     * Returns a zero vector for bones without an offset.
     */
    float[] boneOffset(String name) {
        float[] value = boneOffsets.get(name);
        return value == null ? new float[3] : value.clone();
    }

    Set<String> names() {
        return meshes.keySet();
    }

    /**
     * Returns null when the cube has no override. An override whose bone, origin or rotation
     * differs in any component from the caller's, using exact float comparison, throws.
     */
    Mesh mesh(String name, String bone, float[] origin, float[] rotation) {
        Mesh mesh = meshes.get(name);
        if (mesh != null && (!mesh.bone().equals(bone)
                || !java.util.Arrays.equals(mesh.origin(), origin)
                || !java.util.Arrays.equals(mesh.rotation(), rotation))) {
            throw new IllegalStateException("Approved derivative attachment mismatch: " + name);
        }
        return mesh;
    }

    /**
     * The position is transformed and then divided by 16, so a transformed x of 8 becomes 0.5. The
     * normal ignores the translation and is renormalised, and the UV is kept.
     */
    static Corner transform(Corner corner, Matrix4f local) {
        Vector3f position = local.transformPosition(
                new Vector3f(corner.x(), corner.y(), corner.z())).div(16.0F);
        Vector3f normal = local.transformDirection(
                new Vector3f(corner.nx(), corner.ny(), corner.nz())).normalize();
        return new Corner(position.x, position.y, position.z,
                corner.u(), corner.v(), normal.x, normal.y, normal.z);
    }

    record Corner(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}
    record Curl(List<Corner> corners, List<Float> rootWeights) {}
    record Mesh(String bone, float[] origin, float[] rotation, List<Corner> corners, Curl curl) {}
}
