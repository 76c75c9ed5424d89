package com.calroto.jarvis.core.platform;

import java.util.function.Consumer;

/** The server's events, delivered on the server thread. */
public interface Events {
    <E> Subscription on(Class<E> type, Consumer<E> listener);
}
