/*
 * Model text reaches the scanner through line, which unwraps each provider's framing, or directly
 * through text, which appends to full and runs scan. scan is a character state machine that
 * resumes at pos on every chunk. At the top level it tracks depth and whether a key or a value
 * comes next, so it can pick out the action value and the first response string. responseChar cuts
 * that string into sentences, and queue and flush pass them to the sink, merging any that arrive
 * sooner than minIntervalMs after the last send. finish must be called at end of stream to force
 * out held text, and abandon belongs on the failure path.
 */
package com.calroto.jarvis.ai;

import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a streamed model answer while it is still arriving and turns the
 * {@code response} field of the answer's JSON object into sentences, handed to
 * a {@link Sink} in the order they were found.
 *
 * <p>The answer is expected to be one JSON object with an {@code action} and a
 * {@code response}. Only the first string value of a top-level
 * {@code response} key is streamed, and only when an {@code action} was read
 * before it and the sink accepts that action. Everything else is left to the
 * caller, which parses {@link #full()} afterwards.
 *
 * <p>This is a tolerant scanner, not a JSON parser. It copes with strings and
 * escapes split across chunks; anything it cannot follow simply means nothing
 * is streamed.
 *
 * <p>{@link #line} understands each wire's framing, so events that carry no
 * text are skipped rather than mistaken for it.
 */
public final class StreamAssembler {

  public enum Wire {
    /** OpenAI chat completions and OpenAI-compatible endpoints */
    OPENAI_SSE,
    /** Anthropic messages */
    ANTHROPIC_SSE,
    /** Ollama: newline-delimited JSON, not server-sent events */
    OLLAMA_NDJSON,
    /** Gemini server-sent events */
    GEMINI_SSE
  }

  /** Where sentences go, and who decides whether an answer is streamed at all. */
  public interface Sink {
    /**
     * May this answer be streamed? Asked once, when the response string
     * starts, with the action read before it.
     */
    boolean accepts(String action);
    /** In order, exactly once each. */
    void sentence(String text);
    /** The call died after sentences had been handed to {@link #sentence}. */
    default void abandoned() {}
  }

  private final Wire wire;
  private final Sink sink;
  private final long minIntervalMs;
  private final LongSupplier clock;

  private final StringBuilder full = new StringBuilder();
  private boolean done;
  private String inputTokens;
  private String outputTokens;

  /**
   * Index in full of the next character to scan; it survives between chunks, so each chunk is
   * scanned once.
   */
  private int pos;
  private int depth;
  private boolean inString;
  private boolean stringIsKey;
  /**
   * True after '{' or ',' at depth 1 and false after ':', which is how a top-level string is known
   * to be a key or a value.
   */
  private boolean expectKey;
  private String lastKey;
  private final StringBuilder str = new StringBuilder();
  private String action;

  private boolean inResponse;
  /**
   * Null until the response string opens, then fixed for good: true only when an action had
   * already been read and the sink accepted it.
   */
  private Boolean streaming;
  private boolean responseClosed;
  private boolean started;
  private final StringBuilder sentence = new StringBuilder();
  /**
   * Sentences waiting to go out, joined by single spaces when the interval holds them back.
   */
  private final StringBuilder pending = new StringBuilder();
  /**
   * Long.MIN_VALUE means nothing has been sent yet, so the first send is never throttled, and now
   * - lastEmit is never computed with it, where it would overflow.
   */
  private long lastEmit = Long.MIN_VALUE;
  private int emitted;

  public StreamAssembler(Wire wire, Sink sink, long minIntervalMs, LongSupplier clock) {
    this.wire = wire;
    this.sink = sink;
    this.minIntervalMs = Math.max(0, minIntervalMs);
    // A supplied clock lets the interval be driven without real time passing.
    this.clock = clock != null ? clock : System::currentTimeMillis;
  }

  /** One wire line, framing and all. Keep-alives and event names are ignored. */
  public void line(String raw) {
    if (raw == null) return;
    String l = raw.strip();
    // SSE lines starting with ':' are comments used as keep-alives; event names are skipped
    // because each data payload carries its own type.
    if (l.isEmpty() || l.startsWith(":") || l.startsWith("event:")) return;

    String json;
    if (wire == Wire.OLLAMA_NDJSON) {
      json = l;
    } else {
      if (!l.startsWith("data:")) return;
      json = l.substring(5).strip();
      // The [DONE] sentinel is not JSON, so it only marks the end and never reaches the parser.
      if (json.equals("[DONE]")) { done = true; return; }
    }

    JSONObject j;
    try {
      j = new JSONObject(json);
    } catch (Exception e) {
      // one malformed frame is no reason to abandon the answer behind it.
      return;
    }

    switch (wire) {
      case OPENAI_SSE -> {
        JSONArray choices = j.optJSONArray("choices");
        if (choices != null && !choices.isEmpty()) {
          JSONObject delta = choices.optJSONObject(0) == null ? null
            : choices.optJSONObject(0).optJSONObject("delta");
          if (delta != null && delta.has("content") && !delta.isNull("content")) {
            text(delta.optString("content", ""));
          }
        }
        // The error is checked after the delta, so text in the same frame is kept in full before
        // the exception leaves line to the caller.
        if (j.has("error")) throw new IllegalStateException("stream error: " + j.opt("error"));
      }

      case ANTHROPIC_SSE -> {
        switch (j.optString("type")) {
          case "content_block_delta" -> {
            JSONObject d = j.optJSONObject("delta");
            if (d != null && "text_delta".equals(d.optString("type"))) {
              text(d.optString("text", ""));
            }
          }
          case "message_start" -> {
            JSONObject u = j.optJSONObject("message") == null ? null
              : j.optJSONObject("message").optJSONObject("usage");
            if (u != null) inputTokens = String.valueOf(u.optInt("input_tokens"));
          }
          case "message_delta" -> {
            JSONObject u = j.optJSONObject("usage");
            if (u != null) outputTokens = String.valueOf(u.optInt("output_tokens"));
          }
          case "message_stop" -> done = true;
          case "error" -> throw new IllegalStateException("stream error: " + j.opt("error"));
          default -> {}
        }
      }

      case OLLAMA_NDJSON -> {
        if (j.has("error")) throw new IllegalStateException("stream error: " + j.opt("error"));
        JSONObject m = j.optJSONObject("message");
        if (m != null) text(m.optString("content", ""));
        if (j.optBoolean("done", false)) {
          done = true;
          if (j.has("prompt_eval_count")) inputTokens = String.valueOf(j.optInt("prompt_eval_count"));
          if (j.has("eval_count")) outputTokens = String.valueOf(j.optInt("eval_count"));
        }
      }

      case GEMINI_SSE -> {
        JSONArray cands = j.optJSONArray("candidates");
        JSONObject c = cands == null ? null : cands.optJSONObject(0);
        JSONObject content = c == null ? null : c.optJSONObject("content");
        JSONArray parts = content == null ? null : content.optJSONArray("parts");
        if (parts != null) {
          for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null) text(p.optString("text", ""));
          }
        }
        // Any finishReason, whatever its value, marks the stream done.
        if (c != null && c.has("finishReason")) done = true;
      }
    }
  }

  /** A run of decoded model text, as it arrived. */
  public void text(String delta) {
    if (delta == null || delta.isEmpty()) return;
    full.append(delta);
    scan();
  }

  /**
   * End of stream. When streaming, sends the unsent tail, even if no closing
   * quote was seen, and returns all text received.
   */
  public String finish() {
    // When streaming was never enabled, nothing is sent here and only the text is returned.
    if (Boolean.TRUE.equals(streaming)) {
      String tail = sentence.toString().strip();
      sentence.setLength(0);
      if (!tail.isEmpty()) queue(tail);
      // Forced, so the interval is ignored and punctuation-only leftovers are discarded instead of
      // kept.
      flush(true);
    }
    return full.toString();
  }

  /**
   * Tells the sink the call died after sentences had gone out. No-op when
   * nothing went out, so it is always safe to call from a failure path.
   */
  public void abandon() {
    if (emitted > 0) sink.abandoned();
  }

  /** All text received so far. For the fallback parse. */
  public String full() { return full.toString(); }
  public boolean done() { return done; }
  /** How many sentences actually went out. */
  public int emitted() { return emitted; }

  /** e.g. {@code in=142 out=88 (streamed)}, or null when no usage was reported. */
  public String usage() {
    if (inputTokens == null && outputTokens == null) return null;
    return "in=" + (inputTokens == null ? "?" : inputTokens)
      + " out=" + (outputTokens == null ? "?" : outputTokens) + " (streamed)";
  }

  private void scan() {
    while (pos < full.length()) {
      char ch = full.charAt(pos);

      // Anything before the first '{', such as a code fence or prose, is skipped.
      if (!started) {
        pos++;
        if (ch == '{') { started = true; depth = 1; expectKey = true; }
        continue;
      }

      if (inString) {
        if (ch == '\\') {
          // an escape split across two chunks waits until all of it has arrived.
          int need = pos + 1 < full.length() && full.charAt(pos + 1) == 'u' ? 6 : 2;
          if (pos + need > full.length()) return;
          char decoded = decodeEscape(full, pos);
          pos += need;
          stringChar(decoded);
        } else if (ch == '"') {
          pos++;
          endString();
        } else {
          pos++;
          stringChar(ch);
        }
        continue;
      }

      pos++;
      switch (ch) {
        case '"' -> startString();
        // Brackets count toward depth as well as braces, so strings inside nested objects or
        // arrays are never taken as top-level keys.
        case '{' -> { depth++; if (depth == 1) expectKey = true; }
        case '}' -> depth--;
        case '[' -> depth++;
        case ']' -> depth--;
        case ':' -> { if (depth == 1) expectKey = false; }
        case ',' -> { if (depth == 1) expectKey = true; }
        default -> {}
      }
    }
  }

  private void startString() {
    inString = true;
    str.setLength(0);
    stringIsKey = depth == 1 && expectKey;
    // Only the first value of a top-level response key qualifies; if response comes before action,
    // the sink is not asked and streaming is set to false.
    if (!stringIsKey && depth == 1 && "response".equals(lastKey) && streaming == null) {
      inResponse = true;
      streaming = action != null && sink.accepts(action);
    }
  }

  private void stringChar(char c) {
    if (inResponse) {
      // Response characters never reach str, so lastKey and action stay as they were.
      if (Boolean.TRUE.equals(streaming)) responseChar(c);
    } else {
      str.append(c);
    }
  }

  private void endString() {
    inString = false;
    if (inResponse) {
      inResponse = false;
      responseClosed = true;
      // the closing quote ends whatever sentence is still open.
      if (Boolean.TRUE.equals(streaming)) {
        String tail = sentence.toString().strip();
        sentence.setLength(0);
        if (!tail.isEmpty()) queue(tail);
        flush(false);
      }
      return;
    }
    if (stringIsKey) {
      lastKey = str.toString();
    } else if (depth == 1 && "action".equals(lastKey) && action == null) {
      action = str.toString();
    }
  }

  private void responseChar(char c) {
    // A newline, raw or from an escaped \n, ends a sentence even without punctuation.
    if (c == '\n') {
      String s = sentence.toString().strip();
      sentence.setLength(0);
      if (!s.isEmpty()) queue(s);
      return;
    }
    // a sentence ends at whitespace after . ! or ?, looking past closing quotes
    // and brackets; an ellipsis does not end one. A sentence with no terminal
    // punctuation waits for the end of the field.
    if (Character.isWhitespace(c) && sentence.length() > 1) {
      int end = sentence.length() - 1;
      while (end > 0 && CLOSERS.indexOf(sentence.charAt(end)) >= 0) end--;
      char last = sentence.charAt(end);
      // "Wait... then" has a period before the last period, so it stays one sentence.
      boolean ellipsis = last == '.' && end > 0 && sentence.charAt(end - 1) == '.';
      if ((last == '.' || last == '!' || last == '?') && !ellipsis) {
        String s = sentence.toString().strip();
        sentence.setLength(0);
        if (!s.isEmpty()) queue(s);
        return;
      }
    }
    // Whitespace that ends a sentence is dropped here and never appended, so the next sentence
    // starts clean.
    sentence.append(c);
  }

  private void queue(String s) {
    // When the interval held back "Hi there." and "Go now!" arrives next, the two go out as one
    // send, "Hi there. Go now!".
    if (pending.length() > 0) pending.append(' ');
    pending.append(s);
    flush(false);
  }

  /**
   * Sends the pending text, unless it has no letters or digits, or the last
   * send was less than the minimum interval ago and this is not forced.
   */
  private void flush(boolean force) {
    if (pending.length() == 0) return;
    if (pending.codePoints().noneMatch(Character::isLetterOrDigit)) {
      // kept while more may follow; dropped once the field has closed.
      if (force || responseClosed) pending.setLength(0);
      return;
    }

    long now = clock.getAsLong();
    // With a 500 ms interval and the last send at 1000, text queued at 1200 waits; a send at 1600,
    // or finish, carries it out.
    if (!force && lastEmit != Long.MIN_VALUE && now - lastEmit < minIntervalMs) {
      // too soon: stays pending and goes out with the next send.
      return;
    }
    String out = pending.toString();
    pending.setLength(0);
    lastEmit = now;
    // emitted counts sends, not sentences, since one send may carry several merged sentences.
    emitted++;
    sink.sentence(out);
  }

  // the two-character escapes, the unicode form, and any other escape as the
  // character alone; control escapes other than \n become a space.
  private static char decodeEscape(CharSequence s, int at) {
    char e = s.charAt(at + 1);
    return switch (e) {
      case 'n' -> '\n';
      case 'r', 't', 'f', 'b' -> ' ';
      case 'u' -> {
        try {
          // Four hex digits always fit in a char; anything that is not hex becomes '?'.
          yield (char) Integer.parseInt(s.subSequence(at + 2, at + 6).toString(), 16);
        } catch (NumberFormatException x) {
          yield '?';
        }
      }
      default -> e;
    };
  }

  /** Closing quotes and brackets that may follow a sentence terminator. */
  private static final String CLOSERS = "\"')]}\u2019\u201d\u00bb";

  /** Has the streamed response string been closed? */
  public boolean responseComplete() { return responseClosed; }
}
