package com.veltevik.blockchain.node;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * One of the programs in a JVM of its own, started in its own folder with the README's class path,
 * typed to on standard input and read from standard output.
 */
final class Program implements AutoCloseable {
    private final Process process;
    private final PrintWriter input;
    private final List<String> lines = new ArrayList<>();
    private int cursor = 0;

    /** command: JVM options, then the main class and its arguments. */
    Program(Path dir, String... command) throws IOException {
        String cp = String.join(File.pathSeparator, Path.of("classes").toAbsolutePath().toString(),
                Path.of("test-classes").toAbsolutePath().toString(), Path.of("lib").toAbsolutePath() + "/*");
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", cp));
        cmd.addAll(Arrays.asList(command));
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the program ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void type(String line) {
        input.println(line);
    }

    /** The next line, after the last one returned, that holds text. */
    String next(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (lines.get(cursor).contains(text)) {
                        return lines.get(cursor++);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("no line with '" + text + "' in:\n" + String.join("\n", lines));
                }
                lines.wait(left);
            }
        }
    }

    /** Types a line and returns the next line that holds text. */
    String ask(String line, String text) throws InterruptedException {
        type(line);
        return next(text);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }

    /** A connection to a port on this machine, once the program listens there. */
    static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Waits until a program listens on the port, with a connection it closes at once. */
    static void awaitPort(int port) throws Exception {
        connect(port).close();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** An empty folder under the working folder (target/). */
    static Path folder(String name) throws IOException {
        Path dir = Path.of("it", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dir);
        return dir;
    }
}
