// Stand-in for Minecraft's BlockState: a block with property values; shape, fluid and tag answers.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagTable;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final double EPSILON = 1.0E-7D;
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private VoxelShape shape;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return TagTable.contains(tag, block);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    /** Liquid blocks carry their fluid: level 0 is a source, 1..7 flowing, 8+ falling. */
    public FluidState getFluidState() {
        Fluid fluid = block.fluid();
        if (fluid == null) {
            return Fluids.EMPTY.defaultFluidState();
        }
        int level = values.containsKey(LiquidBlock.LEVEL) ? getValue(LiquidBlock.LEVEL) : 0;
        if (level == 0) {
            return fluid.getSource().defaultFluidState();
        }
        return fluid.getFlowing().getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        if (shape == null) {
            List<AABB> boxes = block.collisionBoxes();
            // Only the first box is used, and the shape is cached per state regardless of level
            // and pos, whereas Minecraft's shapes can join several boxes.
            AABB box = boxes.isEmpty() ? null : boxes.getFirst();
            shape = box == null ? Shapes.empty() : isFull(boxes) ? Shapes.block()
                    : Shapes.create(box);
        }
        return shape;
    }

    /**
     * The context is ignored here, while in Minecraft it can change the shape, as for powder snow
     * or scaffolding.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return isFull(block.collisionBoxes());
    }

    /** A face is sturdy when one collision box covers the whole face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        for (AABB box : block.collisionBoxes()) {
            boolean coversX = box.minX <= EPSILON && box.maxX >= 1.0D - EPSILON;
            boolean coversY = box.minY <= EPSILON && box.maxY >= 1.0D - EPSILON;
            boolean coversZ = box.minZ <= EPSILON && box.maxZ >= 1.0D - EPSILON;
            boolean touches = switch (face) {
                case UP -> box.maxY >= 1.0D - EPSILON && coversX && coversZ;
                case DOWN -> box.minY <= EPSILON && coversX && coversZ;
                case NORTH -> box.minZ <= EPSILON && coversX && coversY;
                case SOUTH -> box.maxZ >= 1.0D - EPSILON && coversX && coversY;
                case WEST -> box.minX <= EPSILON && coversY && coversZ;
                case EAST -> box.maxX >= 1.0D - EPSILON && coversY && coversZ;
            };
            if (touches) {
                return true;
            }
        }
        return false;
    }

    public boolean blocksMotion() {
        return !block.collisionBoxes().isEmpty();
    }

    /** Burning blocks mark their neighbours as fire; others leave the path type alone (null). */
    public PathType getAdjacentBlockPathType(BlockGetter level, BlockPos pos, Mob mob, PathType originalType) {
        return block.isBurning() ? PathType.FIRE_IN_NEIGHBOR : null;
    }

    private static boolean isFull(List<AABB> boxes) {
        if (boxes.size() != 1) {
            return false;
        }
        AABB box = boxes.getFirst();
        return box.minX <= EPSILON && box.minY <= EPSILON && box.minZ <= EPSILON
                && box.maxX >= 1.0D - EPSILON && box.maxY >= 1.0D - EPSILON && box.maxZ >= 1.0D - EPSILON;
    }

    @Override
    public String toString() {
        return values.isEmpty() ? block.toString() : block + values.toString();
    }
}
