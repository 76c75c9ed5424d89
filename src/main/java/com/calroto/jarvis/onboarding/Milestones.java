package com.calroto.jarvis.onboarding;

import com.calroto.jarvis.core.platform.Owner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The tutorial's ears: a tiny synchronous bus the signal sources fire into and the {@link
 * Tutorial} listens on. It holds no state beyond its listeners.
 *
 * <p>{@link #NONE} ignores every registration, so components that do not care about the
 * tutorial can be built without one.
 */
public final class Milestones {
    /** A bus that accepts no listeners and so delivers nothing. */
    public static final Milestones NONE = new Milestones();

    /**
     * Delivery iterates over a snapshot, so a listener that registers while a milestone is being
     * delivered cannot break the loop. Registrations are rare and deliveries frequent, which suits
     * copy-on-write.
     */
    private final List<BiConsumer<Owner, Milestone>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Registers a listener. It is called on the thread that reports the milestone, so it must do
     * next to nothing itself.
     */
    public void listen(BiConsumer<Owner, Milestone> listener) {
        // NONE is one shared constant. Adding to it would make every component built with it
        // deliver to listeners it never asked for.
        if (this != NONE) {
            listeners.add(listener);
        }
    }

    /** Announces that {@code who} has just done something concrete. Never throws. */
    public void reached(Owner who, Milestone milestone) {
        if (who == null) {
            return;
        }
        for (BiConsumer<Owner, Milestone> l : listeners) {
            try {
                l.accept(who, milestone);
            } catch (RuntimeException ignored) {
                // One listener's bug must not stop the others.
            }
        }
    }
}
