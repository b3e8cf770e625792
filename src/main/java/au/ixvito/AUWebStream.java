/*
 * Runs as an Android service that bridges a WebSocket server and a Bluetooth device. A start
 * command opens the socket at the URL passed in the intent. Text frames from the socket close the
 * Bluetooth link, connect to a device, or forward AT+ commands to it. Device data comes back
 * through the callbacks of the two implemented interfaces and is sent over the socket inside a
 * small JSON object. State changes reach the app as broadcasts whose actions are the constants
 * below, and a successful connect reopens the socket at a URL ending in the device address.
 */
package au.ixvito;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import au.debug.EMDebug;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Passes itself to AUBluetooth as both data sink and connection callback, so OnNewData,
 * OnStopListen and _OnConnected run for the link opened in ConnectToDevice.
 */
public class AUWebStream extends Service implements AUIStreamData, AUIBluetoothConnection
{
    public static final String _WSS_ADDRESS = AUWebStream.class.getName()+"._WSS_ADDRESS",
                                _DEVICE_ADDRESS = AUWebStream.class.getName() +"._DEVICE_ADDRESS",
                                _DEVICE_PIN = AUWebStream.class.getName() +"._DEVICE_PIN";


    /**
     * Socket commands matched in onMessage, EXIT exactly and CONNECT as a prefix with a space;
     * _CONNECT and _EXIT also serve as broadcast actions.
     */
    public static final String _CONNECT = "CONNECT",
                                _EXIT = "EXIT",
                                _COMAND = "COMAND";

    public static final String _SUCCESS_WS_CONNECTION = "SUCCESS_WS_CONNECTION",
                                _ERROR_WS_CONNECTION = "ERROR_WS_CONNECTION",
                                _CLOSE_WS_CONNECTION = "CLOSE_WS_CONNECTION",
                                _CLOSE_BT_CONNECTION = "CLOSE_BT_CONNECTION";

    /**
     * Current socket, replaced on each StartWSClient call and written to by SendMessageToSocket.
     */
    private WebSocket __ws;
    private AUBluetooth __btT;
    /**
     * Kept across start commands, so a null intent reuses the last URL; a non-null intent without
     * the extra sets it to null and no socket opens.
     */
    private String wssAddress = null;


    @Override
    public void onCreate(){
        super.onCreate();
        EMDebug._E(getClass().getName(), "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null){
            wssAddress = intent.getStringExtra(_WSS_ADDRESS);
        }
        if(wssAddress != null){
            // A second start command replaces the open socket, so that one is closed first.
            if(__ws != null) __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS,"Service restart");
            StartWSClient(wssAddress);
        }

        // The base Service returns a sticky result, so the system may restart the service with a
        // null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EMDebug._W(getClass().getName(), "onDestroy");
        // Null when the service was started without a socket address.
        if(__ws != null) __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS,"Service stop");
        CloseBTConnection();
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }


    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    private void CloseBTConnection(){
        if(__btT != null) __btT._Close();
    }

    private boolean ConnectToDevice(String address, String pin){
        // Any earlier link is closed before the new AUBluetooth replaces it; the result is
        // whatever _Connect returns.
        CloseBTConnection();
        __btT = new AUBluetooth(address, pin);
        return __btT._Connect(this, this);
    }


    private void StartWSClient(String address){
        Request request = new Request.Builder().url(address).build();
        EchoWebSocketListener listener = new EchoWebSocketListener();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        OkHttpClient client = builder.build();
        __ws = client.newWebSocket(request, listener);
        // Shutting down the dispatcher's executor stops new calls only; the socket already started
        // keeps running.
        client.dispatcher().executorService().shutdown();
    }

    private final class EchoWebSocketListener extends WebSocketListener
    {
        /**
         * 1000 is the WebSocket normal-closure code, used for every close this class starts.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            EMDebug._W(getClass().getName(), "Connected");
            broadcastUpdate(_SUCCESS_WS_CONNECTION);
        }
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            EMDebug._W(getClass().getName(), text);
            if(text.equals(_EXIT)){
                CloseBTConnection();
                if(__btT != null){
                    broadcastUpdate(_EXIT);
                }
            } else if( text.startsWith(_CONNECT+" ") && text.length() > _CONNECT.length()+1 ) {
                String [] connectionArgs = text.split(_CONNECT+" ")[1].split("-");


                if(connectionArgs.length < 2){
                    SendMessageToSocket("APP: INFORMACION DE CONEXIÓN INCOMPLETA");
                    return;
                }

                String deviceAddress = connectionArgs[0];

                // Six colon-separated parts are connected directly; any other text is handed to
                // _Discover, and the first device in its result is connected.
                if(deviceAddress.split(":").length == 6){
                    if (!ConnectToDevice(deviceAddress, connectionArgs[1])){
                        EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:"+connectionArgs[0]);
                        broadcastUpdate(_CONNECT, new String[]{"error","Error al conectar con: "+connectionArgs[0]});
                    }else{
                        // The socket URL changes only after a successful connect.
                        ChangeConnectionWSS(deviceAddress);
                        broadcastUpdate(_CONNECT, new String[]{"device", deviceAddress});
                    }
                }else{
                    CloseBTConnection();
                    __btT = new AUBluetooth(deviceAddress, connectionArgs[1]);
                    __btT._Discover(AUWebStream.this, true, (List<BluetoothDevice> devices) -> {
                        if(devices.size() < 1){
                            EMDebug._W(getClass().getName(), "No se encontro "+deviceAddress);
                            broadcastUpdate(_CONNECT, new String[]{"error","Dispositivo: "+deviceAddress+", no disponible"});
                        }else{
                            // Only the first device found is used; the URL and broadcasts still
                            // use the address text from the command.
                            String _deviceAddress = devices.get(0).getAddress();
                            if (!ConnectToDevice(_deviceAddress, connectionArgs[1])){
                                EMDebug._W(getClass().getName(), "Error al conectarse con el dispositivo:"+connectionArgs[0]);
                                broadcastUpdate(_CONNECT, new String[]{"error","Error al conectar con: "+connectionArgs[0]});
                            }else{
                                ChangeConnectionWSS(deviceAddress);
                                broadcastUpdate(_CONNECT, new String[]{"device", deviceAddress});
                            }
                        }
                    });
                }
            } else if(text.startsWith("AT+")){
                // AT+ frames arriving before any CONNECT are dropped; the whole frame, prefix
                // included, goes to the device.
                if(__btT == null) return;


                if(!__btT._Send(text)){
                    SendMessageToSocket("APP: ERROR AL ENVIAR");
                }
            }
        }
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {

        }
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            EMDebug._E(getClass().getName(), "Desconnected:"+reason+". Code:"+code);
            // Answers the peer's close with a normal closure so the close handshake completes.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            broadcastUpdate(_CLOSE_WS_CONNECTION);
        }
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            EMDebug._E("OnFailure", " . . . F A I L U R E  . . . ");
            broadcastUpdate(_ERROR_WS_CONNECTION);
            t.printStackTrace();
        }
    }

    @Override
    public void OnNewData(List<byte[]> data){
        StringBuilder sb = new StringBuilder();
        try {
            for (byte[] bytes : data) {
                String str = new String(bytes, "US-ASCII");
                sb.append(str);
            }
            EMDebug._W(getClass().getName(), sb.toString());
            SendMessageToSocket(sb.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnStopListen(int code){
        EMDebug._E(getClass().getName(), "Stop Listen . . .");
        SendMessageToSocket("Conexión perdida!");
        broadcastUpdate(_CLOSE_BT_CONNECTION);
    }

    @Override
    public void _OnConnected(int code){

        if(!__btT._Listen((byte) 0xA, this)){
            SendMessageToSocket("APP: ERROR AL CONECTAR");
        }

    }


    /**
     * Produces e.g. {"mensaje":"APP: ERROR AL ENVIAR","usuario":"","grupo":""}; key order is not
     * fixed because a HashMap feeds the JSON object.
     */
    private void SendMessageToSocket(String mensaje){
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("mensaje", mensaje);
        msg.put("usuario","");
        msg.put("grupo","");
        JSONObject json = new JSONObject(msg);
        __ws.send(json.toString());
    }

    /**
     * Reconnects only if the URL's last path segment differs from the device address; e.g. a URL
     * ending in "/old" gets "AA:BB:CC:DD:EE:FF" in place of "old". With no "/", lastIndexOf gives
     * -1, so the whole URL is compared.
     */
    private void ChangeConnectionWSS(String deviceAddress){
        int segmentStart = wssAddress.lastIndexOf("/")+1;
        String addressPrefix = wssAddress.substring(0, segmentStart);
        String deviceAddressInUrl = wssAddress.substring(segmentStart);

        if(!deviceAddress.equals(deviceAddressInUrl)){
            __ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS,"Service stop");
            wssAddress = addressPrefix+deviceAddress;
            StartWSClient(wssAddress);
        }
    }



    private void broadcastUpdate(final String action)
    {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * extras[0] is the key and extras[1] the value, e.g. "error" or "device"; further elements are
     * ignored.
     */
    private void broadcastUpdate(final String action, String[] extras)
    {
        final Intent intent = new Intent(action); intent.putExtra(extras[0], extras[1]);
        sendBroadcast(intent);
    }
}
