package com.calroto.jarvis.core.platform.events;

import com.calroto.jarvis.core.platform.Owner;

/** A player joined; {@code firstJoin} when the server has never seen them before. */
public record JoinEvent(Owner who, boolean firstJoin) {
}
