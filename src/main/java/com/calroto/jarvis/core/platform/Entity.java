package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.world.Vec3;

/** A mob or other entity in a world. */
public interface Entity {
    boolean isAlive();
    /** The namespaced type id, such as {@code minecraft:zombie}. */
    String typeId();
    Vec3 pos();
    double health();
}
