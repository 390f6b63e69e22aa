package com.jalsalix.aussomserver.docs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.aussomserver.Main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -d job: Markdown docs for the classes of one script file.
 */
class MarkdownDocTest {

    @Test
    void docWritesClassesFieldsFunctionsAndTags(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("sample.aus");
        Files.copy(Path.of("src/test/resources/docs/sample.aus"), script);
        Path out = Files.createDirectories(dir.resolve("out"));

        Main.main(new String[] {"-d", "-o", out.toString(), script.toString()});

        String md = Files.readString(out.resolve("sample.aus.md"));
        for (String expected : new String[] {
                "## class Shape", "`@Api(version = \"1.0.0\", tos = \"none\")`", "A shape with a name.",
                "### name\n\nThe shape's name.", "### Shape(string Name = \"plain\")",
                "- @p Name: is the shape's name.", "- @r The area as a double.",
                "## class Square\n\nExtends: Shape", "### scale(int Factor = 2, Unit = \"cm\")\n\n`@Deprecated`"}) {
            assertTrue(md.contains(expected), expected + " missing in:\n" + md);
        }
        assertFalse(md.contains("secret"), "private field listed");
    }

    @Test
    void syntaxErrorNamesFileAndLineAndWritesNoDoc(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("bad.aus");
        Files.writeString(script, "class Bad {\n  public f() {\n    x = 1\n  }\n}\n");

        Exception e = assertThrows(Exception.class, () -> Main.main(new String[] {"-d", script.toString()}));

        assertTrue(e.getMessage().contains("bad.aus:3"), e.getMessage());
        assertFalse(Files.exists(dir.resolve("bad.aus.md")));
    }
}
