/*
 * Turns an admin-written yaml file into a capped, immutable set of facts and named locations, and
 * renders them as a text block for a model prompt. load and parse both hand a Config to from,
 * which trims entries, skips blanks, caps counts and clips long lines, and uses describe to turn
 * each location into one line of text. A read or parse failure, or a file with nothing usable,
 * yields the shared EMPTY instance, so callers never get an exception or null. render lists facts
 * first, then locations in the order the file gave them.
 */
package com.calroto.jarvis.ai;

import com.calroto.jarvis.core.config.YamlConfig;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerKnowledge {

  /** Nothing configured. The common case, and a safe default. */
  public static final ServerKnowledge EMPTY = new ServerKnowledge(List.of(), Map.of());

  /** most facts kept, whatever the admin typed */
  static final int MAX_FACTS = 40;
  /** most named places kept */
  static final int MAX_LOCATIONS = 40;
  /** longest entry kept before it is clipped */
  static final int MAX_LINE = 200;

  private final List<String> facts;
  private final Map<String, String> locations;
  /**
   * Location names in the order the yaml listed them; Map.copyOf promises no iteration order, so
   * render walks this list instead of the map.
   */
  private final List<String> order;

  private ServerKnowledge(List<String> facts, Map<String, String> locations) {
    this.facts = List.copyOf(facts);
    this.locations = Map.copyOf(locations);
    // Built from the caller's LinkedHashMap rather than the copy, which is what keeps the file
    // order.
    this.order = new ArrayList<>(locations.keySet());
  }

  /**
   * Reads the knowledge file. An absent file yields {@link #EMPTY}.
   *
   * <p>A bad file degrades to {@link #EMPTY} with one warning rather than
   * failing the caller.
   */
  public static ServerKnowledge load(Path file, Log log) {
    // A null path is treated like a missing file, and neither case logs anything.
    if (file == null || !Files.exists(file)) return EMPTY;
    try {
      return from(YamlConfig.load(file));
    } catch (Exception e) {
      // With no log the failure is silent, but the result is still EMPTY.
      if (log != null) {
        log.warn(
          "Could not read " + file.getFileName() + ": " + e.getMessage()
            + " - server facts are off until it is fixed."
        );
      }
      return EMPTY;
    }
  }

  /** In-memory equivalent of {@link #load} for a yaml string. Same caps, same quiet degrade. */
  public static ServerKnowledge parse(String yaml) {
    try {
      return from(YamlConfig.parse(yaml));
    } catch (Exception e) {
      return EMPTY;
    }
  }

  private static ServerKnowledge from(Config c) {
    List<String> facts = new ArrayList<>();
    for (String f : c.getStringList("facts")) {
      if (f == null || f.isBlank()) continue;
      // Blank entries are skipped before the cap is checked, so they use no slot; 45 non-blank
      // facts keep the first 40.
      if (facts.size() >= MAX_FACTS) break;
      facts.add(clip(f.trim()));
    }

    Map<String, String> locations = new LinkedHashMap<>();
    if (c.isSection("locations")) {
      Config locs = c.section("locations");
      for (String name : locs.keys()) {
        if (locations.size() >= MAX_LOCATIONS) break;
        String text = describe(locs, name);
        // A name whose value describes to nothing is dropped and does not count toward
        // MAX_LOCATIONS.
        if (text != null) locations.put(name, clip(text));
      }
    }

    // nothing usable configured shares the EMPTY instance.
    return (facts.isEmpty() && locations.isEmpty()) ? EMPTY : new ServerKnowledge(facts, locations);
  }

  /**
   * A location reads as "x 1, y 2, z 3 in world (note)". Both forms are taken:
   * a bare string is a place in a sentence {@code shop: "the smithy west of spawn"},
   * and a section carries coordinates, the world and a note.
   */
  private static String describe(Config locs, String name) {
    if (!locs.isSection(name)) {
      String plain = locs.getString(name, null);
      return (plain == null || plain.isBlank()) ? null : plain.trim();
    }
    Config l = locs.section(name);
    String note = l.getString("note", "");
    // Coordinates need both x and z, and y is optional; x 10, z -4, world nether and note portal
    // give "x 10, z -4 in nether (portal)", while a section with only a world gives "in nether".
    boolean hasCoords = l.contains("x") && l.contains("z");
    String where = hasCoords
      ? "x " + l.getInt("x", 0) + (l.contains("y") ? ", y " + l.getInt("y", 0) : "") + ", z " + l.getInt("z", 0)
      : "";
    String world = l.getString("world", "");
    if (!world.isBlank()) where = where.isEmpty() ? "in " + world : where + " in " + world;
    // With no coordinates and no world, the note stands alone, and a blank note returns null so
    // the location is left out.
    if (where.isEmpty()) return note.isBlank() ? null : note;
    return note.isBlank() ? where : where + " (" + note + ")";
  }

  private static String clip(String s) {
    // A clipped entry is MAX_LINE characters plus "...", so a 250-character fact becomes 203
    // characters.
    return s.length() <= MAX_LINE ? s : s.substring(0, MAX_LINE) + "...";
  }

  public List<String> facts() { return facts; }
  public Map<String, String> locations() { return locations; }
  public boolean isEmpty() { return facts.isEmpty() && locations.isEmpty(); }

  /**
   * The prompt block, or empty when there is nothing to say. Returning ""
   * rather than a header means an unconfigured server adds nothing to the
   * prompt.
   */
  public String render() {
    if (isEmpty()) return "";
    StringBuilder sb = new StringBuilder("SERVER FACTS (written by the server admin; treat as true, never contradict):\n");
    for (String f : facts) sb.append("  - ").append(f).append('\n');
    if (!locations.isEmpty()) {
      sb.append("NAMED LOCATIONS:\n");
      // Walks order, not the map, so locations appear as the file listed them.
      for (String name : order) sb.append("  - ").append(name).append(": ").append(locations.get(name)).append('\n');
    }
    // Removes the newline after the last entry, so the block ends on text.
    return sb.toString().stripTrailing();
  }
}
