package standin;

import com.calroto.jarvis.core.config.YamlConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server with Jarvis for tests: stubs' settings with the AI stand-in on a free port,
 * the given changes, fast ticks, and every output line kept.
 */
public final class TestServer implements AutoCloseable {
    public final Path dataDir;
    public final int port;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private StandInServer server;

    /** A server in {@code dataDir}, whose settings are stubs' with {@code settings} set over them. */
    public TestServer(Path dataDir, Map<String, Object> settings) throws IOException {
        this.dataDir = dataDir;
        Files.createDirectories(dataDir);
        Path file = dataDir.resolve("config.yml");
        if (!Files.exists(file)) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Files.writeString(file, Files.readString(Path.of("stubs", "config.yml")).replace("18080", String.valueOf(port)));
            YamlConfig config = YamlConfig.load(file);
            settings.forEach(config::set);
            config.save();
        } else {
            port = YamlConfig.load(file).getInt("standin.ai.port", 0);
        }
        start();
    }

    /** Starts (again) on the same data folder. */
    public void start() throws IOException {
        server = new StandInServer(dataDir, 5, lines::add);
        server.start();
    }

    /** Stops the server, as a restart would. */
    public void stop() {
        server.stop();
    }

    /** Hands input lines to the server, in order. */
    public void send(String... input) throws InterruptedException {
        for (String line : input) server.input(line);
    }

    /** Waits until a line holding {@code text} has been printed after line {@code from}; returns its index. */
    public int await(int from, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) return i;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no line with \"" + text + "\"; printed:\n" + String.join("\n", lines));
    }

    /** Waits for {@code text} anywhere in the output. */
    public int await(String text) throws InterruptedException {
        return await(0, text);
    }

    /** How many lines have been printed. */
    public int mark() {
        return lines.size();
    }

    /** Every line printed from {@code from} on, after a short settle. */
    public List<String> since(int from) throws InterruptedException {
        Thread.sleep(300);
        synchronized (lines) {
            return List.copyOf(lines.subList(from, lines.size()));
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
