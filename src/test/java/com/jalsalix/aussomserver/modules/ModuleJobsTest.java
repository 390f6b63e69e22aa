package com.jalsalix.aussomserver.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalix.aussomserver.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs test data app modapp (src/test/resources/modules/modapp.aus) on a started server; each
 * handler calls one script module.
 */
class ModuleJobsTest {
    // The server runs until the JVM ends and logs after each answer, so JUnit leaves its folder.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path dir;
    static TestServer server;
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        TestServer.newProject(dir, TestServer.freePort(), null);
        TestServer.addApp(dir, "modapp", read("modapp.aus"), null);
        data = Files.createDirectories(dir.resolve("apps/modapp/app_data"));
        Files.writeString(data.resolve("data.txt"), "hello world");
        Files.writeString(dir.resolve("apps/modapp/props.yaml"), "local:\n  greeting: hi\nprod:\n  greeting: no\n");
        Files.writeString(data.resolve("notes.txt"), "Lucene indexes plain text files.");
        Files.writeString(data.resolve("guide.md"), "# Guide\n**Lucene** also reads [markdown](x.md).");
        Files.writeString(data.resolve("extra.txt"), "Nothing to see.");
        server = TestServer.start(dir);
    }

    static String read(String name) throws Exception {
        return new String(ModuleJobsTest.class.getResourceAsStream("/modules/" + name).readAllBytes(), StandardCharsets.UTF_8);
    }

    static String get(String path) throws Exception {
        var r = server.get("/modapp/" + path);
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    static String hex(String latin1) {
        return HexFormat.of().formatHex(latin1.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void cachePutGetInvalidate() throws Exception {
        assertEquals("v1,true", get("cachejob"));
    }

    @Test
    void apiUnpacksBodyAndQueryParams() throws Exception {
        var r = server.post("/modapp/pet", "{\"name\": \"rex\", \"age\": \"3\"}", "application/json");
        assertEquals("rex,4", r.body());
        assertEquals("cat,6", get("find?kind=cat&limit=5"));
    }

    @Test
    void propertiesEncryptLoadAndGet() throws Exception {
        assertEquals("local,true,secret,hi", get("propsjob"));
    }

    @Test
    void codecHashesMatchJava() throws Exception {
        JsonNode r = new ObjectMapper().readTree(get("codecjob"));
        byte[] in = "hello world".getBytes(StandardCharsets.UTF_8);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in));
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(in));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hmac = HexFormat.of().formatHex(mac.doFinal(in));
        for (String k : new String[] {"sha256", "sha256File", "digest"}) assertEquals(sha, hex(r.get(k).asText()), k);
        for (String k : new String[] {"md5", "md5File", "digestFile"}) assertEquals(md5, hex(r.get(k).asText()), k);
        for (String k : new String[] {"hmacSha256", "hmac"}) assertEquals(hmac, hex(r.get(k).asText()), k);
    }

    @Test
    void fileStreamWritesReadsAndRefusesEscape() throws Exception {
        String[] r = get("filejob").split("\\|");
        assertEquals("line one\nline two", r[0]);
        assertEquals("true", r[1]);
        assertEquals("true", r[2]);
        assertEquals("16", r[3]);
        assertFalse(r[4].equals("opened") || r[4].isEmpty(), r[4]);
        assertFalse(Files.exists(dir.resolve("apps/escape.txt")));
        assertEquals("line one\nline two", Files.readString(data.resolve("out.txt")));
    }

    @Test
    void yamlParseAndDump() throws Exception {
        String[] r = get("yamljob").split("\\|");
        assertEquals("1,y", r[0]);
        assertEquals("a: 1\nb:\n- x\n- y\n", r[1]);
        assertEquals("2", r[2]);
        assertEquals("a: 1\n---\nb: 2\n", r[3]);
        assertEquals("x", r[4]);
        assertEquals(r[1], Files.readString(data.resolve("out.yaml")));
    }

    @Test
    void luceneMemoryAndFileIndex() throws Exception {
        String one = "3,1,1,Guide Lucene also reads markdown.;";
        assertEquals(one + one, get("lucenejob?dir=" + data));
        assertTrue(Files.isDirectory(data.resolve("idx")));
    }

    @Test
    void listenerRegisterStartsAndUnregisterStops() throws Exception {
        assertEquals("ok", get("listenstart"));
        String s = "";
        for (int i = 0; i < 50 && !s.equals("1,true,0"); i++, Thread.sleep(100)) s = get("listenstate");
        assertEquals("1,true,0", s);
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith("modapp-modlis")));
        assertEquals("1,false,1", get("listenstop"));
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith("modapp-modlis")));
    }

    @Test
    void loadJarRefusedByDefault() throws Exception {
        assertTrue(get("jarjob").contains("'aussom.app.loadjar' is false"));
    }
}
