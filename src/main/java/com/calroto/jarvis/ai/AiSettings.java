package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.platform.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Changes to the AI settings that Jarvis makes itself, kept in the live settings and their file. */
public final class AiSettings {
    private final Config config;

    public AiSettings(Config config) {
        this.config = config;
    }

    /**
     * Stores a Jarvis Cloud key as the claude provider's key, with its endpoint, and enables
     * claude, so the next probe and request use it.
     */
    public void useCloud(String key, String endpoint) {
        config.set("ai.claude.api-key", key);
        config.set("ai.claude.endpoint", endpoint);
        List<String> providers = new ArrayList<>(config.getStringList("ai.providers"));
        if (!providers.contains("claude")) {
            providers.add("claude");
            config.set("ai.providers", providers);
        }
        try {
            config.save();
        } catch (IOException e) {
            throw new IllegalStateException("Could not save the settings: " + e.getMessage(), e);
        }
    }
}
