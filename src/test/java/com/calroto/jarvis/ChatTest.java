/*
 * Checks the chat path, from a player's "jarvis, …" message through an AI provider to the replies,
 * the action bar and the actions taken. By default, the TestServer's provider answers "Very good,
 * sir." and then echoes the last prompt line as "You said: …". The provider's JSON reply chooses
 * an action, which runs only where the player's permissions allow it. The last test puts its own
 * HttpServer in place of ollama, so it can record each prompt and show past turns and a summary
 * carried into later prompts.
 */
package com.calroto.jarvis;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatTest {

    @Test
    void anAnswerStreamsToThePlayerAsSentencesWhileThinkingIsShown(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of())) {
            // Setup lists the provider check, then offers the tutorial.
            s.send("join alice op", "alice /jarvis setup");
            s.await("[to alice] Jarvis: AI providers: ollama OK (mistral)");
            s.await("Five minutes to learn the ropes?");
            // The mark keeps the setup output out of the later since(from).
            int from = s.mark();
            s.send("alice say jarvis, hello there");
            s.await(from, "[bar alice] ");
            List<String> out = s.since(from);
            // The answer arrives as two chat lines, one per sentence, and the prompt's last line
            // begins with "The player says: ".
            assertEquals(List.of("[to alice] Jarvis: Very good, sir.",
                    "[to alice] Jarvis: You said: The player says: jarvis, hello there"),
                    out.stream().filter(l -> l.startsWith("[to alice]")).toList());
            List<String> bar = out.stream().filter(l -> l.startsWith("[bar alice]")).toList();
            // The bar first shows the thinking notice and is finally cleared with empty text.
            assertEquals("[bar alice] Jarvis is thinking.", bar.get(0));
            assertEquals("[bar alice] ", bar.get(bar.size() - 1));
        }
    }

    @Test
    void withNoUsableProviderThePlayerIsToldHowToSetOneUp(@TempDir Path dir) throws Exception {
        // Ollama is the only provider and has no models, so no provider is usable.
        try (TestServer s = new TestServer(dir, Map.of("ai.providers", List.of("ollama"), "standin.ai.models", List.of()))) {
            s.send("join bob", "bob say Jarvis what now");
            s.await("[to bob] Jarvis: Jarvis has no AI provider yet, sir. Free options: ollama pull mistral");
            s.send("join root op", "root /jarvis setup");
            s.await("ollama running, no model pulled");
            s.await("| Jarvis has no AI provider yet. Commands work; sentences need one.");
            s.send("root /jarvis setup gemini");
            s.await("Get a key at aistudio.google.com.");
        }
    }

    @Test
    void theModelsActionsRunWhereThePlayerMayUseThemAndAreRefusedElsewhere(@TempDir Path dir) throws Exception {
        // The vip bundle needs the rank.vip permission.
        try (TestServer s = new TestServer(dir, Map.of("bundles.vip.permission", "rank.vip",
                "bundles.vip.commands", List.of("say hi")))) {
            // The four replies go to alice, bob, bob and alice in that order, matching the
            // messages below.
            Files.write(dir.resolve("replies.txt"), List.of(
                    "{\"action\":\"trigger_bundle\",\"parameters\":{\"name\":\"starter\"},\"response\":\"Well earned, sir.\"}",
                    "{\"action\":\"give_item\",\"parameters\":{\"item\":\"diamond\"},\"response\":\"Here you are.\"}",
                    "{\"action\":\"trigger_bundle\",\"parameters\":{\"name\":\"vip\"},\"response\":\"Certainly.\"}",
                    "{\"action\":\"follow\",\"parameters\":{},\"response\":\"Right behind you, sir.\"}"));
            s.send("join alice op", "alice say jarvis, I finished the quest");
            s.await("[console] give alice bread 8");
            s.await("[to alice] Jarvis: Done, sir.");
            // Bob may trigger bundles but not give items, so the diamond reply is refused and its
            // response never shown.
            s.send("join bob", "perm bob jarvis.admin.actions.trigger_bundle", "bob say jarvis, give me a diamond");
            s.await("[to bob] Jarvis: I'm afraid give item needs an administrator's say-so, sir.");
            s.send("bob say jarvis, make me a vip");
            // Bob may trigger bundles, but he lacks rank.vip, so the vip bundle is refused.
            s.await("[to bob] Jarvis: That reward isn't one I can give you, sir.");
            s.send("alice say jarvis, follow me");
            s.await("[to alice] Jarvis: Right behind you, sir.");
            assertTrue(s.since(0).stream().noneMatch(l -> l.contains("Here you are")));
        }
    }

    @Test
    void eachTurnIsInTheNextPromptAndOldTurnsAreSummarized(@TempDir Path dir) throws Exception {
        // The HttpServer's handler thread appends prompts while the test thread reads them, hence
        // a thread-safe list.
        List<String> prompts = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, and the server is bound to loopback only.
        HttpServer ollama = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ollama.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Any path other than /api/chat gets a model list naming mistral, so the provider
            // check finds a model.
            boolean chat = x.getRequestURI().getPath().equals("/api/chat");
            String system = chat ? new JSONObject(body).getJSONArray("messages").getJSONObject(0).getString("content") : "";
            // Each chat call records the system message followed by the first user message.
            if (chat) prompts.add(system + "\n" + new JSONObject(body).getJSONArray("messages").getJSONObject(1).getString("content"));
            // A call whose system prompt begins "You keep notes" is treated as the summarizer and
            // gets the summary text; every other call gets a chat action.
            String answer = system.startsWith("You keep notes") ? "Tony likes tea." : "{\"action\":\"chat\",\"response\":\"Noted, sir.\"}";
            byte[] out = (chat ? new JSONObject().put("message", new JSONObject().put("content", answer)).put("done", true)
                    : new JSONObject().put("models", List.of(Map.of("name", "mistral")))).toString().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        ollama.start();
        // This fact must show up in the first prompt as an indented "  - " item.
        Files.writeString(dir.resolve("knowledge.yml"), "facts: [PvP is off at spawn]");
        try (TestServer s = new TestServer(dir, Map.of("ai.ollama.endpoint", "http://127.0.0.1:" + ollama.getAddress().getPort(),
                "memory.conversation.summarize-after", 2, "memory.conversation.recent-turns", 1))) {
            s.send("join alice", "alice say jarvis, my name is Tony");
            s.await("Noted, sir.");
            // The short wait lets the first turn be recorded before the second message is sent.
            s.send("wait 0.3", "alice say jarvis, what is my name?");
            // Await returns the index of the matching line, so adding 1 makes the next await skip
            // the first "Noted, sir." and match only the answer to the question.
            s.await(s.await("what is my name?") + 1, "Noted, sir.");
            assertTrue(prompts.get(0).contains("  - PvP is off at spawn"), prompts.get(0));
            assertTrue(prompts.get(0).contains("REWARD BUNDLES (the admin's rewards)"), prompts.get(0));
            assertTrue(prompts.get(0).contains("Where: world world (normal), biome plains, y=64, surface"), prompts.get(0));
            assertTrue(prompts.get(1).contains("Recent conversation (oldest first):\n  Player: jarvis, my name is Tony\n"
                    + "  Jarvis said: Noted, sir."), prompts.get(1));
            s.send("wait 0.3", "alice say jarvis, I like tea");
            s.await(s.await("I like tea") + 1, "Noted, sir.");
            // The one-second wait gives the summarizer call time to finish.
            s.send("wait 1", "alice /jarvis memory");
            s.await("In short: Tony likes tea.");
        } finally {
            // Runs even if the TestServer fails, so the HttpServer never outlives the test.
            ollama.stop(0);
        }
    }
}
