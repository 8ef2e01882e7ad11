package net.jallaro.friendlyanimals;

import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * The program as the tests meet it: started once per test JVM by the stand-in launcher on the
 * client dist (which loads the common side too), plus fresh server levels to act in.
 */
public final class TestGame {
    public static final Path RUN_FOLDER = Path.of("target", "test-run");

    private TestGame() {
    }

    public static StandInLauncher.Game start() {
        return StandInLauncher.start(Dist.CLIENT, RUN_FOLDER);
    }

    /** A fresh level at noon with a grass floor (top at y = 64) from -24 to 24 on x and z. */
    public static ServerLevel level() {
        start();
        ServerLevel level = new ServerLevel();
        // The game seeds every random afresh; a fixed seed makes each run of a test play out the same.
        level.getRandom().setSeed(6000L);
        level.setDayTime(6000);
        fill(level, Blocks.GRASS_BLOCK.defaultBlockState(), -24, 63, -24, 24, 63, 24);
        return level;
    }

    public static void fill(ServerLevel level, BlockState state, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, y, z), state, 3);
            }
        }
    }

    /** Creates an entity of the registered type and adds it to the level, as a spawn command would. */
    public static <T extends Entity> T spawn(ServerLevel level, EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.snapTo(x, y, z, 0.0F, 0.0F);
        // Seeded from the spot, its UUID drawn again from that seed (skipping one already taken), so runs
        // repeat; what the constructor drew before the seed (e.g. a rest cooldown) is still random.
        entity.getRandom().setSeed(Double.hashCode(x * 961 + y * 31 + z));
        do entity.setUUID(Mth.createInsecureUUID(entity.getRandom())); while (level.getEntity(entity.getUUID()) != null);
        if (!level.addFreshEntity(entity)) throw new IllegalStateException("Level refused " + entity);
        return entity;
    }

    /** A survival player that joined the level through its player list. */
    public static ServerPlayer player(ServerLevel level, double x, double y, double z) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "tester"), false);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.snapTo(x, y, z, 0.0F, 0.0F);
        return player;
    }

    public static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.tick();
    }
}
