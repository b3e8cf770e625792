package com.quametro.sendarutas;

import java.util.HashMap;
import java.util.Map;

/**
 * Automatic generated BuildConfig
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quametro.citi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "noCompatFcmMapLocationSendaRutas";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "3.3.0";
    public static final String FLAVOR_compat = "noCompat";
    public static final String FLAVOR_fcmMap = "fcmMap";
    public static final String FLAVOR_location = "location";
    public static final String FLAVOR_app = "sendaRutas";

    public static final String _BASE_URL = "https://rest.app-backend.example";

    public static final String _NOTIFICATIONS_ID_DEFAULT = "Default";
    public static final String _NOTIFICATIONS_ID_HIGH = "High";

    public static final String _NOTIFICATIONS_KEY_DEFAULT = _NOTIFICATIONS_ID_DEFAULT;
    public static final String _NOTIFICATIONS_KEY_HIGH = _NOTIFICATIONS_ID_HIGH;

    public static final String _NOTIFICATIONS_FG_KEY_DEFAULT = _NOTIFICATIONS_ID_DEFAULT;

    public static final String _NOTIFICATIONS_FG_ID_DEFAULT = _NOTIFICATIONS_ID_DEFAULT;

    public static final HashMap<String, HashMap<String, String>> _NOTIFICATIONS = new HashMap<String, HashMap<String, String>>() {{
        put(_NOTIFICATIONS_KEY_DEFAULT, new HashMap<String, String>(){
            {
                put("_IMPORTANCE", "3");
                put("_PRIORITY", "0");
                put("_DESCRIPTION", "Notificaciones generales");
                put("_CHANNEL", _NOTIFICATIONS_ID_DEFAULT);
                put("_NAME", "GeneralInfo");
            }
        });

        put(_NOTIFICATIONS_KEY_HIGH, new HashMap<String, String>(){
            {
                put("_IMPORTANCE", "4");
                put("_PRIORITY", "1");
                put("_DESCRIPTION", "Notificaciones de avisos");
                put("_CHANNEL", _NOTIFICATIONS_ID_HIGH);
                put("_NAME", "Avisos");
            }
        });
    }};

    public static final HashMap<String, HashMap<String, String>> _NOTIFICATIONS_FG = new HashMap<String, HashMap<String, String>>() {{
        put(_NOTIFICATIONS_FG_KEY_DEFAULT, new HashMap<String, String>(){
            {
                put("_IMPORTANCE", "2");
                put("_DESCRIPTION", "Notificaciones no importantes");
                put("_CHANNEL", _NOTIFICATIONS_FG_ID_DEFAULT);
                put("_NAME", "Prioridad baja");
            }
        });
    }};

    public static final Map<String, Map<String, String>> __MAP_CONFIG_APP = new HashMap<String, Map<String, String>>() {
        {
            put("0", new HashMap<String, String>() {
                {
                    put("base_url", _BASE_URL);
                    put("log_server", "log.app-backend.example");
                    put("app_id", "YOUR_APP_ID");
                    put("firebase_token_url", _BASE_URL + "/MMovilJS/Sesion/ActualizarTokenV2");
                    put("firebase_token_name", "Token");
                    put("firebase_token_name_last", "");
                    put("gps_url", "");
                    put("imei_name", "");
                    put("imei_test", "");
                    put("database_version", "1");
                    put("web_app_url", "https://web.app-backend.example/app");
                    put("web_version_code", "/v" + VERSION_NAME);
                }
            });
        }
    };
}
