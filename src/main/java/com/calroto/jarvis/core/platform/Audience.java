package com.calroto.jarvis.core.platform;

import com.calroto.jarvis.core.text.RichLine;

/** Someone who can be told things: a player, or the console. */
public interface Audience {
    /** One chat line; § codes colour it. */
    void message(String text);

    /** One chat line with clickable parts. */
    void rich(RichLine line);

    /** Plays a sound by its namespaced id. */
    void sound(String id, float volume, float pitch);
}
