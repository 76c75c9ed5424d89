/*
 * Checks onboarding: a new player is welcomed once, and again only after an admin resets them. An
 * admin is told once per restart when no AI is usable. The tutorial can be stopped, skipped and
 * resumed from where it left off. Each test uses mark and since to look only at output after a
 * rejoin or a resume.
 */
package com.calroto.jarvis;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnboardingTest {

    @Test
    void aNewPlayerIsWelcomedOnceAndAgainAfterAReset(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            s.send("join bob");
            s.await("Good day, bob. I'm Jarvis");
            s.await("[to bob] Jarvis: Five minutes to learn the ropes? [Start the tutorial](/jarvis tutorial start)");
            int rejoin = s.mark();
            // Quitting and rejoining must not repeat the welcome, which the noneMatch on "Good
            // day" confirms.
            s.send("quit bob", "join bob");
            s.await(rejoin, "[join] bob");
            assertTrue(s.since(rejoin).stream().noneMatch(l -> l.contains("Good day")));

            // Bob is not an admin, so he cannot reset anyone, himself included.
            s.send("join root op", "bob /jarvis tutorial reset bob");
            s.await("[to bob] Jarvis: I'm afraid that's for the server's administrators, sir.");
            s.send("root /jarvis tutorial reset bob");
            s.await("bob will be welcomed afresh");
            int again = s.mark();
            s.send("quit bob", "join bob");
            s.await(again, "Good day, bob.");
            // The bell is in bob's hands already, so no second one is given.
            assertFalse(s.since(again).stream().anyMatch(l -> l.contains("[error]")));
        }
    }

    @Test
    void anAdminIsNaggedOncePerRestartWhileNoAiIsUsable(@TempDir Path dir) throws Exception {
        // An empty provider list leaves no usable AI, which is logged at startup.
        try (TestServer s = new TestServer(dir, Map.of("ai.providers", List.of()))) {
            s.await("Jarvis has no AI provider yet.");
            s.send("join root op");
            s.await("[to root] Jarvis: I'm here, but I can't think yet: no AI is set up.");
            s.await("[Use a free local model](/jarvis setup ollama) [Use a free Gemini key](/jarvis setup gemini)");
            int rejoin = s.mark();
            // A second join in the same run must not repeat the notice.
            s.send("quit root", "join root op");
            s.await(rejoin, "[join] root");
            assertTrue(s.since(rejoin).stream().noneMatch(l -> l.contains("can't think")));
        }
    }

    @Test
    void theTutorialSkipsStopsAndResumes(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of("ai.providers", List.of()))) {
            s.send("join bob");
            s.await("Good day, bob.");
            s.send("bob /jarvis tutorial start");
            s.await("Step 1 of 7: Ring the bell");
            // Two skips move from step 1 to step 3, and stopping records step 3 as the place to
            // resume.
            s.send("bob /jarvis tutorial skip", "bob /jarvis tutorial skip", "bob /jarvis tutorial stop");
            s.await("Stopped. /jarvis tutorial picks up at step 3.");
            s.send("bob /jarvis tutorial skip");
            s.await("[to bob] Jarvis: No tutorial running, sir. /jarvis tutorial to start.");
            s.send("bob /jarvis tutorial");
            s.await("Carrying on from step 3.");
            int end = s.mark();
            // From step 3, the four skips show steps 4, 5 and 6, and the last skip reaches step 7,
            // which is passed over. That gives 3 lines containing "Step ", since the note says
            // "step" in lower case.
            for (int i = 0; i < 4; i++) s.send("bob /jarvis tutorial skip");
            // With no AI, the last step is passed over with a note, and the tutorial ends.
            s.await(end, "(Skipping step 7: it needs an AI, and none is set up on this server yet.)");
            s.await(end, "That's the lot.");
            List<String> steps = s.since(end).stream().filter(l -> l.contains("Step ")).toList();
            assertEquals(3, steps.size(), String.join("\n", steps));
        }
    }
}
