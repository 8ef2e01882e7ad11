/*
 * Registers the mod's skunk scent effect on the mod event bus and applies it to entities, telling
 * players only when they are freshly marked.
 */
package net.jallaro.friendlyanimals.effect;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mob effects registered by the mod. */
public final class FriendlyAnimalEffects {
  private static final DeferredRegister<MobEffect> EFFECTS =
      DeferredRegister.create(Registries.MOB_EFFECT, "friendlyanimals");
  public static final DeferredHolder<MobEffect, SkunkScentEffect> SKUNK_SCENT =
      EFFECTS.register("skunk_scent", SkunkScentEffect::new);

  private FriendlyAnimalEffects() {
  }

  public static void register(IEventBus modEventBus) { EFFECTS.register(modEventBus); }

  /** Applies five minutes of skunk scent; players are told only when newly marked. */
  public static void mark(LivingEntity target) {
    // Calls made on the client side do nothing.
    if (!(target.level() instanceof ServerLevel)) return;
    // The check runs before adding because, once the effect is added, it could no longer tell a
    // fresh mark from a refresh.
    boolean firstMark = !target.hasEffect(SKUNK_SCENT);
    // The 6000 ticks last five minutes at 20 ticks per second. The effect uses amplifier 0, is not
    // ambient, shows no particles and shows its icon.
    boolean accepted = target.addEffect(new MobEffectInstance(SKUNK_SCENT, SkunkScentEffect.DURATION_TICKS, 0, false, false, true));
    // Passing true sends the message as an overlay above the hotbar instead of to chat.
    if (firstMark && accepted && target instanceof ServerPlayer player) player.sendSystemMessage(
        Component.translatable("message.friendlyanimals.skunk_scent"), true);
  }
}
