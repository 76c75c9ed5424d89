package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.platform.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks which AI providers are ready to answer, without asking each one a sentence.
 * Keys are resolved the way {@link ApiKeys} resolves them; for Ollama the pulled
 * models of the running server are listed.
 */
public final class ProviderProbe {

    /** One provider's situation: the provider name, readiness, and the status line. */
    public record Status(String provider, boolean usable, String text) { }

    /** Lists the models a running Ollama has, or throws when it cannot be reached. */
    public interface OllamaLister {
        List<String> models(String endpoint) throws IOException;
    }

    private final Config config;
    private final Map<String, String> env;
    private final boolean envKeys;
    /**
     * Enabled providers are shown first, in this list's order.
     */
    private final List<String> enabled;
    private final OllamaLister ollama;

    public ProviderProbe(Config config, Map<String, String> env, boolean envKeys,
                         List<String> enabled, OllamaLister ollama) {
        this.config = config;
        this.env = env;
        this.envKeys = envKeys;
        this.enabled = enabled;
        this.ollama = ollama;
    }

    /** The live probe: the connector's environment, and the running Ollama. */
    public static ProviderProbe of(Config config, AIConnector ai, List<String> enabled) {
        // Ollama is listed with 3000 passed to OllamaModels.list.
        return new ProviderProbe(config, ai.environment(), ai.envKeys(), enabled,
                endpoint -> OllamaModels.list(endpoint, 3000));
    }

    /** One {@link Status} per known provider, enabled ones first, then the rest. */
    public List<Status> run() {
        // Known providers that are not enabled follow the enabled ones, in KNOWN_PROVIDERS order.
        List<String> order = new ArrayList<>(enabled);
        for (String p : AIConnector.KNOWN_PROVIDERS) {
            if (!order.contains(p)) {
                order.add(p);
            }
        }
        List<Status> out = new ArrayList<>();
        for (String p : order) {
            out.add(check(p, enabled.contains(p)));
        }
        return out;
    }

    private Status check(String provider, boolean on) {
        // Ollama has no key; its readiness comes from the running server's model list.
        if (provider.equals("ollama")) {
            return on ? checkOllama() : new Status("ollama", false, "ollama disabled");
        }
        // A literal key wins, env:NAME reads the environment, and (when environment keys
        // are allowed) a blank key falls back to the provider's conventional variable;
        // the source is shown so a key taken from the environment is never invisible here.
        String raw = config.getString("ai." + provider + ".api-key", "");
        String key = ApiKeys.resolve(raw, provider, env, envKeys);
        // A gc_ claude key is Jarvis Cloud and is reported under that name, not as a plain Claude
        // key.
        if (provider.equals("claude") && key.startsWith("gc_")) {
            return on ? new Status("claude", true, "jarvis-cloud OK")
                    : new Status("claude", false, "jarvis-cloud disabled");
        }
        if (!on) {
            return new Status(provider, false, provider + " disabled");
        }
        if (key.isEmpty()) {
            // Name the variable when an env:NAME reference cannot be read, so it does not
            // read as a key simply being absent.
            if (raw.trim().regionMatches(true, 0, "env:", 0, 4)) {
                return new Status(provider, false, provider + " no key ("
                        + raw.trim().substring(4).trim() + " is not set)");
            }
            return new Status(provider, false, provider + " no key");
        }
        // Null for a literal key, so only keys taken from the environment get a suffix.
        String from = ApiKeys.source(raw, provider, env, envKeys);
        return new Status(provider, true, provider + " OK" + (from == null ? "" : " (key from " + from + ")"));
    }

    private Status checkOllama() {
        // A blank endpoint falls back to the local default, like a missing one.
        String endpoint = config.getString("ai.ollama.endpoint", "http://localhost:11434").trim();
        if (endpoint.isEmpty()) {
            endpoint = "http://localhost:11434";
        }
        String model = config.getString("ai.ollama.model", "mistral").trim();
        List<String> models;
        try {
            models = ollama.models(endpoint);
        } catch (IOException | RuntimeException e) {
            return new Status("ollama", false, "ollama not reachable at " + endpoint);
        }
        // An empty list is told apart from a missing model, so the hint says whether anything is
        // pulled at all.
        if (models.isEmpty()) {
            return new Status("ollama", false, "ollama running, no model pulled");
        }
        if (hasModel(models, model)) {
            return new Status("ollama", true, "ollama OK (" + model + ")");
        }
        return new Status("ollama", false, "ollama running, " + model + " not pulled");
    }

    /** Whether {@code model} is among {@code pulled}, treating {@code m} and {@code m:latest} as one. */
    static boolean hasModel(List<String> pulled, String model) {
        for (String m : pulled) {
            // && binds before ||. An untagged name also matches its ":latest" form ("mistral"
            // matches "mistral:latest"), but a tagged name ("mistral:7b") must match exactly.
            if (m.equals(model) || !model.contains(":") && m.equals(model + ":latest")) {
                return true;
            }
        }
        return false;
    }

    /** The providers that are ready, in probe order. */
    public static List<String> usable(List<Status> statuses) {
        List<String> out = new ArrayList<>();
        for (Status s : statuses) {
            if (s.usable()) {
                out.add(s.provider());
            }
        }
        return out;
    }

    /** All providers on one line. */
    public static String statusLine(List<Status> statuses) {
        StringBuilder b = new StringBuilder("AI providers: ");
        for (int i = 0; i < statuses.size(); i++) {
            if (i > 0) {
                b.append(" \u00b7 ");
            }
            Status s = statuses.get(i);
            // "claude no key" means no Jarvis Cloud key is active: state that plainly.
            b.append(s.provider().equals("claude") && s.text().startsWith("claude no key")
                    ? "jarvis-cloud not activated \u00b7 " + s.text()
                    : s.text());
        }
        return b.toString();
    }

    /**
     * The no-provider notice, one string per line, boxed.
     *
     * @param ollamaModel the {@code ai.ollama.model} to suggest; blank falls back to
     *                    {@code mistral}
     */
    public static List<String> noProviderBox(String ollamaModel) {
        // Null or blank suggests mistral, the same default as checkOllama.
        String model = ollamaModel == null || ollamaModel.isBlank() ? "mistral" : ollamaModel.trim();
        // "+" plus 66 dashes gives a 67-character rule. It is drawn above and below only; lines
        // are not closed on the right.
        String rule = "+" + "-".repeat(66);
        return List.of(
                rule,
                "| Jarvis has no AI provider yet. Commands work; sentences need one.",
                "| The three quickest ways, all free to start:",
                "|  1. Local: install Ollama (ollama.com), then: ollama pull " + model,
                "|  2. Gemini free tier: get a key at aistudio.google.com and set",
                "|     GEMINI_API_KEY in the server's environment (or ai.gemini.api-key)",
                "|  3. Jarvis Cloud trial: /jarvis cloud activate (no key to manage)",
                "| Then run /jarvis setup to check again.",
                rule);
    }

    /**
     * The no-provider notice as a single line.
     *
     * @param ollamaModel the {@code ai.ollama.model} to suggest; blank falls back to {@code mistral}
     */
    public static String joinLine(String ollamaModel) {
        String model = ollamaModel == null || ollamaModel.isBlank() ? "mistral" : ollamaModel.trim();
        return "Jarvis has no AI provider yet, sir. Free options: ollama pull " + model
                + " \u00b7 a Gemini key (GEMINI_API_KEY) \u00b7 /jarvis cloud activate."
                + " /jarvis setup to re-check.";
    }
}
