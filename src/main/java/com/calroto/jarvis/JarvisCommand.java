/*
 * Routes `/jarvis` subcommands to the parts that Jarvis holds. `handle` picks the subcommand and
 * first argument. Tutorial, undo, redo, memory and voice go straight to those parts. Bundle,
 * setup, ai, cloud and reload must first pass the op-or-admin check before reaching `admin`, which
 * sends each one to its own helper. Memory reads and wipes, the AI test and the bare setup probe
 * run through the scheduler's `async`, with a callback that messages the sender. Every other
 * branch calls its part directly. Anything unrecognised, and no arguments at all, prints HELP.
 */
package com.calroto.jarvis;

import com.calroto.jarvis.ai.AIConnector;
import com.calroto.jarvis.ai.ProviderProbe;
import com.calroto.jarvis.commands.ActionPermissions;
import com.calroto.jarvis.commands.BundleRegistry;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.intent.ChatHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** {@code /jarvis ...}: what a player or an admin can ask of Jarvis by command. */
final class JarvisCommand {
    /**
     * Shown one line per message for no arguments, for "help" and for any subcommand that `handle`
     * does not match.
     */
    private static final List<String> HELP = List.of(
            "§6Jarvis, at your service. §7Say \"jarvis, ...\" in chat to talk to me, or:",
            "§e/jarvis tutorial §7[start|skip|later|stop] - the short walk through what I do",
            "§e/jarvis undo §7[n|list] §e/jarvis redo §7- take back my last builds, or put them up again",
            "§e/jarvis memory §7[forget] - what I remember of you, or forget it all",
            "§e/jarvis voice §7[bench [threads]] - the voice side",
            "§7Admins: §e/jarvis setup §7[ollama|gemini] §e/jarvis ai test <provider> §e/jarvis cloud"
                    + " §7activate|status|upgrade|attach §e/jarvis bundle §7[<name> <player>]"
                    + " §e/jarvis tutorial reset <player> §e/jarvis reload");

    private final Jarvis jarvis;

    JarvisCommand(Jarvis jarvis) {
        this.jarvis = jarvis;
    }

    /**
     * Only args[0] and args[1] are lower-cased, with Locale.ROOT so matching does not shift with
     * the server's locale. args[2] onwards stay as typed, so player names, provider names and
     * cloud codes keep their case. Example: "/jarvis Undo 3" gives sub "undo" and arg "3".
     */
    void handle(Owner p, String[] args) {
        // An empty command becomes "help", which falls through to the default branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        String arg = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "tutorial" -> tutorial(p, arg, args);
            // "list" shows the batches. No argument undoes 1. "3" undoes 3. Text that is not a
            // number, such as "abc", falls back to 1 through `number`.
            case "undo" -> {
                if (arg.equals("list")) jarvis.undo.list(p);
                else jarvis.undo.undo(p, arg.isEmpty() ? 1 : number(arg, 1));
            }
            case "redo" -> jarvis.undo.redo(p);
            case "memory" -> memory(p, arg);
            case "voice" -> {
                // "bench" reads its thread count from args[2]. A missing or non-numeric count
                // becomes 1. Any other argument gives the voice report.
                if (arg.equals("bench")) jarvis.voice.benchmark(p, args.length > 2 ? number(args[2], 1) : 1);
                else jarvis.voice.report(p);
            }
            // One gate covers all five admin subcommands. A sender who is neither op nor holds
            // ADMIN gets the refusal and `admin` is never called.
            case "bundle", "setup", "ai", "cloud", "reload" -> {
                if (!p.isOp() && !p.hasPermission(ActionPermissions.ADMIN)) {
                    p.message("§cJarvis: I'm afraid that's for the server's administrators, sir.");
                    return;
                }
                admin(p, sub, arg, args);
            }
            default -> HELP.forEach(p::message);
        }
    }

    /**
     * An empty argument resumes the tutorial where the player left off. Only "reset" needs admin
     * rights, so it repeats the gate itself, because it is reached through the player-level
     * "tutorial" case.
     */
    private void tutorial(Owner p, String arg, String[] args) {
        switch (arg) {
            case "" -> jarvis.tutorial.resume(p);
            case "start" -> jarvis.tutorial.startOver(p);
            case "skip" -> jarvis.tutorial.skip(p);
            case "later" -> jarvis.tutorial.later(p);
            case "stop" -> jarvis.tutorial.stop(p);
            case "reset" -> {
                if (!p.isOp() && !p.hasPermission(ActionPermissions.ADMIN)) {
                    p.message("§cJarvis: I'm afraid that's for the server's administrators, sir.");
                } else if (args.length < 3) {
                    p.message("§7Jarvis: /jarvis tutorial reset <player>, sir.");
                } else {
                    // The name is looked up among online players as typed. A player who is offline
                    // cannot be reset this way and gets the "don't see" reply.
                    Optional<Owner> target = jarvis.platform.players().byName(args[2]);
                    target.ifPresentOrElse(t -> {
                        jarvis.tutorial.reset(t.id());
                        p.message("§aJarvis: " + t.name() + " will be welcomed afresh on their next join, sir.");
                    }, () -> p.message("§7Jarvis: I don't see " + args[2] + " online, sir."));
                }
            }
            default -> p.message("§7Jarvis: /jarvis tutorial [start|skip|later|stop], sir.");
        }
    }

    /**
     * "forget" wipes off the server thread. The returned line becomes the argument of the
     * `p::message` callback. Any other argument shows the memory.
     */
    private void memory(Owner p, String arg) {
        if (arg.equals("forget")) {
            jarvis.platform.scheduler().async(() -> {
                jarvis.memory.forget(p.id());
                return "§aJarvis: Forgotten, sir. We start afresh.";
            }, p::message);
            return;
        }
        // The view is built asynchronously and rendered in the callback. An empty view gets a
        // single line. Otherwise the summary line appears only when non-empty, then the events,
        // then the recent turns.
        jarvis.platform.scheduler().async(() -> jarvis.memory.view(p.id()), view -> {
            if (view.isEmpty()) {
                p.message("§7Jarvis: I remember nothing of you yet, sir.");
                return;
            }
            p.message("§6Jarvis remembers, sir:");
            if (!view.summary().isEmpty()) p.message("§7  In short: §f" + view.summary());
            view.events().forEach(e -> p.message("§7  - §f" + e));
            view.recent().forEach(t -> p.message("§7  You said: §f" + t));
            p.message("§7  /jarvis memory forget wipes it.");
        });
    }

    /**
     * `sub` has already passed the admin gate in `handle`. The default branch therefore only ever
     * sees "reload", the one remaining name of the five.
     */
    private void admin(Owner p, String sub, String arg, String[] args) {
        switch (sub) {
            case "bundle" -> bundle(p, args);
            case "setup" -> setup(p, arg);
            case "ai" -> {
                // The provider in args[2] is matched exactly, so "Gemini" fails the check and
                // prints the usage line with the known names joined by "|".
                if (!arg.equals("test") || args.length < 3 || !AIConnector.KNOWN_PROVIDERS.contains(args[2])) {
                    p.message("§7Jarvis: /jarvis ai test <" + String.join("|", AIConnector.KNOWN_PROVIDERS) + ">, sir.");
                    return;
                }
                String provider = args[2];
                p.message("§7Jarvis: Asking " + provider + ", sir...");
                // The completion blocks on the provider's HTTP call, hence the async run. Its
                // reply goes through `ChatHandler.read` and only `response()` is shown. An
                // IOException becomes a failure message instead of leaving the task.
                jarvis.platform.scheduler().async(() -> {
                    try {
                        return "§aJarvis: " + provider + " says: §f" + ChatHandler.read(jarvis.ai.complete(provider,
                                ChatHandler.FORMAT, "This is a test from the server admin. Say hello.")).response();
                    } catch (IOException e) {
                        return "§cJarvis: " + provider + " failed, sir: " + e.getMessage();
                    }
                }, p::message);
            }
            case "cloud" -> {
                // Everything after the cloud verb is joined with spaces, so "/jarvis cloud
                // activate My Server" passes "My Server". With nothing after the verb, `rest` is
                // null.
                String rest = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                switch (arg) {
                    case "activate" -> jarvis.cloud.activate(p, rest);
                    case "status" -> jarvis.cloud.status(p);
                    case "upgrade" -> jarvis.cloud.upgrade(p);
                    case "attach" -> jarvis.cloud.attach(p, rest);
                    default -> p.message("§7Jarvis: /jarvis cloud activate [name]|status|upgrade|attach <code>, sir.");
                }
            }
            // RuntimeException is caught alongside IOException, so a broken settings file is
            // reported to the admin rather than escaping the command.
            default -> {
                try {
                    jarvis.reload();
                    p.message("§aJarvis: Settings reloaded, sir.");
                } catch (IOException | RuntimeException e) {
                    p.message("§cJarvis: I couldn't read the settings, sir: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Fewer than three arguments lists the bundles, or explains there are none. Otherwise args[1]
     * is the bundle name, passed as typed rather than lower-cased, and args[2] is the online
     * target.
     */
    private void bundle(Owner p, String[] args) {
        if (args.length < 3) {
            if (jarvis.bundles.all().isEmpty()) {
                p.message("§7Jarvis: No reward bundles are set up, sir. They go under bundles: in the settings.");
                return;
            }
            p.message("§6Reward bundles: §7(/jarvis bundle <name> <player>)");
            for (BundleRegistry.Bundle b : jarvis.bundles.all().values()) {
                p.message("§e  " + b.name() + "§7 " + b.description());
            }
            return;
        }
        Optional<Owner> target = jarvis.platform.players().byName(args[2]);
        if (target.isEmpty()) {
            p.message("§7Jarvis: I don't see " + args[2] + " online, sir.");
            return;
        }
        BundleRegistry.Result r = jarvis.bundles.trigger(target.get(), args[1], BundleRegistry.By.ADMIN);
        // `ran()` only picks the colour of the prefix. The message text comes from the registry
        // either way.
        p.message((r.ran() ? "§aJarvis: " : "§eJarvis: ") + r.message());
    }

    /**
     * The model name comes from `ai.ollama.model`, defaulting to "mistral". It is used in the pull
     * instructions and in the no-provider box.
     */
    private void setup(Owner p, String arg) {
        String model = jarvis.platform.config().getString("ai.ollama.model", "mistral");
        switch (arg) {
            case "ollama" -> {
                p.message("§6Jarvis: A free local model, sir:");
                p.message("§7  1. Install Ollama on this machine (ollama.com), then run: §follama pull " + model);
                p.message("§7  2. In the settings: §fai.providers§7 lists ollama, §fai.ollama.endpoint§7 is where it"
                        + " listens (http://localhost:11434), §fai.ollama.model§7 is " + model + ".");
                p.message("§7  3. §f/jarvis reload§7, then §f/jarvis setup§7 to check.");
            }
            case "gemini" -> {
                p.message("§6Jarvis: A free Gemini key, sir:");
                p.message("§7  1. Get a key at aistudio.google.com.");
                p.message("§7  2. Set §fGEMINI_API_KEY§7 in the server's environment, or §fai.gemini.api-key§7 in"
                        + " the settings, and list gemini in §fai.providers§7.");
                p.message("§7  3. §f/jarvis reload§7, then §f/jarvis setup§7 to check.");
            }
            default -> {
                p.message("§7Jarvis: Checking the AI providers, sir...");
                // `probe` blocks and also updates `jarvis.aiUsable`, so a manual check refreshes
                // what the tutorial and welcome see.
                jarvis.platform.scheduler().async(jarvis::probe, statuses -> {
                    p.message("§6Jarvis: §f" + ProviderProbe.statusLine(statuses));
                    if (ProviderProbe.usable(statuses).isEmpty()) {
                        ProviderProbe.noProviderBox(model).forEach(l -> p.message("§e" + l));
                    }
                });
            }
        }
    }

    /**
     * Surrounding spaces are trimmed. Any non-integer, including overflow such as "99999999999",
     * returns `def`.
     */
    private static int number(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
