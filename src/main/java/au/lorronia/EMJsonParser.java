/*
 * Reads a UTF-8 JSON stream into plain Java values: objects become HashMaps, arrays become Lists,
 * booleans become "1" or "0", numbers and strings stay as strings, and JSON null becomes null.
 * GetParsedObject dispatches on the next token and recurses through GetObject and GetArray,
 * passing a nesting level that grows with depth. An optional listener can replace each container
 * it sees, and failures go to the stack trace and the optional error listener instead of being
 * thrown.
 */
package au.lorronia;

import android.util.JsonReader;
import android.util.JsonToken;

import au.debug.EMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMJsonParser {
    /**
     * When set, whatever this returns replaces the map or list just built, so the caller may turn
     * raw maps into its own objects; when null, the raw containers are kept.
     */
    private final AUIParseEvent __listener;
    private final AUIParseError __errorListener;
    /**
     * Used only as the message of the exception logged when an array item comes back null.
     */
    private String __description = null;


    public EMJsonParser(AUIParseEvent __listener) {
        this.__listener = __listener;
        __errorListener = null;
    }

    public EMJsonParser(AUIParseEvent __listener, AUIParseError __errorListener) {
        this.__listener = __listener;
        this.__errorListener = __errorListener;
    }

    public void SetDescription(final String _description) {
        __description = _description;
    }

    /**
     * Returns null if UTF-8 is unsupported or if any exception, including one thrown by the
     * listener, stops the parse; the reader is closed whether or not parsing succeeded.
     */
    public Object ParseStream(InputStream __strm) {
        JsonReader __reader = null;
        try {
            __reader = new JsonReader(new InputStreamReader(__strm, "UTF-8"));
        } catch (UnsupportedEncodingException __e) {
            HandleError(__e);

            return null;
        }
        Object __object = null;
        try {
            __object = GetParsedObject(__reader, 0);
        } catch (Exception __e) {
            HandleError(__e);
        } finally {
            CloseReader(__reader);
        }

        return __object;
    }

    /**
     * The reader is returned unread and unclosed, so the caller owns it and must close it; it is
     * null if UTF-8 is unsupported.
     */
    public com.google.gson.stream.JsonReader ParseStreamToClass(InputStream __strm) {

        com.google.gson.stream.JsonReader __reader = null;
        try {
            __reader = new com.google.gson.stream.JsonReader(new InputStreamReader(__strm, "UTF-8"));
        } catch (UnsupportedEncodingException __e) {
            HandleError(__e);

        }

        return __reader;
    }

    private void HandleError(Exception __e) {
        __e.printStackTrace();
        if (__errorListener != null)
            __errorListener._OnError(__e);
    }

    private void CloseReader(JsonReader __reader) {
        try {
            __reader.close();
        } catch (IOException __e) {
            HandleError(__e);
        }
    }


    /**
     * The listener sees a container after its contents are read but before its closing token is
     * consumed; any other token, numbers included, is read with nextString.
     */
    private Object GetParsedObject(JsonReader __reader, int __level) throws Exception {
        JsonToken __token = __reader.peek();

        Object __object = null;

        if (__token == JsonToken.BEGIN_OBJECT) {
            __reader.beginObject();
            __object = GetObject(__reader, __level + 1);
            if (__listener != null)
                __object = __listener._OnItemParsed(__object, __level);
            __reader.endObject();
        } else if (__token == JsonToken.BEGIN_ARRAY) {
            __reader.beginArray();
            __object = GetArray(__reader, __level + 1);
            if (__listener != null)
                __object = __listener._OnItemParsed(__object, __level);
            __reader.endArray();
        } else if (__token == JsonToken.BOOLEAN) {
            Boolean __b = __reader.nextBoolean();
            __object = __b ? "1" : "0";

        } else if (__token == JsonToken.NULL) {
            __reader.skipValue();
        } else {
            __object = __reader.nextString();
        }

        return __object;
    }

    /**
     * Level trace for a top-level object at level 0: this map is built at level 1, a scalar or
     * nested object member is parsed at level 2, and an array member is read at level 3 with its
     * items at level 4.
     */
    private HashMap<String, ?> GetObject(JsonReader __reader, int __level) throws Exception {
        HashMap<String, Object> __map = new HashMap<String, Object>();
        while (__reader.hasNext()) {
            String __name = __reader.nextName();
            Object __val;

            // Arrays that are object values are handled here and never reach the listener. Their
            // items still count the array's level, two below the object.
            if (__reader.peek() == JsonToken.BEGIN_ARRAY) {
                __reader.beginArray();

                __val = GetArray(__reader, __level + 2);

                __reader.endArray();
            } else
                __val = GetParsedObject(__reader, __level + 1);
            // A repeated member name overwrites the earlier value, so the last one wins.
            __map.put(__name, __val);
        }

        return __map;
    }

    private List GetArray(JsonReader __reader, int __level) throws Exception {

        List<Object> __list = new ArrayList<Object>();

        while (__reader.hasNext()) {
            Object __object = GetParsedObject(__reader, __level + 1);
            // Null items and empty maps are dropped, so [{}, null, "a"] yields ["a"] and logs one
            // error.
            if (__object != null) {
                if (__object instanceof Map) {
                    if (((Map) __object).isEmpty())
                        continue;
                }
                __list.add(__object);
            } else if (__description != null)
                EMDebug._E(new Exception(__description), "Array item is null!");
            else
                EMDebug._E(new Exception("Array item is null!"), "");
        }

        return __list;
    }


    public interface AUIParseEvent {
        Object _OnItemParsed(Object obj, int __level) throws Exception ;
    }

    public interface AUIParseError {
        void _OnError(Exception __e);
    }
}
