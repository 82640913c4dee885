/*
 * Reads and writes files at absolute device paths and drives the sysfs key store, where a key is
 * chosen by writing its name to key_name, then written through key_write or read from key_read.
 */
package com.evrebex.setup.welcome;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Test helper: the box's files and its key store, as stubs/device/run gives them. */
final class DeviceFiles {
    static final String KEYS = "/sys/class/aml_keys/aml_keys/";

    private DeviceFiles() {}

    /** Writes a String's or a byte[]'s bytes, making the parent directories. */
    static void write(String path, Object data) throws IOException {
        Files.createDirectories(Paths.get(path).getParent());
        // Anything that is not a byte[] is cast to String, so any other type throws
        // ClassCastException. String bytes use the platform charset.
        Files.write(Paths.get(path), data instanceof byte[] ? (byte[]) data : ((String) data).getBytes());
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    /** Stores a value under a key of the key store. */
    static void key(String name, String value) throws IOException {
        write(KEYS + "key_name", name);
        write(KEYS + "key_write", value);
    }

    /** The key store's value of a key, trimmed. */
    static String key(String name) throws IOException {
        // The key is named before the read, as on the write path. trim drops surrounding
        // whitespace such as a trailing newline.
        write(KEYS + "key_name", name);
        return read(KEYS + "key_read").trim();
    }
}
