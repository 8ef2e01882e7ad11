// Stand-in for Minecraft's Position: something with double x, y, z coordinates (Vec3).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
