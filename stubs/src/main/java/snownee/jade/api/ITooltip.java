// Stand-in for Jade's ITooltip: the tooltip lines a provider adds to.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component line);
}
