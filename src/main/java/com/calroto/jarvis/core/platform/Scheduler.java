package com.calroto.jarvis.core.platform;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** The server's clock: work on the server thread by ticks, and work off it. */
public interface Scheduler {
    /** Runs {@code work} on the server thread after {@code ticks}. */
    Task later(long ticks, Runnable work);

    /** Runs {@code work} on the server thread after {@code delay}, then every {@code period} ticks. */
    Task every(long delay, long period, Consumer<Task> work);

    /** Runs {@code work} off the server thread. */
    void async(Runnable work);

    /** Runs {@code work} off the server thread, then hands its result to {@code then} on the server thread. */
    <T> void async(Supplier<T> work, Consumer<T> then);
}
