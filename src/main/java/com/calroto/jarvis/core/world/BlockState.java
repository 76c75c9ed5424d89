package com.calroto.jarvis.core.world;

import java.util.Map;

/** A block: its namespaced id and its state properties. */
public record BlockState(String id, Map<String, String> props) {
    public BlockState {
        props = Map.copyOf(props);
    }

    /** The block with no properties. */
    public static BlockState of(String id) {
        return new BlockState(id, Map.of());
    }
}
