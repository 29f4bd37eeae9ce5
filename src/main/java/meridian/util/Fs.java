package meridian.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class Fs {
    /** The file's text; "" when it can't be read. */
    public static String read(File file) {
        try {
            // Reads the whole file into memory and decodes it as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file, an unreadable one and an empty one all give "".
            return "";
        }
    }

    public static String getNameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names starting with a dot whole: ".nomedia" stays ".nomedia", "a.b.png"
        // gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension with its leading dot, e.g. ".png"; "" when there is none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // ".nomedia" has no extension; "a.tar.gz" gives ".gz".
        return dot > 0 ? name.substring(dot) : "";
    }
}
