/*
 * Checks two uploads against a local MockWebServer that each test starts and tearDown shuts down.
 * In the first test a push token given to NotificationListener must be POSTed on each login
 * through the page's "Mobile" bridge until the server answers status "1"; the TOKEN_UPLOADED
 * preference is then set and later logins send nothing. In the second test the open and close
 * parameters the page sets are POSTed over HTTPS with the current location and a timestamp when
 * the activity stops and again when it restarts.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import au.lorronia.EMGeneralInfo;

import com.quametro.citi.R;
import com.quametro.sendarutas.BuildConfig;

import data.JScriptInterface;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import playservices.ShadowLocationServices;
import playservices.ShadowPlayServices;

import service.NotificationListener;
import testsupport.Wait;

/** Token upload and the open/close log against stand-in servers on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowLocationServices.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location"})
public class ServerUploadsTest {

    // JUnit makes a new test instance for each test method, so each test gets a fresh server with
    // an empty response queue.
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // Reads the preference the app sets once the server accepts the token; an absent key reads as
    // false.
    private static boolean tokenUploaded() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("TOKEN_UPLOADED", false);
    }

    @Test
    public void tokenIsUploadedAfterLoginUntilTheServerAcceptsIt() throws Exception {
        server.start();
        // Copies config "0" so that changing the token URL does not touch the shared BuildConfig
        // map.
        Map<String, String> config = new HashMap<>(BuildConfig.__MAP_CONFIG_APP.get("0"));
        config.put("firebase_token_url", server.url("/MMovilJS/Sesion/ActualizarTokenV2").toString());
        EMGeneralInfo._SetConfigInfo(config);
        // Responses are served in order: "0" for the first upload, "OK" for the second and "1" for
        // the third.
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"0\"}"));
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"OK\"}"));
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"1\"}"));

        // FCM delivers the token to the messaging service
        Robolectric.buildService(NotificationListener.class).create().get().onNewToken("fcm-token-1");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JScriptInterface js = (JScriptInterface) shadowOf((WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface("Mobile");
        // The token is already known, but nothing is sent until a user logs in.
        assertEquals(0, server.getRequestCount()); // nobody logged in yet

        js._SaveAPPInfo("{\"user\":\"ana\",\"pass\":\"x\",\"userID\":7,\"remember\":true}");
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", upload.getMethod());
        JSONObject body = new JSONObject(upload.getBody().readUtf8());
        assertEquals(7, body.getInt("IdUsuario"));
        assertEquals(EMGeneralInfo.GetUUID(activity), body.getString("TokenTelefono"));
        assertEquals("fcm-token-1", body.getString("Token"));
        // The body must hold exactly these three keys.
        assertEquals(3, body.length());
        // Gives the app time to handle the "0" response, so the next check cannot pass just
        // because the response has not been read yet.
        Thread.sleep(300);
        assertFalse(tokenUploaded()); // "0" is a refusal

        // each next login sends it again; a status that is no number is a refusal, "1" sets the flag
        for (int sent = 2; sent <= 3; sent++) {
            // An effectively final copy for the lambda: with sent = 2 the wait ends once the
            // server has seen two requests.
            int expected = sent;
            // Each check logs in again and then tests the request count, so a login that did not
            // upload yet is simply repeated.
            assertTrue(Wait.until(() -> {
                js._SaveAPPInfo("{\"user\":\"ana\",\"pass\":\"x\",\"userID\":7,\"remember\":true}");
                return server.getRequestCount() >= expected;
            }));
        }
        // The third response, "1", must eventually set the flag.
        assertTrue(Wait.until(ServerUploadsTest::tokenUploaded));

        // Once the flag is set, a further login must not upload: after the pause the count must
        // still be 3.
        js._SaveAPPInfo("{\"user\":\"ana\",\"pass\":\"x\",\"userID\":7,\"remember\":true}");
        Thread.sleep(300);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void openAndCloseAreLoggedWithTheParamsThePageSet() throws Exception {
        // rest.app-backend.example resolves to this machine (src/test/resources/hosts); the stand-in
        // serves https with a certificate for that host, trusted here
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("rest.app-backend.example").build();
        // The server presents this certificate and the client trusts only it, so the TLS handshake
        // succeeds for that host name without a public CA.
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // This is the default for every HttpsURLConnection in the JVM, not only the app's.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
        // false serves HTTPS directly rather than acting as a CONNECT tunnel proxy.
        server.useHttps(serverCerts.sslSocketFactory(), false);
        // Binds the default https port because the app's request goes to the fixed host without a
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // One response for the close event and one for the open event, in that order.
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"1\"}"));
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"1\"}"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.13);
        // With the permission granted and this fix simulated, the body must carry exactly 19.43
        // and -99.13 (delta 0).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JScriptInterface js = (JScriptInterface) shadowOf((WebView) controller.get().findViewById(R.id.webView))
                .getJavascriptInterface("Mobile");
        assertEquals(0, server.getRequestCount()); // no params yet

        js._SetOpenAppParams("{\"IdUsuario\":7,\"Evento\":\"abrir\"}");
        js._SetCloseAppParams("{\"IdUsuario\":7,\"Evento\":\"cerrar\"}");
        // Stopping the activity must send the close event; idling the main looper runs work posted
        // during stop.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest close = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/MMovilJS/ModuloMovimiento/NuevoMovimientoEstadisticaV2", close.getPath());
        JSONObject body = new JSONObject(close.getBody().readUtf8());
        assertEquals("cerrar", body.getString("Evento"));
        assertEquals(7, body.getInt("IdUsuario"));
        assertEquals(19.43, body.getDouble("Latitud"), 0);
        assertEquals(-99.13, body.getDouble("Longitud"), 0);
        // The timestamp must be ISO-8601 in UTC with milliseconds and a trailing Z.
        assertTrue(body.getString("Registro").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

        // Restarting must send the open event set earlier, as the second request.
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abrir", new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getString("Evento"));
    }
}
