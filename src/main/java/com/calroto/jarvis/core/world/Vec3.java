package com.calroto.jarvis.core.world;

/** An exact position. */
public record Vec3(double x, double y, double z) {

    /** The block this position lies in. */
    public BlockPos block() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double distance(Vec3 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
