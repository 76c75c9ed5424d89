/*
 * Checks how ProviderProbe reports the AI providers, building each probe from inline YAML, an
 * environment that holds only GEMINI_API_KEY, the enabled list and a fake Ollama model lister that
 * replaces the network call. run gives one Status per provider. usable keeps the names of the
 * ready ones, and statusLine joins their texts after "AI providers:".
 */
package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.config.YamlConfig;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProviderProbeTest {

    /**
     * The environment always offers GEMINI_API_KEY=g, so gemini is ready in every case without any
     * config.
     */
    private static List<ProviderProbe.Status> probe(String yaml, List<String> enabled, ProviderProbe.OllamaLister ollama) {
        return new ProviderProbe(YamlConfig.parse(yaml), Map.of("GEMINI_API_KEY", "g"), true, enabled, ollama).run();
    }

    @Test
    void enabledProvidersComeFirstAndOnlyReadyOnesAreUsable() {
        List<ProviderProbe.Status> statuses = probe("ai: {claude: {api-key: gc_abc}, openai: {api-key: 'env:OPENAI_KEY'}}",
                List.of("openai", "claude", "gemini"), endpoint -> List.of("mistral:latest"));
        // openai comes first but isn't usable, since its env:OPENAI_KEY names a variable the map
        // lacks; claude's gc_ key is shown as jarvis-cloud OK yet is listed as claude.
        assertEquals(List.of("claude", "gemini"), ProviderProbe.usable(statuses));
        // Statuses follow the enabled order, then the providers left out of it are marked
        // disabled, each text joined by a middle dot.
        assertEquals("AI providers: openai no key (OPENAI_KEY is not set) \u00b7 jarvis-cloud OK"
                + " \u00b7 gemini OK (key from GEMINI_API_KEY) \u00b7 grok disabled \u00b7 ollama disabled",
                ProviderProbe.statusLine(statuses));
        // Only the first status is kept, so both phrases belong to claude's own text when no key
        // is set at all.
        assertEquals("AI providers: jarvis-cloud not activated \u00b7 claude no key",
                ProviderProbe.statusLine(probe("", List.of("claude"), e -> List.of()).subList(0, 1)));
    }

    @Test
    void ollamaIsReadyOnlyWhenRunningWithTheModelPulled() {
        String yaml = "ai: {ollama: {endpoint: ' ', model: mistral}}";
        assertEquals("ollama OK (mistral)", probe(yaml, List.of("ollama"), e -> List.of("mistral:latest")).get(0).text());
        // A pulled mistral:7b doesn't satisfy a configured mistral, though mistral:latest did.
        assertEquals("ollama running, mistral not pulled", probe(yaml, List.of("ollama"), e -> List.of("mistral:7b")).get(0).text());
        assertEquals("ollama running, no model pulled", probe(yaml, List.of("ollama"), e -> List.of()).get(0).text());
        // An IOException from the lister is reported as unreachable instead of failing the probe.
        assertEquals("ollama not reachable at http://localhost:11434", probe(yaml, List.of("ollama"), e -> {
            throw new IOException("refused");
        }).get(0).text());
        assertEquals(false, ProviderProbe.hasModel(List.of("mistral"), "mistral:7b"));
    }
}
