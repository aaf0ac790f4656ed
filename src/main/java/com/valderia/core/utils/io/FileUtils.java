package com.valderia.core.utils.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File reading and removal.
 */
public final class FileUtils {

    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Deletes a file; a folder is emptied of everything in it and itself kept.
     */
    public static void deleteFile(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            new File(path).delete();
            return;
        }
        for (File child : children) {
            deleteFile(child.getPath());
            child.delete();
        }
    }
}
