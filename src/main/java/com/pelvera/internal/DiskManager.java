/*
 * Reads and writes whole text files as UTF-8, and builds File paths under the service's files
 * directory or under a named subdirectory of its cache directory. Each path is resolved from
 * XoneService.getInstance() at call time, so a service instance must exist. Cache file names
 * include a random UUID. Cache subdirectories are not created here; writeFile makes the parent
 * directory when a file is first written.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
class DiskManager {
    public String readFile(File file) throws IOException {
        try (FileInputStream stream = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();

            // Each line gets "\n" appended, so "a\r\nb" comes back as "a\nb\n". Line endings
            // become "\n", a final newline is always added, and an empty file yields an empty
            // string.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line).append("\n");
            }

            return builder.toString();
        }
    }

    public void writeFile(File file, String content) throws IOException {
        // Only the immediate parent is created, because this is mkdir and not mkdirs. If that
        // parent's own parent is also missing, mkdir fails and FileNotFoundException is thrown.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdir()) {
            throw new FileNotFoundException("Unable to create directory: " + file.getParentFile());
        }

        // Opening the stream truncates any existing file, so the content replaces it rather than
        // being appended.
        try (FileOutputStream stream = new FileOutputStream(file);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8))) {
            writer.write(content);
        }
    }

    public boolean deleteFile(File file) {
        return file.delete();
    }

    public File getApplicationFile(String name) {
        return new File(XoneService.getInstance().getFilesDir(), name);
    }

    public File createCacheFile(String subCacheDir, String prefix, String extension) {
        if (prefix == null) {
            prefix = "";
        }

        if (extension == null) {
            extension = ".xcc";
        }

        // With prefix "log_" and extension "txt", the name is "log_" plus a random UUID plus
        // ".txt", inside the given cache subdirectory.
        return this.getCacheFile(subCacheDir, prefix + UUID.randomUUID().toString() + "." + extension);
    }

    public File getCacheFile(String subCacheDir, String fileName) {
        File cacheDirectory = this.getCacheDir(subCacheDir);
        return new File(cacheDirectory, fileName);
    }

    public List<File> getCacheFiles(String subCacheDir) {
        List<File> files = new ArrayList<>();
        File directory = this.getCacheDir(subCacheDir);
        // A missing subdirectory yields an empty list. Files come in listFiles order and are not
        // sorted.
        if (directory.exists()) {
            Collections.addAll(files, directory.listFiles());
        }

        return files;
    }

    private File getCacheDir(String subCacheDir) {
        return new File(XoneService.getInstance().getCacheDir(), subCacheDir);
    }
}
