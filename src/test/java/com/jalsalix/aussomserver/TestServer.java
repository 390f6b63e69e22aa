package com.jalsalix.aussomserver;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Test support: writes a small project (config.yaml + apps/) and runs the server in-process on a
 * free loopback port.
 */
public class TestServer {
    private static final HttpClient client = HttpClient.newHttpClient();
    private final int port;

    private TestServer(int port) {
        this.port = port;
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Writes dir/config.yaml and dir/apps/applications.yaml (no apps). The admin server is off
     * (its default). extraConfigYaml is appended at the end: unindented lines are top-level keys
     * (e.g. an admin: block), lines indented by 4 spaces join the local server section.
     */
    public static Path newProject(Path dir, int port, String extraConfigYaml) throws Exception {
        Files.createDirectories(dir.resolve("apps"));
        Files.writeString(dir.resolve("config.yaml"), "key: testkey\nenv: local\nlocal:\n  server:\n"
                + "    name: Test Server\n    host: 127.0.0.1\n    port: " + port + "\n"
                + "    logDir: " + dir.resolve("logs") + "\n    logLevel: info\n"
                + (extraConfigYaml == null ? "" : extraConfigYaml + "\n"));
        Files.writeString(dir.resolve("apps/applications.yaml"), "applications:\n");
        return dir;
    }

    /** Writes apps/appName/appName.aus and adds the app to applications.yaml. */
    public static void addApp(Path project, String appName, String ausSource, String extraAppYaml) throws Exception {
        Files.createDirectories(project.resolve("apps/" + appName));
        Files.writeString(project.resolve("apps/" + appName + "/" + appName + ".aus"), ausSource);
        String entry = "  - name: " + appName + "\n    appDirectory: " + appName + "\n";
        if (extraAppYaml != null)
            for (String l : extraAppYaml.split("\n")) entry += "    " + l + "\n";
        Files.writeString(project.resolve("apps/applications.yaml"), entry, StandardOpenOption.APPEND);
    }

    /** Runs Main.runAussomServer on a daemon thread and waits until the port answers. */
    public static TestServer start(Path project) throws Exception {
        String cfg = Files.readString(project.resolve("config.yaml"));
        int port = Integer.parseInt(cfg.replaceAll("(?s).*?\\n    port: (\\d+).*", "$1"));
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                Main.runAussomServer(project.resolve("config.yaml").toString(), project.resolve("apps").toString());
            } catch (Throwable e) {
                err[0] = e;
            }
        }, "test-server");
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 300; i++) {
            if (err[0] != null) throw new IllegalStateException("server failed to start", err[0]);
            try (Socket s = new Socket("127.0.0.1", port)) {
                return new TestServer(port);
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not open port " + port);
    }

    public String base() {
        return "http://127.0.0.1:" + port;
    }

    public HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> post(String path, String body, String contentType) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
