package com.calroto.jarvis.core.platform;

/** Scheduled work that can be called off. */
public interface Task {
    void cancel();
}
