// Stand-in for Minecraft's ServerGamePacketListenerImpl: ties a joined player to its connection; disconnect removes it.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    public ServerPlayer player;
    private final CommonListenerCookie cookie;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.cookie = cookie;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Closes the connection and runs the ordinary leave: out of the player list and the level. */
    public void disconnect(Component reason) {
        connection.disconnect(reason);
        onDisconnect(reason);
    }

    public void onDisconnect(Component reason) {
        if (player.hasDisconnected()) {
            return;
        }
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
