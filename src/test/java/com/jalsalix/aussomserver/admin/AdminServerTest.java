package com.jalsalix.aussomserver.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** Admin server endpoints, keys and permissions, against one running server. */
public class AdminServerTest {
    // The server runs until the JVM ends and logs after each answer, so JUnit leaves its folder.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path dir;
    static TestServer srv;
    static int adminPort;
    static final String APP = "include app, aunitserver;\nclass hello {\n"
            + " public hello() { l = new FakeListener(); l.setName(\"fl\"); app.registerListener(l); }\n"
            + " public index(req) { req.send(\"v1\"); }\n"
            + " @Scheduled(every = \"1h\")\n public tick() { }\n}\n";

    @BeforeAll
    static void start() throws Exception {
        adminPort = TestServer.freePort();
        Path hook = dir.resolve("hook.sh");
        Files.writeString(hook, "#!/bin/sh\n{ cat; echo; echo \"$AUSSOM_WEBHOOK_CONTENT_TYPE $AUSSOM_WEBHOOK_BODY_BYTES\"; } > "
                + dir.resolve("hook.tmp") + " && mv " + dir.resolve("hook.tmp") + " " + dir.resolve("hook.out") + "\n");
        hook.toFile().setExecutable(true);
        String c = "    - {name: %s, description: d, apiKey: %s, permissions: %s%s}\n";
        TestServer.newProject(dir, TestServer.freePort(), "admin:\n server:\n  enabled: true\n  port: " + adminPort
                + "\n  webhookScript: " + hook + "\n  clients:\n"
                + String.format(c, "root", "k-all", "all", ", allowedIps: '127.0.0.1'")
                + String.format(c, "lister", "k-list", "list", "")
                + String.format(c, "far", "k-far", "all", ", allowedIps: '10.9.9.9'"));
        TestServer.addApp(dir, "hello", APP, null);
        srv = TestServer.start(dir);
    }

    static HttpResponse<String> admin(String method, String path, String key, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + adminPort + "/Admin" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (key != null) b.header("X-API-KEY", key);
        if (body != null) b.header("Content-Type", "application/json");
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path, String key) throws Exception {
        return admin("GET", path, key, null);
    }

    static void assertReply(int code, String bodyPart, HttpResponse<String> r) {
        assertEquals(code, r.statusCode(), r.body());
        assertTrue(r.body().contains(bodyPart), r.body());
    }

    @Test
    void healthAndApiNeedNoKey() throws Exception {
        assertReply(200, "\"ok\":true", get("/health", null));
        assertReply(200, "/application", get("/api", null));
    }

    @Test
    void missingOrUnknownKeyIs401() throws Exception {
        assertReply(401, "\"code\":401", get("/application", null));
        assertReply(401, "Unknown X-API-KEY", get("/application", "nope"));
    }

    @Test
    void foreignAddressOrMissingPermissionIs403() throws Exception {
        assertReply(403, "Source IP", get("/application", "k-far"));
        assertReply(403, "'reload'", admin("POST", "/application", "k-list", "{\"appName\":\"hello\",\"action\":\"reload\"}"));
        assertReply(403, "'webhook'", admin("POST", "/webhook", "k-list", "{}"));
    }

    @Test
    void applicationListOneAndUnknown() throws Exception {
        assertReply(200, "\"name\":\"hello\"", get("/application", "k-list"));
        assertTrue(get("/application", "k-list").body().startsWith("["));
        assertReply(200, "\"reloadOnFileChange\"", get("/application?appName=hello", "k-list"));
        assertReply(404, "'nope' not found", get("/application?appName=nope", "k-list"));
    }

    @Test
    void reloadSeesEditedScriptAndOtherActionIs400() throws Exception {
        assertEquals("v1", srv.get("/hello/").body());
        Files.writeString(dir.resolve("apps/hello/hello.aus"), APP.replace("v1", "v2"));
        assertReply(200, "\"ok\":true", admin("POST", "/application", "k-all", "{\"appName\":\"hello\",\"action\":\"reload\"}"));
        assertEquals("v2", srv.get("/hello/").body());
        assertEquals(1, get("/listener", "k-list").body().split("\"name\":\"fl\"", -1).length - 1);
        assertReply(400, "Unknown action 'stop'", admin("POST", "/application", "k-all", "{\"appName\":\"hello\",\"action\":\"stop\"}"));
    }

    @Test
    void serverInfoCountsFollowRequests() throws Exception {
        long before = totalRequests(get("/server", "k-list").body());
        srv.get("/hello/");
        srv.get("/hello/");
        HttpResponse<String> r = get("/server", "k-list");
        assertReply(200, "\"name\":\"Test Server\"", r);
        assertEquals(before + 2, totalRequests(r.body()));
    }

    static long totalRequests(String json) {
        Matcher m = Pattern.compile("\"totalRequests\":(\\d+)").matcher(json);
        assertTrue(m.find(), json);
        return Long.parseLong(m.group(1));
    }

    @Test
    void listenersAndSchedules() throws Exception {
        assertReply(200, "\"name\":\"fl\"", get("/listener", "k-list"));
        assertReply(200, "\"functionName\":\"tick\"", get("/schedule", "k-list"));
        assertReply(200, "\"scheduleExpr\"", get("/schedule?appName=hello&functionName=tick", "k-list"));
        assertReply(404, "'hello.nope' not found", get("/schedule?appName=hello&functionName=nope", "k-list"));
    }

    @Test
    void webhookRunsScriptOr503WhenUnset() throws Exception {
        assertReply(200, "\"status\":\"accepted\"", admin("POST", "/webhook", "k-all", "{\"a\":1}"));
        Path out = dir.resolve("hook.out");
        for (int i = 0; i < 100 && !Files.exists(out); i++) Thread.sleep(50);
        assertEquals("{\"a\":1}\napplication/json 7\n", Files.readString(out));
        AussomServer.get().getConfig().getAdminServerConfig().setWebhookScript("");
        assertReply(503, "not configured", admin("POST", "/webhook", "k-all", "{}"));
    }
}
