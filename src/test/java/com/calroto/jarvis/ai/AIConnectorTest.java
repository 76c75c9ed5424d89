/*
 * Runs every known provider's request format against an AiStandIn HTTP server on a free local
 * port. It checks that each streamed answer splits into the same two sentences, and that a refused
 * or unreachable call throws IOException. The providers list holds a duplicate and a name no
 * provider has, and the test expects enabled() to keep just grok and ollama, in order. Keys come
 * from the config or from the map passed in place of the process environment.
 */
package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.config.YamlConfig;
import com.calroto.jarvis.intent.ChatHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AiStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AIConnectorTest {
    private static AiStandIn standIn;
    private static AIConnector ai;
    private static String base;

    @BeforeAll
    static void start() throws IOException {
        int port;
        // Opening a ServerSocket on port 0 finds a free port, and closing it frees the port for
        // AiStandIn.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        standIn = new AiStandIn(port, List.of("mistral"), null, null, 900);
        standIn.start();
        base = "http://127.0.0.1:" + port;
        // %1$s puts the base address into each endpoint, and claude's "env:CLAUDE" key is read
        // from the given map, which gives "sk-ant".
        ai = new AIConnector(YamlConfig.parse("""
                ai:
                  providers: [grok, nobody, ollama, grok]
                  ollama: {endpoint: %1$s/}
                  openai: {endpoint: %1$s/v1/chat/completions, api-key: sk-1}
                  grok: {endpoint: %1$s/v1/chat/completions}
                  claude: {endpoint: %1$s/v1/messages, api-key: 'env:CLAUDE'}
                  gemini: {endpoint: %1$s}
                """.formatted(base)), Map.of("CLAUDE", "sk-ant", "XAI_API_KEY", "xai", "GEMINI_API_KEY", "g"));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void everyProviderStreamsItsAnswerOverItsWire() throws IOException {
        for (String provider : AIConnector.KNOWN_PROVIDERS) {
            List<String> sentences = new ArrayList<>();
            // The sink accepts every action and keeps each sentence as it streams in.
            StreamAssembler a = ai.stream(provider, ChatHandler.FORMAT, "Context line\nhello there", new StreamAssembler.Sink() {
                @Override public boolean accepts(String action) { return true; }
                @Override public void sentence(String text) { sentences.add(text); }
            });
            // The prompt's last line is echoed, so "hello there" comes back after "You said: ".
            assertEquals(List.of("Very good, sir.", "You said: hello there"), sentences, provider);
            assertTrue(a.full().startsWith("{\"action\":\"chat\""), provider);
        }
        // The unknown name and the second grok are dropped, and the listed order is kept.
        assertEquals(List.of("grok", "ollama"), ai.enabled());
    }

    @Test
    void aRefusedCallFailsWithTheProvidersAnswer() {
        // With env-keys off, only the configured key is used, and AiStandIn refuses it with 401.
        // The message begins with the provider's name and that status.
        AIConnector unknownKey = new AIConnector(YamlConfig.parse(
                "ai: {env-keys: false, claude: {endpoint: '" + base + "/v1/messages', api-key: gc_unknown}}"), Map.of());
        IOException e = assertThrows(IOException.class, () -> unknownKey.complete("claude", "s", "u"));
        assertTrue(e.getMessage().startsWith("claude answered 401"), e.getMessage());
        // Nothing listens on port 1 of loopback, so the call fails with IOException.
        AIConnector nobodyHome = new AIConnector(YamlConfig.parse("ai: {ollama: {endpoint: 'http://127.0.0.1:1'}}"), Map.of());
        assertThrows(IOException.class, () -> nobodyHome.complete("ollama", "s", "u"));
    }
}
