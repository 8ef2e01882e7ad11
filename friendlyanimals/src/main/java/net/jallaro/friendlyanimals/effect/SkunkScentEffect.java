package net.jallaro.friendlyanimals.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Neutral marker effect left by a skunk. */
public final class SkunkScentEffect extends MobEffect {
  /**
   * At 20 ticks per second this is five minutes.
   */
  public static final int DURATION_TICKS = 6_000;

  public SkunkScentEffect() {
    // Effect colour as packed RGB.
    super(MobEffectCategory.NEUTRAL, 0x88B86B);
  }
}
