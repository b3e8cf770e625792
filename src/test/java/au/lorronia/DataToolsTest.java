/*
 * Exercises three helpers under Robolectric: the SQLite helper EMLocalRequest, the streaming
 * parser EMJsonParser and the static app info in EMGeneralInfo. The database test creates, saves,
 * updates, deletes and clears tables in one sequence, so each count depends on the steps before
 * it. The parser test checks that scalars become strings, that empty objects and nulls are dropped
 * from lists, and that the listener's return value replaces each item. The EMGeneralInfo tests set
 * its static fields from resources and then from a config map, and also check identifiers, ISO
 * dates, connectivity, preference helpers and notification clearing.
 */
package au.lorronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** SQLite helper (EMLocalRequest), JSON parser (EMJsonParser) and app info (EMGeneralInfo). */
@RunWith(RobolectricTestRunner.class)
public class DataToolsTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Pairs alternating arguments: row("id", "1", "name", "Ana") gives {id=1, name=Ana}; an odd
     * count throws at keyValues[i + 1].
     */
    private static HashMap<String, Object> row(Object... keyValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void localRequestCreatesWidensSavesLoadsUpdatesAndClears() {
        EMGeneralInfo._Setup(context());
        // Maps column name to SQL type; the primary key on id makes a repeated id fail to save.
        HashMap<String, String> columns = new HashMap<>();
        columns.put("id", "TEXT PRIMARY KEY");
        columns.put("name", "TEXT");
        EMLocalRequest._CreateTable("people", columns);
        assertTrue(EMLocalRequest._ExistTable("people"));

        // _SaveV2 returns null when every row is saved; the array lists the keys to write.
        assertNull(EMLocalRequest._SaveV2("people", Arrays.asList(row("id", "1", "name", "Ana"), row("id", "2", "name", "Bob")),
                new String[]{"id", "name"}));
        // a duplicate key comes back as not saved
        assertEquals(1, EMLocalRequest._SaveV2("people", Collections.singletonList(row("id", "1", "name", "X")), null).size());
        // Arguments are table, an empty string, the columns to read and a WHERE clause; each row
        // comes back as a map keyed by column.
        List<HashMap<String, Object>> people = EMLocalRequest._Load("people", "", new String[]{"id", "name"}, "WHERE id = '2'");
        assertEquals("Bob", people.get(0).get("name"));

        // update-or-save: id 2 is updated, id 3 is new
        assertNull(EMLocalRequest._UpdateAndSaveV2("people", "id",
                Arrays.asList(row("id", "2", "name", "Beto"), row("id", "3", "name", "Cy")), null));
        // The one-argument form loads every row: ids 1, 2 and 3.
        assertEquals(3, EMLocalRequest._Load("people").size());
        assertEquals("Beto", EMLocalRequest._Load("people", "", new String[]{"name"}, "WHERE id = '2'").get(0).get("name"));

        assertTrue(EMLocalRequest._Perform("DELETE FROM people WHERE id = '3'"));
        // A statement on a missing table returns false instead of throwing.
        assertFalse(EMLocalRequest._Perform("DELETE FROM nowhere"));
        assertEquals(2, EMLocalRequest._Load("people").size());
        // Loading a missing table gives null, not an empty list.
        assertNull(EMLocalRequest._Load("nowhere"));

        // the older save and update-or-save forms
        assertTrue(EMLocalRequest._Save("people", Collections.singletonList(row("id", "4", "name", "Di")), null));
        assertNull(EMLocalRequest._UpdateAndSave("people", "id",
                Arrays.asList(row("id", "4", "name", "Dora"), row("id", "5", "name", "Ed")), null));
        assertEquals("Dora", EMLocalRequest._Load("people", "", new String[]{"name"}, "WHERE id = '4'").get(0).get("name"));
        // Rows 1, 2, 4 and 5 remain.
        assertEquals(4, EMLocalRequest._Load("people").size());

        // an existing table gains the columns it lacks
        EMLocalRequest._Perform("CREATE TABLE places (id TEXT)");
        // Lists the existing id column plus city; _CreateTable on the existing table adds only
        // city.
        HashMap<String, String> wider = new HashMap<>();
        wider.put("id", "TEXT");
        wider.put("city", "TEXT");
        EMLocalRequest._CreateTable("places", wider);
        assertNull(EMLocalRequest._SaveV2("places", Collections.singletonList(row("id", "p", "city", "Lima")), null));
        assertEquals("Lima", EMLocalRequest._Load("places").get(0).get("city"));

        // _Clear fills this list with the names of the tables it drops.
        List<String> dropped = new ArrayList<>();
        assertTrue(EMLocalRequest._Clear(dropped));
        assertTrue(dropped.containsAll(Arrays.asList("people", "places")));
        assertFalse(EMLocalRequest._ExistTable("people"));
    }

    @Test
    public void jsonParserBuildsMapsListsAndStrings() {
        // Covers a number with a trailing zero, both booleans, a null value, a list holding an
        // object, an empty object, a null and a nested array, and objects nested two deep.
        String json = "{\"a\":1.50,\"ok\":true,\"no\":false,\"none\":null,"
                + "\"list\":[{\"id\":\"x\"},{},null,[1,2]],\"obj\":{\"in\":{\"deep\":\"d\"}}}";
        List<Integer> levels = new ArrayList<>();
        // The listener gets each built item with its nesting level; the last level, 0, belongs to
        // the root, reported after its contents.
        EMJsonParser parser = new EMJsonParser((item, level) -> {
            levels.add(level);
            // the listener's return value replaces the item
            return item instanceof Map && ((Map<?, ?>) item).containsKey("deep") ? "replaced" : item;
        });
        Map<?, ?> result = (Map<?, ?>) parser.ParseStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));

        // Numbers keep their source text, so 1.50 stays "1.50" and is not rounded.
        assertEquals("1.50", result.get("a"));
        // Booleans become "1" and "0".
        assertEquals("1", result.get("ok"));
        assertEquals("0", result.get("no"));
        // A null object value keeps its key, unlike nulls inside a list.
        assertTrue(result.containsKey("none") && result.get("none") == null);
        List<?> list = (List<?>) result.get("list");
        assertEquals(2, list.size()); // empty maps and nulls are dropped
        assertEquals("x", ((Map<?, ?>) list.get(0)).get("id"));
        // Numbers inside a nested array are strings too.
        assertEquals(Arrays.asList("1", "2"), list.get(1));
        assertEquals("replaced", ((Map<?, ?>) result.get("obj")).get("in"));
        // two levels a nesting step: the list's items, and the object in "obj", are at 4
        assertEquals(Arrays.asList(4, 4, 4, 4, 2, 0), levels);

        List<Exception> errors = new ArrayList<>();
        // Truncated input: with no item listener, ParseStream returns null and passes the
        // exception to the error listener exactly once.
        assertNull(new EMJsonParser(null, errors::add).ParseStream(new ByteArrayInputStream("{\"a\":".getBytes())));
        assertEquals(1, errors.size());
    }

    @Test
    public void generalInfoSetupIdentifiersDatesAndConnectivity() throws Exception {
        // With no config map set, values come from the app's resources.
        EMGeneralInfo._Setup(context());
        assertEquals("https://web.app-backend.example/app/v3.3.0", EMGeneralInfo._WEB_APP_URL);
        assertEquals(30000, EMGeneralInfo._REQUEST_TIMEOUT_READ);
        assertEquals("3.3.0", EMGeneralInfo._VESION_APP_NAME);
        assertEquals("Web App", EMGeneralInfo._APP_NAME);

        Map<String, String> config = new HashMap<>();
        config.put("base_url", "http://base");
        config.put("web_app_url", "http://web");
        config.put("web_version_code", "/v9");
        config.put("database_version", "1");
        config.put("imei_test", "test-imei");
        EMGeneralInfo._SetConfigInfo(config);
        EMGeneralInfo._Setup(context()); // the map is applied again, not the resources
        assertEquals("http://base", EMGeneralInfo._BASE_URL);
        assertEquals("http://web/v9", EMGeneralInfo._WEB_APP_URL);
        // A string key absent from the map becomes null, while the read timeout keeps 30000.
        assertNull(EMGeneralInfo._LOG_SERVER);
        assertEquals(30000, EMGeneralInfo._REQUEST_TIMEOUT_READ);

        Context context = context();
        String uuid = EMGeneralInfo.GetUUID(context);
        // 36 is the length of the standard UUID text form, 32 hex digits and four dashes.
        assertEquals(36, uuid.length());
        // Once stored, the id is returned even with a null context.
        assertEquals(uuid, EMGeneralInfo.GetUUID(null));
        assertEquals(uuid, context.getSharedPreferences("EMAPPData", Context.MODE_PRIVATE).getString("EM-deviceID", null));

        // a stored IMEI wins over the test IMEI
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("__IMEI_LABEL", "stored-imei").commit();
        assertEquals("stored-imei", EMGeneralInfo._FindIMEI(context));

        // 1500 ms after the epoch is one and a half seconds past midnight UTC; the reverse call
        // gives the same Date.
        assertEquals("1970-01-01T00:00:01.500Z", EMGeneralInfo._DateToISO(new Date(1500)));
        assertEquals(new Date(1500), EMGeneralInfo._DateFromISO("1970-01-01T00:00:01.500Z"));
        assertTrue(EMGeneralInfo._GetISODate().endsWith("Z"));

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Makes the active network report only the wifi transport.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // With that network, the check passes for 1 and fails for 2 and 3.
        assertTrue(EMGeneralInfo._IsNetworkConnected(context, 1));
        assertFalse(EMGeneralInfo._IsNetworkConnected(context, 2));
        assertFalse(EMGeneralInfo._IsNetworkConnected(context, 3));
        // Passing 2 and 1 is true because 1 alone is; the default form is false on this network.
        assertTrue(EMGeneralInfo._IsInternetConnectionAvailable(context, 2, 1));
        assertFalse(EMGeneralInfo._IsInternetConnectionAvailable(context));

        float density = context.getResources().getDisplayMetrics().density;
        // 16 dp times the display density, within 0.001.
        assertEquals(16 * density, EMGeneralInfo._Dp2Px(context, 16), 0.001);
        // StringEvents's generic superclass has String as its type argument; String fits
        // CharSequence, and nothing there fits Number, so that call gives null.
        assertEquals(String.class, EMGeneralInfo._GetGenericClass(StringEvents.class, CharSequence.class));
        assertNull(EMGeneralInfo._GetGenericClass(StringEvents.class, Number.class));
    }

    /** A parameterized subclass for _GetGenericClass. */
    private static final class StringEvents extends ArrayList<String> {
    }

    @Test
    public void preferenceHelpersAndNotificationClearing() {
        Context context = context();
        Map<String, String> data = new HashMap<>();
        data.put("a", "1");
        // The map's entries are stored under the "tag" group.
        EMGeneralInfo._SaveMapStringInPreferences(context, "tag", data);
        assertEquals("1", EMGeneralInfo._LoadMapStringInPreferences(context, "tag", new String[]{"a", "b"}).get("a"));
        // A missing key loads as an empty string here, where _LoadStringInPreferences gives null.
        assertEquals("", EMGeneralInfo._LoadMapStringInPreferences(context, "tag", new String[]{"b"}).get("b"));
        EMGeneralInfo._SaveStringInPreferences(context, "tag", "s", "v");
        assertEquals("v", EMGeneralInfo._LoadStringInPreferences(context, "tag", "s"));
        assertEquals("d", EMGeneralInfo._LoadStringInPreferencesWithDefault(context, "tag", "x", "d"));
        EMGeneralInfo._ClearPreferencesFromField(context, "tag", "s");
        assertNull(EMGeneralInfo._LoadStringInPreferences(context, "tag", "s"));
        EMGeneralInfo._ClearPreferencesFromTag(context, "tag");
        // Clearing the whole tag also removes "a", which was saved through the map helper.
        assertNull(EMGeneralInfo._LoadStringInPreferences(context, "tag", "a"));

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The small icon is required for the notification to be posted.
        Notification n = new Notification.Builder(context, "Default").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        nm.notify("keep", 1, n);
        nm.notify("drop", 2, n);
        // Only notifications posted with the "drop" tag are cancelled.
        EMGeneralInfo._ClearNotitifications(context, "drop");
        assertEquals(1, shadowOf(nm).size());
        assertNotEquals(null, shadowOf(nm).getNotification("keep", 1));
        // A null tag cancels all of them.
        EMGeneralInfo._ClearNotitifications(context, null);
        assertEquals(0, shadowOf(nm).size());
    }
}
