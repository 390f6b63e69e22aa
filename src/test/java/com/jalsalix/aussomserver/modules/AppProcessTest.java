package com.jalsalix.aussomserver.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.aussomserver.TestServer;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test data app jarapp on a server run as start-server.sh runs it (its own JVM with
 * AussomServerClassLoader as the system class loader): app.loadJar, thread.create and
 * onBeforeShutdown.
 */
class AppProcessTest {
    @TempDir
    Path dir;

    @Test
    void loadJarThreadCreateAndShutdownCallback() throws Exception {
        int port = TestServer.freePort();
        TestServer.newProject(dir, port, "    securityManager:\n      aussom.app.loadjar: true\n"
                + "      aussom.app.loadJarsAllowed: [greet.jar]\n      thread.create: false");
        TestServer.addApp(dir, "jarapp", ModuleJobsTest.read("jarapp.aus"), null);
        Files.createDirectories(dir.resolve("apps/jarapp/app_data"));
        // A jar with one extern class, demo.Greeter, whose hello() returns a string.
        Path src = Files.createDirectories(dir.resolve("src/demo")).resolve("Greeter.java");
        Files.writeString(src, "package demo; public class Greeter { public com.aussom.types.AussomType hello(com.aussom.Environment e, "
                + "java.util.ArrayList<com.aussom.types.AussomType> a) { return new com.aussom.types.AussomString(\"hi from jar\"); } }");
        String cp = System.getProperty("java.class.path");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, src.toString()));
        Path lib = Files.createDirectories(dir.resolve("lib"));
        for (String jar : new String[] {"greet.jar", "other.jar"}) {
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(lib.resolve(jar)))) {
                out.putNextEntry(new JarEntry("demo/Greeter.class"));
                out.write(Files.readAllBytes(dir.resolve("src/demo/Greeter.class")));
            }
        }
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.system.class.loader=com.jalsalix.aussomserver.AussomServerClassLoader", "-cp", cp,
                "com.jalsalix.aussomserver.Main", "-s", "-cf", dir.resolve("config.yaml").toString(), "-ad", dir.resolve("apps").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        try {
            for (int i = 0; i < 300; i++, Thread.sleep(100)) {
                try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { }
            }
            assertTrue(get(port, "load?jar=other.jar").contains("jar 'other.jar' is not permitted"));
            assertEquals("true,hi from jar", get(port, "load?jar=greet.jar"));
            assertTrue(get(port, "threadjob").contains("'thread.create' is false"));
            assertEquals("ok", get(port, "shutdown"));
        } finally {
            p.destroy();
            p.waitFor();
        }
        assertEquals("down", Files.readString(dir.resolve("apps/jarapp/app_data/down.txt")));
    }

    static String get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/jarapp/" + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
