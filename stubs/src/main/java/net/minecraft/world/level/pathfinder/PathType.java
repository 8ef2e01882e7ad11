// Stand-in for Minecraft's PathType: the kinds of cell a path can meet, each with its default malus (negative = impassable).
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    WALKABLE_DOOR(0.0F),
    DOOR_OPEN(0.0F),
    WATER(8.0F),
    WATER_BORDER(8.0F),
    LAVA(-1.0F),
    FIRE(16.0F),
    FIRE_IN_NEIGHBOR(8.0F),
    DAMAGING(-1.0F),
    DAMAGING_IN_NEIGHBOR(8.0F),
    DAMAGE_CAUTIOUS(0.0F),
    POWDER_SNOW(-1.0F),
    ON_TOP_OF_POWDER_SNOW(0.0F),
    BIG_MOBS_CLOSE_TO_DANGER(8.0F);

    private final float malus;

    PathType(float malus) {
        this.malus = malus;
    }

    public float getMalus() {
        return malus;
    }
}
