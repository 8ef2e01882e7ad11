// Stand-in for Minecraft's GameTestException: the failure a game-test assertion throws.
package net.minecraft.gametest.framework;

public class GameTestException extends RuntimeException {
    public GameTestException(String message) {
        super(message);
    }
}
