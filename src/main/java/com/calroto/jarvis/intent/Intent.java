package com.calroto.jarvis.intent;

import org.json.JSONObject;

/**
 * What the model asked for: an action and its parameters. Params are never
 * null; a missing object becomes an empty one.
 */
public record Intent(String action, JSONObject params) {
    public Intent {
        // The compact constructor swaps a null params for an empty object, so readers never need a
        // null check.
        if (params == null) params = new JSONObject();
    }

    public static Intent of(String action) {
        return new Intent(action, new JSONObject());
    }
}
