/*
 * Answers chat lines that begin with "jarvis". onChat captures the world context and starts
 * thinking feedback on the server thread, then asks the first usable provider off it while a sink
 * streams sentences to the player. When the answer comes back on the server thread, read parses
 * its JSON and dispatch runs the permitted action; the turn is then stored and summarized off the
 * thread. start must run before any chat is heard; shutdown cancels the listener.
 */
package com.calroto.jarvis.intent;

import com.calroto.jarvis.DatabaseManager;
import com.calroto.jarvis.ai.AIConnector;
import com.calroto.jarvis.ai.ProviderProbe;
import com.calroto.jarvis.ai.ServerKnowledge;
import com.calroto.jarvis.ai.StreamAssembler;
import com.calroto.jarvis.ai.WorldContext;
import com.calroto.jarvis.building.BuildJob;
import com.calroto.jarvis.commands.ActionPermissions;
import com.calroto.jarvis.commands.BundleRegistry;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Subscription;
import com.calroto.jarvis.core.platform.events.ChatEvent;
import com.calroto.jarvis.memory.ConversationMemory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The chat path: a player's line that starts with "jarvis" goes to the first usable AI provider;
 * the answer's sentences stream to the player while it arrives, and then its {@link Intent} is
 * carried out. Each turn is remembered.
 */
public final class ChatHandler {

    /** The answer format the model is held to. */
    public static final String FORMAT = """
            You are Jarvis, a courteous English butler on a Minecraft server. Address the player as "sir".
            Answer with exactly one JSON object and nothing else, with "action" before "response":
            {"action": "...", "parameters": {...}, "response": "what you say to the player"}
            The actions:
              chat - just talk; parameters {}.
              trigger_bundle - give one of the admin's reward bundles; parameters {"name": "<bundle name>"}.
              build - build next to the player; parameters {"label": "<a short name>", "blocks": {"x,y,z": "<block>", ...}}.
                x, y, z are relative to the player's feet: y 0 is the level they stand on, y -1 the ground.
                Blocks are Minecraft block ids, with states where they matter: oak_planks, glass_pane,
                oak_door[facing=north,half=lower]. "air" clears a block. Keep builds small.
            Keep the response to one or two short sentences.""";

    /** What the model answered: the intent to carry out and what to say. */
    public record Reply(Intent intent, String response) {
    }

    private final Platform platform;
    private final AIConnector ai;
    private final DatabaseManager database;
    private final ConversationMemory memory;
    private final BundleRegistry bundles;
    private final BuildJob builder;
    /** Runs the provider probe; blocking, so it is called off the server thread. */
    private final Supplier<List<ProviderProbe.Status>> probe;
    /**
     * Volatile so a knowledge swap made on any thread is seen by the next onChat.
     */
    private volatile ServerKnowledge knowledge;
    /**
     * Null until start runs; shutdown before start does nothing.
     */
    private Subscription subscription;

    public ChatHandler(Platform platform, AIConnector ai, DatabaseManager database, ConversationMemory memory,
            BundleRegistry bundles, BuildJob builder, Supplier<List<ProviderProbe.Status>> probe,
            ServerKnowledge knowledge) {
        this.platform = platform;
        this.ai = ai;
        this.database = database;
        this.memory = memory;
        this.bundles = bundles;
        this.builder = builder;
        this.probe = probe;
        this.knowledge = knowledge;
    }

    /** Listens to chat. */
    public void start() {
        subscription = platform.events().on(ChatEvent.class, e -> onChat(e.who(), e.message().trim()));
    }

    public void shutdown() {
        if (subscription != null) subscription.cancel();
    }

    /** Swaps in a freshly read knowledge file. */
    public void knowledge(ServerKnowledge knowledge) {
        this.knowledge = knowledge;
    }

    private void onChat(Owner p, String line) {
        // Case-insensitive prefix; the whole line, name included, is what the model is given.
        if (!line.toLowerCase(Locale.ROOT).startsWith("jarvis")) return;
        // Started before the async work and stopped first thing in its callback, whatever the
        // outcome.
        ThinkingFeedback feedback = ThinkingFeedback.start(p, null, platform.config(), platform.scheduler());
        String system = FORMAT + "\n\n" + knowledge.render() + "\n\n" + bundles.promptSection();
        // The world is read here, on the server thread; the database and the provider off it.
        String context = WorldContext.capture(p, platform.world(p.world()).orElse(null), null, null,
                WorldContext.Settings.from(platform.config()), platform.players().online(),
                platform.items()::isEdible).render();
        // Called from within ai.stream, so off the server thread; chat is always accepted, other
        // actions only when ActionPermissions allows this player, the same test dispatch repeats.
        StreamAssembler.Sink sink = new StreamAssembler.Sink() {
            @Override
            public boolean accepts(String action) {
                return "chat".equals(action) || ActionPermissions.allowed(p, action);
            }

            @Override
            public void sentence(String text) {
                p.message("§bJarvis: §f" + text);
            }

            @Override
            public void abandoned() {
                p.message("§7Jarvis: ...I beg your pardon, sir, I lost the thread.");
            }
        };
        // The worker returns one of three things and the callback tells them apart: null when no
        // provider is usable, the IOException when the request failed, otherwise the
        // StreamAssembler.
        platform.scheduler().async(() -> {
            // The probe runs on every turn, and only the first usable provider is tried.
            List<String> usable = ProviderProbe.usable(probe.get());
            if (usable.isEmpty()) return null;
            // Layout: world context, this player's remembered conversation, then the line as said.
            String user = context + "\n" + memory.contextFor(p.id(), false) + "\nThe player says: " + line;
            try {
                return ai.stream(usable.get(0), system, user, sink);
            } catch (IOException e) {
                return e;
            }
        }, answer -> {
            feedback.stop();
            if (answer == null) {
                // Nothing is usable: the player gets the join line for the configured model,
                // "mistral" when unset.
                p.message("§bJarvis: §f" + ProviderProbe.joinLine(platform.config().getString("ai.ollama.model", "mistral")));
            } else if (answer instanceof IOException e) {
                p.message("§cJarvis: I couldn't reach my AI just now, sir (" + e.getMessage() + ").");
            } else {
                StreamAssembler done = (StreamAssembler) answer;
                // Whether any sentence was already streamed decides below whether the response is
                // shown again.
                dispatch(p, line, read(done.full()), done.emitted() > 0);
            }
        });
    }

    /** Carries out the answer, then remembers the turn. */
    private void dispatch(Owner p, String line, Reply reply, boolean streamed) {
        String action = reply.intent().action();
        // Checked again here; a refused action still has its turn recorded below.
        if (!action.equals("chat") && !ActionPermissions.allowed(p, action)) {
            p.message("§e" + ActionPermissions.refusal(action));
        } else {
            // Shown whole only when streaming sent nothing, so the player never reads it twice.
            if (!streamed && !reply.response().isBlank()) p.message("§bJarvis: §f" + reply.response());
            switch (action) {
                // A missing bundle name is passed on as an empty string.
                case "trigger_bundle" -> p.message("§bJarvis: §f" + bundles.trigger(p,
                        reply.intent().params().optString("name", ""), BundleRegistry.By.AI).message());
                // Runs here, in the async callback that Scheduler delivers on the server thread,
                // since building reads and sets world blocks.
                case "build" -> builder.build(p, reply.intent().params());
                default -> { }
            }
        }
        // A storage failure is only logged, and summarizing runs either way.
        platform.scheduler().async(() -> {
            try {
                database.recordInteraction(p.id().toString(), line, reply.response(), action);
            } catch (SQLException e) {
                platform.log().warn("Could not save a chat turn: " + e.getMessage());
            }
            memory.summarizeIfNeeded(p.id());
        });
    }

    /** Reads the answer's JSON object; an answer that isn't one is plain chat. */
    public static Reply read(String answer) {
        // Everything from the first '{' to the last '}' is parsed, so prose around the object is
        // dropped: "Very well. {...} Done." yields the object.
        int open = answer.indexOf('{');
        int close = answer.lastIndexOf('}');
        try {
            if (open >= 0 && close > open) {
                JSONObject j = new JSONObject(answer.substring(open, close + 1));
                // A missing action means chat, and a missing response an empty one.
                return new Reply(new Intent(j.optString("action", "chat"), j.optJSONObject("parameters")),
                        j.optString("response", "").trim());
            }
        } catch (JSONException e) {
            // Not an object after all: taken as plain words below.
        }
        // No braces, braces out of order, or invalid JSON: the whole trimmed answer is plain chat.
        return new Reply(Intent.of("chat"), answer.trim());
    }
}
