// Stand-in for the AI providers (Ollama, OpenAI-style, Anthropic-style, Gemini-style) and for Jarvis Cloud,
// which are outside servers: one small HTTP server on 127.0.0.1 with only the calls Jarvis makes. Each answer
// is the next line of a replies file, or else an answer that repeats the request's last line. The Jarvis Cloud
// keys it issues are kept in a keys file, so that they outlive a restart as the real service's keys do.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The AI stand-in: {@code AiStandIn <port> [--models a,b] [--replies file] [--keys file] [--activation-seconds n]}. */
public final class AiStandIn {
    /** How many requests a Jarvis Cloud trial key may make in a month. */
    static final int TRIAL_QUOTA = 500;

    /** One activation: its codes, when it expires, and how far it got. */
    private static final class Activation {
        final String userCode;
        final Instant expires;
        volatile boolean approved;
        volatile boolean claimed;

        Activation(String userCode, Instant expires) {
            this.userCode = userCode;
            this.expires = expires;
        }
    }

    private final HttpServer http;
    private final List<String> models;
    private final Path replies;
    /** Where the issued keys are kept, one {@code key trial-end requests} line each; null keeps them in memory. */
    private final Path keysFile;
    private final long activationSeconds;
    private final AtomicInteger nextReply = new AtomicInteger();
    private final Map<String, Activation> activations = new ConcurrentHashMap<>();
    /** The keys this stand-in issued, and the requests each has made. */
    private final Map<String, AtomicInteger> keys = new ConcurrentHashMap<>();
    private final Map<String, Instant> trialEnds = new ConcurrentHashMap<>();

    public AiStandIn(int port, List<String> models, Path replies, Path keysFile, long activationSeconds) throws IOException {
        this.models = models;
        this.replies = replies;
        this.keysFile = keysFile;
        if (keysFile != null && Files.exists(keysFile)) {
            for (String line : Files.readAllLines(keysFile)) {
                String[] f = line.split(" ");
                keys.put(f[0], new AtomicInteger(Integer.parseInt(f[2])));
                trialEnds.put(f[0], Instant.parse(f[1]));
            }
        }
        this.activationSeconds = activationSeconds;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error(e.toString()));
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        List<String> models = List.of("mistral");
        Path replies = null;
        Path keysFile = null;
        long activation = 900;
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--models" -> models = List.of(args[i + 1].split(","));
                case "--replies" -> replies = Path.of(args[i + 1]);
                case "--keys" -> keysFile = Path.of(args[i + 1]);
                case "--activation-seconds" -> activation = Long.parseLong(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new AiStandIn(Integer.parseInt(args[0]), models, replies, keysFile, activation).start();
        System.out.println("AI stand-in listening on 127.0.0.1:" + args[0]);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String method = x.getRequestMethod();
        JSONObject body = method.equals("POST") ? body(x) : new JSONObject();
        String key = x.getRequestHeaders().getFirst("x-api-key");
        if (method.equals("GET") && path.equals("/api/tags")) {
            JSONArray list = new JSONArray();
            // Ollama's /api/tags gives each model's size, digest and details as well, while this
            // stub gives only the name.
            models.forEach(m -> list.put(new JSONObject().put("name", m)));
            send(x, 200, new JSONObject().put("models", list));
        } else if (path.equals("/api/chat")) {
            // Ollama counts the real tokens and answers in one object when streaming is turned
            // off. This stub always streams, ignores the requested model, and reports a fixed 10
            // prompt and 20 output tokens.
            stream(x, "application/x-ndjson", answer(body), chunk ->
                    new JSONObject().put("message", new JSONObject().put("role", "assistant").put("content", chunk))
                            .put("done", false) + "\n",
                    new JSONObject().put("done", true).put("prompt_eval_count", 10).put("eval_count", 20) + "\n");
        } else if (path.equals("/v1/chat/completions")) {
            // Any Bearer token without whitespace passes here, whereas OpenAI rejects an unknown
            // key with 401. The chunks carry only content deltas, with no id, model or finish
            // reason.
            if (!String.valueOf(x.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+")) {
                send(x, 401, error("no key"));
                return;
            }
            stream(x, "text/event-stream", answer(body), chunk -> "data: " + new JSONObject()
                    .put("choices", new JSONArray().put(new JSONObject().put("delta", new JSONObject().put("content", chunk))))
                    + "\n\n", "data: [DONE]\n\n");
        } else if (path.equals("/v1/messages")) {
            messages(x, key, body);
        } else if (path.startsWith("/v1beta/models/") && path.endsWith(":streamGenerateContent")) {
            // Any x-goog-api-key value passes here, unlike Gemini, which checks the key, and the
            // model named in the path is ignored.
            if (x.getRequestHeaders().getFirst("x-goog-api-key") == null) {
                send(x, 401, error("no key"));
                return;
            }
            JSONArray contents = body.getJSONArray("contents");
            // Only the first part of the last content and of the system instruction is read,
            // whereas Gemini takes every part.
            String text = contents.getJSONObject(contents.length() - 1).getJSONArray("parts").getJSONObject(0).getString("text");
            JSONObject system = body.optJSONObject("systemInstruction");
            String asked = system == null ? "" : system.getJSONArray("parts").getJSONObject(0).optString("text");
            stream(x, "text/event-stream", answer(asked, text), chunk -> "data: " + gemini(chunk, false) + "\n\n",
                    "data: " + gemini("", true) + "\n\n");
        } else {
            cloud(x, method, path, key, body);
        }
    }

    /** An Anthropic-style call; a {@code gc_} key is Jarvis Cloud's and counts against its quota. */
    private void messages(HttpExchange x, String key, JSONObject body) throws IOException {
        // Apart from gc_ keys, any non-blank x-api-key is accepted, where Anthropic rejects an
        // invalid one with 401.
        if (key == null || key.isBlank() || key.startsWith("gc_") && !keys.containsKey(key)) {
            send(x, 401, error("invalid x-api-key"));
            return;
        }
        if (key.startsWith("gc_")) {
            int used = keys.get(key).incrementAndGet();
            saveKeys();
            if (used > TRIAL_QUOTA) {
                send(x, 429, error("Jarvis Cloud: the monthly requests are used up"));
                return;
            }
        }
        // Anthropic's own stream opens with message_start, which carries the input token count,
        // and wraps the text in content_block_start and content_block_stop. Here there are only
        // text deltas and a fixed 20 output tokens.
        stream(x, "text/event-stream", answer(body), chunk -> "event: content_block_delta\ndata: "
                        + new JSONObject().put("type", "content_block_delta")
                        .put("delta", new JSONObject().put("type", "text_delta").put("text", chunk)) + "\n\n",
                "event: message_delta\ndata: " + new JSONObject().put("type", "message_delta")
                        .put("usage", new JSONObject().put("output_tokens", 20)) + "\n\n"
                        + "event: message_stop\ndata: {\"type\":\"message_stop\"}\n\n");
    }

    private void cloud(HttpExchange x, String method, String path, String key, JSONObject body) throws IOException {
        switch (method + " " + path) {
            case "POST /v1/activate/start" -> {
                String device = UUID.randomUUID().toString();
                String user = code() + "-" + code();
                Activation a = new Activation(user, Instant.now().plusSeconds(activationSeconds));
                activations.put(device, a);
                send(x, 201, new JSONObject().put("device_code", device).put("user_code", user)
                        .put("verification_url", base() + "/activate?code=" + user).put("interval", 2)
                        .put("expires_at", a.expires.toString()));
            }
            case "GET /activate" -> {
                String user = String.valueOf(x.getRequestURI().getQuery()).replaceFirst("^code=", "");
                Activation a = activations.values().stream().filter(v -> v.userCode.equals(user)).findFirst().orElse(null);
                if (a == null || Instant.now().isAfter(a.expires)) {
                    send(x, a == null ? 404 : 410, error("This activation link is unknown or has expired."));
                    return;
                }
                a.approved = true;
                send(x, 200, new JSONObject().put("status", "approved")
                        .put("message", "Jarvis Cloud is approved for this server. You can go back to the game."));
            }
            case "POST /v1/activate/poll" -> {
                Activation a = activations.get(body.optString("device_code"));
                if (a == null) {
                    send(x, 404, error("unknown device code"));
                } else if (a.claimed) {
                    send(x, 410, new JSONObject().put("status", "claimed"));
                } else if (Instant.now().isAfter(a.expires)) {
                    send(x, 410, new JSONObject().put("status", "expired"));
                } else if (!a.approved) {
                    send(x, 202, new JSONObject().put("status", "pending"));
                } else {
                    a.claimed = true;
                    String issued = "gc_" + UUID.randomUUID().toString().replace("-", "");
                    keys.put(issued, new AtomicInteger());
                    trialEnds.put(issued, Instant.now().plus(14, ChronoUnit.DAYS));
                    saveKeys();
                    send(x, 200, new JSONObject().put("key", issued).put("plan", "trial"));
                }
            }
            case "GET /v1/usage" -> {
                if (!keys.containsKey(String.valueOf(key))) {
                    send(x, 401, error("unknown key"));
                    return;
                }
                LocalDate next = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1);
                send(x, 200, new JSONObject().put("plan", "trial").put("requests_used", keys.get(key).get())
                        .put("requests_quota", TRIAL_QUOTA).put("resets_at", next + "T00:00:00Z")
                        .put("trial_expires_at", trialEnds.get(key).toString()));
            }
            case "POST /v1/upgrade/start" -> {
                if (!keys.containsKey(String.valueOf(key))) {
                    send(x, 401, error("unknown key"));
                    return;
                }
                send(x, 200, new JSONObject().put("url", base() + "/plans?server="
                        + x.getRequestHeaders().getFirst("x-jarvis-server")));
            }
            case "GET /plans" -> send(x, 200, new JSONObject().put("paid", false)
                    .put("message", "Billing is not available on this stand-in; this server stays unpaid."));
            case "POST /v1/account/attach" -> {
                if (!keys.containsKey(String.valueOf(key))) {
                    send(x, 401, error("unknown key"));
                } else if (!body.optString("code").matches("[A-Z]{4}-[A-Z]{4}")) {
                    send(x, 400, error("a code looks like ABCD-EFGH"));
                } else {
                    send(x, 409, error("no_account: this install is not on a paid account"));
                }
            }
            default -> send(x, 404, error("no such call: " + method + " " + path));
        }
    }

    /** Writes the issued keys to the keys file, if there is one. */
    private synchronized void saveKeys() throws IOException {
        if (keysFile == null) return;
        StringBuilder sb = new StringBuilder();
        keys.forEach((k, count) -> sb.append(k).append(' ').append(trialEnds.get(k)).append(' ').append(count.get()).append('\n'));
        Files.writeString(keysFile, sb);
    }

    /**
     * The answer to a body whose last message is the request, told by its system prompt: the body's
     * {@code system}, or else a first message with the system role.
     */
    private String answer(JSONObject body) throws IOException {
        JSONArray messages = body.getJSONArray("messages");
        JSONObject first = messages.getJSONObject(0);
        String system = body.optString("system", first.optString("role").equals("system") ? first.optString("content") : "");
        return answer(system, messages.getJSONObject(messages.length() - 1).optString("content"));
    }

    /**
     * The next line of the replies file, or else an answer that repeats the request's last line: Jarvis's chat
     * JSON object when the system prompt asks for a JSON object, and the plain sentence when it doesn't.
     */
    private String answer(String system, String request) throws IOException {
        if (replies != null && Files.exists(replies)) {
            List<String> lines = new ArrayList<>(Files.readAllLines(replies));
            lines.removeIf(String::isBlank);
            int at = nextReply.getAndIncrement();
            if (at < lines.size()) return lines.get(at);
        }
        String[] lines = request.strip().split("\n");
        String last = lines[lines.length - 1].strip();
        String sentence = "Very good, sir. You said: " + last;
        if (!system.contains("JSON object")) return sentence;
        // Written by hand so that "action" comes before "response", as Jarvis asks of a model.
        return "{\"action\":\"chat\",\"parameters\":{},\"response\":" + JSONObject.quote(sentence) + "}";
    }

    /** Sends {@code text} in pieces, each framed by {@code frame}, then {@code end}. */
    private static void stream(HttpExchange x, String type, String text, java.util.function.Function<String, String> frame,
            String end) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            for (int i = 0; i < text.length(); i += 16) {
                out.write(frame.apply(text.substring(i, Math.min(text.length(), i + 16))).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write(end.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject gemini(String text, boolean last) {
        JSONObject candidate = new JSONObject().put("content", new JSONObject().put("role", "model")
                .put("parts", new JSONArray().put(new JSONObject().put("text", text))));
        if (last) candidate.put("finishReason", "STOP");
        return new JSONObject().put("candidates", new JSONArray().put(candidate));
    }

    private static JSONObject body(HttpExchange x) throws IOException {
        String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }

    private static void send(HttpExchange x, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    private static String code() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append((char) ('A' + (int) (Math.random() * 26)));
        return sb.toString();
    }
}
