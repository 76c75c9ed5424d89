/*
 * Checks the /jarvis cloud command: activation through a code and link that an admin approves, the
 * key written to config.yml, status and request counts, link expiry, a second activate while one
 * link is waiting, and the attach and upgrade answers. The activation, approval and plans pages
 * are served on the TestServer's port. The approve method finds the code line sent to a player and
 * opens its link. The setting standin.ai.activation-seconds controls how long a link lasts.
 */
package com.calroto.jarvis;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CloudTest {

    /** Opens the verification url printed to {@code player}, as its admin would in a browser. */
    private static void approve(TestServer s, String player) throws Exception {
        // Await returns the index of the first line containing the prefix, and since(0) returns
        // the whole output, so this reads that full line.
        String line = s.since(0).get(s.await("[to " + player + "] Code "));
        // Takes the first run of non-space characters after " or open ".
        String url = line.replaceFirst(".* or open (\\S+) .*", "$1");
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // Opening the link performs the approval, and the page must answer 200.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    void anApprovedActivationStoresATrialKeyThatAnswersAtOnce(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            s.send("join root op", "root /jarvis cloud status");
            s.await("Jarvis Cloud isn't active here, sir. Run /jarvis cloud activate to turn it on.");
            s.send("root /jarvis cloud activate My Server");
            s.await("[to root] Jarvis: [Click here to activate Jarvis Cloud](http://127.0.0.1:" + s.port + "/activate?code=");
            approve(s, "root");
            // Once approved, the admin gets the success message and a level-up sound.
            s.await("Jarvis Cloud is active, sir: a 14-day trial, then the free plan. Try /jarvis ai test claude.");
            s.await("[sound root] minecraft:entity.player.levelup");
            // The key is written to config.yml and begins with gc_.
            assertTrue(Files.readString(dir.resolve("config.yml")).contains("api-key: gc_"));

            s.send("root /jarvis setup");
            s.await("jarvis-cloud OK");
            s.send("root /jarvis ai test claude");
            s.await("[to root] Jarvis: claude says: Very good, sir. You said: This is a test from the server admin. Say hello.");
            s.send("root /jarvis cloud status");
            // The ai test above counts as the 1 request this month.
            s.await("[to root] Jarvis: Jarvis Cloud, sir: trial plan, 1 of 500 requests this month (resets ");
            s.await("Trial ends ");
            s.send("root /jarvis cloud activate");
            s.await("Jarvis Cloud is already active here, sir.");
        }
    }

    @Test
    void anExpiredLinkEndsTheActivation(@TempDir Path dir) throws Exception {
        // A lifetime of 0 makes the link already expired at the first poll.
        try (TestServer s = new TestServer(dir, Map.of("standin.ai.activation-seconds", 0))) {
            s.send("join root op", "root /jarvis cloud activate");
            s.await("The activation link expired, sir. Run /jarvis cloud activate again when you're ready.");
            s.send("join bob", "bob /jarvis cloud activate");
            s.await("[to bob] Jarvis: I'm afraid that's for the server's administrators, sir.");
        }
    }

    @Test
    void activatingTwiceBeforeTheFirstReplyWaitsOnOneLink(@TempDir Path dir) throws Exception {
        // The link's expiry lies past the minute of grace, so the first poll ends the activation.
        try (TestServer s = new TestServer(dir, Map.of("standin.ai.activation-seconds", -61))) {
            // The second activate arrives while the first link still waits, so it opens no second
            // link.
            s.send("join root op", "root /jarvis cloud activate", "root /jarvis cloud activate");
            s.await("[to root] Jarvis: An activation link is already waiting, sir.");
            int expired = s.await("The activation link expired, sir.");
            // Counting from the expiry line onwards finds only one expiry message, so the second
            // activate never reported an expiry of its own.
            assertEquals(1, s.since(expired).stream().filter(l -> l.contains("link expired")).count());
        }
    }

    @Test
    void upgradeAndAttachAnswerForAnActiveServer(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            s.send("join root op", "root /jarvis cloud activate");
            approve(s, "root");
            s.await("Jarvis Cloud is active");
            s.send("root /jarvis cloud attach abc");
            // A code of the wrong shape is refused before anything else is checked.
            s.await("[to root] Jarvis: A code looks like ABCD-EFGH, sir.");
            s.send("root /jarvis cloud attach ABCD-EFGH");
            s.await("This server isn't on a Acme account yet, sir. Buying a plan puts it on one");
            s.send("root /jarvis cloud upgrade");
            s.await("[Click here for plans and billing](http://127.0.0.1:" + s.port + "/plans?server=");
        }
    }
}
