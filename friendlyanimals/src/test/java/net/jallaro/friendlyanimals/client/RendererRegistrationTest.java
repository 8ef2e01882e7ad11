/*
 * Checks renderer registration using the renderer map that TestGame.start() returns. Each entity
 * type must map to the expected renderer class by simple name, and the keys must be exactly the
 * types registered in the friendlyanimals namespace. It then spawns one entity per registered type
 * and renders a frame. The frame must hold a single custom-geometry submit whose texture path
 * names that species and whose vertex count is a whole number of quads. The squirrel's enabled
 * flag is turned on for that loop and turned off again in a finally block.
 */
package net.jallaro.friendlyanimals.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Every one of the fourteen types has its renderer, and each renderer draws its own species. */
class RendererRegistrationTest {
    @Test
    void eachTypeHasItsRendererAndItDrawsThatSpecies() {
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = TestGame.start().renderers();
        // The names are collected by registry path, and the comparison with Map.ofEntries below
        // ignores order.
        Map<String, String> classes = new LinkedHashMap<>();
        renderers.forEach((type, renderer) ->
                classes.put(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath(), renderer.getClass().getSimpleName()));
        assertEquals(Map.ofEntries(
                Map.entry("capybara", "CapybaraRenderer"),
                Map.entry("raccoon", "FriendlyAnimalRenderer"), Map.entry("red_panda", "FriendlyAnimalRenderer"),
                Map.entry("gundi", "FriendlyAnimalRenderer"), Map.entry("brown_bear", "FriendlyAnimalRenderer"),
                Map.entry("squirrel", "FriendlyAnimalRenderer"), Map.entry("deer", "FriendlyAnimalRenderer"),
                Map.entry("otter", "FriendlyAnimalRenderer"), Map.entry("duck", "FriendlyAnimalRenderer"),
                Map.entry("skunk", "FriendlyAnimalRenderer"), Map.entry("penguin", "FriendlyAnimalRenderer"),
                Map.entry("owl", "ExpansionAnimalRenderer"), Map.entry("seal", "ExpansionAnimalRenderer"),
                Map.entry("opossum", "ExpansionAnimalRenderer")), classes);
        // Every registered type in the friendlyanimals namespace is listed and sorted; matching it
        // against the sorted renderer keys fails if a mod type was registered without a renderer.
        List<String> modTypes = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> id.getNamespace().equals("friendlyanimals")).map(id -> id.getPath()).sorted().toList();
        assertEquals(modTypes, classes.keySet().stream().sorted().toList());

        // Each renderer was built for the species of the type it is registered for: it draws that
        // species' rig with that species' texture. Squirrels are disabled by default.
        FriendlyAnimalsConfig.SQUIRREL.enabled.set(true);
        try {
            ServerLevel level = TestGame.level();
            // x grows by 3 before each spawn, so the animals stand 3 blocks apart starting at x =
            // -17.
            int x = -20;
            for (EntityType<?> type : renderers.keySet()) {
                String species = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
                SubmitNodeStorage frame = Drawing.render(TestGame.spawn(level, type, x += 3, 64, 0.5));
                assertEquals(1, frame.customGeometry().size(), species);
                SubmitNodeStorage.CustomGeometrySubmit mesh = frame.customGeometry().get(0);
                // The texture path must contain the registry path itself, for example "red_panda"
                // for the red panda.
                assertTrue(mesh.renderType().texture().getPath().contains(species), species + ": " + mesh.renderType());
                // A multiple of 4 means whole quads, and 24 vertices are 6 quads, the faces of at
                // least one cuboid.
                assertTrue(mesh.vertices().size() >= 24 && mesh.vertices().size() % 4 == 0, species);
            }
        } finally {
            // Resetting in finally puts the squirrel back to its default even when an assertion
            // above fails.
            FriendlyAnimalsConfig.SQUIRREL.enabled.set(false);
        }
    }
}
