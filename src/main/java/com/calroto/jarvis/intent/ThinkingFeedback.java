package com.calroto.jarvis.intent;

import com.calroto.jarvis.core.platform.Butler;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Scheduler;
import com.calroto.jarvis.core.platform.Task;

/**
 * Shows that Jarvis is working while an answer is pending: animated dots in
 * the action bar, and the butler looking at the player and swinging its arm.
 * Everything stops when the answer arrives, or at the cutoff.
 */
final class ThinkingFeedback {

    /** How often the action-bar dots advance. */
    static final long BAR_PERIOD_TICKS = 20L;
    /** How often the butler looks up and swings. */
    static final long SWING_PERIOD_TICKS = 60L;
    /** After this long the feedback stops by itself. */
    static final long CUTOFF_TICKS = 30L * 60L;

    /**
     * frame cycles through these in order: 0, 1, 2 give ".", "..", "...", and then it repeats.
     */
    private static final String[] DOTS = {".", "..", "..."};

    /** The feedback that shows nothing, for disabled configs. */
    static final ThinkingFeedback NONE = new ThinkingFeedback();

    private final Owner player;
    private final Butler butler;
    private final boolean actionBar;
    private final String text;
    private Task bar;
    private Task fidget;
    private Task cutoff;
    private boolean stopped;
    private int frame;

    /**
     * NONE starts stopped, so stop() returns at once and never touches its null player or butler.
     */
    private ThinkingFeedback() {
        this.player = null;
        this.butler = null;
        this.actionBar = false;
        this.text = "";
        this.stopped = true;
    }

    private ThinkingFeedback(Owner player, Butler butler, boolean actionBar, String text) {
        this.player = player;
        this.butler = butler;
        this.actionBar = actionBar;
        this.text = text;
    }

    /**
     * Starts for one request. A config where nothing would be shown is NONE, so
     * stop() is always safe to call.
     */
    static ThinkingFeedback start(Owner player, Butler butler, Config config, Scheduler scheduler) {
        if (!config.getBoolean("intent.thinking-feedback.enabled", true)) return NONE;
        boolean bar = config.getBoolean("intent.thinking-feedback.action-bar", true);
        boolean animate = config.getBoolean("intent.thinking-feedback.animate", true);
        String text = config.getString("intent.thinking-feedback.text", "Jarvis is thinking");
        // Animation needs the butler spawned in the player's world.
        Butler body = animate && inPlayersWorld(butler, player) ? butler : null;
        // Nothing to show means no tasks are scheduled, and NONE is returned.
        if (!bar && body == null) return NONE;
        ThinkingFeedback f = new ThinkingFeedback(player, body, bar, text);
        f.begin(scheduler);
        return f;
    }

    private void begin(Scheduler scheduler) {
        if (actionBar) {
            // Draw once now, because the repeating task first fires only after one period.
            showBar();
            bar = scheduler.every(BAR_PERIOD_TICKS, BAR_PERIOD_TICKS, t -> showBar());
        }
        if (butler != null) {
            butler.lookAt(player.eyePos());
            butler.swing();
            fidget = scheduler.every(SWING_PERIOD_TICKS, SWING_PERIOD_TICKS, t -> {
                // The butler can despawn between swings, and then this tick is skipped.
                if (!butler.isSpawned()) return;    // despawned meanwhile; nothing to move
                butler.lookAt(player.eyePos());
                butler.swing();
            });
        }
        // The cutoff is 30 * 60 = 1,800 ticks after start. It calls stop(), which also cancels the
        // other tasks.
        cutoff = scheduler.later(CUTOFF_TICKS, this::stop);
    }

    private void showBar() {
        // The cutoff bounds frame at about 1,800 / 20 = 90 redraws, so it stays far from overflow.
        player.actionBar(text + DOTS[frame++ % DOTS.length]);
    }

    /** The answer (or the cutoff) is here. Safe to call twice and on NONE. */
    void stop() {
        // This guard makes a second call, from the cutoff or the answer, do nothing.
        if (stopped) return;
        stopped = true;
        if (bar != null) bar.cancel();
        if (fidget != null) fidget.cancel();
        if (cutoff != null) cutoff.cancel();
        // Clear the action bar, but only if we drew on it.
        if (actionBar) player.actionBar("");
    }

    /** True until stop() has run. */
    boolean isRunning() {
        return !stopped;
    }

    private static boolean inPlayersWorld(Butler butler, Owner player) {
        // The result is false when there is no butler, the butler is despawned, or its world is
        // unknown.
        return butler != null && butler.isSpawned()
                && butler.world().map(w -> w.id().equals(player.world())).orElse(false);
    }
}
