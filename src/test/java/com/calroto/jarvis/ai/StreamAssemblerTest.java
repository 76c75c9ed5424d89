/*
 * Drives StreamAssembler with each provider's wire framing of one JSON answer. Through a recording
 * Sink and a fake clock it checks that finish rebuilds the whole text and that accepts is asked
 * about the action once. It also checks that the top-level response field is handed out sentence
 * by sentence. Further cases cover a refused or late action, the merging of sentences that come
 * too close together, and an error frame.
 */
package com.calroto.jarvis.ai;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamAssemblerTest {
    /**
     * The top-level response holds an escaped newline and unicode escapes, while parameters
     * carries a decoy response of its own, which must never be spoken.
     */
    private static final String ANSWER = "{\"action\":\"chat\",\"parameters\":{\"response\":\"no\"},"
            + "\"response\":\"Good day, sir. Tea\\nis served! \\u00c0 bient\\u00f4t\"}";

    /**
     * Every sentence the Sink receives, in order.
     */
    private final List<String> sentences = new ArrayList<>();
    /**
     * Every action passed to accepts; it is shared by all assemblers made in one test.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * The fake clock the assembler reads; tests move it by hand.
     */
    private long now = 1000;

    /**
     * accept fixes the Sink's answer for every action. interval is how close in time sentences may
     * come before they are held and joined, and 0 lets each go out alone.
     */
    private StreamAssembler assembler(StreamAssembler.Wire wire, boolean accept, long interval) {
        return new StreamAssembler(wire, new StreamAssembler.Sink() {
            @Override public boolean accepts(String action) { asked.add(action); return accept; }
            @Override public void sentence(String text) { sentences.add(text); }
        }, interval, () -> now);
    }

    /** Feeds {@link #ANSWER} in pieces of seven characters, each framed by {@code frame}. */
    private static void feed(StreamAssembler a, java.util.function.Function<String, String> frame) {
        // Seven-character pieces can split a JSON escape or a sentence across frames;
        // JSONObject.quote makes each piece a JSON string literal that fits inside the frame.
        for (int i = 0; i < ANSWER.length(); i += 7) {
            a.line(frame.apply(org.json.JSONObject.quote(ANSWER.substring(i, Math.min(ANSWER.length(), i + 7)))));
        }
    }

    private void assertStreamed(StreamAssembler a) {
        // finish returns the raw concatenated text, decoy and escapes included.
        assertEquals(ANSWER, a.finish());
        // The action precedes the response, so it is known, and asked once, before any sentence is
        // spoken.
        assertEquals(List.of("chat"), asked);
        // The escaped newline ends a sentence just as a full stop does, and the escapes reach the
        // Sink decoded.
        assertEquals(List.of("Good day, sir.", "Tea", "is served!", "\u00c0 bient\u00f4t"), sentences);
        assertTrue(a.done());
    }

    @Test
    void openAiServerSentEvents() {
        StreamAssembler a = assembler(StreamAssembler.Wire.OPENAI_SSE, true, 0);
        // An SSE comment line contributes nothing.
        a.line(": keep-alive");
        feed(a, q -> "data: {\"choices\":[{\"delta\":{\"content\":" + q + "}}]}");
        a.line("data: [DONE]");
        assertStreamed(a);
    }

    @Test
    void anthropicServerSentEvents() {
        StreamAssembler a = assembler(StreamAssembler.Wire.ANTHROPIC_SSE, true, 0);
        a.line("event: message_start");
        // Input tokens come from message_start and output tokens from message_delta, and both show
        // up in usage.
        a.line("data: {\"type\":\"message_start\",\"message\":{\"usage\":{\"input_tokens\":142}}}");
        feed(a, q -> "data: {\"type\":\"content_block_delta\",\"delta\":{\"type\":\"text_delta\",\"text\":" + q + "}}");
        a.line("data: {\"type\":\"message_delta\",\"usage\":{\"output_tokens\":88}}");
        a.line("data: {\"type\":\"message_stop\"}");
        assertStreamed(a);
        assertEquals("in=142 out=88 (streamed)", a.usage());
    }

    @Test
    void ollamaNewlineDelimitedJson() {
        StreamAssembler a = assembler(StreamAssembler.Wire.OLLAMA_NDJSON, true, 0);
        feed(a, q -> "{\"message\":{\"role\":\"assistant\",\"content\":" + q + "},\"done\":false}");
        // The closing done object carries the counts: prompt_eval_count is reported as in and
        // eval_count as out.
        a.line("{\"done\":true,\"prompt_eval_count\":5,\"eval_count\":9}");
        assertStreamed(a);
        assertEquals("in=5 out=9 (streamed)", a.usage());
    }

    @Test
    void geminiServerSentEvents() {
        StreamAssembler a = assembler(StreamAssembler.Wire.GEMINI_SSE, true, 0);
        feed(a, q -> "data: {\"candidates\":[{\"content\":{\"parts\":[{\"text\":" + q + "}]}}]}");
        // The last Gemini event has no parts, only a finishReason, so it adds no text.
        a.line("data: {\"candidates\":[{\"content\":{\"parts\":[]},\"finishReason\":\"STOP\"}]}");
        assertStreamed(a);
    }

    @Test
    void aRefusedOrLateActionStreamsNothing() {
        StreamAssembler refused = assembler(StreamAssembler.Wire.OLLAMA_NDJSON, false, 0);
        // text feeds raw answer text, skipping wire framing.
        refused.text(ANSWER);
        // With the action refused nothing is spoken, yet finish still returns the whole text.
        assertEquals(ANSWER, refused.finish());
        StreamAssembler late = assembler(StreamAssembler.Wire.OLLAMA_NDJSON, true, 0);
        // Here response comes before action. Since asked holds only the refused assembler's single
        // call, the late one never consulted accepts and spoke nothing.
        late.text("{\"response\":\"Hello. There.\",\"action\":\"chat\"}");
        late.finish();
        assertEquals(List.of("chat"), asked);
        assertEquals(List.of(), sentences);
    }

    @Test
    void sentencesArrivingTooSoonAreMergedAndErrorsSurface() {
        StreamAssembler a = assembler(StreamAssembler.Wire.OLLAMA_NDJSON, true, 500);
        a.text("{\"action\":\"chat\",\"response\":\"One. Two... still two. Three! ");
        now += 600;
        a.text("Four.\"}");
        a.finish();
        // "One." goes out at once. The next two arrive within 500 of it and are held, and "Four.",
        // which comes after the clock moves 600, ends up joined to them. The ellipsis in "Two..."
        // doesn't end a sentence.
        assertEquals(List.of("One.", "Two... still two. Three! Four."), sentences);
        // emitted counts the sentences handed to the Sink, not those parsed.
        assertEquals(2, a.emitted());
        // An error object in a data line throws IllegalStateException at once rather than being
        // read as text.
        assertThrows(IllegalStateException.class,
                () -> assembler(StreamAssembler.Wire.OPENAI_SSE, true, 0).line("data: {\"error\":{\"message\":\"quota\"}}"));
    }
}
