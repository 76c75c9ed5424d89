package com.calroto.jarvis.core.platform;

import java.util.Collection;
import java.util.Optional;

/** The players of the server. */
public interface Players {
    Collection<? extends Owner> online();

    /** The online player of that name, ignoring case. */
    Optional<Owner> byName(String name);
}
