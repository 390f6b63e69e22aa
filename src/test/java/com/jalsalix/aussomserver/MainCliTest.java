/*
 * The CLI is checked by calling Main.main in-process, capturing stdout for help, version, key
 * generation and an unknown option. Encryption runs in a child JVM in a temp dir. The test then
 * checks that a Config loaded from the same config.yaml decrypts the printed value back to the
 * plain text.
 */
package com.jalsalix.aussomserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.aussomserver.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's first jobs, run through Main as a user runs them: help, version, key, encrypt and a
 * parse error.
 */
class MainCliTest {

    /** Runs Main.main and returns what it printed to stdout. */
    static String runMain(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, with System.out restored in the finally block even if main throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpAndNoOptionPrintTheOptions() throws Exception {
        // Covers both -h and an empty argument list.
        for (String[] args : new String[][] {{"-h"}, {}}) {
            String out = runMain(args);
            assertTrue(out.contains("usage: aserver [options]"), out);
            assertTrue(out.contains("--encrypt <arg>") && out.contains("--start"), out);
        }
    }

    @Test
    void versionPrintsVersionAndInfo() throws Exception {
        String out = runMain("-v");
        assertTrue(out.startsWith("AussomServer Version " + AussomServer.getVersion() + "\n"), out);
        assertTrue(out.contains("Apache License, Version 2.0"), out);
    }

    @Test
    void genKeyPrintsANewKeyEachRun() throws Exception {
        // Captures the key token after "Key: "; two runs must print different keys.
        Pattern key = Pattern.compile("Key: (\\S+)");
        Matcher first = key.matcher(runMain("-k"));
        Matcher second = key.matcher(runMain("-k"));
        assertTrue(first.find() && second.find());
        assertNotEquals(first.group(1), second.group(1));
    }

    @Test
    void encryptGivesTextThatConfigDecrypts(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("config.yaml");
        // The key in this file is the one both encrypt and Config.load use, so the round trip
        // works only if both read it.
        Files.writeString(cfg, "key: test-key-123\nenv: local\nlocal:\n  server:\n    logDir: " + dir.resolve("logs") + "\n");
        Path apps = Files.createDirectories(dir.resolve("apps"));
        Files.writeString(apps.resolve("applications.yaml"), "applications: []\n");

        // With -cf, Main.encrypt leaves the app dir to its default ./apps, so run it in dir.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "-e", "s3cret text", "-cf", "config.yaml")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Stderr is merged into this stream, so an error shows up in the assertion message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("Encrypted value: (\\S+)").matcher(out);
        assertTrue(m.find(), out);

        Config c = new Config(cfg.toString(), apps.toString());
        // Config reads the key from the file at load.
        c.load();
        assertEquals("s3cret text", c.decrypt(m.group(1)));
    }

    @Test
    void unknownOptionPrintsParseException() throws Exception {
        assertTrue(runMain("--no-such-option").startsWith("CLI parse exception:"));
    }
}
