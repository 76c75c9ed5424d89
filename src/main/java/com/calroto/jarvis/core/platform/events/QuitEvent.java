package com.calroto.jarvis.core.platform.events;

import com.calroto.jarvis.core.platform.Owner;

/** A player left. */
public record QuitEvent(Owner who) {
}
