package com.calroto.jarvis.memory;

/** One AI build Jarvis remembers, by its row in {@code build_experiences}. */
public final class BuildExperience {
    private final long id;

    BuildExperience(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
