/*
 * Reads a whole file into a string in the given charset; any IOException from reading passes to
 * the caller.
 */
package widget;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public abstract class FileIo {
    /** The file's whole text. */
    public static String read(File file, Charset charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }
}
