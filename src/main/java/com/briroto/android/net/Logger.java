package com.briroto.android.net;

import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.hal.FileStore;
import com.briroto.android.hal.Lock;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.StackTraces;
import com.briroto.android.hal.VectorArray;

/**
 * Handles logging out to a file and ultimately uploads to server
 */
public class Logger
{
    /**
     * Higher numbers are more severe; a message is emitted when its level is at or above the
     * threshold, and NONE suppresses everything.
     */
    public static final int DEBUG = 2;
    public static final int ERROR = 5;
    public static final int FATAL = 6;
    public static final int INFO  = 1;
    public static final int NONE  = 7;
    public static final int TRACE = 3;
    public static final int WARN  = 4;

    public static final boolean RELEASE = true;

    /**
     * The low 16 bits carry the level and FLAG_FORCE sits above them, so log() can receive both in
     * one int.
     */
    public static final int LEVEL_MASK = 0x0000ffff;
    public static final int FLAG_FORCE = 0x00010000;
    /**
     * Indexed by level, so every level below NONE must have an entry here.
     */
    public static final char[] LEVEL_CHARS = { 'A', 'I', 'D', 'N', 'W', 'E', 'C' };

    public static void init(PlatformContext platformContext) {
        // Block while we're init'ing the logs as we are dealing
        // with static data that shouldn't be
        // dirtied across threads
        s_lock.block();

        // Wrapped the info gather in an exception block
        try {
            // Only init the static values if we don't have a context,
            // which will be set in the following line
            if (null == s_context) {
                // Setup static values
                Diagnostics.hostContext = platformContext;
                s_context = platformContext;
                s_writing = false;
                s_uploading = false;
                s_logHeader = null;
                // Logging stays off until addSession or configure supplies levels.
                s_displayLevel = NONE;
                Logger.s_logLevel = NONE;
                s_serverUrl = AppConstants.getUploadUrl();
            }
        } catch (Exception e) {
            // Just ignore this error
        }

        // Release the lock
        s_lock.release();
    }

    public static void addSession(Session session) {
        // Block while we're adding this in as we are dealing
        // with static data that shouldn't be
        // dirtied across threads
        s_lock.block();

        try {
            // If this is the first session then we need to setup
            // static values for logging
            boolean firstSession = false;
            if (null == s_sessions) {
                // Remember for later
                firstSession = true;

                // Build new list
                s_sessions = new VectorArray<Session>();
            }

            // Add the session
            s_sessions.addElement(session);

            // If we added the first session then
            // pull off any settings for logging now
            if (firstSession) {
                // Pull off settings store
                SettingsStore store = session.getSettings();

                // Set log levels based on those requested
                if (!s_levelLocked) {
                    s_displayLevel = (int) store.getDebugLogLevel();
                    s_logLevel = (int) store.getFileLogLevel();
                }

                // Set url to the value for the session
                s_serverUrl = store.getLogUrl();

                // Set the device id from the settings
                Diagnostics.deviceId = store.getDeviceId();

                // Generate the header information
                s_logHeader = Diagnostics.buildPlatformReport(s_sessions);

                // And also flag to upload any outstanding error logs
                scheduleUpload();
            }
        } catch (Exception e) {
            // Don't let exceptions here crash
        }

        // Release the lock
        s_lock.release();
    }

    public static void removeSession(Session session) {
        // Block while we're removing session as we're dealing
        // with static data that could be in use elsewhere
        s_lock.block();

        try {
            // Remove it
            s_sessions.removeElement(session);
        } catch (Exception e) {
            // Just ignore exceptions
        }

        // Release the lock
        s_lock.release();
    }

    public static void configure(int level, int displayLevel, String url) {
        // See if logs aren't locked down
        if (!s_levelLocked) {
            // Based on if they passed valid values, set the log levels
            if ((level != 0) && (s_logLevel != level)) {
                // Store as the new log level
                s_logLevel = level;

                // Build the platform portion of the header using the specified log level
                s_logHeader = Diagnostics.buildPlatformReport(s_sessions);

                // Our log file should now be rebuilt using this log level so null it out
                // to force things to occur with this new log setting
                s_lock.block();
                try {
                    s_logFile = null;
                } catch (Exception e) {
                    // Ignore exceptions to prevent crashing
                }
                s_lock.release();
            }

            if (displayLevel != 0) {
                s_displayLevel = displayLevel;
            }
        }

        // Update the url as needed
        if (!PhoneUtil.isEmpty(url)) {
            s_serverUrl = url;
        }
    }

    public static void setLevels(int logLevel, int displayLevel) {
        // Store desired levels
        s_logLevel = logLevel;
        s_displayLevel = displayLevel;

        // Lock them in
        s_levelLocked = true;
    }

    public static void setDisplayLevel(int level) { s_displayLevel = level; s_levelLocked = true; }
    public static int getDisplayLevel() { return s_displayLevel;  }

    public static void setLogLevel(int level) { s_logLevel = level; s_levelLocked = true; }
    public static int getLogLevel() { return s_logLevel; }

    /**
     * The more verbose of the two thresholds, i.e. the lowest level that produces any output.
     */
    public static int getLevel() { return (s_logLevel < s_displayLevel) ? s_logLevel : s_displayLevel; }

    public static String getLogFile(long now) {
        // Block while writing as this could be called from multiple threads
        s_lock.block();

        try {
            // Create file
            if (null == s_logFile) {
                // Open log file
                openLogFile(now);

                // Build report
                String report = Diagnostics.buildReport(s_logName, now, s_logHeader, null);
                // The header is written without appending, so an existing file of the same name is
                // overwritten.
                StackTraces.writeFile(s_context.getContext(), s_logFile, report, false);

                // Write delimeter
                String delimeter = "\n\n-----------------------------------------------------------------------\n";
                StackTraces.writeFile(s_context.getContext(), s_logFile, PhoneUtil.literal(delimeter), true);
            }
        } catch (Exception e) {
            // Protect from crashing here as we really don't want app dying
        }

        // Release lock
        s_lock.release();

        // Return log file
        return s_logFile;
    }

    public static void logPacket(String packet) {
        // Make sure we have a packet
        if (packet != null) {
            // Can we log or display it?
            boolean display = (WARN >= s_displayLevel);
            // Packets count as WARN, so they appear whenever the threshold is WARN or lower.
            boolean log = (WARN >= s_logLevel);
            if (display || log) {
                // Add markers
                writeLines(WARN, display, log, PhoneUtil.literal("vvvvvvvv Packet (Size: ") + PhoneUtil.toString(packet.length()) + PhoneUtil.literal(") vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv"), false);

                // Print the raw packet
                writeLines(WARN, display, log, packet, false);

                // Add closing markers
                writeLines(WARN, display, log, PhoneUtil.literal("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^"), false);
            }
        }
    }

    public static void logLocation(LocationFix fix) {
        boolean display = (WARN >= s_displayLevel);
        boolean log = (WARN >= s_logLevel);
        if (display || log) { writeLines(WARN, display, log, formatLocation(fix), false); }
    }

    public static String formatLocation(LocationFix fix) {
        StringBuilder buffer = new StringBuilder(80);
        buffer.append("\n[Location] ts:");
        buffer.append(fix.getTime());
        buffer.append(" lat:");
        buffer.append(fix.getLatitude());
        buffer.append(" lng:");
        buffer.append(fix.getLongitude());
        buffer.append(" sp:");
        buffer.append(fix.getSpeed());
        buffer.append(" hd:");
        buffer.append(fix.getBearing());
        buffer.append(" alt:");
        // The alt and hac labels print the heading and vertical error values as the code gets
        // them.
        buffer.append(fix.getHeadingError());
        buffer.append(" hac:");
        buffer.append(fix.getVerticalError());
        return buffer.toString();
    }

    /**
     * Writes an exception log caused by an assertion
     *
     * @param exception short name for the exception
     * @param reason short description for why the exception occurred
     */
    public static void assertCondition(String exception, String reason) {
        // Replace any null attributes with a default value
        String unknown = PhoneUtil.literal("???");
        if (exception == null) {
            exception = unknown;
        }
        if (reason == null) {
            reason = unknown;
        }

        // Build description of the exception
        StringBuilder buff = new StringBuilder(4096);
        buff.append("\nException type:    AssertCondition");
        buff.append("\nException name:    ");
        buff.append(exception);
        buff.append("\nReason:            ");
        buff.append(reason);

        // Add in call stack
        StackTraces.appendCallStack(buff);

        // Append last values that caused exception
        StackTraces.appendLastValues(buff);

        // Finally write entry
        Logger.writeEntry(buff.toString(), PhoneUtil.literal("err"), false);
    }

    /**
     * Logs an error entry without a specific throwable
     */
    public static void dumpError(boolean wrap) {
        // Log with a null throwable
        Logger.logThrowable(null, false);
    }

    public static void logThrowable(Throwable e, boolean writeToFile) {
        StringBuilder message = new StringBuilder(4096);
        StackTraces.appendThrowable(e, message);
        String packet = message.toString();
        Logger.logSeparated(packet, writeToFile);
        // Written as its own err file, so upload sends it with the error batch.
        if (writeToFile && (null != packet)) {
            Logger.writeEntry(packet, PhoneUtil.literal("err"), false);
        }
    }

    public static void logSeparated(String packet, boolean wrap) {
        // Make sure we have a packet
        if (packet != null) {
            // Can we log or display it?
            boolean display = (TRACE >= s_displayLevel);
            // Separated blocks show only at TRACE or lower thresholds.
            boolean log = (TRACE >= s_logLevel);
            if (display || log) {
                // Add markers
                writeLines(TRACE, display, log, PhoneUtil.literal("#######################################################################"), true);

                // Print the raw packet
                writeLines(TRACE, display, log, packet, true);

                // Add closing markers
                writeLines(TRACE, display, log, PhoneUtil.literal("#######################################################################"), true);
            }
        }
    }

    public static void log(int logLevel, String message) {
        // Extract force flag and level
        boolean isForced = (0 != (logLevel & FLAG_FORCE));
        logLevel &= LEVEL_MASK;

        // Make sure it's a valid entry
        if (logLevel < NONE) {
            // Can we log or display it?
            boolean display = isForced | (logLevel >= s_displayLevel);
            boolean log = (logLevel >= s_logLevel);
            if (display || log) {
                writeLines(logLevel, display, log, message, false);
            }
        }
    }

    private static void writeLines(int logLevel, boolean display, boolean log, String message, boolean wrap) {
        // See if we are currently writing (avoid reentrancy caused by error in file I/O)
        if (!s_writing) {
            // Prevent recursion
            s_writing = true;

            // Block unless/until we get control
            s_lock.block();

            try {
                // Get current time/stamp
                long now = Clock.getTime();

                // Split into individual lines
                VectorArray<String> lines = PhoneUtil.split(message, "\n");

                // Write out each line of the entry
                int c = lines.length();
                for (int i=0; i<c; ++i) {
                    // See if this line is empty
                    String line = lines.elementAt(i);
                    // Empty lines, including those from consecutive newlines, are skipped.
                    if (!PhoneUtil.isEmpty(line)) {
                        // Continue to build message
                        StringBuilder entry = new StringBuilder(256);
                        entry.append('[');
                        entry.append(DeviceUtil.getThreadId());
                        entry.append("][");
                        entry.append(LEVEL_CHARS[logLevel]);
                        entry.append("] ");
                        entry.append(line);

                        // Write to log file
                        if (log) {
                            // Only when a context is set
                            if (null != s_context) {
                                writeLine(now, entry.toString());
                            }
                        }

                        // Write to stderr
                        if (display) {
                            StackTraces.printLine(wrap, entry.toString());
                        }
                    }
                }
            } catch (Exception e) {
                // Protect from crashing here as we really don't want app dying
            }

            // Release lock
            s_lock.release();

            // Not writing any longer
            s_writing = false;
        }
    }

    public static void writeLine(long now, String packet) {
        try {
            // Create file
            if (null == s_logFile) {
                // Build report which also creates the log file
                getLogFile(now);
            }

            // Build log line
            StringBuilder line = new StringBuilder(256);
            line.append('[');
            line.append(DeviceUtil.formatTimestamp(now));
            line.append("] ");
            line.append(packet);
            line.append('\n');
            StackTraces.writeFile(s_context.getContext(), s_logFile, line.toString(), true);
        } catch (Exception e) {
            // Protect from crashing here as we really don't want app dying
        }
    }

    private static void openLogFile(long now) {
        s_logName = Diagnostics.buildSessionId(s_context, now, true);
        // The log file path is derived from a fresh session id, so each reopen makes a new file.
        s_logFile = buildLogPath(s_logName, PhoneUtil.literal("log"));
    }

    public static String buildLogPath(String name, String extension) {
        // Open buffer to build file name
        StringBuilder filename = new StringBuilder(1024);

        // Start with app's cache dir
        StackTraces.appendCacheDir(s_context.getContext(), filename);
        filename.append('/');

        // Add in base name
        filename.append(PhoneUtil.substring(name, 0, 247));

        // Make sure we have the extension
        if (!PhoneUtil.isEmpty(extension)) {
            filename.append('.');
            filename.append(PhoneUtil.substring(extension, 0, 3));
        }

        // Return filename
        return filename.toString();
    }

    public static void writeEntry(String message, String extension, boolean addFooter) {
        // Get current timestamp
        long now = Clock.getTime();

        // Build name
        String name = Diagnostics.buildSessionId(s_context, now, true);

        // Rebuild the header if requested
        if (addFooter) {
            s_logHeader = Diagnostics.buildPlatformReport(s_sessions);
        }

        // Build the report and write it to its own file
        String report = Diagnostics.buildReport(name, now, s_logHeader, message);
        // Each entry gets its own file, separate from the running log.
        StackTraces.writeFile(s_context.getContext(), buildLogPath(name, extension), report, false);

        // Save sessions and start over with a new log file
        if (addFooter) {
            // Write out session stores
            saveSessions();

            // Close old file and upload
            s_logFile = null;
            uploadLogs();
        }
    }

    public static void clearLogFile() {
        // Close the log file and upload
        s_logFile = null;
        uploadLogs();
    }

    public static void scheduleUpload() {
        StackTraces.runInBackground(new LogUploadTask());
    }

    public static void uploadLogs() {
        try {
            // Lock
            s_lock.block();

            // Exit if uploading in progress
            if (s_uploading) {
                // Don't blow up that it didn't work, just don't do it
                // multiple times at once
                s_lock.release();
                return;
            }

            // Flag as uploading
            s_uploading = true;

            // Unlock
            s_lock.release();

            // Open the store holding the log files
            FileStore store = StackTraces.openFileStore(s_context.getContext());

            // Push errors first and the log files
            VectorArray<String> names = store.listFiles();
            // Pass 0 sends .err files, pass 1 sends .log files, so errors always go first.
            for (int type = 0; type<2; ++type) {
                // Run through names marked with type
                int c = names.length();
                for (int i=0; i<c; ++i) {
                    // Pull off name and see if it should be uploaded
                    String name = names.elementAt(i);
                    boolean good = (0 == type) ? name.endsWith(".err") : (1 == type)
                            ? name.endsWith(".log") && (PhoneUtil.isEmpty(s_logFile) || !s_logFile.endsWith(name))
                            : false;
                    if (good) {
                        // Status
                        log(DEBUG, "LogUpload - Starting " + name);

                        StringBuilder url = new StringBuilder(1024);

                        // Build url including type of log
                        url.append(s_serverUrl);
                        url.append("?type=");
                        url.append(DeviceUtil.getPlatformName());
                        url.append('_');
                        url.append(AppConstants.BUILD_TAG);
                        url.append('_');
                        url.append((0 == type) ? "error" : "log");
                        url.append("&name=");
                        url.append(PhoneUtil.urlEncode(name));

                        // Try and do the transfer
                        int status = StackTraces.uploadFile(s_context.getContext(), url.toString(), name);
                        // Only status 200 deletes the file; anything else keeps it for the next
                        // upload.
                        if (200 == status) {
                            // Deleted file?
                            if (store.deleteFile(name)) {
                                // Status
                                log(DEBUG, "LogUpload - Finished " + name);
                            } else {
                                log(DEBUG, "LogUpload - Failed to delete " + name);
                            }
                        } else {
                            // Log failure if we couldn't send off
                            StringBuilder buff = new StringBuilder(1024);
                            buff.append("LogUpload - Failed [");
                            buff.append(status);
                            buff.append("] to upload ");
                            buff.append(name);
                            log(ERROR, buff.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Dump error
            Logger.dumpError(true);
        }

        // Clear the uploading flag
        s_lock.block();
        s_uploading = false;
        s_lock.release();
    }

    private static void saveSessions() {
        try {
            // Write out session stores
            if (null != s_sessions) {
                int count = s_sessions.size();
                for (int i=0; i<count; ++i) {
                    // Only needed for active sessions
                    Session session = s_sessions.elementAt(i);
                    // Only sessions both started and active are saved.
                    if (session.isStarted() && session.isActive()) {
                        session.getSettings().save();
                        session.getMembers().save();
                    }
                }
            }
        } catch (Exception e) {
            // Don't let an exception here kill the entire upload thread
        }
    }

    private static boolean s_levelLocked = false;
    private static Lock s_lock = PlatformFactory.createLock();
    private static PlatformContext s_context;
    private static String s_logHeader;
    private static String s_logName;
    private static String s_logFile;
    private static String s_serverUrl;
    private static VectorArray<Session> s_sessions;
    private static boolean s_writing;
    private static boolean s_uploading;
    private static int s_displayLevel = NONE;
    private static int s_logLevel = NONE;
}
