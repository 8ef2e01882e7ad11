/*
 * Creates each species, makes it give an ambient sound, hurts it and kills it, then reads only the
 * part of the level's played-sound log that these calls added. For each species it checks the
 * sound ids, their namespace, their identity with the registry entries, the volume and the sound
 * source. It also checks that the mod registers 42 sound events, that they match the keys of
 * sounds.json on the classpath, and that skunk_scent resolves to the SkunkScentEffect instance
 * held by FriendlyAnimalEffects.
 */
package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.jallaro.friendlyanimals.effect.FriendlyAnimalEffects;
import net.jallaro.friendlyanimals.effect.SkunkScentEffect;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/**
 * Each species makes its own ambient, hurt and death sounds at its volume for its age.
 * The skunk scent mob effect is registered.
 */
class SoundAndEffectTest {
    @Test
    void eachSpeciesPlaysItsOwnSoundsAtItsVolume() throws Exception {
        ServerLevel level = TestGame.level();
        // The adult volume for each registry path. All 14 species are listed, and each gets a
        // fresh animal, so the map's iteration order does not matter.
        Map<String, Float> adultVolume = Map.ofEntries(Map.entry("capybara", 0.65F), Map.entry("raccoon", 0.65F),
                Map.entry("red_panda", 0.65F), Map.entry("gundi", 0.65F), Map.entry("brown_bear", 0.65F),
                Map.entry("squirrel", 0.40F), Map.entry("deer", 0.50F), Map.entry("otter", 0.45F),
                Map.entry("duck", 0.45F), Map.entry("skunk", 0.45F), Map.entry("penguin", 0.65F),
                Map.entry("owl", 0.65F), Map.entry("seal", 0.65F), Map.entry("opossum", 0.65F));
        Set<String> registered = new TreeSet<>();
        for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
            if (id.getNamespace().equals(FriendlyAnimals.MODID)) registered.add(id.getPath());
        }
        // 42 = 14 species x 3 sounds each (ambient, hurt, death).
        assertEquals(42, registered.size());

        for (Map.Entry<String, Float> species : adultVolume.entrySet()) {
            String id = species.getKey();
            List<Level.PlayedSound> sounds = voice(level, id, false);
            // The expected order follows the call order in voice. Any other sound played during
            // those calls would break the list match.
            assertEquals(List.of("entity." + id + ".ambient", "entity." + id + ".hurt", "entity." + id + ".death"),
                    sounds.stream().map(sound -> sound.sound().location().getPath()).toList(), id);
            for (Level.PlayedSound sound : sounds) {
                assertEquals(FriendlyAnimals.MODID, sound.sound().location().getNamespace());
                assertSame(BuiltInRegistries.SOUND_EVENT.getValue(sound.sound().location()), sound.sound());
                assertEquals(species.getValue(), sound.volume(), 1e-6F, id + " volume");
                assertEquals(SoundSource.NEUTRAL, sound.source());
            }
        }

        // Only the bear cub is quieter than its adult; other babies keep their species' volume.
        assertEquals(0.48F, voice(level, "brown_bear", true).get(0).volume(), 1e-6F);
        assertEquals(0.50F, voice(level, "deer", true).get(0).volume(), 1e-6F);
        assertEquals(0.65F, voice(level, "capybara", true).get(0).volume(), 1e-6F);
        assertTrue(voice(level, "deer", true).get(0).pitch() > 1.25F, "babies keep the higher voice");

        // Each registered event is declared in the client's sounds.json.
        try (InputStreamReader reader = new InputStreamReader(SoundAndEffectTest.class.getClassLoader()
                .getResourceAsStream("assets/friendlyanimals/sounds.json"), StandardCharsets.UTF_8)) {
            JsonObject declared = JsonParser.parseReader(reader).getAsJsonObject();
            // Both sides are sorted sets, so the order of keys in the JSON does not matter, but
            // any extra or missing key fails the test.
            assertEquals(registered, new TreeSet<>(declared.keySet()));
        }
    }

    @Test
    void skunkScentIsARegisteredEffect() {
        // Starting the game first makes sure the registries are filled before the lookup.
        TestGame.start();
        Object effect = BuiltInRegistries.MOB_EFFECT.getValue(Identifier.fromNamespaceAndPath(FriendlyAnimals.MODID, "skunk_scent"));
        assertInstanceOf(SkunkScentEffect.class, effect);
        assertSame(effect, FriendlyAnimalEffects.SKUNK_SCENT.get());
    }

    /** The sounds one animal makes as the game calls them: an ambient call, a hurt, then its death. */
    private static List<Level.PlayedSound> voice(ServerLevel level, String species, boolean baby) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath(FriendlyAnimals.MODID, species));
        // The animal is created without being added to the level. snapTo gives it a position at
        // which its sounds are played.
        Animal animal = (Animal) type.create(level, EntitySpawnReason.COMMAND);
        animal.snapTo(0, 64, 0, 0, 0);
        animal.setBaby(baby);
        // The current log size marks where this animal's sounds begin. The slice is copied because
        // subList is only a view of the live log.
        int before = level.playedSounds().size();
        animal.playAmbientSound();
        animal.hurtServer(level, level.damageSources().generic(), 1.0F);
        animal.kill(level);
        return new ArrayList<>(level.playedSounds().subList(before, level.playedSounds().size()));
    }
}
