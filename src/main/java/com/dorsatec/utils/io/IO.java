package com.dorsatec.utils.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;

/**
 * Stream and text helpers without checked exceptions; text is UTF-8.
 */
public class IO {

    public static InputStream getResourceAsStream(Class<?> clazz, String name) {
        return clazz.getResourceAsStream(name);
    }

    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The whole stream as text; the stream is closed.
     */
    public static String read(InputStream in) {
        try (InputStream is = in) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream toStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the stream to the file, replacing it; the stream is closed.
     */
    public static void write(InputStream in, File file) {
        try (InputStream is = in) {
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
