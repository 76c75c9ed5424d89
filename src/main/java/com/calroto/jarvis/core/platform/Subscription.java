package com.calroto.jarvis.core.platform;

/** A listener on {@link Events} that can be removed. */
public interface Subscription {
    void cancel();
}
