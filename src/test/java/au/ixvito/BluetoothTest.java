/*
 * Robolectric tests of the Bluetooth serial link and its WebSocket bridges, with the shadowed
 * socket acting as the remote device: bytes written to its input feeder are what the app reads,
 * and its output sink holds what the app wrote. Pairing and link events are raised by sending the
 * broadcasts the system would send, and callbacks that arrive on worker threads are awaited with
 * Wait.until. The WebSocket tests answer each connection with the next enqueued upgrade on a
 * MockWebServer, so the order of enqueues must match the order in which the code connects.
 */
package au.ixvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import testsupport.Wait;

/** Bluetooth serial link (AUBluetooth) and WebSocket-Bluetooth bridges, Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Hardware address of the shadowed remote device; the tests pass it to AUBluetooth and in
     * WebSocket commands to pick that device by address.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Shadow of the socket, giving the device side of the link.
     */
    private ShadowBluetoothSocket link;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so connecting and scanning are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        link = shadowOf(socket);
    }

    /**
     * Makes the device appear among the adapter's bonded devices under the given name, which
     * connecting by name and by an already bonded address rely on.
     */
    private void bond(String name) {
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    /** Reads what the app wrote to the device, up to a line feed. */
    private String deviceReadsLine() throws Exception {
        InputStream sink = link.getOutputStreamSink();
        StringBuilder line = new StringBuilder();
        // Blocks until the app has written a line feed, which is dropped; bytes map one to one
        // onto chars, so only single-byte text reads back correctly.
        for (int c = sink.read(); c != '\n'; c = sink.read())
            line.append((char) c);
        return line.toString();
    }

    /** Records the connection callbacks. */
    private static final class Connection implements AUIBluetoothConnection {
        /**
         * Copy-on-write because callbacks come from other threads while the test polls the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void _OnConnected(int statusCode) {
            events.add("connected " + statusCode);
        }

        public void OnStopListen(int statusCode) {
            events.add("stop " + statusCode);
        }
    }

    @Test
    public void pairsWithPinConnectsListensSendsAndCloses() throws Exception {
        Connection connection = new Connection();
        // The third argument is the PIN that AUBluetooth sets on the device once a bonding
        // broadcast arrives.
        AUBluetooth bluetooth = new AUBluetooth(app, ADDRESS, "1234");
        bluetooth._Connect(connection); // not bonded yet: pairing starts

        Intent bonding = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        app.sendBroadcast(bonding);
        // Waits for the receiver to react to BOND_BONDING by setting the PIN.
        Wait.until(() -> shadowOf(device).getPin() != null);
        assertEquals("1234", new String(shadowOf(device).getPin()));
        // Reuses the same Intent with the state changed to BONDED, after which the link is opened
        // and status 0 reported.
        app.sendBroadcast(bonding.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(Wait.until(() -> connection.events.contains("connected 0")));
        assertTrue(bluetooth._IsConnected());

        List<String> lines = new CopyOnWriteArrayList<>();
        // Listening with a line-feed delimiter: each callback gets the chunks that together form
        // one message ending in the delimiter.
        assertTrue(bluetooth._Listen((byte) '\n', chunks -> {
            StringBuilder text = new StringBuilder();
            for (byte[] chunk : chunks)
                text.append(new String(chunk));
            lines.add(text.toString());
        }));
        // Trace: "AB" then "C\nD" yield one message "ABC\n" with "D" held back; "E\nF\n" then
        // completes "DE\n" and adds "F\n", three messages in order.
        link.getInputStreamFeeder().write("AB".getBytes());
        link.getInputStreamFeeder().write("C\nD".getBytes());
        assertTrue(Wait.until(() -> lines.contains("ABC\n")));
        link.getInputStreamFeeder().write("E\nF\n".getBytes()); // two messages in one read
        assertTrue(Wait.until(() -> lines.contains("F\n")));
        assertEquals("[ABC\n, DE\n, F\n]", lines.toString());

        // _Send appends a line feed, which is where deviceReadsLine stops.
        assertTrue(bluetooth._Send("AT+VER"));
        assertEquals("AT+VER", deviceReadsLine());
        bluetooth._Close();
    }

    @Test
    public void connectsToABondedDeviceByName() throws Exception {
        bond("Printer-1");
        Connection connection = new Connection();
        // A name instead of an address, and no PIN; the bonded device is found by that name.
        AUBluetooth bluetooth = new AUBluetooth(app, "Printer-1", null);
        bluetooth._Connect(connection);
        // Checked without waiting: connecting to an already bonded device reports before _Connect
        // returns.
        assertEquals("[connected 0]", connection.events.toString());
        bluetooth._Close(); // never listened: closing still closes the socket
        assertTrue(!socket.isConnected());
    }

    @Test
    public void pairingWithoutPinThatFailsToConnectIsReported() throws Exception {
        Connection connection = new Connection();
        new AUBluetooth(app, ADDRESS, null)._Connect(connection);
        Intent bonding = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        app.sendBroadcast(bonding);
        // Idling lets the bond receiver, which runs on the main looper, handle each broadcast
        // before the next one.
        shadowOf(Looper.getMainLooper()).idle();
        socket.close(); // the device is out of range: the link cannot be made
        // new Intent(bonding) copies the intent, so each broadcast carries only its own bond
        // state.
        app.sendBroadcast(new Intent(bonding).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(bonding).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        // The whole sequence yields a single report, status 1, for the link that could not be
        // made, and no stop callback.
        assertEquals("[connected 1]", connection.events.toString());
    }

    @Test
    public void droppedLinkOfABondedDeviceConnectedByAddressStopsListening() throws Exception {
        bond("Printer-1");
        Connection connection = new Connection();
        // Connected by address to an already bonded device; the disconnect broadcast below must
        // end listening with status 0 after the connect report.
        new AUBluetooth(app, ADDRESS, null)._Connect(connection);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertTrue(Wait.until(() -> connection.events.contains("stop 0")));
        assertEquals("[connected 0, stop 0]", connection.events.toString());
    }

    @Test
    public void webStreamBridgesItsSocketAndTheDevice() throws Exception {
        // Started and destroyed without _WSS_ADDRESS; the test passing means the service copes
        // with that without throwing.
        Robolectric.buildService(AUWebStream.class).create().startCommand(0, 1).destroy(); // no address
        bond("Printer-1");
        MockWebServer server = new MockWebServer();
        // One server socket per expected WebSocket connection, consumed in enqueue order.
        SocketTest.ServerSocket first = new SocketTest.ServerSocket();
        SocketTest.ServerSocket second = new SocketTest.ServerSocket();
        server.enqueue(new MockResponse().withWebSocketUpgrade(first));
        server.enqueue(new MockResponse().withWebSocketUpgrade(second));
        Intent start = new Intent(app, AUWebStream.class)
                .putExtra(AUWebStream._WSS_ADDRESS, SocketTest.wsUrl(server, "/stream/dev"));
        Robolectric.buildService(AUWebStream.class, start).create().startCommand(0, 1);
        assertTrue(Wait.until(() -> first.socket != null));

        // The command carries the device address and the PIN joined by a hyphen.
        first.socket.send("CONNECT " + ADDRESS + "-1234");
        // the stream moves to a socket named after the device
        assertTrue(Wait.until(() -> second.socket != null));
        // Skips the first upgrade request so the next one read is the device-named socket's.
        server.takeRequest();
        assertEquals("/stream/" + ADDRESS, server.takeRequest().getPath());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                AUWebStream._CONNECT.equals(i.getAction()) && ADDRESS.equals(i.getStringExtra("device"))));

        // A line from the device reaches the socket as JSON whose mensaje field holds the raw
        // text, line feed included.
        link.getInputStreamFeeder().write("OK\n".getBytes());
        assertTrue(Wait.until(() -> !second.received.isEmpty()));
        assertEquals("OK\n", new JSONObject(second.received.get(0)).getString("mensaje"));
        // Text from the socket is written to the device as one line.
        second.socket.send("AT+ID");
        assertEquals("AT+ID", deviceReadsLine());

        List<String> exits = new CopyOnWriteArrayList<>();
        // Registered not exported, and it still receives _EXIT, so that broadcast is sent within
        // the app.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { exits.add(intent.getAction()); }
        }, new IntentFilter(AUWebStream._EXIT), Context.RECEIVER_NOT_EXPORTED);
        // EXIT from the socket must lead to an _EXIT broadcast.
        second.socket.send("EXIT");
        assertTrue(Wait.until(() -> !exits.isEmpty()));
        server.shutdown();
    }

    @Test
    public void webSocketWorkerBridgesItsGroupAndTheDevice() throws Exception {
        bond("Printer-1");
        MockWebServer server = new MockWebServer();
        SocketTest.ServerSocket group = new SocketTest.ServerSocket();
        SocketTest.ServerSocket commands = new SocketTest.ServerSocket();
        server.enqueue(new MockResponse().withWebSocketUpgrade(group));
        server.enqueue(new MockResponse().withWebSocketUpgrade(commands));
        // The group socket answers the client's first connection; the second enqueued upgrade
        // answers the next connection it makes, which later carries device data.
        AUBluetoothWSClient client = new AUBluetoothWSClient(app, SocketTest.wsUrl(server, "/ws/group"), "group", null);
        client._Exec();
        assertTrue(Wait.until(() -> group.socket != null && client._IsWorking()));

        // The group socket gets exactly one JSON message reporting the successful connection.
        client.ConnectToDevice(ADDRESS, "1234");
        assertTrue(Wait.until(() -> group.received.size() == 1 && client._IsBluetoothConnected()));
        assertEquals("Bluetooth: Connection successful", new JSONObject(group.received.get(0)).getString("mensaje"));

        // Device output goes to the second socket, not the group one.
        link.getInputStreamFeeder().write("OK\n".getBytes());
        assertTrue(Wait.until(() -> !commands.received.isEmpty()));
        assertEquals("OK\n", new JSONObject(commands.received.get(0)).getString("mensaje"));
        assertTrue(client.SendToBluetooth("AT+ID"));
        assertEquals("AT+ID", deviceReadsLine());

        // the bridge socket closes; destroying the worker still closes the device link
        commands.socket.close(1000, null);
        // Closing the bridge socket from the server side is enough for _IsBluetoothConnected to
        // turn false.
        assertTrue(Wait.until(() -> !client._IsBluetoothConnected()));
        client._Kill();
        assertTrue(Wait.until(() -> !socket.isConnected()));
        server.shutdown();
    }
}
