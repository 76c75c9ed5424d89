// Stand-in for a Minecraft player (Minecraft can't be had here): what the player is told is printed.
package standin;

import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.text.Colors;
import com.calroto.jarvis.core.text.RichLine;
import com.calroto.jarvis.core.world.Item;
import com.calroto.jarvis.core.world.Vec3;
import com.calroto.jarvis.core.world.WorldId;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player of the stand-in server; ops hold every permission, others what was granted. */
final class StandInPlayer implements Owner {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Set<String> permissions = ConcurrentHashMap.newKeySet();
    final List<Item> inventory = new CopyOnWriteArrayList<>();
    volatile boolean online;
    volatile boolean op;
    volatile Vec3 pos = new Vec3(0.5, 64, 0.5);
    volatile WorldId world = new WorldId("world");

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // Offline-mode servers derive a player's id from the name alone.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID id() { return id; }
    @Override public String name() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node); }
    @Override public void give(Item item) { inventory.add(item); }
    @Override public Item heldItem() { return inventory.isEmpty() ? Item.EMPTY : inventory.get(0); }
    @Override public Iterable<Item> inventory() { return inventory; }
    @Override public Vec3 pos() { return pos; }
    @Override public Vec3 eyePos() { return new Vec3(pos.x(), pos.y() + 1.62, pos.z()); }
    @Override public WorldId world() { return world; }
    /**
     * Health, maximum health and food level are fixed at 20 and game mode at SURVIVAL, where a
     * Minecraft player's values change in play.
     */
    @Override public double health() { return 20; }
    @Override public double maxHealth() { return 20; }
    @Override public int foodLevel() { return 20; }
    @Override public String gameMode() { return "SURVIVAL"; }

    @Override
    public void message(String text) {
        server.print("[to " + name + "] " + Colors.strip(text));
    }

    @Override
    public void actionBar(String text) {
        server.print("[bar " + name + "] " + Colors.strip(text));
    }

    /**
     * Volume and pitch are ignored and only the sound id is printed, where Minecraft plays the
     * sound to the player.
     */
    @Override
    public void sound(String soundId, float volume, float pitch) {
        server.print("[sound " + name + "] " + soundId);
    }

    @Override
    public void rich(RichLine line) {
        StringBuilder sb = new StringBuilder();
        for (RichLine.Part part : line.parts()) {
            String label = Colors.strip(part.label());
            if (part.kind() == RichLine.Kind.TEXT) sb.append(label);
            else sb.append('[').append(label.replaceAll("^\\[(.*)]$", "$1")).append("](").append(part.target()).append(')');
        }
        message(sb.toString());
    }
}
