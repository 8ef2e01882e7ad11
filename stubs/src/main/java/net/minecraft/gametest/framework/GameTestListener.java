// Stand-in for Minecraft's GameTestListener: callbacks a running test notifies when it ends.
package net.minecraft.gametest.framework;

public interface GameTestListener {
    void testStructureLoaded(GameTestInfo info);

    void testPassed(GameTestInfo info, GameTestRunner runner);

    void testFailed(GameTestInfo info, GameTestRunner runner);

    void testAddedForRerun(GameTestInfo old, GameTestInfo next, GameTestRunner runner);
}
