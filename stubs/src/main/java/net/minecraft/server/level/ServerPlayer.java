// Stand-in for Minecraft's ServerPlayer: a player on the server with game mode, connection and tracking view.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
    }

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    public GameType gameMode() {
        // The entity constructors may ask before this class's fields are set.
        return gameMode == null ? GameType.SURVIVAL : gameMode.getGameModeForPlayer();
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /** Sends a system message: the overlay flag puts it on the action bar (recorded like any client message). */
    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    public ChunkTrackingView getChunkTrackingView() {
        return chunkTrackingView;
    }

    public void setChunkTrackingView(ChunkTrackingView view) {
        this.chunkTrackingView = view;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
    }
}
