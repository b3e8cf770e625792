/*
 * Sends EMNetJsonRequest and EMFileDownloader requests to a MockWebServer started before each test
 * and shut down after it. Without _SetBackgound(false), a request runs off the test thread and
 * ends by calling the delegate, so those tests wait on its flag. With it, _Build returns the
 * result directly. The tests cover a JSON POST, a GET made by a URL ending in "?", a batch posted
 * as one array, a multipart upload with progress, parsing into a class, tracking a maximum field
 * value, the error codes with the default result, and a download.
 */
package au.lorronia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.debug.EMException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Wait;

/** HTTP requests (EMNetJsonRequest, EMDataRequest) and downloads (EMFileDownloader) against a local server. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Same alternating key and value pairing as in the other tests: map("a", 1) gives {a=1}.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Captures what the delegate receives. */
    private static final class Delegate<T> implements EMDataRequest.EMIRequestResultHandler<T> {
        boolean called;
        Object identifier;
        T data;
        Object error;

        @Override
        public void RequestEnd(Object requestIdentifier, T responseData, Object requestError) {
            called = true;
            identifier = requestIdentifier;
            data = responseData;
            error = requestError;
        }
    }

    @Test
    public void postsJsonAndHandsTheParsedReplyToTheDelegate() throws Exception {
        // The reply nests an object so the test can check how nested values are parsed.
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"1\",\"Datos\":{\"ok\":true}}"));
        Delegate<Map<String, Object>> delegate = new Delegate<>();
        // No _SetBackgound(false), so the reply goes to the delegate on another thread.
        new EMNetJsonRequest<Map<String, Object>, Map<String, Object>>(url("/save"))
                ._SetIdentifier("save")
                ._SetCallback(delegate)
                ._Build(map("IdUsuario", 7, "Nombre", null));

        // Blocks up to five seconds for the request to reach the server.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        org.json.JSONObject body = new org.json.JSONObject(request.getBody().readUtf8());
        assertEquals(7, body.getInt("IdUsuario"));
        // A null parameter is sent as a JSON null with its key kept.
        assertTrue(body.has("Nombre") && body.isNull("Nombre"));
        assertTrue(Wait.until(() -> delegate.called));
        assertEquals("save", delegate.identifier);
        assertEquals("1", delegate.data.get("Resultado"));
        // The nested boolean true comes back as "1".
        assertEquals("1", ((Map<?, ?>) delegate.data.get("Datos")).get("ok"));
        assertNull(delegate.error);
    }

    @Test
    public void urlEndingInQuestionMarkIsAGetWithQueryParams() throws Exception {
        server.enqueue(new MockResponse().setBody("[]"));
        // The trailing "?" turns the request into a GET that sends the map as query parameters.
        new EMNetJsonRequest<Object, Object>(url("/items?"))
                ._SetBackgound(false)
                ._Build(map("ids", Arrays.asList(1, 2), "q", "a b"));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // A list parameter is joined with commas: [1, 2] gives "1,2"; queryParameter decodes, so
        // "a b" reads back as sent.
        assertEquals("1,2", request.getRequestUrl().queryParameter("ids"));
        assertEquals("a b", request.getRequestUrl().queryParameter("q"));
        assertEquals(0, request.getBodySize());

        // a GET with a batch list uses its first map only; no params leave no '?'
        server.enqueue(new MockResponse().setBody("[]"));
        List<Map<String, Object>> batch = Arrays.asList(map("a", 1), map("b", 2));
        // Only the first map goes into the query, giving /items?a=1.
        new EMNetJsonRequest<Object, Object>(url("/items?"))._SetBackgound(false)._Build(batch);
        assertEquals("/items?a=1", server.takeRequest().getPath());
        server.enqueue(new MockResponse().setBody("[]"));
        new EMNetJsonRequest<Object, Object>(url("/items?"))._SetBackgound(false)._Build();
        // With no parameters the "?" is dropped from the path.
        assertEquals("/items", server.takeRequest().getPath());
    }

    @Test
    public void batchListIsPostedAsOneJsonArray() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"n\":\"2\"}"));
        List<Map<String, Object>> batch = Arrays.asList(map("a", 1), map("b", "x"));
        // Run in the foreground, _Build returns the parsed reply.
        Object result = new EMNetJsonRequest<Object, Object>(url("/batch"))._SetBackgound(false)._Build(batch);
        // The maps are sent in list order; numbers stay numbers and strings are quoted.
        assertEquals("[{\"a\":1},{\"b\":\"x\"}]", server.takeRequest().getBody().readUtf8());
        assertEquals("2", ((Map<?, ?>) result).get("n"));
    }

    @Test
    public void multipartUploadSendsFieldsAndFileWithProgress() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":\"1\"}"));
        // 3000 bytes of 'z', so the file is easy to find in the body.
        byte[] file = new byte[3000];
        Arrays.fill(file, (byte) 'z');
        List<Integer> progress = new ArrayList<>();
        Delegate<Object> delegate = new Delegate<>();
        // The arguments are the stream, its file name, the form field name and the byte count to
        // send.
        new EMNetJsonRequest<Object, Object>(url("/upload"))
                ._AddStream(new ByteArrayInputStream(file), "photo.jpg", "image", file.length)
                ._OnProgress((id, value, error) -> progress.add(value))
                ._SetCallback(delegate)
                ._Build(map("id", 5, "tag", "x"));

        String body = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        // The multipart boundary is "*****".
        assertTrue(body.startsWith("--*****\r\nContent-Disposition: form-data; name=\""));
        // Each field part is its header, a blank line, the value and CRLF.
        assertTrue(body.contains("name=\"id\"\r\n\r\n5\r\n"));
        assertTrue(body.contains("name=\"tag\"\r\n\r\nx\r\n"));
        assertTrue(body.contains("name=\"image\"; filename=\"photo.jpg\"\r\nContent-Type: application/octet-stream\r\n"));
        // The file bytes are followed by CRLF and the closing boundary.
        assertTrue(body.contains(new String(file) + "\r\n--*****--\r\n"));
        assertTrue(Wait.until(() -> delegate.called));
        // Three progress reports are recorded for the 3000 bytes, the last at 99.
        assertEquals(Arrays.asList(33, 67, 99), progress);

        // a stream that reports nothing available before its end is still sent whole
        server.enqueue(new MockResponse().setBody("{\"ok\":\"1\"}"));
        new EMNetJsonRequest<Object, Object>(url("/upload"))
                ._AddStream(new SequenceInputStream(new ByteArrayInputStream(file), new ByteArrayInputStream(file)),
                        "photo.jpg", "image", 2 * file.length)
                ._SetBackgound(false)._Build(map("id", 5));
        // Both copies of the file arrive in order before the closing boundary.
        assertTrue(server.takeRequest().getBody().readUtf8().contains(new String(file) + new String(file) + "\r\n--*****--\r\n"));
    }

    /** Target of _ParseToClass. */
    static final class Reply {
        /**
         * Fields are filled from the reply keys of the same names.
         */
        String Resultado;
        List<Integer> Ids;
    }

    @Test
    public void replyParsedToAClassAndMaxValueTracked() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"1\",\"Ids\":[3,4]}"));
        // _ParseToClass makes _Build return a Reply; Ids keeps its numbers as Integers.
        Reply reply = (Reply) new EMNetJsonRequest<Object, Object>(url("/c"))._ParseToClass(Reply.class)
                ._SetBackgound(false)._Build();
        assertEquals("1", reply.Resultado);
        assertEquals(Arrays.asList(3, 4), reply.Ids);

        server.enqueue(new MockResponse().setBody("[{\"id\":\"3\"},{\"id\":\"9\"},{\"id\":\"5\"}]"));
        // With the start value "4" as a string, values compare as text: "9" is above "5", "4" and
        // "3".
        EMNetJsonRequest<Object, Object> request = new EMNetJsonRequest<>(url("/m"))._SetStartValue(2, "4", "id");
        request._SetBackgound(false)._Build();
        assertEquals("9", request._GetMaxValue());
        // a number as start value compares the parsed values as numbers
        server.enqueue(new MockResponse().setBody("[{\"id\":\"3\"},{\"id\":\"12\"},{\"id\":\"5\"}]"));
        // Compared as text, "5" would beat "12"; with the number 4 as start value, 12 wins and
        // comes back as a Long.
        EMNetJsonRequest<Object, Object> numeric = new EMNetJsonRequest<>(url("/m"))._SetStartValue(2, 4, "id");
        numeric._SetBackgound(false)._Build();
        assertEquals(12L, numeric._GetMaxValue());
    }

    @Test
    public void errorsGiveTheirCodeAndTheDefaultResult() throws Exception {
        // a status below the minimum is error 14
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\"}"));
        Delegate<Object> low = new Delegate<>();
        // A status field below the minimum of 1 fails the request and delivers the default result.
        new EMNetJsonRequest<Object, Object>(url("/s"))._SetMinStatus(1, "status")
                ._SetDefaultResult("default")._SetCallback(low)._Build();
        assertTrue(Wait.until(() -> low.called));
        assertEquals("default", low.data);
        assertEquals(14, ((EMException) low.error)._code);

        server.enqueue(new MockResponse().setBody("{\"status\":\"3\"}"));
        // "3" is at or above the minimum, so the reply map is returned as is.
        Object ok = new EMNetJsonRequest<Object, Object>(url("/s"))._SetMinStatus(1, "status")._SetBackgound(false)._Build();
        assertEquals("3", ((Map<?, ?>) ok).get("status"));

        // a malformed body is error 9 with the default result
        server.enqueue(new MockResponse().setBody("{\"status\":"));
        Delegate<Object> malformed = new Delegate<>();
        // A cut-off body fails to parse.
        new EMNetJsonRequest<Object, Object>(url("/s"))._SetDefaultResult("default")._SetCallback(malformed)._Build();
        assertTrue(Wait.until(() -> malformed.called));
        assertEquals("default", malformed.data);
        assertEquals(9, ((EMException) malformed.error)._code);

        // a 404 is error 9
        server.enqueue(new MockResponse().setResponseCode(404));
        Delegate<Object> missing = new Delegate<>();
        new EMNetJsonRequest<Object, Object>(url("/none"))._SetDefaultResult("default")._SetCallback(missing)._Build();
        assertTrue(Wait.until(() -> missing.called));
        assertEquals("default", missing.data);
        assertEquals(9, ((EMException) missing.error)._code);

        // a listener that throws is error 14 and the result falls back to the default
        server.enqueue(new MockResponse().setBody("{\"a\":\"x\"}"));
        Delegate<Integer> failing = new Delegate<>();
        // The _DoInBackground return value becomes the result; parseInt("x") throws, so the
        // default -1 is delivered instead.
        new EMNetJsonRequest<Integer, HashMap<String, Object>>(url("/l"))
                ._DoInBackground((result, type, id, error) -> Integer.parseInt((String) result.get("a")))
                ._SetDefaultResult(-1)._SetCallback(failing)._Build();
        assertTrue(Wait.until(() -> failing.called));
        assertEquals(Integer.valueOf(-1), failing.data);
        assertEquals(14, ((EMException) failing.error)._code);

        // a bad address is error 1
        Delegate<Object> bad = new Delegate<>();
        // The request fails before any contact with the server.
        new EMNetJsonRequest<Object, Object>("nota url")._SetCallback(bad)._Build();
        assertTrue(Wait.until(() -> bad.called));
        assertEquals(1, ((EMException) bad.error)._code);
    }

    @Test
    public void downloaderReadsTheBodyWithProgress() throws Exception {
        byte[] file = new byte[10000];
        // A fixed seed gives the same 10000 bytes on each run.
        new java.util.Random(1).nextBytes(file);
        server.enqueue(new MockResponse().setBody(new Buffer().write(file)));
        List<Integer> progress = new ArrayList<>();
        Delegate<ByteArrayOutputStream> delegate = new Delegate<>();
        // The URL ends in "?", so the download is a GET.
        new EMFileDownloader<ByteArrayOutputStream>(url("/file.bin?"))
                ._OnProgress((id, value, error) -> progress.add(value))
                ._SetCallback(delegate)
                ._Build();

        assertTrue(Wait.until(() -> delegate.called));
        assertEquals("GET", server.takeRequest().getMethod());
        // The whole body is written into the ByteArrayOutputStream, byte for byte.
        assertArrayEquals(file, delegate.data.toByteArray());
        // The last progress report is 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }
}
