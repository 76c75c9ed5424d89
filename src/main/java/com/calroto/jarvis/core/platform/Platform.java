package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.world.WorldId;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface Platform {
    String name();
    Config config();
    Log log();
    Scheduler scheduler();
    Path dataDir();
    Players players();
    Events events();
    Items items();
    BlockTypes blockTypes();
    Ui ui();

    String serverVersion();
    Optional<World> world(WorldId id);
    Collection<World> worlds();

    /** True when the platform runs as a single player's game; false by default. */
    default boolean singleplayer() { return false; }

    /**
     * Run a server command as the console. The caller does all permission
     * checks; platforms that can't run console commands throw
     * UnsupportedOperationException.
     */
    default void runConsoleCommand(String command) {
        // This default always throws. BundleRegistry catches RuntimeException per command, so on
        // such a platform every command is counted as failed, and the bundle still reports done
        // and records a use.
        throw new UnsupportedOperationException("console commands are not supported on " + name());
    }

    /**
     * Fill placeholders in text for a player, where the platform supports
     * them. By default the text comes back unchanged.
     */
    default String expandPlaceholders(UUID player, String text) {
        // By default the text comes back unchanged, so fill() output is used as is.
        return text;
    }

    double tps();
    double mspt();
}
