// Stand-in for Jade's ThemeHelper: the one IThemeHelper; writes durations as seconds, e.g. "2.5s".
package snownee.jade.impl.theme;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import snownee.jade.api.theme.IThemeHelper;

public final class ThemeHelper implements IThemeHelper {
    public static final ThemeHelper INSTANCE = new ThemeHelper();

    private ThemeHelper() {
    }

    @Override
    public MutableComponent seconds(int ticks, float tickRate) {
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Component.literal(format.format(ticks / tickRate) + "s");
    }
}
