/*
 * Checks that bare /jarvis prints help, that the voice commands report voice chat as unavailable,
 * and that /jarvis reload picks up an edited config.yml, shown by a new bundle appearing in the
 * bundle list.
 */
package com.calroto.jarvis;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

class CommandsTest {

    @Test
    void helpVoiceAndReloadAnswer(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            s.send("join root op", "root /jarvis", "root /jarvis voice", "root /jarvis voice bench 4");
            s.await("[to root] /jarvis tutorial [start|skip|later|stop] - the short walk through what I do");
            s.await("[to root] Voice: not available on this server. Simple Voice Chat is not installed");
            s.await("[to root] Voice: nothing to benchmark; voice is not available on this server.");

            Path config = dir.resolve("config.yml");
            // Inserts a "gift" bundle just below the "bundles:" line, so the written config.yml
            // must contain that exact line; otherwise nothing is added and the gift check fails.
            Files.writeString(config, Files.readString(config).replace("bundles:\n", "bundles:\n  gift:\n    commands: [say hi]\n"));
            s.send("root /jarvis reload", "root /jarvis bundle");
            s.await("[to root] Jarvis: Settings reloaded, sir.");
            // Bundle names in the list are indented by two spaces.
            s.await("[to root]   gift");
        }
    }
}
