// Stand-in for Jade's IThemeHelper: text formatting helpers for tooltips.
package snownee.jade.api.theme;

import net.minecraft.network.chat.MutableComponent;
import snownee.jade.impl.theme.ThemeHelper;

public interface IThemeHelper {
    static IThemeHelper get() {
        return ThemeHelper.INSTANCE;
    }

    /** A duration given in ticks, shown in seconds. */
    MutableComponent seconds(int ticks, float tickRate);
}
