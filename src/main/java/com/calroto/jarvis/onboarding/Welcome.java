package com.calroto.jarvis.onboarding;

import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Subscription;
import com.calroto.jarvis.core.platform.events.JoinEvent;
import com.calroto.jarvis.core.text.RichLine;
import com.calroto.jarvis.core.world.Item;
import com.calroto.jarvis.ui.ControllerBell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The one-shot welcome for a player not met before: the bell, a line of introduction, and an
 * invitation to the tutorial. Remembered in the {@code onboarding_state} table, so a player gets
 * it once; a row with {@code welcomed_at = 0} marks a reset and welcomes them again.
 *
 * <p>It also nags admins, once per restart, while no AI is usable, with one-click setup buttons.
 */
public final class Welcome {
    /** The admin-nag mode that nags each admin once per restart. */
    public static final String NAG_ONCE = "once-per-restart";
    private final Platform platform;
    private final OnboardingStore store;
    private final Tutorial tutorial;
    /** Whether an AI is usable. A null answer means unknown, so no nag. */
    private final Supplier<Boolean> aiUsable;
    private final BiConsumer<Owner, String> voice;
    private final LongSupplier clock;

    /** Players mid-lookup: a rapid double join must not welcome twice. */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    /** Admins nagged during this run. */
    private final Set<UUID> naggedThisRun = ConcurrentHashMap.newKeySet();
    private final List<Subscription> subscriptions = new ArrayList<>();

    public Welcome(Platform platform, OnboardingStore store, Tutorial tutorial,
            Supplier<Boolean> aiUsable, BiConsumer<Owner, String> voice, LongSupplier clock) {
        this.platform = platform;
        this.store = store;
        this.tutorial = tutorial;
        this.aiUsable = aiUsable;
        this.voice = voice == null ? (who, line) -> {} : voice;
        this.clock = clock;
    }

    /** Subscribes to join events. */
    public void start() {
        subscriptions.add(platform.events().on(JoinEvent.class,
            e -> onJoin(e.who(), e.firstJoin())));
    }

    /** Cancels the subscriptions. */
    public void shutdown() {
        subscriptions.forEach(Subscription::cancel);
        subscriptions.clear();
    }

    private void onJoin(Owner p, boolean firstJoin) {
        // add fails while a lookup is pending, so a second join is ignored until the first lookup
        // ends.
        if (!inFlight.add(p.id())) {
            return;
        }
        long delay = platform.config().getLong("steward.report-join-delay-ticks", 60L);
        platform.scheduler().later(delay, () -> {
            if (!p.isOnline()) {
                // Every exit must clear the slot. Otherwise the player would be ignored on every
                // later join this run.
                inFlight.remove(p.id());
                return;
            }
            platform.scheduler().async(() -> store.load(p.id()), row -> {
                // finally frees the slot even if decide throws.
                try {
                    decide(p, row.orElse(null), firstJoin);
                } finally {
                    inFlight.remove(p.id());
                }
            });
        });
    }

    /** Welcomes or nags per the state row; the caller clears the in-flight slot afterwards. */
    private void decide(Owner p, OnboardingStore.State row, boolean firstJoin) {
        if (!p.isOnline()) {
            return;
        }
        // A row with welcomed_at = 0 marks a reset: welcome the player again.
        boolean resetPending = row != null && row.welcomedAt() == 0L;
        // The state is handed over before the nag check, so admins who are nagged still have their
        // state in the tutorial.
        if (row != null && !resetPending) {
            // Already met: hand the state to the tutorial.
            tutorial.remember(p.id(), row);
        }
        // Boolean.FALSE.equals treats a null (unknown) answer as no nag. Admins in this branch
        // return here and are not welcomed, even on a first join or after a reset.
        if (isAdmin(p) && Boolean.FALSE.equals(aiUsable.get()) && nagMode().equals(NAG_ONCE)) {
            // add is false once this admin has been nagged this run.
            if (naggedThisRun.add(p.id())) {
                nag(p);
            }
            return;
        }
        if (row != null && !resetPending) {
            // Welcomed, and not reset since: leave them be.
            return;
        }
        if (!platform.config().getBoolean("onboarding.welcome.enabled", true)) {
            return;
        }
        // This applies only to a player with no row who has joined before, when existing players
        // are not to be welcomed.
        if (row == null && !firstJoin && !platform.config().getBoolean("onboarding.welcome.existing-players", false)) {
            // An existing player with no row yet: record them as welcomed, quietly.
            OnboardingStore.State s = new OnboardingStore.State(clock.getAsLong(), 0, false, 0L);
            tutorial.remember(p.id(), s);
            platform.scheduler().async(() -> store.save(p.id(), s));
            return;
        }
        welcome(p);
    }

    /** Bell in hand, introduction, optional tutorial link, then the record that it happened. */
    private void welcome(Owner p) {
        boolean bell = platform.config().getBoolean("onboarding.welcome.give-bell", true);
        // This check keeps a repeat welcome after a reset from handing out a second bell.
        if (bell && !holdsBell(p)) {
            p.give(ControllerBell.create());
        }
        say(p, "Good day, " + p.name() + ". I'm Jarvis, the butler on this server:"
            + " I mine, farm, fight, build and fetch.");
        say(p, bell
            ? "That bell is my controls. Right-click it to see what I can do."
            : "Type /jarvis help to see what I can do, or just talk to me.");
        // The link is offered only when the tutorial is on. Otherwise its command would just reply
        // that the tutorial is turned off.
        boolean offer = platform.config().getBoolean("onboarding.welcome.offer-tutorial", true)
            && platform.config().getBoolean("onboarding.tutorial.enabled", true);
        if (offer) {
            p.rich(new RichLine()
                .text("§bJarvis: §fFive minutes to learn the ropes? ")
                .link("§a[Start the tutorial]", "/jarvis tutorial start", "A short walk through what I do")
                .text(" ")
                .link("§7[Maybe later]", "/jarvis tutorial later", "/jarvis tutorial works any time"));
        }
        // Record the welcome with no tutorial progress, whether or not the tour is taken.
        OnboardingStore.State s = new OnboardingStore.State(clock.getAsLong(), 0, false, 0L);
        // remember overwrites, so the tutorial sees the new welcome even if its own load found
        // nothing.
        tutorial.remember(p.id(), s);
        platform.scheduler().async(() -> store.save(p.id(), s));
    }

    /**
     * The admin nag: says no AI is set up, with one-click setup buttons.
     */
    private void nag(Owner p) {
        p.message("§bJarvis: §eI'm here, but I can't think yet: no AI is set up.");
        p.rich(setupButtons());
    }

    /**
     * The three ways to set up an AI, as one-click buttons.
     */
    public static RichLine setupButtons() {
        return new RichLine()
            .link("§a[Use a free local model]", "/jarvis setup ollama", "Ollama on your own machine: what to install and set")
            .text(" ")
            .link("§b[Use a free Gemini key]", "/jarvis setup gemini", "Where to get the key and where it goes")
            .text(" ")
            .link("§6[Try Jarvis Cloud free]", "/jarvis cloud activate", "A link to click; no key to copy");
    }

    private String nagMode() {
        // Trimming and lowercasing make " Once-Per-Restart " match. Any other value turns the nag
        // off.
        return platform.config().getString("onboarding.admin-nag", NAG_ONCE).trim()
            .toLowerCase(Locale.ROOT);
    }

    private static boolean isAdmin(Owner p) {
        // Either server op or the jarvis.admin permission counts.
        return p.isOp() || p.hasPermission("jarvis.admin");
    }

    /** True if the player already holds or carries a bell. */
    private static boolean holdsBell(Owner p) {
        if (ControllerBell.isController(p.heldItem())) {
            return true;
        }
        for (Item it : p.inventory()) {
            if (ControllerBell.isController(it)) {
                return true;
            }
        }
        return false;
    }

    private void say(Owner p, String line) {
        p.message("§bJarvis: §f" + line);
        // The line goes to the voice hook as it is. The lines said here carry no colour codes.
        voice.accept(p, line);
    }
}
