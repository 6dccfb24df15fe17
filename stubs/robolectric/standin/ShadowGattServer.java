// Stand-in, not product code: the remote side of the phone's own GATT server (BluetoothGattServer).
// Robolectric's ShadowBluetoothGattServer records responses but lets no remote client see the
// server: a notification goes nowhere and returns an error. This shadow (listed in
// robolectric.properties) keeps the servers the app opens, so that a device stand-in can act as a
// client of them: it hands each notification, response and cancelled connection to the client
// registered for that device address, and otherwise behaves like Robolectric's shadow.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(BluetoothGattServer.class)
public class ShadowGattServer extends ShadowBluetoothGattServer {

  /** A remote device connected to the phone's GATT server as a client. */
  public interface Client {
    /** The server sent a notification or indication of this characteristic value. */
    void onNotification(BluetoothGattServer server, BluetoothGattCharacteristic characteristic, byte[] value);

    /** The server answered a read or write request of this client. */
    void onResponse(BluetoothGattServer server, int requestId, int status, byte[] value);

    /** The server cancelled the connection to this client. */
    void onConnectionCancelled(BluetoothGattServer server);
  }

  private static final List<ShadowGattServer> sOpen = new ArrayList<>();
  private static final Map<String, Client> sClients = new HashMap<>();

  @RealObject private BluetoothGattServer mRealServer;

  @Resetter
  public static synchronized void reset() {
    sOpen.clear();
    sClients.clear();
  }

  /** The servers opened and not closed, oldest first. */
  public static synchronized List<BluetoothGattServer> openServers() {
    List<BluetoothGattServer> servers = new ArrayList<>();
    for (ShadowGattServer s : sOpen) {
      servers.add(s.mRealServer);
    }
    return servers;
  }

  /** The callback the app gave when it opened this server. */
  public static BluetoothGattServerCallback callbackOf(BluetoothGattServer server) {
    return ((ShadowGattServer) org.robolectric.shadow.api.Shadow.extract(server)).getGattServerCallback();
  }

  /** Registers (or with null removes) the client at this device address. */
  public static synchronized void setClient(String address, Client client) {
    if (client == null) {
      sClients.remove(address);
    } else {
      sClients.put(address, client);
    }
  }

  private static synchronized Client clientOf(BluetoothDevice device) {
    return device == null ? null : sClients.get(device.getAddress());
  }

  @Override
  public void setGattServerCallback(BluetoothGattServerCallback callback) {
    super.setGattServerCallback(callback);
    synchronized (ShadowGattServer.class) {
      if (!sOpen.contains(this)) {
        sOpen.add(this);
      }
    }
  }

  @Override
  @Implementation
  protected void close() {
    super.close();
    synchronized (ShadowGattServer.class) {
      sOpen.remove(this);
    }
  }

  @Implementation
  protected int notifyCharacteristicChanged(
      BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
    if (characteristic == null || device == null || value == null || value.length > 512) {
      throw new IllegalArgumentException("invalid notification");
    }
    Client client = clientOf(device);
    if (client == null || isClosed()) {
      return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
    }
    client.onNotification(mRealServer, characteristic, value.clone());
    return BluetoothStatusCodes.SUCCESS;
  }

  @Override
  @Implementation
  protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
    super.sendResponse(device, requestId, status, offset, value);
    Client client = clientOf(device);
    if (client == null) {
      return false;
    }
    client.onResponse(mRealServer, requestId, status, value == null ? null : value.clone());
    return true;
  }

  @Override
  @Implementation
  protected void cancelConnection(BluetoothDevice device) {
    super.cancelConnection(device);
    Client client = clientOf(device);
    if (client != null) {
      client.onConnectionCancelled(mRealServer);
    }
  }
}
