package com.jalsalix.aussomserver.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** Timers, threads and onBeforeReload of test data app life, run on a started server. */
class AppLifecycleTest {
    // The server runs until the JVM ends and logs after each answer, so JUnit leaves its folder.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        TestServer.newProject(dir, TestServer.freePort(), null);
        TestServer.addApp(dir, "life", ModuleJobsTest.read("life.aus"), "reloadOnFileChange: true");
        Files.createDirectories(dir.resolve("apps/life/app_data"));
        server = TestServer.start(dir);
    }

    static String get(String path) throws Exception {
        var r = server.get("/life/" + path);
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    @Test
    void threadRunsCallbackAndUnregisters() throws Exception {
        assertEquals("ran,false", get("threadjob"));
        AussomServerApp app = (AussomServerApp) AussomServer.get().getConfig().getAppConfig().getApplications().get("life");
        assertEquals(0, app.getLiveResources().activeThreadCount());
    }

    @Test
    void timersFireAndReloadCancelsThem() throws Exception {
        assertEquals("ok", get("timers"));
        String[] s = get("state").split(",");
        for (int i = 0; i < 50 && Integer.parseInt(s[1]) < 3; i++, Thread.sleep(100)) s = get("state").split(",");
        assertEquals("1", s[0]);
        assertTrue(Integer.parseInt(s[1]) >= 3, s[1]);
        // Touch the script; the next requests see the change and reload the app.
        Path ticks = dir.resolve("apps/life/app_data/ticks.txt"), reload = dir.resolve("apps/life/app_data/reload.txt");
        Files.writeString(dir.resolve("apps/life/life.aus"), "\n// changed\n", java.nio.file.StandardOpenOption.APPEND);
        for (int i = 0; i < 50 && !Files.exists(reload); i++, Thread.sleep(100)) get("state");
        assertEquals("reloaded", Files.readString(reload));
        assertEquals("0,0", get("state"));
        long n = Files.size(ticks);
        Thread.sleep(400);
        assertEquals(n, Files.size(ticks));
    }
}
