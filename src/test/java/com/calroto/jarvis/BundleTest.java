/*
 * Checks the /jarvis bundle command: listing bundles, giving one to a player with placeholders
 * filled in, the one-time starter, a cooldown, unknown names, the administrator check and a player
 * name unfit for commands. The config adds a vip bundle and one named "Bad Name", which startup
 * skips with a warning. A starter bundle is listed and given without being in the added config.
 */
package com.calroto.jarvis;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

class BundleTest {

    @Test
    void anAdminGivesABundleWhoseCommandsRunWithThePlayerFilledIn(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of(
                "bundles.vip.cooldown-minutes", 30,
                "bundles.vip.commands", List.of("/say {player} at {x} {y} {z} in {world}", "summon zombie"),
                "bundles.Bad Name.commands", List.of("say hi")))) {
            s.await("[WARN] Bundle 'Bad Name' skipped");
            s.send("join root op", "join bob", "root /jarvis bundle");
            s.await("starter a starter kit for a new player");
            s.send("root /jarvis bundle starter bob");
            s.await("[console] give bob bread 8");
            s.await("[to bob] Welcome to the server, bob!");
            s.await("[to root] Jarvis: Done, sir.");
            s.send("root /jarvis bundle starter bob");
            s.await("[to root] Jarvis: We've already celebrated that one, sir.");

            s.send("root /jarvis bundle vip bob");
            s.await("[console] say bob at 0 64 0 in world");
            // The failing command is logged and counted, and the reply tells the admin how many
            // failed.
            s.await("[WARN] [bundle] vip: 'summon zombie' failed: Unknown command: summon");
            s.await("Done, sir, though 1 of its commands failed.");
            s.send("root /jarvis bundle vip bob");
            // The 30-minute cooldown is shown as 30m.
            s.await("[to root] Jarvis: Not again so soon, sir. That one's ready in 30m");

            s.send("root /jarvis bundle nothing bob", "bob /jarvis bundle starter bob");
            s.await("I have no reward called 'nothing', sir.");
            s.await("[to bob] Jarvis: I'm afraid that's for the server's administrators, sir.");
            // A dot in the name makes Jarvis refuse to put it into a command.
            s.send("join Odd.Name", "root /jarvis bundle starter Odd.Name");
            s.await("I can't put your name in a command safely, sir.");
        }
    }
}
