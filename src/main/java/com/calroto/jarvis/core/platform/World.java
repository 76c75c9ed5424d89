package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.world.BlockPos;
import com.calroto.jarvis.core.world.BlockState;
import com.calroto.jarvis.core.world.Vec3;
import com.calroto.jarvis.core.world.WorldId;

import java.util.Collection;

/** One loaded world of the server. */
public interface World {
    /** The kind of world; its name is what Jarvis prints. */
    enum Environment { NORMAL, NETHER, THE_END }

    WorldId id();
    String name();
    Environment environment();
    /** The namespaced biome id at a block. */
    String biome(BlockPos pos);
    /** The y of the highest non-air block in a column. */
    int highestY(int x, int z);
    boolean isRaining();
    boolean isThundering();
    /** The time of day in ticks. */
    long time();
    int skyLight(BlockPos pos);
    int blockLight(BlockPos pos);
    /** The entities of a kind within {@code radius} of a point. */
    Collection<? extends Entity> nearby(Vec3 at, double radius, EntityKind kind);
    BlockState block(BlockPos pos);
    void setBlock(BlockPos pos, BlockState state, boolean physics);
    /** The lowest y a block may be placed at. */
    int minY();
    /** The highest y a block may be placed at. */
    int maxY();
}
