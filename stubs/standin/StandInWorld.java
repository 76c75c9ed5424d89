// Stand-in for a Minecraft world (Minecraft can't be had here): flat ground in memory, solid below y=64.
package standin;

import com.calroto.jarvis.core.platform.Entity;
import com.calroto.jarvis.core.platform.EntityKind;
import com.calroto.jarvis.core.platform.World;
import com.calroto.jarvis.core.world.BlockPos;
import com.calroto.jarvis.core.world.BlockState;
import com.calroto.jarvis.core.world.Vec3;
import com.calroto.jarvis.core.world.WorldId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A world of flat ground: the changed blocks are kept, everything else is the ground or air. */
final class StandInWorld implements World {
    static final BlockState AIR = BlockState.of("minecraft:air");
    static final int MIN_Y = -64;
    static final int MAX_Y = 319;

    private final WorldId id;
    private final Environment environment;
    private final Map<BlockPos, BlockState> changed = new ConcurrentHashMap<>();
    private final StandInServer server;

    StandInWorld(String name, Environment environment, StandInServer server) {
        this.id = new WorldId(name);
        this.environment = environment;
        this.server = server;
    }

    @Override public WorldId id() { return id; }
    @Override public String name() { return id.id(); }
    @Override public Environment environment() { return environment; }
    @Override public boolean isRaining() { return server.raining; }
    @Override public boolean isThundering() { return server.thundering; }
    @Override public long time() { return server.time; }
    /**
     * Block light is always 0 here, where Minecraft counts light from sources such as torches.
     */
    @Override public int blockLight(BlockPos pos) { return 0; }
    @Override public int minY() { return MIN_Y; }
    @Override public int maxY() { return MAX_Y; }

    @Override
    public String biome(BlockPos pos) {
        return environment == Environment.NETHER ? "minecraft:nether_wastes" : "minecraft:plains";
    }

    @Override
    public int highestY(int x, int z) {
        for (int y = MAX_Y; y > MIN_Y; y--) {
            if (!block(new BlockPos(x, y, z)).equals(AIR)) return y;
        }
        return MIN_Y;
    }

    @Override
    public int skyLight(BlockPos pos) {
        return environment == Environment.NORMAL && pos.y() > highestY(pos.x(), pos.z()) ? 15 : 0;
    }

    @Override
    public Collection<? extends Entity> nearby(Vec3 at, double radius, EntityKind kind) {
        // No entities exist in this world, so every search finds none.
        return List.of();
    }

    @Override
    public BlockState block(BlockPos pos) {
        BlockState set = changed.get(pos);
        if (set != null) return set;
        if (pos.y() >= 64 || pos.y() < MIN_Y) return AIR;
        if (environment == Environment.NETHER) return BlockState.of("minecraft:netherrack");
        return BlockState.of(pos.y() == 63 ? "minecraft:grass_block" : "minecraft:dirt");
    }

    @Override
    public void setBlock(BlockPos pos, BlockState state, boolean physics) {
        // The physics flag is ignored: the state is stored as given and neighbours never update,
        // unlike Minecraft.
        changed.put(pos, state);
    }
}
