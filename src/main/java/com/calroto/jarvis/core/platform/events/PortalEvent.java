package com.calroto.jarvis.core.platform.events;

import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Site;

/** A player went through a portal. */
public record PortalEvent(Owner who, Site from, Site to) {
}
