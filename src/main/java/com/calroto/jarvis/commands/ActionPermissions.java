package com.calroto.jarvis.commands;

import com.calroto.jarvis.core.platform.Owner;

import java.util.Set;

/**
 * Which AI actions a player may use. Actions in OPEN are free for everyone;
 * every other one needs jarvis.admin, or the action's own node under
 * jarvis.admin.actions.
 */
public final class ActionPermissions {

    /** Actions that need no extra permission. */
    public static final Set<String> OPEN = Set.of("request_item");

    public static final String ADMIN = "jarvis.admin";
    public static final String PREFIX = "jarvis.admin.actions.";

    private ActionPermissions() {
    }

    /** True when the player may use the given action. */
    public static boolean allowed(Owner player, String actionType) {
        // A null action is refused here, before the set lookup, because Set.of sets throw
        // NullPointerException from contains(null).
        if (actionType == null) return false;
        return OPEN.contains(actionType)
                || player.hasPermission(ADMIN)
                || player.hasPermission(PREFIX + actionType);
    }

    /** The answer a player gets for asking after an action they may not use. */
    public static String refusal(String actionType) {
        // actionType must not be null. Underscores become spaces, so "give_item" reads "give item"
        // in the reply.
        return "Jarvis: I'm afraid " + actionType.replace('_', ' ')
                + " needs an administrator's say-so, sir. Ask a staff member,"
                + " or ask me to request an item from them.";
    }
}
