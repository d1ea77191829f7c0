/*
 * Applies a saved override file to ConfigManager and keeps that file up to date. At load, the
 * stored JSON is parsed and merged into the current config. Each later update is merged, and the
 * update is written to the same file only if some value changed. Failures in both paths are
 * recorded as TrackedError and never thrown to the caller.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelvera.internal.utilities.DebugLog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("HardcodedFileSeparator")
@TargetApi(Build.VERSION_CODES.KITKAT)
class ConfigManagerHelper {
    private static final String TAG = "ConfigManagerHelper";

    private static final String CONFIG_OVERRIDE_FILE_NAME = "XoneConfiguration";

    /**
     * Does nothing when the file is absent. A parse or conversion failure is recorded and the
     * current values stay, because setValues does not swap on failure.
     */
    public static void loadConfigManagerFromDisk() {
        try {
            DiskManager diskManager = new DiskManager();
            File file = diskManager.getApplicationFile(CONFIG_OVERRIDE_FILE_NAME);
            if (file.exists()) {
                String content = diskManager.readFile(file);
                JSONObject overrides = new JSONObject(content);
                if (ConfigManager.getInstance().updateWithJSON(overrides)) {
                    DebugLog.i(TAG, "Config successfully initialized with saved overrides: " + ConfigManager.getInstance().getValues().toString());
                }
            }
        } catch (JSONException | IOException | ConfigManager.ConfigException e) {
           new TrackedError(e).record();
        }
    }

    /**
     * What gets saved is this JSON as received, not the merged config from toJSON; an update that
     * changes no value leaves the file untouched.
     */
    public static void updateConfig(JSONObject json) {
        try {
            if (ConfigManager.getInstance().updateWithJSON(json)) {
                DiskManager diskManager = new DiskManager();
                File file = diskManager.getApplicationFile(CONFIG_OVERRIDE_FILE_NAME);
                diskManager.writeFile(file, json.toString());
            } else {
                DebugLog.i(TAG, "Config has not changed with latest config update, doing nothing.");
            }
        } catch (JSONException | ConfigManager.ConfigException | IOException e) {
            new TrackedError(e).record();
        }
    }
}
