/*
 * Checks that a skunk hurt by a player nearby sprays that player during the same hurt call:
 * weakness and the scent effect, one chat message and one particle burst. It also checks that the
 * spray starts a defense cooldown that counts down each tick and survives a save and load. The
 * sprays helper builds a fresh level for each case, so effects and recorded particles from one
 * case cannot leak into another. hitBy makes the player the attacker of each hit. save serialises
 * the skunk the way the game does, so the cooldown can be read straight from the tag.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.effect.FriendlyAnimalEffects;
import net.jallaro.friendlyanimals.effect.SkunkScentEffect;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/** A skunk hit by a player within range sprays it (AnimalTraits), then waits out its cooldown. */
class SkunkSprayTest {
    /**
     * The only message the player should receive from a spray, compared by equality against
     * everything sent to that player's client.
     */
    private static final Component SCENT_MESSAGE = Component.translatable("message.friendlyanimals.skunk_scent");

    @Test
    void aSkunkHitByANearbyPlayerSpraysItThenCoolsDown() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal skunk = TestGame.spawn(level, FriendlyAnimals.SKUNK.get(), 0.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 3.5, 64.0, 0.5);

        // The spray happens inside this call, so the effects, message and particles can be checked
        // without ticking the level.
        assertTrue(skunk.hurtServer(level, hitBy(level, player), 1.0F));
        assertEquals(100, player.getEffect(MobEffects.WEAKNESS).getDuration());
        assertEquals(SkunkScentEffect.DURATION_TICKS, player.getEffect(FriendlyAnimalEffects.SKUNK_SCENT).getDuration());
        assertEquals(List.of(SCENT_MESSAGE), player.clientMessages());
        // One burst of six sneeze particles at the skunk's x and z, 0.4 above its feet at y 64.
        assertEquals(List.of(new ServerLevel.SentParticles(ParticleTypes.SNEEZE, 0.5, 64.4, 0.5, 6, 0.3, 0.2, 0.3, 0.01)),
                level.sentParticles());
        // The cooldown starts at 600 ticks; reading the tag with a default of 0 means a missing
        // field would fail this check.
        assertEquals(600, save(level, skunk).getIntOr("TraitDefenseCooldown", 0));

        // Hit again once its hurt immunity is over, it is still cooling down: no second spray.
        TestGame.tick(level, 30);
        // Weakness is removed so that a second spray would show up as the effect coming back.
        player.removeEffect(MobEffects.WEAKNESS);
        assertTrue(skunk.hurtServer(level, hitBy(level, player), 1.0F));
        assertFalse(player.hasEffect(MobEffects.WEAKNESS));
        // Still only the first burst, so this hit sent no particles.
        assertEquals(1, level.sentParticles().size());
        // 600 minus the 30 ticks waited gives 570, so the cooldown drops by one each tick.
        assertEquals(570, save(level, skunk).getIntOr("TraitDefenseCooldown", 0));
    }

    @Test
    void noSprayBeyondFourBlocksBehindAWallAtACreativePlayerOrAfterReloadingTheCooldown() {
        // At 4.6 the player stands at x 5.1, beyond the four-block reach; the cases below use 3.5,
        // which is within it.
        assertFalse(sprays(4.6, GameType.SURVIVAL, false));
        // A creative player inside range is not sprayed.
        assertFalse(sprays(3.5, GameType.CREATIVE, false));
        // Same in-range survival player, with stone between them.
        assertFalse(sprays(3.5, GameType.SURVIVAL, true));

        // A spray's cooldown is saved: the reloaded skunk does not spray again.
        ServerLevel level = TestGame.level();
        FriendlyAnimal skunk = TestGame.spawn(level, FriendlyAnimals.SKUNK.get(), 0.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 3.5, 64.0, 0.5);
        skunk.hurtServer(level, hitBy(level, player), 1.0F);
        player.removeEffect(MobEffects.WEAKNESS);
        // The cooldown left after the spray goes into the saved tag, which is then loaded into a
        // new skunk.
        CompoundTag saved = save(level, skunk);
        // The original is discarded before the loaded copy is added, so only one skunk is in the
        // level.
        skunk.discard();
        FriendlyAnimal loaded = FriendlyAnimals.SKUNK.get().create(level, EntitySpawnReason.LOAD);
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        assertTrue(level.addFreshEntity(loaded));
        // Waiting 30 ticks gets past hurt immunity but leaves most of the loaded cooldown.
        TestGame.tick(level, 30);
        assertTrue(loaded.hurtServer(level, hitBy(level, player), 1.0F));
        assertFalse(player.hasEffect(MobEffects.WEAKNESS));
    }

    /** Whether a skunk hit by a player standing the given distance away on x sprays that player. */
    private static boolean sprays(double distance, GameType mode, boolean wallBetween) {
        ServerLevel level = TestGame.level();
        FriendlyAnimal skunk = TestGame.spawn(level, FriendlyAnimals.SKUNK.get(), 0.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 0.5 + distance, 64.0, 0.5);
        player.setGameMode(mode);
        // A stone column at x 2, from y 64 to 66 and z -1 to 1, stands between the skunk at x 0.5
        // and the player at x 4.0.
        if (wallBetween) TestGame.fill(level, Blocks.STONE.defaultBlockState(), 2, 64, -1, 2, 66, 1);
        assertTrue(skunk.hurtServer(level, hitBy(level, player), 1.0F));
        // Weakness, scent and particles must all agree, so one boolean stands for a full spray or
        // none at all.
        boolean sprayed = player.hasEffect(MobEffects.WEAKNESS);
        assertEquals(sprayed, player.hasEffect(FriendlyAnimalEffects.SKUNK_SCENT));
        assertEquals(sprayed, !level.sentParticles().isEmpty());
        return sprayed;
    }

    private static DamageSource hitBy(ServerLevel level, ServerPlayer player) {
        return level.damageSources().source(DamageTypes.PLAYER_ATTACK, player);
    }

    private static CompoundTag save(ServerLevel level, FriendlyAnimal animal) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        animal.saveWithoutId(output);
        return output.buildResult();
    }
}
