/*
 * Checks ApiKeys.resolve, which returns a provider's key, and ApiKeys.source, which names the
 * environment variable it came from. An "env:" reference works regardless of case and spaces, and
 * keys and literals are trimmed. A blank config entry falls back to the provider's conventional
 * variable only when the last argument is true, and source returns null for a literal or an unset
 * variable.
 */
package com.calroto.jarvis.ai;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ApiKeysTest {
    private static final Map<String, String> ENV = Map.of("MY_KEY", " secret ", "GEMINI_API_KEY", "g-key", "EMPTY", " ");

    @Test
    void aKeyResolvesFromAReferenceTheConfigOrTheConventionalVariable() {
        assertEquals("secret", ApiKeys.resolve("ENV: MY_KEY", "openai", ENV, false));
        assertEquals("MY_KEY", ApiKeys.source("env:MY_KEY", "openai", ENV, false));
        assertEquals("literal", ApiKeys.resolve(" literal ", "gemini", ENV, true));
        assertNull(ApiKeys.source("literal", "gemini", ENV, true));
        // A blank entry for gemini with fallback on reads GEMINI_API_KEY.
        assertEquals("g-key", ApiKeys.resolve("", "gemini", ENV, true));
        assertEquals("GEMINI_API_KEY", ApiKeys.source(null, "gemini", ENV, true));
    }

    @Test
    void noKeyResolvesWhereTheVariableIsUnsetOrImplicitKeysAreOff() {
        // A variable holding only spaces resolves to an empty key.
        assertEquals("", ApiKeys.resolve("env:EMPTY", "openai", ENV, true));
        assertNull(ApiKeys.source("env:MISSING", "openai", ENV, true));
        // With fallback off, a blank entry gives an empty key even though GEMINI_API_KEY is set.
        assertEquals("", ApiKeys.resolve("", "gemini", ENV, false));
        // Ollama gets no key from the environment, even with fallback on.
        assertEquals("", ApiKeys.resolve("", "ollama", ENV, true));
    }
}
