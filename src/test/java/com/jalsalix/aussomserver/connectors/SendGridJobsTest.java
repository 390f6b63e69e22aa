package com.jalsalix.aussomserver.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalix.aussomserver.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs test data app mailapp (src/test/resources/connectors/mailapp.aus) on a started server,
 * with its SendGrid client pointed at the mail API stand-in (standin.SendGridMailApi).
 */
class SendGridJobsTest {
    // The server runs until the JVM ends and logs after each answer, so JUnit leaves its folder.
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        int port = TestServer.freePort();
        standin.SendGridMailApi.main(new String[] {"" + port, dir.resolve("outbox").toString()});
        System.setProperty("aussomserver.sendgrid.host", "127.0.0.1:" + port);
        TestServer.newProject(dir, TestServer.freePort(), null);
        String src = new String(SendGridJobsTest.class.getResourceAsStream("/connectors/mailapp.aus").readAllBytes(), StandardCharsets.UTF_8);
        TestServer.addApp(dir, "mailapp", src, null);
        server = TestServer.start(dir);
    }

    @Test
    void sendsPersonalizationsAndAttachment() throws Exception {
        assertEquals("202", server.get("/mailapp/full").body());
        List<Path> files;
        try (var s = Files.list(dir.resolve("outbox"))) { files = s.toList(); }
        assertEquals(1, files.size());
        JsonNode m = new ObjectMapper().readTree(files.get(0).toFile());
        assertEquals("sender@example.com", m.at("/from/email").asText());
        assertEquals("Hello", m.at("/subject").asText());
        assertEquals("text/html", m.at("/content/1/type").asText());
        JsonNode p = m.at("/personalizations");
        assertEquals("bob@example.com", p.at("/0/to/1/email").asText());
        assertEquals("cat@example.com", p.at("/0/cc/0/email").asText());
        assertEquals("dan@example.com", p.at("/0/bcc/0/email").asText());
        assertEquals("one", p.at("/0/headers/X-Tag").asText());
        assertEquals("For Ann", p.at("/0/subject").asText());
        assertEquals("eve@example.com", p.at("/1/to/0/email").asText());
        assertEquals("two", p.at("/1/headers/X-Tag").asText());
        JsonNode a = m.at("/attachments/0");
        assertEquals("report.txt", a.at("/filename").asText());
        assertEquals("attachment", a.at("/disposition").asText());
        assertEquals("report body", new String(Base64.getDecoder().decode(a.at("/content").asText()), StandardCharsets.UTF_8));
    }

    @Test
    void mailWithoutRecipientGets400() throws Exception {
        String r = server.get("/mailapp/norecipient").body();
        assertTrue(r.startsWith("400 {\"errors\":[{\"message\":\"The personalizations field is required"), r);
    }
}
