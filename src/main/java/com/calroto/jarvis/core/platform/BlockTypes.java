package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.world.BlockState;

import java.util.Optional;
import java.util.Set;

/**
 * Block-type services of a platform.
 */
public interface BlockTypes {

    /** The block state for an id, or empty when it isn't known. */
    Optional<BlockState> parse(String namespacedId);

    /** Every placeable block id this platform knows. */
    Set<String> placeableIds();

    /** Ids that exist only as items and can't be placed; none by default. */
    default Set<String> itemOnlyIds() {
        // This is an empty, unmodifiable set, so callers can iterate without a null check.
        return Set.of();
    }
}
