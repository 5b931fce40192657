package me.welmetec.permissions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: a stand-in host started from its jar, as the README starts it, in target/it/NAME
 * with target/TPerms.jar in its plugins/, and driven through its console.
 */
final class Host implements AutoCloseable {

    static final String SERVER = "stubs/bukkit/target/bukkit-server.jar";
    static final String PROXY = "stubs/bungee/target/bungee-proxy.jar";
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    /**
     * With files (names under plugins/TPerms/), that folder starts anew with them; with null it is
     * kept from the last run.
     */
    Host(String jar, String name, Map<String, String> files, String... properties) throws IOException {
        Path folder = Paths.get("target", "it", name, "plugins", "TPerms");
        if (files != null && Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(folder);
        Files.copy(Paths.get("target", "TPerms.jar"), folder.resolveSibling("TPerms.jar"), StandardCopyOption.REPLACE_EXISTING);
        for (Map.Entry<String, String> file : files == null ? Map.<String, String>of().entrySet() : files.entrySet()) {
            Files.writeString(folder.resolve(file.getKey()), file.getValue());
        }
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(properties));
        command.addAll(List.of("-jar", Paths.get(jar).toAbsolutePath().toString()));
        process = new ProcessBuilder(command).directory(folder.getParent().getParent().toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
    }

    void send(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /**
     * Reads the console up to the first line that holds the text, for 30 seconds at most.
     */
    String expect(String text) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        String line;
        while ((line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("No console line with: " + text);
    }

    boolean check(String player, String permission) throws Exception {
        send("check " + player + " " + permission);
        return expect(player + " " + permission + ": ").endsWith("true");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
