/*
 * Wraps one Bluetooth serial link to a device chosen by MAC address or by name, from pairing
 * through reading and writing. _Connect resolves the device directly, from the bonded list or by
 * discovery. Prepare then either connects at once or starts bonding, and in the second case the
 * bond receiver finishes the connection. Results reach the AUIBluetoothConnection callback as
 * status codes. After a connect, _Listen runs a worker thread that reads the socket while _Send
 * writes to it, and close shares the stopWorker flag and socket with that worker.
 */
package au.ixvito;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import au.debug.EMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AUBluetooth{
	/**
	 * Pin written to the device while bonding; when null, the system handles pairing on its own.
	 */
	private final String __pin;
    /**
     * Either a MAC address or a device name; during discovery it is matched as a name prefix, and
     * null there accepts every found device.
     */
    public final String __address;
	private InputStream mmInputStream;
	private BluetoothSocket mBSocket;
	/**
	 * Context used to register receivers; the deprecated constructor leaves it null until the
	 * deprecated _Connect sets it.
	 */
	private Context mContext;
	
	private AUIBluetoothDiscover __discoverListener;
	private AUIBluetoothConnection __cnnListener;
	private OutputStream mmOutputStream;
	/**
	 * True while __statusDevReceiver is registered, so close unregisters it at most once.
	 */
	private boolean isRegisterStatusDev = false;
	
	public AUBluetooth(Context __iContext, String __iAddress, String __iPin)
	{
	    mContext = __iContext;
		__address = __iAddress;
		__pin = __iPin;
	}
    @Deprecated
	public AUBluetooth(String __iAddress, String __iPin)
	{
		__address = __iAddress;
		__pin = __iPin;
	}
	public void _Close()
	{
	    close( true );
	}
	public void _Close( boolean graceful )
	{
	    close( graceful );
	}
	/**
	 * Raises stopWorker, so a running _Listen worker ends, and closes the socket, which no worker
	 * closes when listening never started. graceful is not read.
	 */
	private void close( boolean graceful )
	{
		EMDebug._I(getClass().getName(), "Close");
		stopWorker = true;
		try { if(mBSocket != null) mBSocket.close(); } catch (IOException e) { e.printStackTrace(); }
		if(isRegisterStatusDev)
			mContext.unregisterReceiver( __statusDevReceiver );
		isRegisterStatusDev = false;
	}
	public void _UnpairDevice()
	{
		String className = BluetoothDevice.class.getCanonicalName();
		try
        {
            final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( __address );
            if(device == null) return;
            // removeBond is called by reflection because it is not in the public BluetoothDevice
            // API; any failure, including an invalid address, is logged and swallowed.
            Method m = Class.forName(className).getMethod("removeBond");
            m.invoke(device);
        }
        catch ( Exception e )
        {
        	EMDebug._E(getClass().getName(), e.getMessage());
            e.printStackTrace();
        }
	}
	public boolean _IsConnected()
	{
		// False until Connect has made a socket, and again once that socket is closed.
		if(mBSocket != null && mBSocket.isConnected()) 
			return mBSocket.isConnected() ;
		return false;
	}
    private static final String[] __TYPES = { "DEVICE_TYPE_UNKNOWN", "DEVICE_TYPE_CLASSIC", "DEVICE_TYPE_LE", "DEVICE_TYPE_DUAL" };
    
	/**
	 * Devices found in the current scan, keyed by address so repeated reports of one device keep a
	 * single entry; cleared when the scan finishes.
	 */
	private final Map<String, BluetoothDevice> __devices = new HashMap<>();

	/**
	 * Starts an asynchronous scan; the callback gets the collected devices when
	 * ACTION_DISCOVERY_FINISHED arrives, which also follows a cancelDiscovery on a match.
	 */
	public void _Discover( Context iContext, boolean iStopOnMatch, AUIBluetoothDiscover iCallback)
	{	
		__discoverListener = iCallback;
		__stopOnMatch = iStopOnMatch;
		iContext.registerReceiver( __discoverReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		iContext.registerReceiver( __discoverReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	private final BroadcastReceiver __discoverReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context iContext, Intent intent)
		{
			final String action = intent.getAction();
			EMDebug._D( getClass().getName(), action);
			if( BluetoothDevice.ACTION_FOUND.equals(action) )
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				String address = device.getAddress();
				
				// With no address every device is kept; otherwise the name must start with
				// __address, so PRN matches PRN-01, and devices without a name never match.
				if( __address == null)
				{
					EMDebug._D( getClass().getName(), "Found device:" + name + "(" + address + ")");
					__devices.put(address, device);
				}
				else if( name != null && name.startsWith(__address) )
				{
					EMDebug._D( getClass().getName(), "Found with prefix'", __address,"': " + name + "(" + address + ")");
					__devices.put(address, device);
					if(__stopOnMatch)
					{
						EMDebug._D( getClass().getName(), "Device '", __address,"' found, stopping discorey");
						BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					}
				}
				else
				{
					EMDebug._D( getClass().getName(), "Ignoring(no prefix'", __address,"'):" + name + "(" + address + ")");
				}
			}
			else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				// Unregistering here gives each _Discover call one finish callback; the listener
				// and match flag are reset for the next scan.
				iContext.unregisterReceiver(__discoverReceiver);
				// return discover
				ArrayList<BluetoothDevice> res = new ArrayList<>( __devices.values() );
				__discoverListener._OnFinish( res );
				__discoverListener = null;
				__stopOnMatch = false;
				__devices.clear();
			}
		}
		
	};
	/**
	 * Set by _Discover; when true, the first name match cancels the scan, which then finishes with
	 * the devices found so far.
	 */
	private boolean __stopOnMatch;
    @Deprecated
	public boolean _Connect( Context iContext, AUIBluetoothConnection iCallback )
	{
	    // Returns true only when connected at once or when bonding started; in the bonding case
	    // the final status arrives later through the callback.
	    this.mContext = iContext;
	    __cnnListener = iCallback;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice mBDevice = mBluetoothAdapter.getRemoteDevice( __address );
		return Prepare( mBDevice, iCallback);
	}

	public void _Connect( AUIBluetoothConnection iCallback )
	{
	    __cnnListener = iCallback;
		// Six colon-separated fields, as in 00:11:22:33:44:55, mark a MAC address; anything else
		// is a name, looked up by exact match among bonded devices, then by a discovery that stops
		// at the first prefix match.
		if( __address.split(":").length == 6 ) {
			Prepare( BluetoothAdapter.getDefaultAdapter().getRemoteDevice( __address ), iCallback );
		} else {
            Set <BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			for ( BluetoothDevice device : bondedDevices ){
			    if(__address.equals(device.getName())){
                    EMDebug._D(	getClass().getName(), "Device found on bonded list");
			        Prepare( device, iCallback );
			        return;
                }
            }
			_Discover( mContext, true, list -> {
				// Status 2 tells the callback nothing matched; otherwise the first device in the
				// list is used.
				if( list.size() < 1 ){
					EMDebug._I(getClass().getName(), "No se encontro " + __address);
					iCallback._OnConnected(2);
					return;
				}

				Prepare( list.get(0), iCallback);
			});
		}
	}
	
	/**
	 * A bonded device is connected now and reported as 0 or 1; otherwise __bondReceiver is
	 * registered and bonding starts, with the status coming from that receiver. Returns false for
	 * a null device or a failed connect, and createBond's result while bonding.
	 */
	private boolean Prepare( BluetoothDevice iDevice, AUIBluetoothConnection iCallback)
	{
		if(iDevice == null) return false;
		if( iDevice.getBondState() == BluetoothDevice.BOND_BONDED )
		{
			if( Connect( iDevice ))
			{
                iCallback._OnConnected(0);
                return true;
			}
			else
                iCallback._OnConnected(1);
		}
		else
		{
			__cnnListener = iCallback;
			mContext.registerReceiver( __bondReceiver, new IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED ) );
			mContext.registerReceiver( __bondReceiver, new IntentFilter( BluetoothDevice.ACTION_PAIRING_REQUEST ) );
			return iDevice.createBond();
		}		
		return false;
	}
	
	private boolean Connect ( BluetoothDevice iDevice )
	{
		// Serial Port Profile UUID
		UUID mUUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

		try
		{	
			// Discovery is cancelled before connect because a running scan slows the RFCOMM
			// connection.
			mBSocket = iDevice.createRfcommSocketToServiceRecord( mUUID );
			BluetoothAdapter .getDefaultAdapter().cancelDiscovery();
			mBSocket.connect();
			mmOutputStream = mBSocket.getOutputStream();
         	mmInputStream = mBSocket.getInputStream();
     	} catch(Exception e){
			e.printStackTrace();
			// On any failure the half-open socket is closed and no receiver is registered, so
			// _IsConnected stays false.
			try { if(mBSocket != null) mBSocket.close(); } catch (IOException ce) { ce.printStackTrace(); }
			return false;
		}
    	
    	// Only a successful connect registers the disconnect receiver; the flag lets close
    	// unregister it.
    	__currentDevice = iDevice;
    	isRegisterStatusDev = true;
		mContext.registerReceiver( __statusDevReceiver, new IntentFilter( BluetoothDevice.ACTION_ACL_DISCONNECTED ) );
		return true;
	}
	
	
	private static final String[] __BOUND_STATUS = { "BOND_NONE", "BOND_BONDING", "BOND_BONDED" };
	private final BroadcastReceiver __bondReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( final Context iContext, Intent intent)
		{
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int bondState = intent.getIntExtra( BluetoothDevice.EXTRA_BOND_STATE, 0);
				// Bond states are BOND_NONE 10, BOND_BONDING 11 and BOND_BONDED 12, so subtracting
				// 10 indexes __BOUND_STATUS; for example 12 gives BOND_BONDED.
				EMDebug._D(getClass().getName(), action + " (" + __BOUND_STATUS[bondState-10] + ")");
				if(bondState == BluetoothDevice.BOND_BONDED)
				{
					EMDebug._I( "Connecting stream to device " + __address    );
                    // As for a bonded device in Prepare: 0 when connected, 1 when the socket fails.
                    iContext.unregisterReceiver(__bondReceiver);
                    __cnnListener._OnConnected( Connect(device ) ? 0 : 1 );
				}
				else if( bondState == BluetoothDevice.BOND_NONE )
				{
					// Bonding was dropped or refused; status 10 tells the connection listener the
					// connect failed.
					iContext.unregisterReceiver( __bondReceiver );
					if(__cnnListener != null)
						__cnnListener.OnStopListen(10);
				}
				// Without a pin, pairing is left to the system, as for ACTION_PAIRING_REQUEST.
				else if( bondState == BluetoothDevice.BOND_BONDING && __pin != null )
				{
					EMDebug._D(getClass().getName(), "Setting '", __address, "' pin");
					
					// From Android 12, setPin needs the BLUETOOTH_CONNECT permission at run time;
					// without it the pin is not set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
						if (ContextCompat.checkSelfPermission(iContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
							device.setPin(__pin.getBytes());
						}
					} else {
						device.setPin(__pin.getBytes());
					}
				}
			}
			else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
			{
				if(__pin == null)
				{
					// pareo automatico
					return;
				}
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
					if (ContextCompat.checkSelfPermission(iContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
						device.setPin(__pin.getBytes());
					}
				} else {
					device.setPin(__pin.getBytes());
				}
			}
		}
		
	};
	/**
	 * Device of the current socket, set only by a successful Connect.
	 */
	private BluetoothDevice __currentDevice;
	
	private final BroadcastReceiver __statusDevReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)	
		{
				String action = intent.getAction();
				if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
				{
					// Status 0 reports a dropped link; the listener is then cleared so it gets no
					// further events from this object.
					if(__cnnListener != null)
						__cnnListener.OnStopListen(0);
					__cnnListener = null;

                    try {
                        // A failure to unregister is printed and ignored, and the flag is cleared
                        // either way.
                        context.unregisterReceiver(__statusDevReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

					isRegisterStatusDev = false;
				}
		}
		
	};
	
	// Reading
	private volatile boolean stopWorker;
	/**
	 * Returns false without a connected socket. Otherwise it starts one worker thread that polls
	 * available(), reads whatever is there and delivers it. A splitter of 0 delivers each read as
	 * a one-element list, and any other value splits on that byte. The worker runs until close
	 * raises stopWorker, then closes both streams and the socket.
	 */
	public boolean _Listen( final byte iSplitter, final AUIStreamData iListener)
	{
		if( mBSocket == null || mBSocket.isConnected() == false ){
			return false; }
		stopWorker = false;

		// Pieces of a message not yet ended by the splitter; only the worker thread touches it.
		final ArrayList<byte[]> buf = new ArrayList<>();
		new Thread(){
		public void run(){
			while(!stopWorker){
				byte[] data = null;
				try{ 
					int bytesAvailable = mmInputStream.available();                
					// With nothing to read the loop spins straight back, checking stopWorker on
					// each pass.
					if(bytesAvailable < 1){ continue; }
					data = new byte[bytesAvailable];
					mmInputStream.read( data );
				}catch (Exception e) { e.printStackTrace(); continue; }

				if( iSplitter == 0 ){ List<byte[]> res = new ArrayList<>(); res.add(data); iListener.OnNewData(res); }
				else
				{
					// chunks are buffered until the splitter byte arrives; each splitter in a read
					// ends one message, and the bytes after the last one wait for the next read
					int __start = 0;
					for ( int x = 0; x < data.length; x++ ) {
						if ( data[x] != iSplitter ) continue;
						// Each part keeps its splitter byte. With splitter 10, a read of A B 10 C
						// sends [AB\n] and keeps C; a following read of D 10 sends [C, D\n].
						byte[] part = new byte[x + 1 - __start];
						System.arraycopy(data, __start, part, 0, part.length);
						buf.add( part );
						// The listener gets a copy, so clearing buf does not empty the list it
						// received.
						iListener.OnNewData( new ArrayList<>(buf) );
						buf.clear();
						__start = x + 1;
					}
					if( __start < data.length )
					{
						byte[] part = new byte[data.length - __start];
						System.arraycopy( data, __start, part, 0, part.length);
						buf.add(part);
					}
				}
			}
			
			// Reached only after stopWorker is set; read errors above are printed and retried and
			// never end the loop.
			EMDebug._I("Closing stream connection");
			try {
				mmInputStream.close();
				mmOutputStream.close();
				mBSocket.close();
			} catch (IOException e) { e.printStackTrace(); }
		}}.start();
		
		return true;
	}

	public boolean _Send(String iData)
	{
		// Appends a newline and encodes with the platform default charset; returns false when the
		// write fails, including before any connect, since the stream is then null.
		return _Send((iData+"\n").getBytes());
	}
	public boolean _Send(String iData, String charSet)
	{
		try
		{	
			// Unlike _Send(String), this adds no newline; an unknown charset name makes it return
			// false.
			byte[] data = iData.getBytes(charSet);
			mmOutputStream.write(data);
			return true;
		}
		catch(Exception e)
        { e.printStackTrace(); }
		return false;
	}
	public boolean _Send(byte[] iaData)
	{
		try
        {	mmOutputStream.write(iaData);
			return true;
        }
        catch(Exception e)
        { e.printStackTrace(); }
		return false;
	}

}
