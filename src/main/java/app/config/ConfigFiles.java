package app.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import app.log.TagLogger;

/**
 * Files on the device's storage: switches for developers (a switch is on while a file of its name
 * exists in STORAGE) and the reading of whole files.
 */
public final class ConfigFiles {

    public enum ReadResult {
        SUCCESS,
        FILE_NOT_FOUND,
        READ_ERROR
    }

    private static final TagLogger log = new TagLogger("ConfigFiles");

    private static final String STORAGE = "/sdcard";

    private ConfigFiles() {
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean getBoolean(String key) {
        return exists(new File(STORAGE, key).getPath());
    }

    /**
     * Null when the file cannot be read.
     */
    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            log.error("readBytes", file, e);
            return null;
        }
    }

    /**
     * Appends the file's lines, without their line ends, to lines.
     */
    public static ReadResult readLines(File file, List lines) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return ReadResult.SUCCESS;
        } catch (FileNotFoundException e) {
            return ReadResult.FILE_NOT_FOUND;
        } catch (IOException e) {
            log.error("readLines", file, e);
            return ReadResult.READ_ERROR;
        }
    }
}
