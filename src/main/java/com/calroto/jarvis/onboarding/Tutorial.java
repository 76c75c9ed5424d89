package com.calroto.jarvis.onboarding;

import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Subscription;
import com.calroto.jarvis.core.platform.Task;
import com.calroto.jarvis.core.platform.events.JoinEvent;
import com.calroto.jarvis.core.platform.events.QuitEvent;
import com.calroto.jarvis.core.text.Colors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * The Jarvis tutorial: seven steps, learned at whatever pace the player likes.
 *
 * <p>It is a listener. Steps advance when a {@link Milestone} matching the current step is
 * reported, or through the player's own commands (skip, stop, later, start).
 *
 * <p>A milestone only schedules the transition for a moment later, and only if the player is
 * still on the matching step then; a milestone that does not match the current step is dropped.
 */
public final class Tutorial {
    private final Platform platform;
    private final OnboardingStore store;
    private final BooleanSupplier aiReady;
    private final BooleanSupplier undoReady;
    private final Predicate<Owner> butlerOut;
    private final BiConsumer<Owner, String> voice;
    private final LongSupplier clock;

    /** Each tutorial player's state, kept in step with the database. */
    private final Map<UUID, OnboardingStore.State> states = new ConcurrentHashMap<>();
    /** At most one pending "whenever you're ready" reminder per player. */
    private final Map<UUID, Task> reminders = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();

    /**
     * @param aiReady   true when an AI is usable; steps that need one are skipped otherwise.
     * @param undoReady true when undo is available; the build step is skipped otherwise.
     * @param butlerOut true while {@code p} has the butler out.
     */
    public Tutorial(Platform platform, OnboardingStore store, Milestones milestones,
            BooleanSupplier aiReady, BooleanSupplier undoReady,
            Predicate<Owner> butlerOut, BiConsumer<Owner, String> voice, LongSupplier clock) {
        this.platform = platform;
        this.store = store;
        this.aiReady = aiReady;
        this.undoReady = undoReady;
        this.butlerOut = butlerOut;
        // A null hook becomes a no-op, so say never has to check for it.
        this.voice = voice == null ? (who, line) -> {} : voice;
        this.clock = clock;
        // With Milestones.NONE this listener is never called, so steps can then advance only
        // through skip.
        milestones.listen(this::onMilestone);
    }

    /** Subscribes to join and quit events. */
    public void start() {
        subscriptions.add(platform.events().on(JoinEvent.class, e -> onJoin(e.who())));
        // Quitting drops only the in-memory state. The stored row is kept.
        subscriptions.add(platform.events().on(QuitEvent.class, e -> forgetSession(e.who().id())));
    }

    /** Cancels the subscriptions and any pending reminders. */
    public void shutdown() {
        subscriptions.forEach(Subscription::cancel);
        subscriptions.clear();
        // Cancelled so that no reminder fires after shutdown.
        reminders.values().forEach(Task::cancel);
        reminders.clear();
    }

    private boolean enabled() {
        return platform.config().getBoolean("onboarding.tutorial.enabled", true);
    }

    /**
     * {@code /jarvis tutorial}. A running tutorial repeats its current instruction, a paused one
     * carries on where it left off, and anything else starts from the beginning.
     */
    public void resume(Owner p) {
        if (!enabled()) {
            p.message("§7The tutorial is turned off on this server.");
            return;
        }
        // When nothing is in memory, this callback runs later, after an async load.
        withState(p, s -> {
            if (s.active()) {
                // byNumber gives null for a step outside 1..7, and then nothing is said.
                TutorialStep step = TutorialStep.byNumber(s.step());
                if (step != null) {
                    instruct(p, step);
                }
                return;
            }
            // A step above 0 that is not done is a paused walk, left by later or stop.
            if (s.step() > 0 && !s.done()) {
                say(p, "Carrying on from step " + s.step() + ".");
                // The resumed step is not passed through next's AI and undo checks. A stored step
                // out of range makes begin finish.
                begin(p, s.withStep(s.step(), true), TutorialStep.byNumber(s.step()));
                return;
            }
            // The player either never started (step 0) or has finished.
            startFresh(p, s);
        });
    }

    /** {@code /jarvis tutorial start}: walks the whole thing from step 1, finished or not. */
    public void startOver(Owner p) {
        if (!enabled()) {
            p.message("§7The tutorial is turned off on this server.");
            return;
        }
        withState(p, s -> startFresh(p, s));
    }

    /** {@code /jarvis tutorial skip}: passes the current step without making the player do it. */
    public void skip(Owner p) {
        // Only in-memory state is read. A player whose state was never loaded this session is told
        // nothing is running.
        OnboardingStore.State s = states.get(p.id());
        if (s != null && s.active()) {
            say(p, "Skipped.");
            advance(p, s);
            return;
        }
        p.message("§7Jarvis: No tutorial running, sir. §f/jarvis tutorial§7 to start.");
    }

    /** {@code /jarvis tutorial later}: pauses the tutorial at its current step. */
    public void later(Owner p) {
        withState(p, s -> {
            put(p.id(), s.withStep(s.step(), false));
            say(p, "Whenever you like, sir. §b/jarvis tutorial§f starts it.");
        });
    }

    /** Stops the tutorial now. KEEPS the step, so a later {@code /jarvis tutorial} continues
     *  where this one left off (the difference from {@link #startOver}, which walks the whole
     *  thing again). */
    public void stop(Owner p) {
        OnboardingStore.State s = states.get(p.id());
        if (s == null || !s.active()) {
            p.message("§7Jarvis: No tutorial running, sir.");
            return;
        }
        cancelReminder(p.id());
        put(p.id(), s.withStep(s.step(), false));
        say(p, "Stopped. §b/jarvis tutorial§f picks up at step " + s.step() + ".");
    }

    /**
     * Forgets a player's tutorial: their state and pending reminder, and stores a zeroed row so
     * the next join counts as a first meeting again.
     */
    public void reset(UUID id) {
        cancelReminder(id);
        states.remove(id);
        // Saving a zeroed row instead of deleting it makes Welcome see welcomed_at = 0 as a reset.
        // A missing row on a non-first join would only be recorded quietly.
        OnboardingStore.State again = new OnboardingStore.State(0L, 0, false, 0L);
        platform.scheduler().async(() -> store.save(id, again));
    }

    /** Has this player finished the tutorial? */
    public boolean isDone(Owner p) {
        OnboardingStore.State s = states.get(p.id());
        return s != null && s.done();
    }

    /** Seeds the player's in-memory state without touching their stored row. */
    void remember(UUID id, OnboardingStore.State s) {
        // This overwrites any state already held. It is used when Welcome has read or created the
        // row.
        states.put(id, s);
    }

    /** What step this player is on, or null when there is no tutorial in progress. */
    public TutorialStep current(Owner p) {
        OnboardingStore.State s = states.get(p.id());
        // Paused or finished players get null.
        return s == null || !s.active() ? null : TutorialStep.byNumber(s.step());
    }

    // -- join ------------------------------------------------------------------------------

    /**
     * A player who joins mid-tutorial hears where they stand and what to do, so a tutorial is
     * never a thing that silently stopped.
     */
    private void onJoin(Owner p) {
        if (states.containsKey(p.id())) {
            return;
        }
        platform.scheduler().async(() -> store.load(p.id()), row -> row.ifPresent(s -> {
            // putIfAbsent lets state set during the load, for example by Welcome or a command, win
            // over the row just read.
            states.putIfAbsent(p.id(), s);
            if (!s.active() || !enabled()) {
                return;
            }
            // This waits 40 ticks past the delay Welcome uses. With the default 60 that is 100
            // ticks, so the welcome-back follows the join messages.
            long delay = platform.config().getLong("steward.report-join-delay-ticks", 60L) + 40L;
            platform.scheduler().later(delay, () -> {
                // The player may have left during the wait.
                if (!p.isOnline()) {
                    return;
                }
                // The state is read again, so a pause, stop or step change during the wait is heard.
                OnboardingStore.State now = states.get(p.id());
                TutorialStep step = now == null || !now.active() ? null : TutorialStep.byNumber(now.step());
                if (step == null) {
                    return;
                }
                say(p, "Welcome back. We were on step " + step.number() + ".");
                instruct(p, step);
                scheduleReminder(p, step);
            });
        }));
    }

    /**
     * Drops a player's in-memory tutorial state on disconnect: cancels a pending reminder and
     * forgets the state, so states does not grow without bound across a server's lifetime.
     * The stored row stays; the next join re-loads it.
     */
    private void forgetSession(UUID id) {
        cancelReminder(id);
        states.remove(id);
    }

    // -- steps -----------------------------------------------------------------------------

    /** Reads (or creates) the player's state, then runs {@code then} on it. */
    private void withState(Owner p, Consumer<OnboardingStore.State> then) {
        // The fast path runs the callback at once, on the caller's thread.
        OnboardingStore.State known = states.get(p.id());
        if (known != null) {
            then.accept(known);
            return;
        }
        platform.scheduler().async(() -> store.load(p.id()), row -> {
            // A player with no stored row starts as welcomed now, with no tutorial progress.
            OnboardingStore.State s = row.orElse(
                new OnboardingStore.State(clock.getAsLong(), 0, false, 0L));
            states.putIfAbsent(p.id(), s);
            // This reads back from the map instead of using s, so a state stored by another path
            // during the load is the one acted on.
            then.accept(states.get(p.id()));
        });
    }

    /** A fresh walk from step 1, on {@code s}. */
    private void startFresh(Owner p, OnboardingStore.State s) {
        say(p, "Right then: a few minutes, seven steps, and you'll know your way around me."
            + " §7(/jarvis tutorial skip passes a step, /jarvis tutorial stop ends it.)");
        // This returns null only when every step is skipped, and then the walk finishes at once.
        TutorialStep first = next(p, 0);
        if (first == null) {
            finish(p, s);
            return;
        }
        begin(p, s.withStep(first.number(), true), first);
    }

    /** Puts the player on {@code step}, or finishes when there is none. The summon step is passed
     *  at once when the butler is already out. */
    private void begin(Owner p, OnboardingStore.State s, TutorialStep step) {
        if (step == null) {
            finish(p, s);
            return;
        }
        // State is stored before advance runs, because advance reads it back through states.
        put(p.id(), s);
        instruct(p, step);
        // Only the summon step is checked this way. Passing it recurses through advance into begin
        // for the following step.
        if (step.completesOn() == Milestone.SUMMONED && butlerOut.test(p)) {
            say(p, "You've already got me out, so that one's done.");
            advance(p, states.get(p.id()));
            return;
        }
        scheduleReminder(p, step);
    }

    /**
     * Matches a reported milestone against the step the player is on. This may be called in the
     * middle of whatever the player just did, so it only schedules the transition a moment
     * later; the step advances only if the player is still on the matching step then.
     */
    private void onMilestone(Owner p, Milestone m) {
        OnboardingStore.State s = states.get(p.id());
        if (s == null || !s.active()) {
            return;
        }
        TutorialStep step = TutorialStep.byNumber(s.step());
        if (step == null || step.completesOn() != m) {
            return;
        }
        // Schedule, don't execute: the transition happens a moment from now, outside the caller.
        platform.scheduler().later(20L, () -> {
            OnboardingStore.State now = states.get(p.id());
            // This re-check also absorbs duplicates. Two matching milestones schedule two tasks,
            // the first advances, and the second finds a different step number.
            if (now == null || !now.active() || now.step() != step.number()) {
                return;   // moved on, reset, or never was
            }
            say(p, step.praise());
            advance(p, now);
        });
    }

    /** Lands the player on the next startable step, or finishes. */
    private void advance(Owner p, OnboardingStore.State s) {
        // The pending reminder belongs to the step just left.
        cancelReminder(p.id());
        TutorialStep nextStart = next(p, s.step());
        if (nextStart == null) {
            finish(p, s);
            return;
        }
        begin(p, s.withStep(nextStart.number(), true), nextStart);
    }

    /**
     * The first startable step after {@code after}: skipping the build step while undo is not
     * available, and skipping (with a note to the player) steps that need an AI when there is none.
     */
    private TutorialStep next(Owner p, int after) {
        // The loop always ends, because byNumber returns null past the last step.
        for (int n = after + 1; ; n++) {
            TutorialStep step = TutorialStep.byNumber(n);
            if (step == null) {
                return null;
            }
            // BUILD is tested before the AI rule. When undo is missing it is skipped without the
            // AI note, even though it also needs an AI.
            if (step == TutorialStep.BUILD && !undoReady.getAsBoolean()) {
                continue;
            }
            if (step.needsAi() && !aiReady.getAsBoolean()) {
                // The note is sent every time next passes over an AI step.
                p.message("§7(Skipping step " + n + ": it needs an AI, and none is set up on this"
                    + " server yet.)");
                continue;
            }
            return step;
        }
    }

    private void finish(Owner p, OnboardingStore.State s) {
        cancelReminder(p.id());
        // finished keeps the step and clears active. isDone holds from then on while the clock
        // gives a positive time.
        put(p.id(), s.finished(clock.getAsLong()));
        say(p, "That's the lot. §b/jarvis help§f lists everything, and the bell has it all as buttons.");
    }

    // -- reminders & output ----------------------------------------------------------------

    /** Arms the one pending "whenever you're ready" nudge for this player, replacing any other. */
    private void scheduleReminder(Owner p, TutorialStep step) {
        cancelReminder(p.id());
        long minutes = platform.config().getLong("onboarding.tutorial.reminder-minutes", 10L);
        // Zero or a negative value turns reminders off. The old reminder has already been
        // cancelled.
        if (minutes <= 0L) {
            return;
        }
        // Minutes become ticks at 20 per second. The default 10 gives 10 × 60 × 20 = 12000 ticks.
        Task t = platform.scheduler().later(minutes * 60L * 20L, () -> {
            // The entry removed here is this task's own, because any earlier task was cancelled
            // and removed before this one was stored.
            reminders.remove(p.id());
            OnboardingStore.State s = states.get(p.id());
            if (!p.isOnline() || s == null || !s.active() || s.step() != step.number()) {
                return;
            }
            say(p, "Whenever you're ready, sir. " + step.instruction());
        });
        reminders.put(p.id(), t);
    }

    private void cancelReminder(UUID id) {
        Task t = reminders.remove(id);
        if (t != null) {
            t.cancel();
        }
    }

    private void instruct(Owner p, TutorialStep step) {
        // The total is always 7, even when some steps get skipped.
        say(p, "§6Step " + step.number() + " of " + TutorialStep.values().length
            + ": §f" + step.instruction());
    }

    /** Chat out, and the same line without colour codes to the voice hook. */
    private void say(Owner p, String line) {
        // Offline players get nothing, and the voice hook is not called either.
        if (!p.isOnline()) {
            return;
        }
        p.message("§bJarvis: §f" + line);
        voice.accept(p, Colors.strip(line));
    }

    /** Records a new state in memory and saves it asynchronously. */
    private void put(UUID id, OnboardingStore.State s) {
        // Memory changes at once, while the save runs later and only logs on failure. Memory can
        // therefore run ahead of the database.
        states.put(id, s);
        platform.scheduler().async(() -> store.save(id, s));
    }

    /** The player's in-memory state, if any. */
    Optional<OnboardingStore.State> state(UUID id) {
        return Optional.ofNullable(states.get(id));
    }
}
