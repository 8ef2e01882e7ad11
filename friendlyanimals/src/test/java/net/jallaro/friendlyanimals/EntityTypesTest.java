/*
 * Checks that the registry holds exactly the mod's 14 entity types in the listed order, each in
 * the CREATURE category and each with an attribute set. It creates one of each through its type
 * and compares the bounding box, eye height, health, speed, follow range and tempt range with the
 * expected values. A second test turns three spawned animals into babies and checks the baby
 * sizes: the bear cub has its own fixed box, the deer scales its adult box by its species scale,
 * and the capybara uses a half scale.
 */
package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import org.junit.jupiter.api.Test;

/** The 14 entity types are registered with their sizes, and each gets its attribute set. */
class EntityTypesTest {
    /**
     * One row of expectations: the type, its registry path, the adult box width and height, the
     * eye height, the max health and the movement speed.
     */
    private record Expected(EntityType<? extends LivingEntity> type, String id, float width, float height,
                            float eyeHeight, double health, double speed) {
    }

    @Test
    void fourteenTypesCreateAnimalsOfTheirSizeWithTheirAttributes() {
        ServerLevel level = TestGame.level();
        List<Expected> expected = List.of(
                new Expected(FriendlyAnimals.CAPYBARA.get(), "capybara", 0.95F, 0.9F, 0.72F, 16.0, 0.20),
                new Expected(FriendlyAnimals.RACCOON.get(), "raccoon", 0.60F, 0.60F, 0.46F, 12.0, 0.24),
                new Expected(FriendlyAnimals.RED_PANDA.get(), "red_panda", 0.65F, 0.65F, 0.50F, 12.0, 0.22),
                new Expected(FriendlyAnimals.GUNDI.get(), "gundi", 0.45F, 0.40F, 0.30F, 8.0, 0.20),
                new Expected(FriendlyAnimals.BROWN_BEAR.get(), "brown_bear", 1.55F, 1.98F, 1.50F, 24.0, 0.20),
                new Expected(FriendlyAnimals.SQUIRREL.get(), "squirrel", 0.40F, 0.52F, 0.39F, 6.0, 0.22),
                new Expected(FriendlyAnimals.DEER.get(), "deer", 0.80F, 1.72F, 1.43F, 16.0, 0.22),
                new Expected(FriendlyAnimals.OTTER.get(), "otter", 0.52F, 0.48F, 0.36F, 10.0, 0.16),
                new Expected(FriendlyAnimals.DUCK.get(), "duck", 0.46F, 0.65F, 0.51F, 6.0, 0.15),
                new Expected(FriendlyAnimals.SKUNK.get(), "skunk", 0.48F, 0.48F, 0.35F, 8.0, 0.18),
                new Expected(FriendlyAnimals.PENGUIN.get(), "penguin", 0.62F, 1.05F, 0.87F, 10.0, 0.16),
                new Expected(FriendlyAnimals.OWL.get(), "owl", 0.76F, 1.20F, 1.02F, 10.0, 0.20),
                new Expected(FriendlyAnimals.SEAL.get(), "seal", 1.10F, 0.86F, 0.69F, 16.0, 0.14),
                new Expected(FriendlyAnimals.OPOSSUM.get(), "opossum", 0.60F, 0.64F, 0.43F, 8.0, 0.18));

        // Only ids in the mod's namespace are kept. The comparison is order-sensitive, so the
        // registry's key iteration must yield the mod's types in the order listed above.
        List<Identifier> modTypes = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> id.getNamespace().equals(FriendlyAnimals.MODID)).toList();
        assertEquals(expected.stream().map(e -> Identifier.fromNamespaceAndPath(FriendlyAnimals.MODID, e.id())).toList(), modTypes);
        // The attribute sets returned by the test start, keyed by entity type. Each of the 14
        // types must appear in it.
        Map<EntityType<? extends LivingEntity>, ?> attributeSets = TestGame.start().attributes();

        for (Expected e : expected) {
            assertEquals(MobCategory.CREATURE, e.type().getCategory(), e.id());
            assertEquals(true, attributeSets.containsKey(e.type()), e.id() + " has an attribute set");
            // Created as the game creates entities (squirrels are disabled by default, so not added).
            LivingEntity animal = e.type().create(level, EntitySpawnReason.COMMAND);
            // The animal is created but not added to the level, yet it must already belong to it.
            assertSame(level, animal.level());
            // Sizes are floats and are compared within 1e-6.
            assertEquals(e.width(), animal.getBbWidth(), 1e-6F, e.id());
            assertEquals(e.height(), animal.getBbHeight(), 1e-6F, e.id());
            assertEquals(e.eyeHeight(), animal.getEyeHeight(), 1e-6F, e.id());
            assertEquals(e.health(), animal.getMaxHealth(), 1e-6, e.id());
            assertEquals(e.health(), animal.getHealth(), 1e-6, e.id() + " starts at full health");
            assertEquals(e.speed(), animal.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, e.id());
            // Every type shares a follow range of 16 and a tempt range of 10.
            assertEquals(16.0, animal.getAttributeValue(Attributes.FOLLOW_RANGE), 1e-9, e.id());
            assertEquals(10.0, animal.getAttributeValue(Attributes.TEMPT_RANGE), 1e-9, e.id());
        }
    }

    @Test
    void babiesShrinkByTheirSpeciesScaleAndTheBearCubHasItsOwnBox() {
        ServerLevel level = TestGame.level();
        // The three animals are spawned 4 blocks apart along x and made babies afterwards. The box
        // assertions therefore rely on setBaby refreshing the dimensions.
        FriendlyAnimal cub = TestGame.spawn(level, FriendlyAnimals.BROWN_BEAR.get(), 0, 64, 0);
        FriendlyAnimal fawn = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 4, 64, 0);
        Animal capybaraPup = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), -4, 64, 0);
        cub.setBaby(true);
        fawn.setBaby(true);
        capybaraPup.setBaby(true);

        // The cub's box is fixed at 0.80 x 1.06 with eyes at 0.77, not the adult box scaled.
        assertEquals(0.80F, cub.getBbWidth(), 1e-5F);
        assertEquals(1.06F, cub.getBbHeight(), 1e-5F);
        assertEquals(0.77F, cub.getEyeHeight(), 1e-5F);
        // Other babies scale the adult box by their species' age scale (deer 0.62).
        assertEquals(0.80F * 0.62F, fawn.getBbWidth(), 1e-5F);
        assertEquals(1.72F * 0.62F, fawn.getBbHeight(), 1e-5F);
        // Capybara keeps the host's default baby scale.
        assertEquals(0.95F * 0.5F, capybaraPup.getBbWidth(), 1e-5F);
    }
}
