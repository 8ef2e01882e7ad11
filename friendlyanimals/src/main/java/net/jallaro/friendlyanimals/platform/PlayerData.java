/*
 * Keeps two per-player long values as Fabric attachments. One is the tick of the next raccoon
 * offering, which has a codec and is saved with the player. The other is the last population
 * feedback tick, which has no codec and lives only in memory.
 */
package net.jallaro.friendlyanimals.platform;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.entity.player.Player;

/** Player attachments for the next raccoon offering and the last population feedback tick. */
public final class PlayerData {
    private static final AttachmentType<Long> NEXT_OFFERING = AttachmentRegistry.createPersistent(
            Registrations.id("raccoon_next_offering"), Codec.LONG);
    private static final AttachmentType<Long> FEEDBACK = AttachmentRegistry.create(Registrations.id("population_feedback_tick"));

    /**
     * The body is empty, so calling it only forces class loading, which creates both attachment
     * types.
     */
    public static void register() {
    }

    public static long offering(Player player) {
        // Defaults to 0 for a player with no stored value.
        return ((AttachmentTarget) player).getAttachedOrElse(NEXT_OFFERING, 0L);
    }

    public static void offering(Player player, long tick) {
        ((AttachmentTarget) player).setAttached(NEXT_OFFERING, tick);
    }

    /**
     * Returns null, not 0, when no feedback tick has been recorded.
     */
    public static Long feedback(Player player) {
        return ((AttachmentTarget) player).getAttached(FEEDBACK);
    }

    public static void feedback(Player player, long tick) {
        ((AttachmentTarget) player).setAttached(FEEDBACK, tick);
    }
}
