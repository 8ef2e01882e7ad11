// Stand-in for Minecraft's GameTestHelper: a test's view of its level around an origin, with assertions and scheduling.
package net.minecraft.gametest.framework;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Positions handed to the helper are relative to the test's origin; the level works in absolute ones. */
public class GameTestHelper {
    /** The stand-in gives each test its own level, so the test's area is the whole level. */
    private static final AABB WHOLE_LEVEL = new AABB(-3.0E7, -4096.0, -3.0E7, 3.0E7, 4096.0, 3.0E7);

    public final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.level();
    }

    /**
     * This stub only adds the test origin to each axis, unlike Minecraft, which also turns the
     * offset by the test structure's rotation around the origin, so results agree only for
     * unrotated tests; the other position converters below skip rotation the same way.
     */
    public BlockPos absolutePos(BlockPos relative) {
        BlockPos origin = testInfo.origin();
        return new BlockPos(relative.getX() + origin.getX(), relative.getY() + origin.getY(), relative.getZ() + origin.getZ());
    }

    public BlockPos relativePos(BlockPos absolute) {
        BlockPos origin = testInfo.origin();
        return new BlockPos(absolute.getX() - origin.getX(), absolute.getY() - origin.getY(), absolute.getZ() - origin.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        BlockPos origin = testInfo.origin();
        return new Vec3(relative.x + origin.getX(), relative.y + origin.getY(), relative.z + origin.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        BlockPos origin = testInfo.origin();
        return new Vec3(absolute.x - origin.getX(), absolute.y - origin.getY(), absolute.z - origin.getZ());
    }

    public BlockState getBlockState(BlockPos relative) {
        return getLevel().getBlockState(absolutePos(relative));
    }

    public void setBlock(BlockPos relative, BlockState state) {
        getLevel().setBlock(absolutePos(relative), state, 3);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public void setTime(long dayTime) {
        getLevel().setDayTime(dayTime);
    }

    /** Spawns at the bottom centre of the relative block. */
    public <E extends Entity> E spawn(EntityType<E> type, int x, int y, int z) {
        return spawn(type, Vec3.atBottomCenterOf(new BlockPos(x, y, z)));
    }

    public <E extends Entity> E spawn(EntityType<E> type, float x, float y, float z) {
        return spawn(type, new Vec3(x, y, z));
    }

    /**
     * Unlike Minecraft, which marks a spawned mob as persistence-required so it cannot despawn
     * mid-test, this stub adds the entity as created.
     */
    private <E extends Entity> E spawn(EntityType<E> type, Vec3 relative) {
        E entity = type.create(getLevel(), EntitySpawnReason.STRUCTURE);
        if (entity == null) throw new GameTestException("Failed to create entity " + type);
        Vec3 position = absoluteVec(relative);
        entity.setPos(position.x, position.y, position.z);
        getLevel().addFreshEntity(entity);
        return entity;
    }

    /** Every entity of the type in the test's level. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> List<E> getEntities(EntityType<E> type) {
        return (List<E>) getLevel().getEntitiesOfClass(Entity.class, WHOLE_LEVEL, entity -> entity.getType() == type);
    }

    public <E extends Entity> E findOneEntity(EntityType<E> type) {
        List<E> entities = getEntities(type);
        if (entities.size() != 1) {
            throw new GameTestException("Expected exactly one " + type + ", found " + entities.size());
        }
        return entities.get(0);
    }

    /** Puts the mob at the bottom centre of the relative block. */
    public void moveTo(Mob mob, BlockPos relative) {
        Vec3 position = absoluteVec(Vec3.atBottomCenterOf(relative));
        mob.setPos(position.x, position.y, position.z);
    }

    public void kill(Entity entity) {
        entity.kill(getLevel());
    }

    /** A server player with the given game mode that has not joined the level. */
    public Player makeMockPlayer(GameType mode) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        // Minecraft's version returns an anonymous Player subclass that reports the given game
        // mode; this stub builds an actual ServerPlayer and sets its mode.
        ServerPlayer player = new ServerPlayer(getLevel().getServer(), getLevel(), cookie.gameProfile(), cookie.clientInformation());
        player.setGameMode(mode);
        return player;
    }

    /** A creative server player that joined the level through the player list over an in-memory connection. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer player = new ServerPlayer(getLevel().getServer(), getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.CREATIVE);
        return player;
    }

    public long getTick() {
        return testInfo.getTick();
    }

    public void runAtTickTime(long tick, Runnable action) {
        testInfo.runAtTickTime(tick, action);
    }

    public void runAfterDelay(long delay, Runnable action) {
        testInfo.runAtTickTime(getTick() + delay, action);
    }

    public void onEachTick(Runnable action) {
        testInfo.onEachTick(action);
    }

    /** Runs when the test ends: passed, failed or timed out. */
    public void runBeforeTestEnd(Runnable action) {
        testInfo.runAtEnd(action);
    }

    public GameTestSequence startSequence() {
        return testInfo.createSequence();
    }

    public void succeed() {
        testInfo.succeed();
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestException(message);
    }

    public <N> void assertValueEqual(N expected, N actual, String name) {
        if (!Objects.equals(expected, actual)) {
            throw new GameTestException("Expected " + name + " to be " + expected + ", but was " + actual);
        }
    }
}
