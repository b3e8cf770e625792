/*
 * Starts MainActivity under Robolectric and exercises it through its WebView clients, the
 * JScriptInterface bound as "Mobile", the activity lifecycle and the "UserData" preferences.
 * Before each test setUp starts a MockWebServer and points the app config's log_server at it, and
 * each test calls launch first to build the activity and fetch the bridge. Scripts the activity
 * sends to the page are observed through lastScript, which idles the main looper and reads the
 * last URL loaded into the WebView. The tests cover start-up state, load errors and the warn
 * dialog, the session bridge, navigation helpers, keyboard height, back handling, file upload and
 * console logging.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.TextView;

import au.lorronia.EMGeneralInfo;

import com.quametro.citi.R;
import com.quametro.sendarutas.BuildConfig;

import data.JScriptInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Wait;

/** The app's screen, page bridge and helpers, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test starts and shuts down its own
     * server.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private JScriptInterface js;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The config for key "0" is copied into a new map, so the log_server override leaves the
        // BuildConfig map itself unchanged; it is installed before any test launches the activity.
        Map<String, String> config = new HashMap<>(BuildConfig.__MAP_CONFIG_APP.get("0"));
        config.put("log_server", server.url("/log").toString());
        EMGeneralInfo._SetConfigInfo(config);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void launch() {
        // setup() runs create, start, post-create, resume and visible, so the WebView, its clients
        // and the bridge exist when they are read below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The bridge is taken from the shadow under the name "Mobile", the same name the page
        // scripts call, such as Mobile._OnBack.
        js = (JScriptInterface) shadowOf(webView).getJavascriptInterface("Mobile");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loading a javascript: URL is how the activity calls the page, so the last loaded URL is the
     * last script sent; idling first lets posted sends land.
     */
    private String lastScript() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static SharedPreferences userData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsWebAppWithBridgeChannelsAndLoadingDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Presetting the flag to true and an older stored version lets the test see start-up reset
        // the flag and store the new version.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TOKEN_UPLOADED", true).commit();
        userData().edit().putString("TAG_LAST_VERSION", "3.2.0").commit();

        launch();

        assertEquals("https://web.app-backend.example/app/v3.3.0", shadowOf(webView).getLastLoadedUrl());
        assertTrue(js != null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.POST_NOTIFICATIONS));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // 4 and 3 are NotificationManager.IMPORTANCE_HIGH and IMPORTANCE_DEFAULT.
        assertEquals(4, nm.getNotificationChannel("High").getImportance());
        assertEquals(3, nm.getNotificationChannel("Default").getImportance());
        // At start the dialog is in its loading look: progress bar shown, reload button gone, and
        // the WebView stays hidden behind it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progReload).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnReload).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // a changed version resets the token-uploaded flag and stores the new version
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TOKEN_UPLOADED", true));
        assertEquals("3.3.0", userData().getString("TAG_LAST_VERSION", null));
    }

    @Test
    public void pageLoadAndErrorsDriveTheWarnDialog() {
        launch();
        ShadowWebView shadow = shadowOf(webView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.txtDescriptionError);

        shadow.getWebViewClient().onPageFinished(webView, EMGeneralInfo._WEB_APP_URL);
        // idleFor moves the clock 250 ms and also runs tasks due within that span, not only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // an error of another host is ignored
        shadow.getWebViewClient().onReceivedError(webView, request("https://cdn.example/x.js"), error(-2));
        assertFalse(dialog.isShowing());

        // An error for the app's own URL reopens the dialog with the no-internet text and the
        // reload button, unlike the other host's error above.
        shadow.getWebViewClient().onReceivedError(webView, request(EMGeneralInfo._WEB_APP_URL), error(-2));
        assertTrue(dialog.isShowing());
        assertEquals("¡Sin acceso a internet!", text.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnReload).getVisibility());

        // An HTTP 503 for the app URL swaps the text for the page-load error text, so the HTTP
        // path is told apart from the network path.
        shadow.getWebViewClient().onReceivedHttpError(webView, request(EMGeneralInfo._WEB_APP_URL),
                new android.webkit.WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals("¡Error al cargar la página!", text.getText().toString());

        // The reload button calls reload once and puts the dialog back in its loading look, hiding
        // the error text and the WebView again.
        dialog.findViewById(R.id.btnReload).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progReload).getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // the page loads and the user leaves at once
        shadow.getWebViewClient().onPageFinished(webView, EMGeneralInfo._WEB_APP_URL);
        // Two finishes in a row followed by destroy: after the delayed work runs the dialog must
        // still end up dismissed, with no exception from the destroyed activity.
        shadow.getWebViewClient().onPageFinished(webView, EMGeneralInfo._WEB_APP_URL);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertFalse(dialog.isShowing());
    }

    /**
     * Every request is for the main frame and only getUrl varies, which is what separates the
     * app's host from another host.
     */
    private static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Returns the given code and a description built from it, e.g. error(-2) describes itself as
     * "error -2".
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    @Test
    public void sessionBridgeSavesLoadsAndClears() throws Exception {
        launch();
        // userID 7 is stored as the string "7.0", so the number is kept as a double; _LoadAPPInfo
        // still yields it as 7 through getInt.
        js._SaveAPPInfo("{\"user\":\"ana\",\"pass\":\"secret\",\"userID\":7,\"remember\":true}");
        assertEquals("ana", userData().getString("user", null));
        assertEquals("7.0", userData().getString("userID", null));
        // the login asks the token service for a token, as none is saved yet
        Intent service = shadowOf(activity).getNextStartedService();
        // The service is matched by its component class name, so the check holds without the test
        // linking to that class.
        assertEquals("au.galdavo.EMTokenManager", service.getComponent().getClassName());

        // The reply holds the saved user and pass plus device fields: IMEI equal to
        // EMGeneralInfo.GetUUID, version 3.3.0, mobileType 2 and a deviceInfo entry.
        JSONObjectView info = new JSONObjectView(js._LoadAPPInfo());
        assertEquals("ana", info.get("user"));
        assertEquals("secret", info.get("pass"));
        assertEquals(7, info.json.getInt("userID"));
        assertEquals(EMGeneralInfo.GetUUID(activity), info.get("IMEI"));
        assertEquals("3.3.0", info.get("version"));
        assertEquals(2, info.json.getInt("mobileType"));
        assertTrue(info.json.has("deviceInfo"));

        // _SetOpenAppParams fills data.GeneralInfo._paramsForOpenApp and _Logout clears it
        // together with the stored user; the user id survives logout until _RemoveUserID.
        js._SetOpenAppParams("{\"IdUsuario\":7}");
        js._Logout();
        assertNull(userData().getString("user", null));
        assertNull(data.GeneralInfo._paramsForOpenApp);
        js._RemoveUserID();
        assertNull(userData().getString("userID", null));

        // without "remember" only the id is kept
        js._SaveAPPInfo("{\"user\":\"bob\",\"pass\":\"p\",\"userID\":8.0,\"remember\":false}");
        // With remember false the user is not stored, yet userID 8.0 is and reads back as 8.
        assertNull(userData().getString("user", null));
        assertEquals(8, new JSONObjectView(js._LoadAPPInfo()).json.getInt("userID"));
    }

    /** Parses the bridge's JSON replies. */
    private static final class JSONObjectView {
        final org.json.JSONObject json;

        JSONObjectView(String text) throws Exception {
            json = new org.json.JSONObject(text);
        }

        Object get(String key) throws Exception {
            // isNull is true both for a missing key and for a JSON null, so either comes back as
            // Java null instead of throwing.
            return json.isNull(key) ? null : json.get(key);
        }
    }

    @Test
    public void pageHelpersOpenNavigationUrlsAndReview() {
        launch();
        // With no navigation app installed the call only shows a toast and starts no activity.
        js._AssistantMaps("19.4", "-99.1");
        assertEquals("No se encontró ninguna app de navegación.", ShadowToast.getTextOfLatestToast());

        install("com.waze");
        js._AssistantMaps("19.4", "-99.1");
        // getNextStartedActivity removes the intent it returns, so each check sees the intent from
        // the call just before it.
        Intent waze = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.waze", waze.getPackage());
        assertEquals("https://waze.com/ul?q=19.4,-99.1&navigate=yes", waze.getDataString());

        // Once both apps are installed Google Maps is chosen, with its navigation URI and mode=w
        // instead of the Waze link.
        install("com.google.android.apps.maps");
        js._AssistantMaps("19.4", "-99.1");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("google.navigation:q=19.4,-99.1&mode=w", maps.getDataString());

        js._OpenURL("https://example.org/terms");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/terms", open.getDataString());

        js._ShowMessage("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        js._ClearHistory();
        // The check follows an idle so that a clear posted to the main thread has already run.
        idle();
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // no Play Store here: the review request fails and is logged
        js._ReviewApp();
        // Either of two log texts counts as proof the failed review request was logged.
        idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("REVIEW") || l.msg.contains("not successfully")));
    }

    /**
     * Adding the package to the shadow package manager makes the app's lookup see it as installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void keyboardHeightReachesThePageScaledToItsHeight() {
        launch();
        // The decor is laid out taller than the visible frame, and the difference is taken as the
        // keyboard height.
        View decor = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);

        // no page height yet: nothing is sent
        decor.layout(0, 0, frame.right, frame.bottom + 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(lastScript().contains("_SetKeyBoardSize"));

        // With a page height of 800 and a 600 px gap, the value sent is 600 divided by decor
        // height over 800; for a frame bottom of 1000 that is 600 / (1600 / 800) = 300.
        js._SetSizeWindow(0, 800);
        decor.layout(0, 0, frame.right, frame.bottom + 600);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        float expected = 600f / ((frame.bottom + 600f) / 800);
        assertEquals("javascript:Mobile._SetKeyBoardSize(" + expected + ");", lastScript());

        // a second change within 500 ms is dropped
        decor.layout(0, 0, frame.right, frame.bottom);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:Mobile._SetKeyBoardSize(" + expected + ");", lastScript());
    }

    @Test
    public void backCallsThePageWhileItHasHistoryElseFinishes() {
        launch();
        // While the WebView can go back, back is handed to the page's _OnBack script and the
        // activity stays; once it cannot, the activity finishes.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals("javascript:Mobile._OnBack();", lastScript());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputAsksForCameraThenHandsTheChosenImageToThePage() {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;

        // Without camera permission the chooser asks for it, leaves mUploadMessages null and
        // answers the page's callback at once with null.
        assertTrue(chrome.onShowFileChooser(webView, callback, chooserParams()));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(au.alrevo.webview.EMWebChromeClient.mUploadMessages);
        assertEquals(1, received.size()); // the page's chooser is cancelled
        assertNull(received.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(chrome.onShowFileChooser(webView, callback, chooserParams()));
        // Once permission is granted several activities may be started for result, so the loop
        // skips them until the ACTION_CHOOSER intent.
        Intent chooser;
        do {
            chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));

        Uri picked = Uri.parse("content://media/images/5");
        // receiveResult delivers the result to the activity for that chooser intent, and the
        // picked URI reaches the callback as the only element of its second call.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(1)[0]);
    }

    /**
     * Only getMode and getAcceptTypes carry values, one open of images; createIntent returns null.
     */
    private static WebChromeClient.FileChooserParams chooserParams() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void consoleMessagesGoToTheLogServerAndTheAndroidLog() throws Exception {
        launch();
        // The response is queued before the message, so the log POST is answered when it arrives.
        server.enqueue(new MockResponse().setBody("{}"));
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "https://web.app-backend.example/app.js", 12, ConsoleMessage.MessageLevel.ERROR));

        // takeRequest waits up to five seconds and returns null if no request came, in which case
        // getMethod would throw.
        RecordedRequest sent = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("POST", sent.getMethod());
        org.json.JSONObject entry = new org.json.JSONObject(sent.getBody().readUtf8());
        assertEquals("boom", entry.getString("message"));
        assertEquals("E", entry.getString("type"));
        assertEquals("W E B - (12)", entry.getString("tag"));
        assertEquals(EMGeneralInfo.GetUUID(activity), entry.getString("uuid"));
        assertTrue(ShadowLog.getLogsForTag("W E B - (12)").get(0).msg.contains("boom"));
    }
}
