// Stand-in for Minecraft's EntityGetter: entity queries by box, class and predicate.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) {
        // Lets every entity through, spectators included, unlike Minecraft, where this overload
        // skips spectators.
        return getEntities(except, box, entity -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        // Lets every entity of the class through, spectators included, unlike Minecraft, where
        // this overload skips spectators.
        return getEntitiesOfClass(type, box, entity -> true);
    }

    /** Nearest player within maxDistance (negative: any distance) that passes the predicate. */
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            if (predicate != null && !predicate.test(player)) {
                continue;
            }
            double distance = player.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0D || distance < maxDistance * maxDistance) && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    default Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, player -> !player.isSpectator());
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeCounts) {
        return getNearestPlayer(x, y, z, maxDistance, player -> !player.isSpectator()
                && (creativeCounts || !((Player) player).isCreative()));
    }
}
