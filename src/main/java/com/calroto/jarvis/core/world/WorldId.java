package com.calroto.jarvis.core.world;

/** A world's id, as players and the database know it. */
public record WorldId(String id) {
    @Override
    public String toString() {
        return id;
    }
}
