// Stand-in for Minecraft's PlayerList: the server's joined players; placing and removing them.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUuid = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Joins the player where it stands: it gets its packet listener, the server's default game
     * mode, a place in this list and in its level, and a chunk tracking view around it.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.setGameMode(server.getDefaultGameType());
        players.add(player);
        playersByUuid.put(player.getUUID(), player);
        ServerLevel level = (ServerLevel) player.level();
        level.addNewPlayer(player);
        player.setChunkTrackingView(ChunkTrackingView.of(new ChunkPos(player.blockPosition()),
                cookie.clientInformation().viewDistance()));
    }

    public void remove(ServerPlayer player) {
        ((ServerLevel) player.level()).removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUuid.remove(player.getUUID());
        player.setChunkTrackingView(ChunkTrackingView.EMPTY);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUuid.get(uuid);
    }
}
