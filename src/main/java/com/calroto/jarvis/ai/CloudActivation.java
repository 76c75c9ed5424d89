/*
 * Runs a device-code activation against a remote management API and the cloud commands that follow
 * it. activate posts a start request off the calling thread; onStarted shows the returned link and
 * schedules a repeating task that calls pollOnce; onPolled keeps waiting, hands the issued key to
 * settings, or stops the task. The polling and inFlight fields are shared across these steps:
 * polling holds the repeating task until stop clears it, and inFlight marks a request whose
 * callback has not run yet. status, upgrade and attach send the configured key and the install id
 * as headers, and every remote call goes through attempt, so a thrown failure arrives as a status
 * -1 reply.
 */
package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.platform.Audience;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Task;
import com.calroto.jarvis.core.text.RichLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code /jarvis cloud activate} and the related cloud commands: runs the management
 * API's device-code flow from inside the server. The HTTP calls go through an
 * injectable {@link Api}.
 */
public final class CloudActivation {

    /**
     * Fallback base address, used by baseUrl when cloud.url is unset or trims to nothing.
     */
    public static final String DEFAULT_URL = "https://api.acme.example";
    private static final String SUPPORT = "support@acme.example";

    /** One response from the management API; {@code status} is -1 for a transport failure. */
    public record Reply(int status, JSONObject body) {
        /**
         * Reads error.message from the body, or returns an empty string when there is no error
         * object, then drops a leading service-name prefix so the text fits inside the chat
         * sentences. Each Reply built here has a non-null body, because attempt and HttpApi.read
         * both supply at least an empty JSONObject.
         */
        String errorMessage() {
            JSONObject e = body.optJSONObject("error");
            String m = e == null ? "" : e.optString("message", "");
            return m.replaceFirst("^(Jarvis Cloud|Acme): ", "");
        }
    }

    /** Transport seam; thrown failures are turned into {@code Reply(-1, ...)} by the caller. */
    public interface Api {
        /**
         * Implementations may throw; attempt converts any exception into a status -1 reply, so
         * callbacks never see the exception itself.
         */
        Reply post(String url, JSONObject body, Map<String, String> headers) throws Exception;
        Reply get(String url, Map<String, String> headers) throws Exception;
    }

    private final Platform platform;
    private final AiSettings settings;
    private final String installId;
    private final Api api;
    /**
     * Non-null exactly while a poll task is scheduled; isWaiting, activate and onPolled all test
     * this field.
     */
    private Task polling;
    /**
     * True from the moment a start or poll request is scheduled until its callback runs; pollOnce
     * skips ticks while it is set, so poll requests never overlap.
     */
    private boolean inFlight;

    public CloudActivation(Platform platform, AiSettings settings, String installId, Api api) {
        this.platform = platform;
        this.settings = settings;
        this.installId = installId;
        this.api = api;
    }

    /**
     * Strips every trailing slash so that appending paths such as /v1/usage never yields a double
     * slash. A value made only of slashes trims to empty and falls back to DEFAULT_URL.
     */
    public String baseUrl() {
        String u = platform.config().getString("cloud.url", DEFAULT_URL).trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u.isEmpty() ? DEFAULT_URL : u;
    }

    /** Is a Jarvis Cloud key already wired as ai.claude.api-key? */
    public boolean isActive() {
        // Checks only the raw configured string for the gc_ prefix. An env:NAME reference
        // therefore does not count as active, even when the named variable holds a cloud key.
        return platform.config().getString("ai.claude.api-key", "").trim().startsWith("gc_");
    }

    public boolean isWaiting() {
        return polling != null;
    }

    public void activate(Audience who, String name) {
        // The waiting check comes first, so a pending link is reported even if a key also exists.
        // A start request still in flight counts as waiting, so a second start cannot leave a poll
        // task behind that nothing cancels.
        if (polling != null || inFlight) {
            who.message("§6Jarvis: An activation link is already waiting, sir."
                    + " Use that one, or let it expire (15 minutes).");
            return;
        }
        if (isActive()) {
            who.message("§6Jarvis: Jarvis Cloud is already active here, sir."
                    + " §7/jarvis cloud status shows the plan.");
            return;
        }
        // The install id identifies this server to the service, and kind tells single-player
        // worlds apart from dedicated servers.
        JSONObject body = new JSONObject()
                .put("server_id", installId)
                .put("kind", platform.singleplayer() ? "singleplayer" : "server");
        if (name != null && !name.isBlank()) {
            body.put("name", name.trim());
        }
        who.message("§7Jarvis: Asking Jarvis Cloud for an activation link, sir...");
        // Set before scheduling, so a second activate arriving before the reply is refused by the
        // check above.
        inFlight = true;
        platform.scheduler().async(
                () -> attempt(() -> api.post(baseUrl() + "/v1/activate/start", body, Map.of())),
                r -> {
                    // Cleared before onStarted, because the poll task it schedules would otherwise
                    // skip every tick.
                    inFlight = false;
                    onStarted(who, r);
                });
    }

    private void onStarted(Audience who, Reply r) {
        switch (r.status()) {
            case 201 -> {
                String url = r.body().optString("verification_url", "");
                String code = r.body().optString("user_code", "");
                String device = r.body().optString("device_code", "");
                // The poll interval has a floor of 2 seconds, and 5 is used when the reply omits
                // it.
                int interval = Math.max(2, r.body().optInt("interval", 5));
                // Uses expires_at when it parses as an ISO-8601 instant; otherwise the link is
                // assumed to last 15 minutes from now.
                long expires = parseTime(r.body().optString("expires_at", ""),
                        System.currentTimeMillis() + 15 * 60_000L);
                // An empty user_code is tolerated, since the link alone is enough, but without a
                // link or a device code there is nothing to show or poll.
                if (url.isEmpty() || device.isEmpty()) {
                    who.message("§cJarvis: Jarvis Cloud sent an odd reply, sir. Please try again shortly.");
                    return;
                }
                who.rich(new RichLine()
                        .text("§6Jarvis: ")
                        .url("§a[Click here to activate Jarvis Cloud]", url, "Opens " + url));
                who.message("§7Code §f" + code + "§7 · or open " + url + " · the link lasts 15 minutes.");
                // Scales the interval by 20 into the scheduler's units; an interval of 5 gives
                // 100, used both as the first delay and as the repeat period.
                long period = 20L * interval;
                polling = platform.scheduler().every(period, period, task -> pollOnce(who, device, expires));
            }
            case 409 -> who.message("§6Jarvis: This install already has a Jarvis Cloud key, sir."
                    + " §7If you rebuilt it, write to " + SUPPORT + " and we'll free the old one.");
            case 429 -> who.message("§cJarvis: Too many activation attempts from here, sir. Try again in an hour.");
            // A -1 status comes from attempt, so errorMessage here is the exception's message or
            // its class name.
            case -1 -> who.message("§cJarvis: I couldn't reach Jarvis Cloud (" + r.errorMessage() + "), sir.");
            default -> who.message("§cJarvis: Jarvis Cloud couldn't start an activation ("
                    + r.status() + (r.errorMessage().isEmpty() ? "" : ": " + r.errorMessage()) + "), sir.");
        }
    }

    private void pollOnce(Audience who, String device, long expiresAt) {
        if (inFlight) {
            return; // the previous request outlasted the interval
        }
        // Allows one minute of grace past the expiry time so a last poll can still get the
        // service's own answer. With expiresAt at T, the task stops itself on the first tick after
        // T plus 60 seconds.
        if (System.currentTimeMillis() > expiresAt + 60_000L) {
            stop();
            who.message("§6Jarvis: The activation link expired, sir."
                    + " Run /jarvis cloud activate again when you're ready.");
            return;
        }
        // Uses the same flag as the start request, so the guard above also covers a start that is
        // still pending.
        inFlight = true;
        JSONObject body = new JSONObject().put("device_code", device);
        platform.scheduler().async(
                () -> attempt(() -> api.post(baseUrl() + "/v1/activate/poll", body, Map.of())),
                r -> {
                    inFlight = false;
                    onPolled(who, r);
                });
    }

    private void onPolled(Audience who, Reply r) {
        if (polling == null) {
            return; // stopped while the request was in flight
        }
        switch (r.status()) {
            // 202 means the user has not approved yet. A transport failure is treated as passing,
            // and the expiry check in pollOnce eventually ends the loop if failures continue.
            case 202, -1 -> { /* not activated yet / transient: keep polling */ }
            case 200 -> {
                // Polling stops before the key is checked, so a malformed reply ends the loop
                // instead of repeating every interval.
                stop();
                String key = r.body().optString("key", "");
                if (!key.startsWith("gc_")) {
                    who.message("§cJarvis: Jarvis Cloud sent an odd reply, sir. Please write to " + SUPPORT + ".");
                    return;
                }
                // The key and the messages endpoint under baseUrl are passed to settings; the key
                // is accepted only with the gc_ prefix that isActive also looks for.
                settings.useCloud(key, baseUrl() + "/v1/messages");
                String plan = r.body().optString("plan", "");
                platform.log().info("Jarvis Cloud activated (" + plan + ").");
                who.message("§aJarvis: Jarvis Cloud is active, sir"
                        + ("trial".equals(plan) ? ": a 14-day trial, then the free plan."
                                : ": the free plan.")
                        + "§7 Try /jarvis ai test claude.");
                who.sound("minecraft:entity.player.levelup", 0.6f, 1.2f);
            }
            case 410 -> {
                stop();
                // A 410 reply carries a status field that separates a code that was already
                // claimed from one that simply expired.
                boolean claimed = "claimed".equals(r.body().optString("status"));
                who.message("§6" + (claimed
                        ? "Jarvis: That activation was already collected, sir. If the key went missing,"
                                + " write to " + SUPPORT + "."
                        : "Jarvis: The activation link expired, sir."
                                + " Run /jarvis cloud activate again when you're ready."));
            }
            // Any other status, including 4xx and 5xx errors, ends polling rather than retrying.
            default -> {
                stop();
                who.message("§cJarvis: Activation stopped (" + r.status()
                        + (r.errorMessage().isEmpty() ? "" : ": " + r.errorMessage()) + "), sir.");
            }
        }
    }

    /**
     * Safe to call repeatedly. Nulling the field also makes onPolled ignore a reply that lands
     * after the stop.
     */
    public void stop() {
        if (polling != null) {
            polling.cancel();
        }
        polling = null;
    }

    /** /jarvis cloud status: plan and usage via GET /v1/usage. */
    public void status(Audience who) {
        // The usage check needs a key, so an inactive install only reports whether a link is still
        // pending.
        if (!isActive()) {
            who.message("§6Jarvis: Jarvis Cloud isn't active here, sir. §7"
                    + (polling != null ? "An activation link is waiting."
                            : "Run /jarvis cloud activate to turn it on."));
            return;
        }
        String key = platform.config().getString("ai.claude.api-key", "").trim();
        // Map.of throws on a null value, but the key read above is never null because of its ""
        // default, and installId is set by the constructor.
        Map<String, String> headers = Map.of("x-api-key", key, "x-jarvis-server", installId);
        platform.scheduler().async(
                () -> attempt(() -> api.get(baseUrl() + "/v1/usage", headers)),
                r -> {
                    if (r.status() != 200) {
                        who.message("§cJarvis: Jarvis Cloud didn't answer the usage check ("
                                + r.status() + (r.errorMessage().isEmpty() ? "" : ": " + r.errorMessage())
                                + "), sir.");
                        return;
                    }
                    JSONObject u = r.body();
                    String plan = u.optString("plan", "?");
                    // Keeps only the date part of an ISO timestamp by dropping everything from the
                    // T onward. For example, YYYY-MM-DDThh:mm:ssZ becomes YYYY-MM-DD.
                    String resets = u.optString("resets_at", "").replaceFirst("T.*", "");
                    // The credits_enforced flag chooses between credit wording and the older
                    // request-quota wording. The %,d format groups digits using the default
                    // locale, so 12345 shows as 12,345 in an English locale.
                    if (u.optBoolean("credits_enforced", false)) {
                        who.message("§6Jarvis: Jarvis Cloud, sir: §f"
                                + String.format("%,d of %,d", u.optInt("credits_used"), u.optInt("credits_included"))
                                + "§7 credits used this month (resets " + resets + ")"
                                + (u.optBoolean("account", false) ? ", shared with your Acme account." : "."));
                        // What the remaining credits buy in the usual actions, as estimated by the server.
                        JSONObject est = u.optJSONObject("estimate");
                        // The estimate block is optional. When it has chats but no builds, optInt
                        // reports 0 builds.
                        if (est != null && est.has("chats")) {
                            who.message("§7" + String.format("About %,d chats or %,d AI builds left.",
                                    est.optInt("chats"), est.optInt("builds")));
                        }
                    } else {
                        who.message("§6Jarvis: Jarvis Cloud, sir: §f" + plan + "§7 plan, "
                                + u.optInt("requests_used") + " of " + u.optInt("requests_quota")
                                + " requests this month (resets " + resets + ").");
                    }
                    // The trial line is shown under either wording whenever the reply includes
                    // trial_expires_at.
                    String trialEnds = u.optString("trial_expires_at", "");
                    if (!trialEnds.isEmpty()) {
                        who.message("§7Trial ends " + trialEnds.replaceFirst("T.*", "")
                                + "; after that it becomes the free plan.");
                    }
                });
    }

    public String plansUrl() {
        return baseUrl() + "/plans";
    }

    /** /jarvis cloud upgrade: fetches a plans and billing link for this server, clickable in the chat. */
    public void upgrade(Audience who) {
        if (!isActive()) {
            who.rich(new RichLine().text("§6Jarvis: ")
                    .url("§b[See the Jarvis Cloud plans]", plansUrl(), "Opens " + plansUrl()));
            who.message("§7Activate first with /jarvis cloud activate; then"
                    + " /jarvis cloud upgrade opens a page for this server.");
            return;
        }
        String key = platform.config().getString("ai.claude.api-key", "").trim();
        Map<String, String> headers = Map.of("x-api-key", key, "x-jarvis-server", installId);
        who.message("§7Jarvis: Fetching your plans page, sir...");
        platform.scheduler().async(
                () -> attempt(() -> api.post(baseUrl() + "/v1/upgrade/start", new JSONObject(), headers)),
                r -> {
                    // Any non-200 status and a 200 without a url both fall into the single failure
                    // message below.
                    String url = r.status() == 200 ? r.body().optString("url", "") : "";
                    if (url.isEmpty()) {
                        who.message("§cJarvis: Jarvis Cloud couldn't make a plans link ("
                                + (r.status() == -1 ? r.errorMessage()
                                        : r.status() + (r.errorMessage().isEmpty() ? "" : ": " + r.errorMessage()))
                                + "), sir.");
                        return;
                    }
                    who.rich(new RichLine().text("§6Jarvis: ")
                            .url("§a[Click here for plans and billing]", url,
                                    "Opens the Jarvis Cloud plans page for this server"));
                    who.message("§7The link lasts 30 minutes. A new plan applies to the same key;"
                            + " nothing to change here.");
                });
    }

    /**
     * /jarvis cloud attach ABCD-EFGH: adds the server that made the code to this
     * server's account; both servers then share one plan. The code is made on the
     * other server.
     */
    public void attach(Audience who, String code) {
        if (!isActive()) {
            who.message("§6Jarvis: Jarvis Cloud isn't active here, sir."
                    + " §7Run /jarvis cloud activate first.");
            return;
        }
        // A null code is treated as empty, so the command with no argument prints usage instead of
        // failing.
        String typed = code == null ? "" : code.trim();
        if (typed.isEmpty()) {
            who.message("§6Jarvis: §f/jarvis cloud attach ABCD-EFGH§7 adds another server to this"
                    + " server's account. Get the code on the other server: /jarvis cloud upgrade,"
                    + " Your account, Add to an existing account.");
            return;
        }
        String key = platform.config().getString("ai.claude.api-key", "").trim();
        Map<String, String> headers = Map.of("x-api-key", key, "x-jarvis-server", installId);
        JSONObject body = new JSONObject().put("code", typed);
        platform.scheduler().async(
                () -> attempt(() -> api.post(baseUrl() + "/v1/account/attach", body, headers)),
                r -> {
                    // Read before the switch. A transport failure's body has no label, so the
                    // default text is used there.
                    String label = r.body().optString("label", "that install");
                    switch (r.status()) {
                        case -1 -> who.message("§cJarvis: I couldn't reach Jarvis Cloud ("
                                + r.errorMessage() + "), sir.");
                        case 200 -> who.message("already_attached".equals(r.body().optString("status"))
                                ? "§6Jarvis: " + label + " is already on this account, sir."
                                : "§aJarvis: " + label + " is now on this server's account, sir."
                                        + " They share one plan.");
                        case 400 -> who.message("§6Jarvis: A code looks like ABCD-EFGH, sir.");
                        case 404 -> who.message("§6Jarvis: That code is wrong or has expired, sir."
                                + " Codes last 15 minutes.");
                        case 409 -> {
                            // A 409 can mean either of two conflicts; an error message starting
                            // with no_account means this server has no account, and anything else
                            // means the other install belongs elsewhere.
                            String m = r.errorMessage();
                            who.message("§6" + (m.startsWith("no_account")
                                    ? "Jarvis: This server isn't on a Acme account yet, sir."
                                            + " Buying a plan puts it on one: /jarvis cloud upgrade."
                                    : "Jarvis: That install is on another account, sir."
                                            + " Detach it there first, on its account page."));
                        }
                        case 429 -> who.message("§cJarvis: Too many attach attempts from here, sir."
                                + " Try again in an hour.");
                        default -> who.message("§cJarvis: Jarvis Cloud couldn't attach it ("
                                + r.status() + (r.errorMessage().isEmpty() ? "" : ": " + r.errorMessage())
                                + "), sir.");
                    }
                });
    }

    /**
     * Turns any exception from the call into a status -1 reply whose error.message is the
     * exception message, or the class's simple name when the message is null.
     */
    private static Reply attempt(Callable<Reply> call) {
        try {
            return call.call();
        } catch (Exception e) {
            String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return new Reply(-1, new JSONObject().put("error", new JSONObject().put("message", m)));
        }
    }

    /**
     * Instant.parse needs a full ISO-8601 instant with a zone, such as a trailing Z. An empty or
     * malformed string throws DateTimeParseException, which is a RuntimeException, so the fallback
     * is returned.
     */
    private static long parseTime(String iso, long fallback) {
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Real HTTP client on the JDK's built-in {@link HttpURLConnection}. */
    public static final class HttpApi implements Api {

        @Override
        public Reply post(String url, JSONObject body, Map<String, String> headers) throws IOException {
            HttpURLConnection c = open(url, "POST", headers);
            // Output must be enabled before getOutputStream, and the body is sent as UTF-8 JSON.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return read(c);
        }

        @Override
        public Reply get(String url, Map<String, String> headers) throws IOException {
            return read(open(url, "GET", headers));
        }

        private static HttpURLConnection open(String url, String method, Map<String, String> headers)
                throws IOException {
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
            c.setRequestMethod(method);
            // Connect and read timeouts are 5 and 10 seconds. A timeout throws an IOException,
            // which attempt reports as status -1.
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/json");
            // Caller headers are applied after Accept, so a caller could replace it.
            headers.forEach(c::setRequestProperty);
            return c;
        }

        private static Reply read(HttpURLConnection c) throws IOException {
            int status = c.getResponseCode(); // throws on connection-level failure: the caller shows it
            // Error statuses have their body on the error stream, which can be null when the
            // server sent none, hence the check below.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = "";
            if (in != null) {
                try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    in.transferTo(out);
                    text = out.toString(StandardCharsets.UTF_8);
                }
            }
            JSONObject body;
            try {
                // A blank or non-JSON body becomes an empty object, so callers get a non-null body
                // and their opt lookups fall back to defaults.
                body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                body = new JSONObject();
            }
            return new Reply(status, body);
        }
    }
}
