package com.calroto.jarvis.core.text;

import java.util.ArrayList;
import java.util.List;

/** One chat line made of plain text, commands to click and links to open. */
public final class RichLine {
    /** What a part does when clicked. */
    public enum Kind { TEXT, COMMAND, URL }

    /** One part: its label, what it runs or opens, and its hover text. */
    public record Part(Kind kind, String label, String target, String hover) {
    }

    private final List<Part> parts = new ArrayList<>();

    public RichLine text(String text) {
        parts.add(new Part(Kind.TEXT, text, null, null));
        return this;
    }

    /** A part that runs {@code command} for the player when clicked. */
    public RichLine link(String label, String command, String hover) {
        parts.add(new Part(Kind.COMMAND, label, command, hover));
        return this;
    }

    /** A part that opens {@code url} when clicked. */
    public RichLine url(String label, String url, String hover) {
        parts.add(new Part(Kind.URL, label, url, hover));
        return this;
    }

    public List<Part> parts() {
        return List.copyOf(parts);
    }
}
