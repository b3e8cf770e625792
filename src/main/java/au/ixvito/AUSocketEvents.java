/*
 * Worker events receiving String data, plus a close callback given a code and the WebSocket
 * client.
 */
package au.ixvito;

import android.content.Context;

public abstract class AUSocketEvents extends AUWorkerEvents<String> {

    public AUSocketEvents(Context context) {
        super(context);
    }

    public abstract void OnClose(int code, AUWebSocketClient client);
}
