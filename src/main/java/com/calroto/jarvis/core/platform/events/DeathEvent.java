package com.calroto.jarvis.core.platform.events;

import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Site;

/** A player died; {@code message} is the death message. */
public record DeathEvent(Owner who, String message, Site where) {
}
