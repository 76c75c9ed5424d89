package com.calroto.jarvis.core.world;

/** A block's position. */
public record BlockPos(int x, int y, int z) {
}
