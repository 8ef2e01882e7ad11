// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode and item use.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        return true;
    }

    /** A spectator uses nothing; otherwise the stack's own use runs. */
    public InteractionResult useItem(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        if (gameMode == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.use(level, user, hand);
    }
}
