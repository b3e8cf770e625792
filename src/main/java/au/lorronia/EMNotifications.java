/*
 * Creates notification channels from string maps and builds and posts notifications on them;
 * _GetNotificationBuilderV3 creates the channel first and then returns a builder bound to that
 * channel's id.
 */
package au.lorronia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification channels and builders from BuildConfig-style maps: _CHANNEL (id), _NAME,
 * _IMPORTANCE and _DESCRIPTION.
 */
public class EMNotifications {

    /**
     * Key derived from this class's full name, so it cannot clash with keys built from other class
     * names.
     */
    public static final String _FG_NOTIFICATION = EMNotifications.class.getName() + "_FG_NOTIFICATION";

    /**
     * Outer keys are ignored; each inner map becomes one channel.
     */
    public static void _InitNotificationChannels(HashMap<String, HashMap<String, String>> configs, Context context) {
        for (HashMap<String, String> config : configs.values())
            _CreateChannel(config, context);
    }

    /**
     * A null config, as StartAppService passes for a service without foreground data, creates
     * nothing.
     */
    public static void _CreateChannel(Map<String, String> config, Context context) {
        if (config == null)
            return;

        // _IMPORTANCE must parse as an int, or parseInt throws NumberFormatException before any
        // channel is made.
        final NotificationChannel channel = new NotificationChannel(config.get("_CHANNEL"),
                config.get("_NAME"), Integer.parseInt(config.get("_IMPORTANCE")));
        channel.setDescription(config.get("_DESCRIPTION"));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static Notification.Builder _GetNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Unlike _CreateChannel, this needs a non-null config because its _CHANNEL value is read
     * afterwards.
     */
    public static Notification.Builder _GetNotificationBuilderV3(Context context, Map<String, String> config) {
        _CreateChannel(config, context);
        return _GetNotificationBuilder(context, config.get("_CHANNEL"));
    }

    public static void _LaunchNotification(int id, String tag, Context context, Notification notification) {
        // A later call with the same tag and id replaces the notification already shown.
        context.getSystemService(NotificationManager.class).notify(tag, id, notification);
    }
}
