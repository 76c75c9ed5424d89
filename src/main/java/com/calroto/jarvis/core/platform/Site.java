package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.world.Vec3;

/** A place: a world and a position in it. */
public record Site(World world, Vec3 pos) {
}
