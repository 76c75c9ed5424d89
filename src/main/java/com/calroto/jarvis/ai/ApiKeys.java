package com.calroto.jarvis.ai;

import java.util.Map;

/**
 * Resolves the provider API keys from the config and the environment. A key may be
 * written as {@code ai.<provider>.api-key: env:NAME} so the secret is read from a
 * server environment variable instead of being stored in the config file.
 *
 * <p>Pure and stateless: the caller supplies the environment map.
 */
public final class ApiKeys {

    private ApiKeys() {}

    /** The conventional environment variable per provider, used when a key is left blank
     *  in the config and the caller opts in to implicit environment keys. */
    public static final Map<String, String> DEFAULT_VARS = Map.of(
            "gemini", "GEMINI_API_KEY",
            "openai", "OPENAI_API_KEY",
            "claude", "ANTHROPIC_API_KEY",
            "grok", "XAI_API_KEY");

    /**
     * The usable key for a provider. A blank string means "no key". Resolution order:
     * an explicit {@code env:NAME} reference; a key written in the config; and, when
     * the config is blank and {@code implicitEnv} is true, the provider's conventional
     * environment variable. A configured literal key always wins over the implicit one.
     */
    public static String resolve(String configured, String provider, Map<String, String> env, boolean implicitEnv) {
        String c = clean(configured);
        // The prefix match ignores case, so "ENV:NAME" works too. The variable name is trimmed,
        // and a variable that is unset or blank resolves to "".
        if (c.regionMatches(true, 0, "env:", 0, 4)) {
            return clean(env.get(c.substring(4).trim()));
        }
        // This fallback applies only when the config is blank. A provider missing from
        // DEFAULT_VARS has no conventional variable and resolves to "".
        if (c.isEmpty() && implicitEnv) {
            String var = DEFAULT_VARS.get(provider);
            return var == null ? "" : clean(env.get(var));
        }
        return c;
    }

    /**
     * Where the usable key came from, for display only: the variable named by an
     * {@code env:NAME} reference or the implicit variable name ({@code GEMINI_API_KEY}
     * and the rest), or {@code null} for a literal key pasted into the config. Returns
     * {@code null} too when no key resolves. Mirrors {@link #resolve}'s order exactly.
     */
    public static String source(String configured, String provider, Map<String, String> env, boolean implicitEnv) {
        String c = clean(configured);
        // The variable is named only when it holds a value, so an unset env:NAME gives null, the
        // same as no key.
        if (c.regionMatches(true, 0, "env:", 0, 4)) {
            String var = c.substring(4).trim();
            return clean(env.get(var)).isEmpty() ? null : var;
        }
        if (c.isEmpty() && implicitEnv) {
            String var = DEFAULT_VARS.get(provider);
            return (var != null && !clean(env.get(var)).isEmpty()) ? var : null;
        }
        return null;
    }

    /**
     * Null and whitespace-only both become "", which is the "no key" value every caller tests for.
     */
    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }
}
