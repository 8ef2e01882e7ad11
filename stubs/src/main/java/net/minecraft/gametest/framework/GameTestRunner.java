// Stand-in for Minecraft's GameTestRunner: the batch runner is not rebuilt; the type is what GameTestInfo hands its listeners.
package net.minecraft.gametest.framework;

public class GameTestRunner {
}
