/*
 * Builds a GameTestHelper whose template-relative coordinates come from the structure block at the
 * test position, using its offset and size and the test rotation. The constructor derives the
 * rotated world-space bounds, surrounds them with walls and a roof, and prepends a listener that
 * acts on non-player entities near those bounds. The four overridden methods convert between
 * template-relative and absolute positions using the origin and rotation fixed at construction.
 */
package net.jallaro.friendlyanimals.testing;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class LegacyTemplateGameTestHelper extends GameTestHelper {
    private final BlockPos origin;
    private final Rotation rotation;
    private final AABB bounds;

    LegacyTemplateGameTestHelper(GameTestInfo testInfo) {
        super(testInfo);
        BlockEntity block = testInfo.m_127637_()
                .m_7702_(testInfo.m_127636_());
        // Everything below depends on the structure block entity, so a missing or different block
        // entity stops construction instead of producing a helper with no origin.
        if (!(block instanceof StructureBlockEntity structure)) {
            throw new IllegalStateException("Native GameTest controller is missing before fixture preparation");
        }
        origin = structure.m_58899_().m_121955_(structure.m_59902_());
        rotation = testInfo.m_127646_();
        var size = Objects.requireNonNull(structure.m_155805_(), "Native template size");
        // The far corner is origin plus size minus one on each axis, rotated about origin with no
        // mirror. The box spans origin and that corner, so it covers the template however it is
        // turned.
        var rotatedFar = StructureTemplate
                .m_74593_(origin.m_121955_(size).m_7918_(-1, -1, -1), Mirror.NONE, rotation, origin);
        bounds = AABB.m_82321_(BoundingBox.m_162375_(origin, rotatedFar));
        // Only x and z are pushed one block outward, so the walls stand just outside the box and
        // no floor layer is added below it.
        var lowCorner = BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_).m_7918_(-1, 0, -1);
        var highCorner = BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_);
        // Enclose the template with side walls and a roof
        for (var pos : BlockPos.m_121940_(lowCorner, highCorner)) {
            // A position is a wall when it lies on an x or z face of the corner box. For example,
            // with x running from 9 to 15, only x 9 and x 15 qualify; every other position is
            // filled only on the top y layer, which forms the roof.
            boolean wall = pos.m_123341_() == lowCorner.m_123341_()
                    || pos.m_123341_() == highCorner.m_123341_()
                    || pos.m_123343_() == lowCorner.m_123343_()
                    || pos.m_123343_() == highCorner.m_123343_();
            if (wall || pos.m_123342_() == highCorner.m_123342_()) {
                testInfo.m_127637_()
                        .m_46597_(pos, Blocks.f_50375_.m_49966_());
            }
        }
        prependListener(testInfo, new GameTestListener() {
            @Override
            public void m_8073_(GameTestInfo info) {
            }

            @Override
            public void m_142378_(GameTestInfo info) {
                // Calls m_146870_ on each non-player entity inside the bounds grown by 1.0, so
                // players at the test are left alone.
                info.m_127637_()
                        .m_6443_(
                                Entity.class,
                                bounds.m_82400_(1.0),
                                entity -> !(entity instanceof Player))
                        .forEach(Entity::m_146870_);
            }

            @Override
            public void m_8066_(GameTestInfo info) {
            }
        });
    }

    // Inserts the listener ahead of the native ones via reflection so it runs first
    @SuppressWarnings("unchecked")
    private static void prependListener(GameTestInfo testInfo, GameTestListener listener) {
        // Finds the listener collection by its declared generic type rather than by name. Exactly
        // one such field must exist, otherwise construction fails.
        var listenerFields = Arrays.stream(GameTestInfo.class.getDeclaredFields())
                .filter(field -> Collection.class.isAssignableFrom(field.getType()))
                .filter(field -> field.getGenericType() instanceof ParameterizedType type
                        && type.getActualTypeArguments().length == 1
                        && type.getActualTypeArguments()[0] == GameTestListener.class)
                .toList();
        if (listenerFields.size() != 1) {
            throw new IllegalStateException("Cannot uniquely locate native GameTest listeners");
        }
        try {
            var field = listenerFields.get(0);
            field.setAccessible(true);
            var listeners = (Collection<GameTestListener>) field.get(testInfo);
            // The existing listeners are copied before the clear so they can be re-added behind
            // the new listener.
            var nativeListeners = new ArrayList<>(listeners);
            listeners.clear();
            listeners.add(listener);
            listeners.addAll(nativeListeners);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot preserve native GameTest cleanup ordering", exception);
        }
    }

    AABB templateBounds() {
        return bounds;
    }

    @Override
    public BlockPos m_177449_(BlockPos template) {
        return StructureTemplate.m_74593_(origin.m_121955_(template), Mirror.NONE, rotation, origin);
    }

    @Override
    public Vec3 m_177227_(Vec3 template) {
        return StructureTemplate.m_74578_(
                Vec3.m_82528_(origin).m_82549_(template),
                Mirror.NONE,
                rotation,
                origin);
    }

    @Override
    public BlockPos m_177452_(BlockPos absolute) {
        // Works in the opposite order to m_177449_. The absolute position is rotated about origin
        // first, using rotation combined with itself twice more through m_55952_, and origin is
        // applied afterwards through m_121996_.
        return StructureTemplate.m_74593_(absolute, Mirror.NONE, rotation
                .m_55952_(rotation).m_55952_(rotation), origin)
                .m_121996_(origin);
    }

    @Override
    public Vec3 m_247203_(Vec3 absolute) {
        // Uses the same scheme as m_177452_ for fractional positions, with origin converted to a
        // Vec3 for the final m_82546_ step.
        return StructureTemplate.m_74578_(
                absolute,
                Mirror.NONE,
                rotation.m_55952_(rotation).m_55952_(rotation),
                origin).m_82546_(Vec3.m_82528_(origin));
    }
}
