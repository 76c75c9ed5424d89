/*
 * Sends one chat request to an AI provider and feeds the reply, line by line, into a
 * StreamAssembler. `stream` first resolves the endpoint, model, key and token cap from
 * `ai.<provider>.*`. A switch then chooses the wire format, URL, auth headers and body shape per
 * provider. Failures of any kind abandon the assembler and leave as IOException. `complete` is
 * `stream` with the WHOLE sink, returning the trimmed full text.
 */
package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.platform.Config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Asks an AI provider for an answer and streams it, as it arrives, through a
 * {@link StreamAssembler} on that provider's wire. Keys come through {@link ApiKeys}; models and
 * endpoints from {@code ai.<provider>.*}.
 */
public final class AIConnector {

    /** Every provider Jarvis can talk to. */
    public static final List<String> KNOWN_PROVIDERS = List.of("gemini", "openai", "claude", "grok", "ollama");

    /** A sink that streams nothing, for answers read whole. */
    public static final StreamAssembler.Sink WHOLE = new StreamAssembler.Sink() {
        // Accepts no actions, and `sentence` drops the text, so callers of `complete` read only
        // `full()`.
        @Override
        public boolean accepts(String action) {
            return false;
        }

        @Override
        public void sentence(String text) {
        }
    };

    /**
     * The gemini and ollama values are bases that `stream` appends a path to. The other three are
     * posted to as they are.
     */
    private static final Map<String, String> DEFAULT_ENDPOINTS = Map.of(
            "gemini", "https://generativelanguage.googleapis.com",
            "openai", "https://api.openai.com/v1/chat/completions",
            "claude", "https://api.anthropic.com/v1/messages",
            "grok", "https://api.x.ai/v1/chat/completions",
            "ollama", "http://localhost:11434");
    private static final Map<String, String> DEFAULT_MODELS = Map.of(
            "gemini", "gemini-2.0-flash", "openai", "gpt-4o-mini", "claude", "claude-3-5-haiku-latest",
            "grok", "grok-3-mini", "ollama", "mistral");

    private final Config config;
    private final Map<String, String> environment;
    /**
     * One client is shared by every call. It caps only connecting at 5 seconds. The per-request
     * timeout is set on each request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public AIConnector(Config config, Map<String, String> environment) {
        this.config = config;
        this.environment = environment;
    }

    /** The server's environment, where keys may be read from. */
    public Map<String, String> environment() {
        return environment;
    }

    /** Whether a blank key may come from the provider's conventional environment variable. */
    public boolean envKeys() {
        return config.getBoolean("ai.env-keys", true);
    }

    /** The providers enabled in {@code ai.providers}, in order. */
    public List<String> enabled() {
        // Entries are trimmed, unknown names dropped and repeats removed keeping first order.
        // Example: [" ollama", "gemini", "foo", "ollama"] gives [ollama, gemini].
        return config.getStringList("ai.providers").stream().map(String::trim).filter(KNOWN_PROVIDERS::contains)
                .distinct().collect(Collectors.toList());
    }

    /**
     * Sends one request to {@code provider} and streams its answer into {@code sink} until it ends.
     * Returns the finished assembler; throws when the call fails, after telling the sink.
     */
    public StreamAssembler stream(String provider, String system, String user, StreamAssembler.Sink sink)
            throws IOException {
        // A blank configured endpoint falls back to the default. Trailing slashes are then
        // stripped so the appended paths never double them.
        String endpoint = config.getString("ai." + provider + ".endpoint", "").trim();
        if (endpoint.isEmpty()) endpoint = DEFAULT_ENDPOINTS.get(provider);
        while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
        String model = config.getString("ai." + provider + ".model", DEFAULT_MODELS.get(provider)).trim();
        // The configured key is handed to `ApiKeys.resolve` together with the environment and the
        // `envKeys` switch.
        String key = ApiKeys.resolve(config.getString("ai." + provider + ".api-key", ""), provider, environment, envKeys());
        // Default 1024. Only the openai, grok and claude bodies carry it.
        int maxTokens = config.getInt("ai.max-tokens", 1024);
        // System plus user turns. Ollama and the openai-style providers send this array as it
        // stands.
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", system))
                .put(new JSONObject().put("role", "user").put("content", user));

        HttpRequest.Builder request;
        StreamAssembler.Wire wire;
        JSONObject body;
        switch (provider) {
            case "ollama" -> {
                wire = StreamAssembler.Wire.OLLAMA_NDJSON;
                request = HttpRequest.newBuilder(URI.create(endpoint + "/api/chat"));
                body = new JSONObject().put("model", model).put("messages", messages).put("stream", true);
            }
            case "openai", "grok" -> {
                wire = StreamAssembler.Wire.OPENAI_SSE;
                // The openai-style providers authenticate with a Bearer header on the full
                // endpoint URL.
                request = HttpRequest.newBuilder(URI.create(endpoint)).header("Authorization", "Bearer " + key);
                body = new JSONObject().put("model", model).put("messages", messages).put("stream", true)
                        .put("max_tokens", maxTokens);
            }
            case "claude" -> {
                wire = StreamAssembler.Wire.ANTHROPIC_SSE;
                request = HttpRequest.newBuilder(URI.create(endpoint)).header("x-api-key", key)
                        .header("anthropic-version", "2023-06-01");
                // Claude takes the system text as a top-level field, so only the user turn, index
                // 1, goes in its messages.
                body = new JSONObject().put("model", model).put("system", system).put("stream", true)
                        .put("max_tokens", maxTokens)
                        .put("messages", new JSONArray().put(messages.getJSONObject(1)));
            }
            case "gemini" -> {
                wire = StreamAssembler.Wire.GEMINI_SSE;
                // The model sits in the URL path, and alt=sse asks for server-sent events. The
                // system text and user text go in their own `parts` structures.
                request = HttpRequest.newBuilder(URI.create(endpoint + "/v1beta/models/" + model
                        + ":streamGenerateContent?alt=sse")).header("x-goog-api-key", key);
                body = new JSONObject()
                        .put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", system))))
                        .put("contents", new JSONArray().put(new JSONObject().put("role", "user")
                                .put("parts", new JSONArray().put(new JSONObject().put("text", user)))));
            }
            default -> throw new IOException("unknown provider " + provider);
        }

        // The assembler is given the `ai.stream.min-interval-ms` setting, default 600, and the
        // wall clock.
        StreamAssembler assembler = new StreamAssembler(wire, sink,
                config.getLong("ai.stream.min-interval-ms", 600L), System::currentTimeMillis);
        // The request timeout comes from `ai.timeout-seconds`, default 60.
        HttpRequest req = request.header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(config.getLong("ai.timeout-seconds", 60L)))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        try {
            // `ofLines` hands the body over lazily, so each line reaches the assembler as it
            // arrives. The try-with-resources closes the stream.
            HttpResponse<Stream<String>> response = http.send(req, HttpResponse.BodyHandlers.ofLines());
            try (Stream<String> lines = response.body()) {
                // On an error status the body is joined with spaces and cut to 200 characters for
                // the message. Example: a 401 with a long JSON error yields "claude answered 401:
                // " plus its first 200 characters.
                if (response.statusCode() >= 400) {
                    String text = lines.collect(Collectors.joining(" "));
                    throw new IOException(provider + " answered " + response.statusCode()
                            + (text.isBlank() ? "" : ": " + (text.length() > 200 ? text.substring(0, 200) : text)));
                }
                lines.forEach(assembler::line);
            }
            // Called only after every line has been consumed.
            assembler.finish();
            return assembler;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            assembler.abandon();
            throw new IOException("interrupted", e);
        } catch (IOException | RuntimeException e) {
            assembler.abandon();
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        }
    }

    /** One whole answer from {@code provider}, as plain text. */
    public String complete(String provider, String system, String user) throws IOException {
        return stream(provider, system, user, WHOLE).full().trim();
    }
}
