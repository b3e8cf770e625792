/*
 * Logging front end: every level-named overload funnels into Print, which picks the tag, appends
 * any stack trace and writes one Android log entry; _SendLog logs the same way and then forwards
 * the entry as a JSON map when EMGeneralInfo names a log server.
 */
package au.debug;

import android.util.Log;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMNetJsonRequest;

import java.util.HashMap;

/**
 * Writes to the Android log. _SendLog also posts the entry to the configured log server.
 */
public final class EMDebug {

    /**
     * Tag used by the overloads that take none, and whenever a null tag reaches Print.
     */
    private static final String __TAG = "EMDebug";

    private EMDebug() {
    }

    public static void _A(String tag, String message) {
        Print(Log.ASSERT, tag, null, message);
    }

    public static void _D(String message) {
        Print(Log.DEBUG, __TAG, null, message);
    }

    /**
     * Parts are joined with no separator, so (tag, "a", "b") logs "ab"; a one-argument call binds
     * to _D(String) instead and logs under the default tag.
     */
    public static void _D(String tag, String... messageParts) {
        Print(Log.DEBUG, tag, null, String.join("", messageParts));
    }

    public static void _I(String message) {
        Print(Log.INFO, __TAG, null, message);
    }

    public static void _I(String tag, String message) {
        Print(Log.INFO, tag, null, message);
    }

    public static void _W(String message) {
        Print(Log.WARN, __TAG, null, message);
    }

    public static void _W(String tag, String message) {
        Print(Log.WARN, tag, null, message);
    }

    public static void _W(Throwable error, String message) {
        Print(Log.WARN, __TAG, error, message);
    }

    public static void _E(String tag, String message) {
        Print(Log.ERROR, tag, null, message);
    }

    public static void _E(Throwable error, String message) {
        Print(Log.ERROR, __TAG, error, message);
    }

    public static void _E(String tag, Throwable error) {
        Print(Log.ERROR, tag, error, null);
    }

    public static void _E(String tag, Throwable error, String message) {
        Print(Log.ERROR, tag, error, message);
    }

    /**
     * Logs the entry and, when a log server is configured, posts it as JSON. A server value that
     * does not start with http is taken as a host name reached over https.
     */
    public static void _SendLog(String message, String tag, String type, String uuid, String source, String date) {
        // Type letters E, W and D map to their levels; any other value, null included, logs at
        // INFO.
        final int priority = "E".equals(type) ? Log.ERROR : "W".equals(type) ? Log.WARN : "D".equals(type) ? Log.DEBUG : Log.INFO;
        // The source is appended in parentheses, so message "x" from source "s" logs "x (s)".
        Print(priority, tag, null, message + " (" + source + ")");

        final String server = EMGeneralInfo._LOG_SERVER;
        // With no server configured the entry is only logged locally.
        if (server == null || server.length() == 0)
            return;

        final HashMap<String, Object> entry = new HashMap<>();
        entry.put("message", message);
        entry.put("tag", tag);
        entry.put("type", type);
        entry.put("uuid", uuid);
        entry.put("source", source);
        entry.put("date", date);
        new EMNetJsonRequest<Object, Object>(server.startsWith("http") ? server : "https://" + server)._Build(entry);
    }

    private static void Print(int priority, String tag, Throwable error, String message) {
        // A null message becomes empty text, so _E(tag, error) logs just the stack trace after a
        // leading line feed.
        String text = message == null ? "" : message;
        if (error != null)
            text += "\n" + Log.getStackTraceString(error);
        Log.println(priority, tag == null ? __TAG : tag, text);
    }
}
