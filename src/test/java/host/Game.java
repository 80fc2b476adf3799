package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helper: the launcher with a fresh world, driven by action lines, its output captured. */
public final class Game implements AutoCloseable {

    private static final AtomicInteger WORLDS = new AtomicInteger();

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final Launcher launcher;

    public Game() {
        this(fresh("world" + WORLDS.incrementAndGet()));
    }

    /** Removes the save folder an earlier run may have left under that world name. */
    private static String fresh(String world) {
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(Path.of("saves", world))) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (java.io.IOException ignored) {
            // no such folder yet
        }
        return world;
    }

    public Game(String world) {
        launcher = new Launcher(Path.of("").toAbsolutePath(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            launcher.boot();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        launcher.startServer(world);
    }

    /** Runs the action lines and returns what they printed. */
    public String run(String... lines) {
        bytes.reset();
        for (String line : lines) launcher.run(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        launcher.stopServer();
    }
}
