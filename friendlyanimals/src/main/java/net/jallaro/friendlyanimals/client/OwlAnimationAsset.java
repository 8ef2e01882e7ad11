/*
 * Loads an owl variant's geometry and then reads the variant's JSON resource. From it, it takes an
 * open and a closed eye texture plus one eye-closure keyframe track per clip, and later picks
 * which eye texture to draw for a clip at a given time. Any invalid or incomplete data fails
 * construction rather than showing up while rendering.
 */
package net.jallaro.friendlyanimals.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Owl geometry plus per-clip eye open/closed tracks. */
final class OwlAnimationAsset {
  final ApprovedAnimalAsset geometry;
  private final Map<String, ApprovedAnimalAsset.Track> eyes;
  private final Identifier openTexture;
  private final Identifier closedTexture;

  OwlAnimationAsset(String variant) {
    geometry = ApprovedAnimalAsset.loadRuntime("owl", variant);
    String path = "/assets/friendlyanimals/owl/" + variant + ".json";
    try (InputStream stream = OwlAnimationAsset.class.getResourceAsStream(path)) {
      if (stream == null) throw new IOException("Missing owl eye tracks: " + path);
      JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
          .getAsJsonObject();
      JsonObject metadata = root.getAsJsonObject("eyeStates");
      openTexture = texture(metadata.get("open").getAsString());
      closedTexture = texture(metadata.get("closed").getAsString());
      Map<String, ApprovedAnimalAsset.Track> created = new HashMap<>();
      for (Map.Entry<String, JsonElement> entry : metadata.getAsJsonObject("clipTracks").entrySet()) {
        JsonArray array = entry.getValue().getAsJsonArray();
        float[] times = new float[array.size()];
        float[][] values = new float[array.size()][];
        for (int k = 0; k < array.size(); k++) {
          JsonObject keyframe = array.get(k).getAsJsonObject();
          times[k] = keyframe.get("t").getAsFloat();
          // Only the first slot carries the closure amount. The two zeros fill out the three-value
          // keyframe shape and are never read back in this class.
          values[k] = new float[] {keyframe.get("closed").getAsFloat(), 0f, 0f};
          // Times must be finite and strictly increasing, and closure must lie within 0..1. For
          // example, times 0, 0.5, 0.5 fail on the repeated 0.5, and a closure of 1.2 fails the
          // range check.
          if (!Float.isFinite(times[k]) || !Float.isFinite(values[k][0]) || values[k][0] < 0f || values[k][0] > 1f ||
              k > 0 && times[k] <= times[k - 1]) throw new IOException("Invalid owl eye track: " + entry.getKey());
        }
        if (times.length == 0) throw new IOException("Empty owl eye track");
        created.put(entry.getKey(), new ApprovedAnimalAsset.Track(times, values));
      }
      // Every geometry clip needs a track, while extra tracks with no matching clip are accepted.
      if (!created.keySet().containsAll(geometry.clips.keySet()))
        throw new IOException("Missing owl clip eye track");
      eyes = Map.copyOf(created);
    } catch (IOException | RuntimeException exception) {
      throw new IllegalStateException("Cannot load approved owl eye states", exception);
    }
  }

  private static Identifier texture(String name) {
    return Identifier.fromNamespaceAndPath("friendlyanimals", "textures/entity/" + name);
  }

  String validClip(String requested) {
    return geometry.clips.containsKey(requested) ? requested : "idle";
  }

  Identifier texture(String requested, float seconds) {
    String clip = validClip(requested);
    // Sleep always shows closed eyes and the three flight clips always show open eyes, without
    // consulting their tracks.
    if (clip.equals("sleep")) return closedTexture;
    if (clip.equals("takeoff") || clip.equals("flight") || clip.equals("landing")) return openTexture;
    float time = geometry.clips.get(clip).normalize(seconds);
    // A sampled closure of 0.5 or more draws the closed texture, so 0.7 gives closed and 0.3 gives
    // open.
    return eyes.get(clip).sample(time)[0] >= .5f ? closedTexture : openTexture;
  }
}
