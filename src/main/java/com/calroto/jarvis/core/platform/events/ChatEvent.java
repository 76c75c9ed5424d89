package com.calroto.jarvis.core.platform.events;

import com.calroto.jarvis.core.platform.Owner;

/** A player said a line in chat. */
public record ChatEvent(Owner who, String message) {
}
