// Stand-in for Minecraft's PacketFlow: the direction a connection's packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
