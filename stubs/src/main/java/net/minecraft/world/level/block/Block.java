// Stand-in for Minecraft's Block: a block kind with its collision boxes, fluid and default state.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;

public class Block {
    private final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new LinkedHashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = stateFor(new LinkedHashMap<>());
    }

    /** Subclasses declare their state properties with defaults from their constructor. */
    protected void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    protected <T extends Comparable<T>> BlockState defaultWith(Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(defaultState.getValues());
        values.put(property, value);
        return stateFor(values);
    }

    /** The one canonical state of this block for the given property values. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, key));
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** Collision boxes in block-local coordinates (0..1 per axis). */
    public List<AABB> collisionBoxes() {
        return properties.boxes;
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean isBurning() {
        return properties.burning;
    }

    public boolean isLeaves() {
        return properties.leaves;
    }

    /** How much sky light this block takes away when light passes through it downward. */
    public int lightBlock() {
        return properties.lightBlock;
    }

    public Fluid fluid() {
        return properties.fluid;
    }

    /** The block entity this block carries, or null when it has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }

    /** The block's physical traits, set by Blocks when it declares each block. */
    public static final class Properties {
        private List<AABB> boxes = List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));
        private boolean air;
        private boolean burning;
        private boolean leaves;
        private int lightBlock = 15;
        private Fluid fluid;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            this.boxes = List.of();
            this.lightBlock = 0;
            return this;
        }

        public Properties shape(AABB... boxes) {
            this.boxes = List.copyOf(new ArrayList<>(List.of(boxes)));
            this.lightBlock = 0;
            return this;
        }

        public Properties air() {
            noCollision();
            this.air = true;
            return this;
        }

        public Properties transparent() {
            this.lightBlock = 0;
            return this;
        }

        public Properties leaves() {
            this.leaves = true;
            this.lightBlock = 1;
            return this;
        }

        public Properties burning() {
            this.burning = true;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            noCollision();
            this.fluid = fluid;
            this.lightBlock = 1;
            return this;
        }
    }
}
