// Stand-in for Minecraft's MobEffects: the vanilla effects used here.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x484D48));
    public static final Holder<MobEffect> WATER_BREATHING =
            Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));

    private MobEffects() {
    }
}
