// Host platform stand-in: file service storing files in a local folder (system property kd.file.root, default <tmp>/kd-files).
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    /** The local file behind a stored path such as "/receipt/2024/a.pdf". */
    public Path resolve(String path) {
        String root = System.getProperty("kd.file.root", Paths.get(System.getProperty("java.io.tmpdir"), "kd-files").toString());
        return Paths.get(root).resolve(path.startsWith("/") ? path.substring(1) : path);
    }

    /** Stores the stream under the path and returns the path. */
    public String upload(String path, InputStream in) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** A missing file gives a stream whose text is "file is not exist", as the callers expect. */
    public InputStream getInputStream(String path) {
        Path file = resolve(path);
        try {
            return Files.exists(file) ? Files.newInputStream(file)
                    : new ByteArrayInputStream("file is not exist".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean _existsNopm(String path) {
        return Files.isRegularFile(resolve(path));
    }
}
