package com.calroto.jarvis.core.text;

/** The § colour codes of chat text. */
public final class Colors {
    private Colors() {
    }

    /** The text without its § codes. */
    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }
}
