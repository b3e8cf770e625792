/*
 * Worker that opens an OkHttp WebSocket to the URL held in _identifier and passes each text or
 * binary message, decoded as UTF-8, to the events listener's _OnData. The inner listener maps
 * connection events onto the worker: opening calls OnWorking, while a server close or a failure
 * notifies an AUSocketEvents listener with a close code and ends the worker through onDestroy.
 * __failure records the error so that onDestroy and PrintDeadStatus can tell a failure from a
 * normal stop.
 */
package au.ixvito;

import android.content.Context;

import au.debug.EMDebug;

import java.io.EOFException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class AUWebSocketClient extends AUWorker<String> {
    private WebSocket __ws;

    public AUWebSocketClient(Context context, String identifier, String name, AUWorkerEvents listener) {
        super(context, identifier, name, listener);
        __wakeLockNeeded = true;
    }

    /**
     * Constructor for dynamic instances,  dont use unless you know what are you doing
     * @param context
     * @param identifier
     * @param name
     * @param listener
     * @param customInstance if true, this worker will never be automatically
     *                       restarted or removed from worker's table
     */
    public AUWebSocketClient(Context context, String identifier, String name, AUWorkerEvents listener, boolean customInstance) {
        super(context, identifier, name, listener);

        __wakeLockNeeded = true;
        __customInstance = customInstance;
    }

    @Override
    public void onCreate() {
        run();
    }

    @Override
    public void run() {
        // The worker id is used as the socket URL, so the id must be a ws or wss address.
        final Request req = new Request.Builder().url(_identifier).build();
        final AUWSListener listener = new AUWSListener();
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        //Fail quick
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(true);
        //Allow internal pings
        clientBuilder.pingInterval(3, TimeUnit.SECONDS);

        final OkHttpClient client = clientBuilder.build();
        __ws = client.newWebSocket(req, listener);
        // Stops the client's executor from taking new calls; the socket already started keeps
        // running.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    protected void PrintDeadStatus(String errorMsg) {
        // An end-of-stream failure is logged as a debug message; any other failure is logged as an
        // error.
        if(__failure instanceof EOFException){
            EMDebug._D("Connection lost: "+__failure.toString());
        }else{
            EMDebug._E(__failure, null);
        }
    }

    @Override
    public void onDestroy() {
        // A normal close frame is sent only when no failure was recorded, since after onFailure
        // the socket is already gone.
        if(__failure == null && __ws != null){
            __ws.close(AUWSListener.NORMAL_CLOSURE_STATUS, "Stop signal");
        }

        super.onDestroy();
    }

    /**
     * __ws is only set by run, so sending before the worker starts fails.
     */
    public void _Send(String data){
        __ws.send(data);
    }

    public void _Send(ByteString data){
        __ws.send(data);
    }

    protected void OnData(String data) {
        if(__eventListener != null) {
            __eventListener._OnData(data, this);
        }
    }

    private class AUWSListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        private static final int ERROR_CLOSURE_STATUS = 1001;

        @Override
        public final void onOpen(WebSocket webSocket, Response response) {
            OnWorking();
        }

        @Override
        public final void onMessage(WebSocket webSocket, String text) {
            OnData(text);
        }

        @Override
        public final void onMessage(WebSocket webSocket, ByteString bytes) {
            OnData(bytes.utf8());
        }

        @Override
        public final void onClosing(WebSocket webSocket, int code, String reason) {
            EMDebug._I("Disconnected:"+reason+". Code:"+code);
            // Answers the server's close frame so the closing handshake completes.
            webSocket.close(NORMAL_CLOSURE_STATUS, null); //Very necessary
            // Clearing __working keeps a server-initiated close from being reported as a dead
            // status before onDestroy ends the worker.
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents) __eventListener).OnClose(code, AUWebSocketClient.this);
            }

            //Block dead status from this worker
            __working = false;

            //Kill worker
            onDestroy();
        }

        @Override
        public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if(__eventListener instanceof AUSocketEvents){
                ((AUSocketEvents) __eventListener).OnClose(ERROR_CLOSURE_STATUS, AUWebSocketClient.this);
            }

            // __failure is set before onDestroy, so onDestroy skips the close call and
            // PrintDeadStatus has the error to log.
            __failure = t;
            onDestroy();
        }
    }
}
