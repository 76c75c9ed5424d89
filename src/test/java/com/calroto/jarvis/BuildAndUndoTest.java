/*
 * Drives a TestServer through console-style lines to check that a build chosen by the model is
 * placed, undone, redone, kept across a restart and held back by its guards. Before a player
 * speaks, each test writes canned model replies to replies.txt in the server's data folder, one
 * line per answer. The send method feeds the lines, await waits for output containing the given
 * text, and mark with since limits a check to output after a point. Plan blocks are keyed by
 * offsets "x,y,z", and the checks read them back with y raised to 64, so 0,0,2 is found at 0 64 2.
 */
package com.calroto.jarvis;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildAndUndoTest {
    /**
     * Three blocks, with the middle one spelled oak_plank. The first test expects Jarvis to report
     * reading it as oak_planks while still placing all 3.
     */
    private static final String WALL = "{\"action\":\"build\",\"parameters\":{\"label\":\"a small wall\",\"blocks\":"
            + "{\"0,0,2\":\"oak_planks\",\"1,0,2\":\"oak_plank\",\"2,0,2\":\"oak_planks\"}},\"response\":\"Right away, sir.\"}";

    /**
     * Each answer goes on its own line. The third test shows that successive chat turns use them
     * in order: the door comes first, then the trap, then the tower.
     */
    private static void replies(TestServer s, String... answers) throws Exception {
        Files.write(s.dataDir.resolve("replies.txt"), List.of(answers));
    }

    @Test
    void aBuildIsPlacedThenUndoneAndTheTutorialsLastStepCompletes(@TempDir Path dir) throws Exception {
        // An empty map leaves every setting at its default.
        try (TestServer s = new TestServer(dir, Map.of())) {
            replies(s, WALL);
            // The last step needs an AI, so the tutorial starts once the probe has found one.
            s.await("AI providers: ollama OK");
            s.send("join alice op");
            s.await("Good day, alice.");
            s.send("alice /jarvis tutorial start");
            // Six skips move the tutorial from step 1 to step 7 of 7, which then waits for the
            // player to ask for a build.
            for (int i = 0; i < 6; i++) s.send("alice /jarvis tutorial skip");
            s.await("Step 7 of 7: Last one");
            s.send("alice say jarvis, build a small wall");
            // The mended name is reported before the build's completion line.
            s.await("[to alice] Jarvis: I took oak_plank as oak_planks, sir.");
            s.await("[to alice] Jarvis: a small wall is up, sir: 3 blocks.");
            // The console line "block x y z" prints the block at that spot, so this shows the
            // middle block went in under its mended name.
            s.send("block 1 64 2");
            s.await("[block] 1 64 2 minecraft:oak_planks");
            s.send("alice /jarvis undo");
            // Nothing changed between the build and the undo, so all 3 blocks are restored. The
            // tutorial's closing lines only appear after this undo.
            s.await("Restored 3 blocks.");
            s.send("block 1 64 2");
            s.await("[block] 1 64 2 minecraft:air");
            s.await("Jarvis: Gone again. Every build I make can be undone like that.");
            s.await("That's the lot.");
        }
    }

    @Test
    void undoSkipsChangedBlocksRedoPutsItBackAndTheHistorySurvivesARestart(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            replies(s, WALL);
            s.send("join alice op", "alice say jarvis, build a small wall");
            s.await("a small wall is up");
            // The middle block becomes stone before the undo, so the undo restores the other 2 and
            // leaves stone where the plan had put planks.
            s.send("setblock 1 64 2 stone", "alice /jarvis undo");
            s.await("Restored 2 blocks. Skipped 1 changed since.");
            s.send("alice /jarvis redo");
            // Redo puts back only the 2 blocks the undo restored, so the block at 1 64 2 is still
            // stone.
            s.await("Replaced 2 blocks.");
            s.send("block 0 64 2", "block 1 64 2");
            s.await("[block] 0 64 2 minecraft:oak_planks");
            s.await("[block] 1 64 2 minecraft:stone");
            s.stop();
            // The mark is taken between stop and start, so the awaits that follow match only
            // output from the restarted server.
            int restarted = s.mark();
            s.start();
            s.await(restarted, "Undo history: 1 job(s) carried over from last session.");
            s.send("join alice", "alice /jarvis undo list");
            // The job carried over lists 2 blocks, matching the redo rather than the original 3.
            s.await(restarted, "1. a small wall \u2014 2 blocks");
            // The stand-in's worlds live in memory, so after a restart the wall is gone and nothing is put back.
            s.send("alice /jarvis undo");
            s.await(restarted, "Restored 0 blocks. Skipped 2 changed since.");
        }
    }

    @Test
    void aPlanIsMendedClearedOrRefusedByTheGuards(@TempDir Path dir) throws Exception {
        // A daily cap of 4 blocks and no cooldown: the door uses 2, leaving 4 − 2 = 2, so the
        // 3-block tower is refused.
        try (TestServer s = new TestServer(dir, Map.of("build.limits.default.daily-blocks", 4, "build.limits.default.cooldown-seconds", 0))) {
            // Four replies, used in order by the door, trap and tower turns. The door plan holds
            // an unknown block and a chest in the way of the build.
            replies(s,
                    "{\"action\":\"build\",\"parameters\":{\"label\":\"a door\",\"blocks\":{\"0,0,2\":\"oak_door[facing=north,half=lower]\","
                            + "\"0,1,2\":\"oak_door[facing=north,half=upper]\",\"0,0,3\":\"chest\",\"5,0,5\":\"unobtainium\"}},\"response\":\"Certainly.\"}",
                    "{\"action\":\"build\",\"parameters\":{\"label\":\"a trap\",\"blocks\":{\"0,0,2\":\"tnt\"}},\"response\":\"Hm.\"}",
                    "{\"action\":\"build\",\"parameters\":{\"label\":\"a tower\",\"blocks\":{\"0,0,2\":\"stone\",\"0,1,2\":\"stone\","
                            + "\"0,2,2\":\"stone\"}},\"response\":\"Up it goes.\"}",
                    WALL);
            // Bob is not an op and gets permission only for the build action.
            s.send("join bob", "perm bob jarvis.admin.actions.build", "bob say jarvis, a door please");
            s.await("[to bob] Jarvis: I don't know unobtainium, so I've left those out, sir.");
            s.await("[to bob] Jarvis: I left out what would be in the way: chest at 0,0,3.");
            // The cleared chest leaves air where there was air, so two blocks are placed.
            s.await("a door is up, sir: 2 blocks.");
            s.send("bob say jarvis, a trap");
            // A single blocked block refuses the whole plan, and the final assertion confirms the
            // trap is never reported as up.
            s.await("[to bob] Jarvis: I can't build that, sir: the plan uses 1 tnt; tnt is blocked.");
            s.send("bob say jarvis, a tower");
            s.await("That plan is 3 blocks and you have 2 left today, sir.");
            // Carol holds no build permission, so she is refused before any plan is weighed.
            s.send("join carol", "carol say jarvis, a wall");
            s.await("[to carol] Jarvis: I'm afraid build needs an administrator's say-so, sir.");
            s.send("block 0 64 2", "block 0 64 3");
            // The lower door half keeps its block state, and 0 64 3 is still air because the chest
            // was left out.
            s.await("[block] 0 64 2 minecraft:oak_door[facing=north,half=lower]");
            s.await("[block] 0 64 3 minecraft:air");
            assertTrue(s.since(0).stream().noneMatch(l -> l.contains("a trap is up")));
        }
    }
}
