// Stand-in for a Minecraft server (Minecraft can't be had here): a plain console program that implements
// Jarvis's platform port and loads Jarvis as a server loads the plug-in. It reads one input line at a time
// from standard input and prints what players are told; see the README for its input lines.
package standin;

import com.calroto.jarvis.Jarvis;
import com.calroto.jarvis.core.config.YamlConfig;
import com.calroto.jarvis.core.platform.BlockTypes;
import com.calroto.jarvis.core.platform.Config;
import com.calroto.jarvis.core.platform.Events;
import com.calroto.jarvis.core.platform.Items;
import com.calroto.jarvis.core.platform.Log;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Players;
import com.calroto.jarvis.core.platform.Scheduler;
import com.calroto.jarvis.core.platform.Site;
import com.calroto.jarvis.core.platform.Subscription;
import com.calroto.jarvis.core.platform.Task;
import com.calroto.jarvis.core.platform.Ui;
import com.calroto.jarvis.core.platform.World;
import com.calroto.jarvis.core.platform.events.ChatEvent;
import com.calroto.jarvis.core.platform.events.DeathEvent;
import com.calroto.jarvis.core.platform.events.JoinEvent;
import com.calroto.jarvis.core.platform.events.PortalEvent;
import com.calroto.jarvis.core.platform.events.QuitEvent;
import com.calroto.jarvis.core.world.BlockPos;
import com.calroto.jarvis.core.world.BlockState;
import com.calroto.jarvis.core.world.Item;
import com.calroto.jarvis.core.world.Vec3;
import com.calroto.jarvis.core.world.WorldId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The stand-in server: platform, clock, events, players and the console in one. */
public final class StandInServer implements Platform, Scheduler, Events, Players, Items, BlockTypes, Ui, Log {
    private static final Set<String> EDIBLE = Set.of("apple", "bread", "carrot", "baked_potato", "cooked_beef",
            "cooked_chicken", "cooked_porkchop", "golden_apple", "melon_slice", "cookie");

    private final Path dataDir;
    private final long tickMillis;
    private final Consumer<String> out;
    private final YamlConfig config;
    private final Set<String> blockIds;
    /** The server thread: every tick task, event and input line runs here. */
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Jarvis jarvis;
    private AiStandIn ai;
    /**
     * Time of day stays as set (6000 at start) and never advances, unlike a Minecraft world clock,
     * which moves on each tick.
     */
    volatile long time = 6000;
    volatile boolean raining;
    volatile boolean thundering;

    /**
     * A server over {@code dataDir}, whose settings are {@code dataDir/config.yml}; a tick lasts
     * {@code tickMillis} (50 is 20 ticks a second), and every output line goes to {@code out}.
     */
    public StandInServer(Path dataDir, long tickMillis, Consumer<String> out) throws IOException {
        this.dataDir = dataDir;
        this.tickMillis = tickMillis;
        this.out = out;
        Files.createDirectories(dataDir);
        Path settings = dataDir.resolve("config.yml");
        if (!Files.exists(settings)) Files.copy(Path.of("stubs", "config.yml"), settings);
        this.config = YamlConfig.load(settings);
        this.blockIds = Set.copyOf(Files.readAllLines(Path.of("stubs", "blocks.txt")).stream()
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList());
        worlds.put("world", new StandInWorld("world", World.Environment.NORMAL, this));
        worlds.put("world_nether", new StandInWorld("world_nether", World.Environment.NETHER, this));
        this.jarvis = new Jarvis(this);
    }

    /** Starts the AI stand-in where the settings ask for it, then enables Jarvis. */
    public void start() throws IOException {
        int port = config.getInt("standin.ai.port", 0);
        if (port > 0) {
            String replies = config.getString("standin.ai.replies", "");
            ai = new AiStandIn(port, config.getStringList("standin.ai.models"),
                    replies.isBlank() ? null : dataDir.resolve(replies), dataDir.resolve("standin-cloud-keys.txt"),
                    config.getLong("standin.ai.activation-seconds", 900));
            ai.start();
        }
        onServerThread(jarvis::enable);
    }

    /** Disables Jarvis and ends the threads. */
    public void stop() {
        onServerThread(jarvis::disable);
        workers.shutdown();
        try {
            workers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        serverThread.shutdownNow();
        if (ai != null) ai.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <data folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Path.of(args[0]), 50, System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.input(line.trim());
        }
        server.stop();
        System.exit(0);
    }

    /** Handles one input line; {@code wait} sleeps here, everything else runs on the server thread. */
    public void input(String line) throws InterruptedException {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        if (w[0].equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(w.length > 1 ? w[1] : "1") * 1000));
            return;
        }
        onServerThread(() -> {
            try {
                command(w, line);
            } catch (RuntimeException e) {
                print("[error] " + line + ": " + e);
            }
        });
    }

    private void command(String[] w, String line) {
        StandInPlayer p = w.length > 1 ? players.get(w[1].toLowerCase()) : null;
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> {
                p.online = false;
                fire(new QuitEvent(p));
            }
            case "perm" -> p.permissions.add(w[2]);
            case "tp" -> {
                p.pos = new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                if (w.length > 5) p.world = new WorldId(w[5]);
            }
            case "give" -> runConsoleCommand(line);
            case "setblock" -> world(w, 5).setBlock(pos(w, 1), parse(w[4]).orElseThrow(), true);
            case "block" -> print("[block] " + w[1] + " " + w[2] + " " + w[3] + " " + spec(world(w, 4).block(pos(w, 1))));
            case "time" -> time = Long.parseLong(w[1]);
            case "weather" -> {
                raining = !w[1].equals("clear");
                thundering = w[1].equals("thunder");
            }
            case "die" -> fire(new DeathEvent(p, line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "",
                    new Site(worlds.get(p.world.id()), p.pos)));
            case "portal" -> {
                Site from = new Site(worlds.get(p.world.id()), p.pos);
                p.world = new WorldId(w[2]);
                p.pos = new Vec3(Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                fire(new PortalEvent(p, from, new Site(worlds.get(w[2]), p.pos)));
            }
            default -> {
                StandInPlayer speaker = players.get(w[0].toLowerCase());
                if (speaker == null || !speaker.online || w.length < 2) {
                    print("[error] unknown input: " + line);
                } else if (w[1].equals("/jarvis")) {
                    jarvis.command(speaker, Arrays.copyOfRange(w, 2, w.length));
                } else if (w[1].equals("say")) {
                    String text = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
                    print("<" + speaker.name() + "> " + text);
                    fire(new ChatEvent(speaker, text));
                } else {
                    print("[error] unknown input: " + line);
                }
            }
        }
    }

    private void join(String name, boolean op) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(this, name));
        p.op = p.op || op;
        p.online = true;
        boolean first;
        try {
            Path seen = dataDir.resolve("standin-players.txt");
            first = !Files.exists(seen) || !Files.readAllLines(seen).contains(p.id().toString());
            if (first) Files.writeString(seen, p.id() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        print("[join] " + name + (first ? " (first time)" : ""));
        fire(new JoinEvent(p, first));
    }

    private StandInWorld world(String[] w, int at) {
        return worlds.get(w.length > at ? w[at] : "world");
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private static String spec(BlockState s) {
        return s.props().isEmpty() ? s.id() : s.id() + new java.util.TreeMap<>(s.props()).toString().replace('{', '[').replace('}', ']').replace(" ", "");
    }

    /** Runs {@code work} on the server thread and waits for it. */
    private void onServerThread(Runnable work) {
        try {
            serverThread.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    synchronized void print(String line) {
        out.accept(line);
    }

    private void fire(Object event) {
        for (Consumer<Object> l : List.copyOf(listeners.getOrDefault(event.getClass(), List.of()))) {
            guard(() -> l.accept(event)).run();
        }
    }

    /** Work that logs what it throws instead of ending the thread it runs on. */
    private Runnable guard(Runnable work) {
        return () -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                warn("Task failed: " + e);
            }
        };
    }

    // ---- Platform ----------------------------------------------------------------------

    @Override public String name() { return "StandIn"; }
    @Override public Config config() { return config; }
    @Override public Log log() { return this; }
    @Override public Scheduler scheduler() { return this; }
    @Override public Path dataDir() { return dataDir; }
    @Override public Players players() { return this; }
    @Override public Events events() { return this; }
    @Override public Items items() { return this; }
    @Override public BlockTypes blockTypes() { return this; }
    @Override public Ui ui() { return this; }
    @Override public String serverVersion() { return "stand-in"; }
    @Override public Optional<World> world(WorldId id) { return Optional.ofNullable(worlds.get(id.id())); }
    @Override public Collection<World> worlds() { return List.copyOf(worlds.values()); }
    /**
     * Both figures come from the set tick length rather than being measured as on a Minecraft
     * server: with 50 ms ticks tps is 20.0 and mspt 50, however busy the thread is.
     */
    @Override public double tps() { return 1000.0 / tickMillis; }
    @Override public double mspt() { return tickMillis; }

    /** The console commands bundles use: say, give and tell; anything else is unknown. */
    @Override
    public void runConsoleCommand(String command) {
        print("[console] " + command);
        String[] w = command.trim().split("\\s+");
        StandInPlayer target = w.length > 1 ? players.get(w[1].toLowerCase()) : null;
        switch (w[0]) {
            case "say" -> players.values().stream().filter(p -> p.online)
                    .forEach(p -> p.message("[Server] " + command.trim().substring(3).trim()));
            case "give", "tell" -> {
                if (target == null || w.length < 3) throw new IllegalArgumentException("no such player: " + command);
                // Any item id is accepted for give and becomes one inventory entry with the stated
                // count, where Minecraft rejects an unknown item and splits large counts into
                // stacks.
                if (w[0].equals("tell")) target.message(command.trim().split("\\s+", 3)[2]);
                else target.give(new Item(w[2].contains(":") ? w[2] : "minecraft:" + w[2],
                        w.length > 3 ? Integer.parseInt(w[3]) : 1, null));
            }
            default -> throw new IllegalArgumentException("Unknown command: " + w[0]);
        }
    }

    // ---- Log ---------------------------------------------------------------------------

    @Override public void info(String line) { print("[INFO] " + line); }
    @Override public void warn(String line) { print("[WARN] " + line); }

    // ---- Scheduler ---------------------------------------------------------------------

    @Override
    public Task later(long ticks, Runnable work) {
        // Delays are wall-clock time, ticks times tickMillis (40 ticks at 50 ms is 2000 ms), not
        // counted server ticks as in Minecraft, so due times do not shift when the server thread
        // falls behind.
        ScheduledFuture<?> f = serverThread.schedule(guard(work), ticks * tickMillis, TimeUnit.MILLISECONDS);
        return () -> f.cancel(false);
    }

    @Override
    public Task every(long delay, long period, Consumer<Task> work) {
        AtomicReference<ScheduledFuture<?>> future = new AtomicReference<>();
        Task task = () -> future.get().cancel(false);
        // The task is handed out before its first run, so the work can always cancel itself.
        synchronized (future) {
            future.set(serverThread.scheduleAtFixedRate(guard(() -> {
                synchronized (future) {
                    work.accept(task);
                }
            }), delay * tickMillis, Math.max(1, period) * tickMillis, TimeUnit.MILLISECONDS));
        }
        return task;
    }

    @Override
    public void async(Runnable work) {
        workers.execute(guard(work));
    }

    @Override
    public <T> void async(Supplier<T> work, Consumer<T> then) {
        workers.execute(guard(() -> {
            T result = work.get();
            serverThread.execute(guard(() -> then.accept(result)));
        }));
    }

    // ---- Events ------------------------------------------------------------------------

    @Override
    @SuppressWarnings("unchecked")
    public <E> Subscription on(Class<E> type, Consumer<E> listener) {
        List<Consumer<Object>> list = listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
        Consumer<Object> l = e -> listener.accept((E) e);
        list.add(l);
        return () -> list.remove(l);
    }

    // ---- Players -----------------------------------------------------------------------

    @Override
    public Collection<? extends Owner> online() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Optional<Owner> byName(String name) {
        return Optional.ofNullable(players.get(name.toLowerCase())).filter(p -> p.online).map(p -> p);
    }

    // ---- Items and blocks --------------------------------------------------------------

    @Override
    public boolean isEdible(String id) {
        // Ten listed foods stand in for Minecraft's edible items, so others such as cooked_mutton
        // or pumpkin_pie count as not edible here.
        return EDIBLE.contains(id.substring(id.indexOf(':') + 1));
    }

    @Override
    public Set<String> placeableIds() {
        return blockIds.stream().map(id -> "minecraft:" + id).collect(java.util.stream.Collectors.toSet());
    }

    /** An id such as {@code oak_door[facing=north,half=lower]}, with or without its namespace. */
    @Override
    public Optional<BlockState> parse(String namespacedId) {
        // Property names and values are kept as written without checking them against the block,
        // where Minecraft rejects an unknown property or value; a pair with no name before '=' is
        // dropped.
        String s = namespacedId.trim().toLowerCase();
        int bracket = s.indexOf('[');
        String id = bracket < 0 ? s : s.substring(0, bracket);
        id = id.substring(id.indexOf(':') + 1);
        if (!blockIds.contains(id)) return Optional.empty();
        Map<String, String> props = new HashMap<>();
        if (bracket >= 0) {
            for (String kv : s.substring(bracket + 1).replace("]", "").split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) props.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return Optional.of(new BlockState("minecraft:" + id, props));
    }
}
