/*
 * Feeds FCM data messages to NotificationListener.onMessageReceived and checks the result through
 * Robolectric's notification manager shadow and the "UserData" preferences. receive builds each
 * message from key/value pairs and idles the main looper afterwards, so work the listener posts
 * has run before any assertion. Type 1 events are checked to post on the "High" channel, store
 * their assignment id and reach a page whose bridge was already asked for its info, both at once
 * and again after a pause and resume. Type 2 events carry a tap intent that, delivered to a
 * running MainActivity, forwards their id and type to the page.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.quametro.citi.R;

import data.JScriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import ui.MainActivity;

/** Data messages as FCM delivers them, shown and handed on to the page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    private NotificationListener listener;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // create() runs the service's onCreate, so the listener is set up as the system would set
        // it up before any message arrives.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private static SharedPreferences userData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /**
     * Takes keys and values in alternating order, so ("info", x) yields the map {info=x}; an odd
     * count runs past the end of the array on the last key.
     */
    private void receive(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        listener.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the payload of a type 1 event; rate(55) gives TipoEvento 1 with
     * IdAsignacionViajeUsuario 55.
     */
    private static String rate(int id) {
        return "{\"TipoEvento\":1,\"Datos\":{\"IdAsignacionViajeUsuario\":" + id + "}}";
    }

    @Test
    public void nothingIsShownWithoutUserOrForOtherEvents() {
        // This first message arrives before any user is stored, and the next two arrive with a
        // user but with event type 0, so none of the three may leave a notification.
        receive("info", rate(55));
        userData().edit().putString("user", "ana").commit();
        receive("info", "{\"TipoEvento\":0,\"Datos\":{}}");
        // a payload without "info" is wrapped into one
        receive("TipoEvento", "0");
        assertEquals(0, notifications.size());
    }

    @Test
    public void rateIsShownStoredAndSentToTheLoadedPage() {
        userData().edit().putString("user", "ana").commit();
        // The activity is started and the bridge's _LoadAPPInfo called before the message, and the
        // test then expects the listener's script in this WebView.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        ((JScriptInterface) shadowOf(webView).getJavascriptInterface("Mobile"))._LoadAPPInfo();

        receive("info", rate(55));

        // A rate notification uses tag NOTIF-1 and id 1 whatever its assignment id, while the
        // notice test finds its notification under its own Id, NOTIF-57 and 57.
        Notification shown = notifications.getNotification("NOTIF-1", 1);
        assertEquals("¡Has llegado a tu destino!", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("High", shown.getChannelId());
        assertEquals("55", userData().getString("IdAsignacion", null));
        String expected = "javascript:Mobile._GetNotification('{\"id\":55,\"type\":1}')";
        assertEquals(expected, shadowOf(webView).getLastLoadedUrl());

        // back in the foreground, the stored id is sent again
        webView.loadUrl("about:blank");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void noticeIsShownAndItsTapReachesThePage() {
        userData().edit().putString("user", "ana").commit();
        receive("info", "{\"TipoEvento\":2,\"Datos\":{\"Id\":57}}");

        Notification shown = notifications.getNotification("NOTIF-57", 57);
        assertEquals("Nuevo mensaje", shown.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent exposes the Intent wrapped in the PendingIntent, so its target and
        // single-top flag can be checked without a tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        ((JScriptInterface) shadowOf(webView).getJavascriptInterface("Mobile"))._LoadAPPInfo();
        // newIntent hands the tap intent to the already running activity, the way single-top
        // delivery reaches an existing instance.
        controller.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Mobile._GetNotification('{\"id\":57,\"type\":2}')", shadowOf(webView).getLastLoadedUrl());
    }
}
