/*
 * Checks that a player's deaths and portal trips are recorded and listed by /jarvis memory, and
 * that /jarvis memory forget wipes them.
 */
package com.calroto.jarvis;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

import java.nio.file.Path;
import java.util.Map;

class MemoryTest {

    @Test
    void deathsAndPortalTripsAreRememberedUntilForgotten(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            s.send("join alice", "alice /jarvis memory");
            s.await("I remember nothing of you yet, sir.");
            // The short wait lets the events be recorded before the memory is read.
            s.send("tp alice -952.3 70 10", "die alice fell from a high place",
                    "portal alice world_nether 10 70 -5", "wait 0.3", "alice /jarvis memory");
            // The x of −952.3 is shown rounded down to −953.
            s.await("  - Died (fell from a high place) at -953 70 10 in world");
            s.await("  - Went through a portal from world to world_nether, coming out at 10 70 -5");
            s.send("alice /jarvis memory forget");
            s.await("Forgotten, sir. We start afresh.");
            // The mark keeps the earlier "nothing yet" line from satisfying the check after
            // forgetting.
            int after = s.mark();
            s.send("alice /jarvis memory");
            s.await(after, "I remember nothing of you yet, sir.");
        }
    }
}
