// Stand-in for Minecraft's GameEvent: named vibration events; levels record the ones emitted.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(String name) {
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place"));
    public static final Holder<GameEvent> ENTITY_INTERACT = Holder.direct(new GameEvent("entity_interact"));
}
