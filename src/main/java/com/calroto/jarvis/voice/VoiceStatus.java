package com.calroto.jarvis.voice;

import com.calroto.jarvis.core.platform.Audience;
import com.calroto.jarvis.core.platform.Owner;

/**
 * Handle to the optional Simple Voice Chat side; {@link #NONE} stands in where voice is not
 * available.
 */
public interface VoiceStatus {
    /** Reports the voice state to {@code to}. */
    void report(Audience to);

    /**
     * Called after the settings change. No-op by default.
     */
    default void settingsChanged() {
    }

    /**
     * Speaks {@code line} aloud to {@code player}. No-op by default.
     */
    default void speak(Owner player, String line) {
    }

    /**
     * Runs a voice benchmark with {@code threads} threads and reports to {@code to}. By default
     * reports that there is nothing to benchmark.
     */
    default void benchmark(Audience to, int threads) {
        // This default ignores threads and runs nothing, so any count is accepted; NONE inherits
        // it. The § prefixes are Minecraft formatting codes (§e yellow), so the audience must
        // render chat formatting.
        to.message("§eVoice: nothing to benchmark; voice is not available on this server.");
    }

    /** Voice is unavailable here. */
    VoiceStatus NONE = to -> to.message("§eVoice: not available on this server. "
            + "§7Simple Voice Chat is not installed, or Jarvis could not register with it.");
}
