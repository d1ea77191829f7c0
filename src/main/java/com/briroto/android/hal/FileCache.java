/*
 * Stores named files as plain entries in one directory on the device. The directory is chosen at
 * construction, either under the app's private files directory or under an app-specific cache path
 * on external storage. Every read, write, delete and listing resolves the name against that one
 * directory. Failures are logged or swallowed, so callers see null, false or an empty list rather
 * than an exception. Text goes through the byte methods as UTF-8, and the static open helpers
 * return null when the directory is missing.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.os.Environment;

import com.briroto.android.net.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Implementation of file store interface that loads/saves files on-device.
 */
class FileCache implements FileStore {

    /**
     * Create new file store instance.
     *
     * @param  folder      Folder name.
     * @param  use_files   True if files location should be used.
     * @param  create      True to create folder if it does not exist.
     */
    public FileCache(Context context, String folder, boolean use_files, boolean create) {
        // With folder "maps" this yields getBasePath() plus "/maps"; an empty folder uses the base
        // path itself.
        if (use_files) {
            String path = getBasePath(context);
            if (!PhoneUtil.isEmpty(folder)) {
                path += '/' + folder;
            }
            gCacheDir = new File(path);
        } else {
            // This branch does not use getBasePath(); it builds its own path below the external
            // storage root, including the package name.
            File externalDataDir = Environment.getExternalStorageDirectory();
            String path = "/Android/data/" + context.getPackageName() + "/cache/briroto";
            if (!PhoneUtil.isEmpty(folder)) {
                path += '/' + folder;
            }
            gCacheDir = new File(externalDataDir, path);
        }

        if (create) {
            try {
                // The boolean result is not checked, so a directory that could not be made only
                // shows up later through exists() or through failing file operations.
                gCacheDir.mkdirs();
            } catch (Throwable ex) {
                Logger.logThrowable(ex,false);
            }
        }
    }

    /**
     * Open an existing file store instance by folder name.
     * @param  folder      The folder name.
     * @param  use_files   True if files location should be used.
     * @param  create      If the folder is created if it does not exist.
     * @return A file store instance if folder exists or null otherwise.
     */
    public static FileStore openExisting(Context context, String folder, boolean use_files, boolean create) {
        FileCache store;
        try {
            store = new FileCache(context, folder, use_files, create);
            // With create true the directory has just been attempted, so null here means it is
            // still absent after that attempt.
            if (!store.exists()) {
                store = null;
            }
        } catch (Throwable ex) {
            store = null;
        }

        return store;
    }

    /**
     * Open an existing file store instance by folder name.
     * @param  folder      The folder name.
     * @param  use_files   True if files location should be used.
     * @param  create      If the folder is created if it does not exist.
     * @return A file store instance if folder exists or null otherwise.
     */
    public static FileStore openExistingOrNull(Context context, String folder, boolean use_files, boolean create) {
        FileCache store;
        try {
            store = new FileCache(context, folder, use_files, create);
            if (!store.exists()) {
                store = null;
            }
        } catch (Throwable ex) {
            store = null;
        }

        return store;
    }

    /**
     * Gets the base path for file storage for the application.
     */
    public static String getBasePath(Context context) {
        // Always the same fixed subdirectory appended to the app's private files directory.
        return context.getFilesDir().getPath() + "/briroto";
    }

    /**
     * Check if the file cache storage exists.
     *
     * @return  True if file cache storage exists on the device.
     */
    private boolean exists() {
        return (gCacheDir != null && gCacheDir.exists());
    }

    /**
     * Check if a file exists in the file store.
     *
     * @param  name  The file name.
     * @return True if the file exists.
     */
    @Override
    public boolean fileExists(String name) {
        boolean exists = false;
        try {
            // isFile() is false for a directory of that name, so a subfolder never counts as an
            // existing file.
            exists = (new File(gCacheDir, name)).isFile();
        } catch (Throwable ex) {
            //Nothing.
        }

        return exists;
    }

    /**
     * Delete a file from the file store.
     *
     * @param  name  The file name.
     * @return True if the file was deleted.
     */
    @Override
    public boolean deleteFile(String name) {
        boolean removed = false;

        try {
            // delete() returns false both when the file is absent and when removal fails; the two
            // cases are not told apart.
            removed = (new File(gCacheDir, name)).delete();
        } catch (Throwable ex) {
            //Nothing.
        }

        return removed;
    }

    /**
     * Read text from a file in the file store.
     *
     * @param  name  The file name.
     * @return The text contained in the file or null if the file was not read.
     */
    @Override
    public String readText(String name) {
        String text = null;

        try {
            byte[] bytes = readBytes(name);
            if (bytes != null) {
                // Decodes as UTF-8 to match writeText, so text round-trips through writeBytes and
                // readBytes unchanged.
                text = new String(bytes, "UTF-8");
            }
        } catch (Throwable ex) {
            Logger.logThrowable(ex,false);
        }

        return text;
    }

    /**
     * Write text to a file in the file store. If the file exists it will be over-written.
     *
     * @param  name  The file name.
     * @param  text  The text to write to the file.
     * @return True if the contents of the file was over-written.
     */
    @Override
    public boolean writeText(String name, String text) {
        boolean referenced = false;

        try {
            byte[] bytes = text.getBytes("UTF-8");
            // The UTF-8 byte count is passed, not the string length: "é" is one char but two
            // bytes, so size is 2.
            referenced = writeBytes(name, bytes, bytes.length);
        } catch (Throwable ex) {
            Logger.logThrowable(ex,false);
        }

        return referenced;
    }

    /**
     * Read bytes from a file in the file store.
     *
     * @param  name  The file name.
     * @return The bytes contained in the file or null if the file was not read.
     */
    @Override
    public byte[] readBytes(String name) {
        byte[] result = null;
        FileInputStream in = null;
        try {
            File file = new File(gCacheDir, name);
            if (file.isFile()) {
                // The array is sized from the file length at this moment. read() may return fewer
                // bytes per call, so the loop continues until total bytes arrive or the stream
                // reports its end with -1, which leaves any unfilled tail as zeros.
                int total = (int) file.length();
                result = new byte[total];
                in = new FileInputStream(file);
                int offset = 0;
                while (offset < total) {
                    int count = in.read(result, offset, total - offset);
                    if (count >= 0) {
                        offset += count;
                    } else {
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            Logger.logThrowable(ex,false);
            // An exception partway through discards the partly filled array, so the caller gets
            // null.
            result = null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ex) { Logger.logThrowable(ex,false); }
            }
        }

        return result;
    }

    /**
     * Write bytes to a file in the file store. If the file exists it will be over-written.
     *
     * @param  name  The file name.
     * @param  bytes The bytes to write to the file.
     * @param  size  The number of bytes to write.
     * @return True if the contents of the file was over-written.
     */
    @Override
    public boolean writeBytes(String name, byte[] bytes, int size) {
        boolean saved = false;
        FileOutputStream out = null;

        try {
            File file = new File(gCacheDir, name);
            // A file that cannot be created returns false before any stream is opened; the finally
            // block still runs, but out is null.
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    Logger.log(5, "Failed to create file " + file.getAbsolutePath());
                    return false;
                }
            }

            // Opening the stream truncates an existing file, so only the first size bytes remain
            // afterwards; size 3 on a 10-byte array writes bytes 0 to 2.
            out = new FileOutputStream(file);
            out.write(bytes, 0 , size);
            saved = true;
        } catch (Throwable ex) {
            Logger.logThrowable(ex,false);
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ex) { Logger.logThrowable(ex,false); }
            }
        }

        return saved;
    }

    /**
     * List all the files currently in the file store.
     *
     * @return A vector containing the file names contained in the file store.
     */
    @Override
    public VectorArray<String> listFiles() {
        VectorArray<String> files = new VectorArray<String>();

        try {
            // listFiles() returns null when the directory is missing or unreadable, which leaves
            // the result as an empty list; names of subdirectories are included too.
            File[] list = gCacheDir.listFiles();
            if (list != null) {
                for (File file : list) {
                    String name = file.getName();
                    if (!PhoneUtil.isEmpty(name)) {
                        files.add(name);
                    }
                }
            }
        } catch (Throwable ex) {
            //Nothing.
        }
        return files;
    }

    /**
     * Set once by the constructor and used as the parent of every file name the instance methods
     * resolve.
     */
    private File gCacheDir = null;   ///< Physical location for cache storage.
}
