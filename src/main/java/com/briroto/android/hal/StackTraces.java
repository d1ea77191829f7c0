package com.briroto.android.hal;

import android.content.Context;
import android.util.Log;

import com.briroto.android.net.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Platform side of the kit's diagnostics: stack traces, the log folder and its files, and the
 * console.
 */
public class StackTraces
{
    /**
     * Folder, under the kit's files folder, that holds the log and error files.
     */
    private static final String LOG_FOLDER = "logs";

    private static final String TAG = "Briroto";

    /**
     * Logcat cuts lines longer than about 4000 characters; wrapped output is split below that.
     */
    private static final int CONSOLE_CHUNK = 1000;

    /**
     * The call site captured last, appended to assertion reports.
     */
    private static volatile Throwable s_lastCapture = null;

    /**
     * Remembers a throwable, or the calling thread's current stack when none is given, as the
     * last values for the next assertion report.
     */
    public static void capture(Throwable t)
    {
        s_lastCapture = (null != t) ? t : new Throwable("capture on thread " + Thread.currentThread().getName());
    }

    public static void appendLastValues(StringBuilder builder)
    {
        Throwable last = s_lastCapture;
        if (null != last)
        {
            builder.append("\nLast captured:");
            appendStackTrace(last, builder);
        }
    }

    /**
     * Appends the calling thread's stack, without this method's own frame.
     */
    public static void appendCallStack(StringBuilder builder)
    {
        builder.append("\nCall stack:");
        StackTraceElement[] frames = new Throwable().getStackTrace();
        for (int i = 1; i < frames.length; ++i)
        {
            builder.append("\n    at ");
            builder.append(frames[i]);
        }
    }

    /**
     * Appends the throwable with its causes; a null throwable appends the current call stack.
     */
    public static void appendThrowable(Throwable t, StringBuilder builder)
    {
        if (null == t)
        {
            builder.append("\nException type:    (none)");
            appendCallStack(builder);
        }
        else
        {
            builder.append("\nException type:    ");
            builder.append(t.getClass().getName());
            appendStackTrace(t, builder);
        }
    }

    public static void appendStackTrace(Throwable t, StringBuilder builder)
    {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        builder.append('\n');
        builder.append(writer.toString());
    }

    /**
     * Logs the stack of every live thread.
     */
    public static void dump(Object owner)
    {
        StringBuilder builder = new StringBuilder(8192);
        builder.append("Stack traces for ");
        builder.append(owner);
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
        {
            builder.append("\n\nThread ");
            builder.append(entry.getKey().getName());
            builder.append(" (");
            builder.append(entry.getKey().getState());
            builder.append(")");
            for (StackTraceElement frame : entry.getValue())
            {
                builder.append("\n    at ");
                builder.append(frame);
            }
        }
        Logger.logSeparated(builder.toString(), true);
    }

    /**
     * Appends the host application's package and version to a report.
     */
    public static void appendTo(Context context, StringBuilder builder)
    {
        builder.append("\nApp Package:       ");
        builder.append(DeviceUtil.getAppPackageName(context));
        builder.append("\nApp Version:       ");
        builder.append(DeviceUtil.getAppVersion(context));
        Runtime runtime = Runtime.getRuntime();
        builder.append("\nMemory Free/Total: ");
        builder.append(runtime.freeMemory());
        builder.append('/');
        builder.append(runtime.totalMemory());
    }

    /**
     * Appends the path of the log folder, creating it when missing.
     */
    public static void appendCacheDir(Context context, StringBuilder builder)
    {
        File folder = new File(FileCache.getBasePath(context), LOG_FOLDER);
        folder.mkdirs();
        builder.append(folder.getPath());
    }

    /**
     * The log folder as a file store.
     */
    public static FileStore openFileStore(Context context)
    {
        return new FileCache(context, LOG_FOLDER, true, true);
    }

    /**
     * Writes or appends text to a file given by its full path.
     */
    public static boolean writeFile(Context context, String path, String text, boolean append)
    {
        boolean result = false;
        OutputStream stream = null;
        try
        {
            stream = new FileOutputStream(path, append);
            stream.write(text.getBytes("UTF-8"));
            result = true;
        }
        catch (Throwable t)
        {
            Log.w(TAG, "writeFile " + path + ": " + t);
        }
        finally
        {
            if (null != stream)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
        return result;
    }

    /**
     * Posts a file of the log folder to the URL.
     *
     * @return  the HTTP status, or 0 when the file can't be read or the request fails.
     */
    public static int uploadFile(Context context, String url, String name)
    {
        byte[] bytes = openFileStore(context).readBytes(name);
        if (null == bytes)
        {
            return 0;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            return connection.getResponseCode();
        }
        catch (Throwable t)
        {
            Log.w(TAG, "uploadFile " + name + ": " + t);
            return 0;
        }
        finally
        {
            if (null != connection)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes a line to the console; a wrapped line goes out in pieces logcat keeps whole.
     */
    public static void printLine(boolean wrap, String line)
    {
        if (!wrap || (line.length() <= CONSOLE_CHUNK))
        {
            Log.i(TAG, line);
            return;
        }
        for (int start = 0; start < line.length(); start += CONSOLE_CHUNK)
        {
            Log.i(TAG, line.substring(start, Math.min(line.length(), start + CONSOLE_CHUNK)));
        }
    }

    public static void runInBackground(Runnable task)
    {
        PlatformFactory.newLowPriorityThread(task).start();
    }

    /**
     * The given context, or the running service when none is given (may be null).
     */
    public static Context resolveContext(Context context)
    {
        return (null != context) ? context : BrirotoService.instance;
    }
}
