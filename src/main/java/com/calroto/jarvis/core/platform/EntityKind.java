package com.calroto.jarvis.core.platform;

/** The kinds of entity {@link World#nearby} can look for. */
public enum EntityKind {
    HOSTILE
}
