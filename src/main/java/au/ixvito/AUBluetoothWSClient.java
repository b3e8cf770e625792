/*
 * Bridges a websocket client and a Bluetooth serial device. ConnectToDevice creates an AUBluetooth
 * with this object as its connection callback. On success a second websocket is opened for the
 * device, and each newline-ended line read from Bluetooth is sent over it as a JSON message.
 * SendToBluetooth writes text back to the device. Connection results and loss of the link reach
 * the app as broadcast intents with the actions _CONNECT and _CLOSE_BT_CONNECTION.
 */
package au.ixvito;

import android.content.Context;
import android.content.Intent;

import au.debug.EMDebug;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AUBluetoothWSClient extends AUWebSocketClient implements AUIBluetoothConnection{

	public final static String _CLOSE_BT_CONNECTION = "CLOSE_BT_CONNECTION";
	public final static String _CONNECT = "CONNECT";
	private AUBluetooth __bluetooth;
	private AUWebSocketClient _currentBtCnn;
	
	public AUBluetoothWSClient(Context context, String host, String group, AUWorkerEvents callbacks )
	{
		super(context, host, group, callbacks);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		
		// Also while a connection is pending or after the bridge socket stopped working.
		if(_IsBluetoothConnected() || __bluetooth != null)
			CloseBTConnection();
	}

	protected final void CloseBTConnection()
	{
		// Kills the device websocket and closes the Bluetooth link, then drops both so the next
		// ConnectToDevice starts from nothing.
		if(_currentBtCnn != null)
			_currentBtCnn._Kill();
		if( __bluetooth != null)
		{	__bluetooth._Close(); }
		_currentBtCnn = null;
		__bluetooth = null;
	}
	public final boolean _IsBluetoothConnected()
	{
		return _currentBtCnn != null && _currentBtCnn._IsWorking();
	}
	protected final void ConnectToDevice( String iAddress, String iPin )
	{
		// A working bridge makes it refuse with a notice sent over the socket; any leftover link
		// is torn down before a new one starts.
		if(_IsBluetoothConnected())
		{
			SendMessageToSocket("APP: Dispositivo movil en uso");
			return;
		}
		
		CloseBTConnection();
		__bluetooth = new AUBluetooth( getApplicationContext(), iAddress, iPin );
		__bluetooth._Connect(this);
	}
	
	@Override
	public final void _OnConnected(int iStatusCode) {
		// Codes from AUBluetooth: 0 connected, 1 socket connect failed, 2 device not found by
		// discovery.
		if(iStatusCode > 0 )
		{
			if(iStatusCode == 2)
			{
				broadcastUpdate(_CONNECT, "error", "Dispositivo: " + __bluetooth.__address +", no disponible");
			}
			else
				broadcastUpdate(_CONNECT, "error", "Error al conectar con: " + __bluetooth.__address);
			return;
		}

		broadcastUpdate(_CONNECT, "device", __bluetooth.__address);
		
		SendMessageToSocket("Bluetooth: Connection successful");
		ChangeConnectionWSS();
	}
	
	private void ChangeConnectionWSS()
	{
		// Keeps _identifier up to its last slash and appends the device address, so a/b/c becomes
		// a/b/ followed by the address.
		int idx = _identifier.lastIndexOf( "/" ) + 1;
		String host = _identifier.substring(0, idx);
		_currentBtCnn = new AUWebSocketClient( getApplicationContext(), host + __bluetooth.__address, __bluetooth.__address, null, true );
		_currentBtCnn._Exec();
		
		// Splitting on byte 10 means each delivered message ends with its newline; chunks are
		// decoded as US-ASCII and joined. If the device websocket has stopped working, the whole
		// bridge is closed.
		__bluetooth._Listen( (byte)10, iData -> {
			String msg="";
			try
			{
				for ( byte[] bytes : iData )
				{
					String r = new String (bytes, "US-ASCII");
					msg += r;
				}
			} catch( UnsupportedEncodingException ex ) {
				ex.printStackTrace();
				return;
			}
			
			if(!_currentBtCnn._IsWorking())
			{
				EMDebug._E(getClass().getName(), new Exception("Commands WebSocket not connected"));
				CloseBTConnection();
			}
			else
			{
				SendMessageToSocket(msg);
			}
		});
	}
	
	@Override
	public final void OnStopListen( int iStatusCode )
	{
		// 10 comes from a bond reset to none during pairing; any other code, such as 0 for a
		// dropped link, ends the bridge.
		if(iStatusCode == 10)
		{
			broadcastUpdate(_CONNECT, "error", "Error al conectar con: " + __bluetooth.__address);
		}
		else
		{
			if(_currentBtCnn._IsWorking())
			{ broadcastUpdate(_CLOSE_BT_CONNECTION, null, null); }

			CloseBTConnection();
		}
	}
	
	protected final boolean SendToBluetooth( String iData )
	{
		if( !_IsBluetoothConnected() )
			return false;
		
		// Sent with a trailing newline added; a failed write is reported over the socket.
		boolean r = __bluetooth._Send( iData );
		if(!r)
			SendMessageToSocket("APP: ERROR AL ENVIAR");
		return r;
	}
	protected final void SendMessageToSocket( String iMessage )
	{
		@SuppressWarnings("serial")
		Map<String,String> params = new HashMap<String, String>()
		{{
			put("mensaje", iMessage);
			// The text goes under mensaje with empty usuario and grupo, over the device websocket
			// once it exists and otherwise over this client's own connection.
			put("usuario", "");put("grupo", "");
		}};
		JSONObject obj = new JSONObject(params);
		if( _currentBtCnn != null)
			_currentBtCnn._Send(obj.toString());
		else
			_Send(obj.toString());
	}
	
	private void broadcastUpdate(final String action, String key, String value) {
		final Intent intent = new Intent(action);
		// The extra is added only when both key and value are given.
		if(key != null && value != null)
		intent.putExtra(key, value);
		getApplicationContext().sendBroadcast(intent);
	}
}
