// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** File and resource helpers. */
public class Util {
    /** Text of a classpath resource as UTF-8, or null when missing. */
    public static String loadResource(String path) {
        try (InputStream in = Util.class.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes text to a file, appending or overwriting. */
    public static void write(String file, String text, boolean append) throws IOException {
        Files.writeString(Path.of(file), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Reads a whole file as UTF-8. */
    public static String read(String file) throws IOException { return Files.readString(Path.of(file), StandardCharsets.UTF_8); }
}
