/*
 * Boots MainActivity through its full create, start and resume lifecycle under Robolectric and
 * drains the main looper so work posted during start-up runs. It then prints what the started
 * screen set up: the WebView's last loaded URL, the object bound as "Mobile", the requested
 * permissions, each notification channel id and whether the latest dialog is showing. Nothing is
 * asserted, so the run fails only if one of these lookups throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ui.MainActivity;

/**
 * Starts the app as Android would (Robolectric stands in for the device) and prints what it shows.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle, tasks posted during setup would not have run yet, and the printed
        // state could be the one from before them.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView webView = shadowOf((android.webkit.WebView) activity.findViewById(com.quametro.citi.R.id.webView));
        System.out.println("WebView loaded: " + webView.getLastLoadedUrl());
        System.out.println("JavaScript interface: Mobile -> " + webView.getJavascriptInterface("Mobile"));
        System.out.println("Permissions requested: " + String.join(", ",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.getNotificationChannels().forEach(c -> System.out.println("Notification channel: " + c.getId()));
        System.out.println("Loading dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
    }
}
