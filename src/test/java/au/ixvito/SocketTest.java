/*
 * Connects the WebSocket client to a local MockWebServer that answers its first request with an
 * upgrade, then sends a message each way and closes from the server side. Server callbacks and
 * client events run on OkHttp threads, so both sides record into lists that can be written and
 * read across threads, and each assertion polls with Wait.until. The close with code 1000 must
 * reach OnClose and leave the client no longer working.
 */
package au.ixvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Wait;

/** The WebSocket worker against a local WebSocket server. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    /** The server's end of one socket. */
    static final class ServerSocket extends WebSocketListener {
        /**
         * Written on OkHttp's reader thread while the test thread polls it.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Set on the server thread and read by the test's wait loop.
         */
        volatile WebSocket socket;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the close completes the close handshake that the peer started.
            webSocket.close(1000, null);
        }
    }

    /** The worker's events, as an app writes them. */
    public static class Events extends AUSocketEvents {
        /**
         * Both lists are filled from the client's threads and polled from the test thread.
         */
        final List<String> data = new CopyOnWriteArrayList<>();
        final List<Integer> closed = new CopyOnWriteArrayList<>();

        public Events(Context context) {
            super(context);
        }

        @Override
        public boolean _OnData(String message, AUWorker<String> worker) {
            data.add(message);
            return true;
        }

        @Override
        public void OnClose(int code, AUWebSocketClient client) {
            closed.add(code);
        }
    }

    static String wsUrl(MockWebServer server, String path) {
        return server.url(path).toString().replace("http:", "ws:");
    }

    @Test
    public void clientReceivesSendsAndReportsTheServersClose() throws Exception {
        MockWebServer server = new MockWebServer();
        ServerSocket serverEnd = new ServerSocket();
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverEnd));
        Events events = new Events(RuntimeEnvironment.getApplication());
        AUWebSocketClient client = new AUWebSocketClient(RuntimeEnvironment.getApplication(),
                wsUrl(server, "/socket"), "socket", events);

        // _Exec starts the connection; the wait below covers it opening.
        client._Exec();
        // Waits for both ends: the server's socket is set and the client reports it is working.
        assertTrue(Wait.until(() -> serverEnd.socket != null && client._IsWorking()));
        serverEnd.socket.send("hola");
        assertTrue(Wait.until(() -> events.data.contains("hola")));
        client._Send("ping");
        assertTrue(Wait.until(() -> serverEnd.received.contains("ping")));

        // The server starts the close; the client must report 1000 and then stop working.
        serverEnd.socket.close(1000, "bye");
        assertTrue(Wait.until(() -> events.closed.contains(1000)));
        assertTrue(Wait.until(() -> !client._IsWorking()));
        server.shutdown();
    }
}
