// Stand-in, not product code: a Vortex network device in the air, replacing the real device's
// Bluetooth LE side. It advertises the Laird service with its 6-byte manufacturer data under id
// 0xFFFF, serves the Laird service (notification and MAC-address characteristics), and, once the
// app switches its notifications on, connects back to the app's own GATT server as a client
// (ShadowGattServer), reads the app's MAC address and subscribes to the app's notifications. Both
// ways it speaks the framed messages of VortexMessage (AES-CTR and CMAC through the app's
// VortexMessage code), and it notifies a frame one chunk per connection event, so the chunks of
// two devices sending at once reach the app interleaved. It answers a subscribe to $network/+
// with a publish of its network JSON, echoes what is published to it, takes a network update
// published to <address>/device/network/update (applied from its next connection), and answers
// the OTA start, erase, write, verify, read and reset commands from its own flash. Messages with
// a bad MIC or an old frame counter are dropped.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.pribeza.ballisticsarc.vortex.VortexMessage;
import com.pribeza.ballisticsarc.vortex.VortexUtils;
import com.pribeza.ballisticsarc.vortex.OtaManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Way in: {@code appear(address, name, deviceType)} (an unprovisioned device, network 0 and the
 * all-zero key), {@code publish(address, topic, message)}, {@code subscribe(address, topic)} and
 * {@code unsubscribe(address, topic)} (the device sends them to the app), {@code
 * publishWithKey(address, keyHex, topic, message)} (a publish sealed with another key: bad MIC),
 * {@code replayLast(address)} (its last frame again: old frame counter), {@code vanish(address)}.
 * Way out: {@code received(address)} (what it took from the app, one line each), {@code
 * network(address)} (its network and any update waiting), {@code flash(address, start, length)}.
 */
public class VortexDevice extends BlePeripheral implements ShadowGattServer.Client {

  static final UUID SERVICE = UUID.fromString("99f5f374-a04e-11ea-bcf7-e35c25818ab6");
  static final UUID NOTIFICATION = UUID.fromString("99f5f375-a04e-11ea-bcf7-e35c25818ab6");
  static final UUID MAC_ADDRESS = UUID.fromString("99f5f376-a04e-11ea-bcf7-e35c25818ab6");
  /** The largest ATT MTU the device's radio takes. */
  private static final int DEVICE_MAX_MTU = 247;

  private final int mDeviceType;
  /** Its MAC address as it sends it: the Bluetooth address bytes, least significant first. */
  private final byte[] mMac;
  private final String mNetworkAddress;

  private String mNetworkName = "";
  private long mNetworkId = 0;
  private byte[] mKey = new byte[16];
  private JSONObject mPendingNetwork;

  private int mMtu = 23;
  private int mFrameCounter = 0;
  private byte[] mLastFrame;

  /** The app's GATT server it is a client of, while linked. */
  private BluetoothGattServer mServer;
  private byte[] mAppMac;
  private int mLastAppFrameCounter = 0;
  private VortexMessage mIncoming;
  private int mRequestId = 0;

  private final Set<String> mSubscriptions = new LinkedHashSet<>();
  private final List<String> mReceived = new ArrayList<>();
  private boolean mOtaSession = false;
  private final Map<Integer, Byte> mFlash = new HashMap<>();

  public VortexDevice(String address, String name, int deviceType) {
    super(address, name, new byte[0]);
    mDeviceType = deviceType;
    mMac = new byte[6];
    String[] parts = address.split(":");
    for (int i = 0; i < 6; i++) {
      mMac[5 - i] = (byte) Integer.parseInt(parts[i], 16);
    }
    mNetworkAddress = address.replace(":", "");
    advertiseNetwork();
  }

  // ---- Way in and out ----

  /** Brings a device with that address into the air (the one already there, if any). */
  /** Shortens the app's MCU erase through OtaManager's own setters, so that an example need not wait. */
  public static void eraseConfig(int pages, int delaySeconds) {
    OtaManager.getInstance().setPagesToErase(pages);
    OtaManager.getInstance().setEraseDelayTime(delaySeconds);
  }

  public static VortexDevice appear(String address, String name, int deviceType) {
    BlePeripheral found = find(address);
    VortexDevice device = found instanceof VortexDevice ? (VortexDevice) found : new VortexDevice(address, name, deviceType);
    device.appear();
    return device;
  }

  public static void vanish(String address) {
    find(address).vanish();
  }

  /** The device publishes to the app; returns whether it could (linked and subscribed). */
  public static boolean publish(String address, String topic, String message) {
    VortexDevice d = of(address);
    return d.send(publishMessage(topic, message), d.mKey);
  }

  public static boolean subscribe(String address, String topic) {
    VortexDevice d = of(address);
    return d.send(topicMessage(0x00, topic), d.mKey);
  }

  public static boolean unsubscribe(String address, String topic) {
    VortexDevice d = of(address);
    return d.send(topicMessage(0x01, topic), d.mKey);
  }

  /** A publish sealed with another cipher key than the network's. */
  public static boolean publishWithKey(String address, String keyHex, String topic, String message) {
    return of(address).send(publishMessage(topic, message), VortexUtils.HexStringToBytes(keyHex));
  }

  /** Sends its last frame again, frame counter and all. */
  public static boolean replayLast(String address) {
    VortexDevice d = of(address);
    return d.mLastFrame != null && d.transmit(d.mLastFrame);
  }

  /** What it took from the app, one line per message, oldest first. */
  public static String received(String address) {
    return String.join("\n", of(address).mReceived);
  }

  /** Its network JSON, and the update waiting for its next connection, if any. */
  public static String network(String address) {
    VortexDevice d = of(address);
    return d.networkJson() + (d.mPendingNetwork != null ? " pending " + d.mPendingNetwork : "");
  }

  /** Its flash from start, as hex (FF where nothing was written). */
  public static String flash(String address, long start, int length) {
    VortexDevice d = of(address);
    byte[] out = new byte[length];
    for (int i = 0; i < length; i++) {
      out[i] = d.flashByte((int) start + i);
    }
    return VortexUtils.BytesToHexString(out);
  }

  private static VortexDevice of(String address) {
    return (VortexDevice) find(address);
  }

  // ---- Advertising and GATT table ----

  private void advertiseNetwork() {
    byte[] mfg = {(byte) 0xFF, (byte) 0xFF, 0x02, 0x00, (byte) (mNetworkId >> 8), (byte) mNetworkId,
        (byte) (mDeviceType >> 8), (byte) mDeviceType};
    byte[] name = getName() == null ? new byte[0] : getName().getBytes(StandardCharsets.UTF_8);
    setScanRecord(concat(ad(AD_FLAGS, new byte[] {0x06}), ad(AD_UUIDS_128, le128(SERVICE)),
        ad(AD_MANUFACTURER, mfg), ad(AD_NAME, name)));
  }

  private String networkJson() {
    return String.format("{\"name\":\"%s\",\"id\":%d,\"address\":\"%s\",\"type\":%d}",
        mNetworkName, mNetworkId, mNetworkAddress, mDeviceType);
  }

  @Override
  protected List<BluetoothGattService> services() {
    return Arrays.asList(service(SERVICE,
        characteristic(NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
        characteristic(MAC_ADDRESS, BluetoothGattCharacteristic.PROPERTY_READ)));
  }

  @Override
  protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
    return MAC_ADDRESS.equals(characteristic.getUuid()) ? mMac : null;
  }

  @Override
  protected int onMtuRequest(int mtu) {
    mMtu = Math.max(23, Math.min(mtu, DEVICE_MAX_MTU));
    return mMtu;
  }

  @Override
  protected void onConnected() {
    mMtu = 23;
    mIncoming = null;
  }

  /** The app listens to it now: it connects back to the app's GATT server (the newest one). */
  @Override
  protected void onSubscribed(UUID characteristic, boolean on) {
    if (!on || !NOTIFICATION.equals(characteristic)) {
      return;
    }
    List<BluetoothGattServer> servers = ShadowGattServer.openServers();
    for (int i = servers.size() - 1; i >= 0; i--) {
      if (servers.get(i).getService(SERVICE) != null) {
        linkTo(servers.get(i));
        return;
      }
    }
  }

  @Override
  protected void onDisconnected() {
    unlink();
    mOtaSession = false;
    if (mPendingNetwork != null) {
      mNetworkName = mPendingNetwork.optString("name", "");
      mNetworkId = mPendingNetwork.optLong("id", 0);
      mKey = VortexUtils.HexStringToBytes(mPendingNetwork.optString("key", "00000000000000000000000000000000"));
      mPendingNetwork = null;
      advertiseNetwork();
    }
  }

  // ---- As a client of the app's GATT server ----

  private BluetoothDevice me() {
    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getAddress());
  }

  private static void later(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  private void linkTo(final BluetoothGattServer server) {
    mServer = server;
    mAppMac = null;
    ShadowGattServer.setClient(getAddress(), this);
    final BluetoothGattServerCallback app = ShadowGattServer.callbackOf(server);
    final BluetoothGattService service = server.getService(SERVICE);
    later(() -> app.onConnectionStateChange(me(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    later(() -> app.onCharacteristicReadRequest(me(), ++mRequestId, 0, service.getCharacteristic(MAC_ADDRESS)));
    later(() -> {
      BluetoothGattDescriptor cccd = service.getCharacteristic(NOTIFICATION).getDescriptor(CCCD);
      app.onDescriptorWriteRequest(me(), ++mRequestId, cccd, false, true, 0,
          BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    });
  }

  private void unlink() {
    if (mServer == null) {
      return;
    }
    final BluetoothGattServerCallback app = ShadowGattServer.callbackOf(mServer);
    mServer = null;
    ShadowGattServer.setClient(getAddress(), null);
    later(() -> app.onConnectionStateChange(me(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
  }

  @Override
  public void onResponse(BluetoothGattServer server, int requestId, int status, byte[] value) {
    if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length == 6) {
      mAppMac = value;
    }
  }

  @Override
  public void onConnectionCancelled(BluetoothGattServer server) {
    unlink();
  }

  @Override
  public void onNotification(BluetoothGattServer server, BluetoothGattCharacteristic characteristic, final byte[] value) {
    final BluetoothGattServerCallback app = ShadowGattServer.callbackOf(server);
    later(() -> {
      if (mServer == null) {
        return;
      }
      if (NOTIFICATION.equals(characteristic.getUuid())) {
        receive(value);
      }
      app.onNotificationSent(me(), BluetoothGatt.GATT_SUCCESS);
    });
  }

  // ---- Messages from the app ----

  private void receive(byte[] chunk) {
    if (chunk.length >= 12 && chunk[0] == (byte) 0xAA && chunk[1] == 0x55) {
      mIncoming = new VortexMessage(chunk);
    } else if (mIncoming != null) {
      mIncoming.addToPayload(chunk);
    } else {
      return;
    }
    if (!mIncoming.isComplete()) {
      return;
    }
    VortexMessage message = mIncoming;
    mIncoming = null;
    if (!message.hasValidFrameCounter(mLastAppFrameCounter)) {
      mReceived.add("dropped: old frame counter");
      return;
    }
    if (mAppMac == null || !message.validateMIC(mKey, mAppMac)) {
      mReceived.add("dropped: bad MIC");
      return;
    }
    mLastAppFrameCounter = message.framecount;
    message.decrypt(mKey, mAppMac);
    handle(message.clearmessage);
  }

  private void handle(byte[] m) {
    switch (m[0]) {
      case 0x00: {
        String topic = new String(m, 3, m[2] & 0xFF, StandardCharsets.UTF_8);
        mReceived.add("subscribe " + topic);
        mSubscriptions.add(topic);
        if (topic.startsWith("$network/")) {
          send(publishMessage("$network/" + mNetworkAddress, networkJson()), mKey);
        }
        break;
      }
      case 0x01: {
        String topic = new String(m, 3, m[2] & 0xFF, StandardCharsets.UTF_8);
        mReceived.add("unsubscribe " + topic);
        mSubscriptions.remove(topic);
        break;
      }
      case 0x02: {
        int topicLength = m[2] & 0xFF;
        int dataLength = ((m[3] & 0xFF) << 8) | (m[4] & 0xFF);
        String topic = new String(m, 5, topicLength, StandardCharsets.UTF_8);
        String data = new String(m, 5 + topicLength, dataLength, StandardCharsets.UTF_8);
        mReceived.add("publish " + topic + " " + data);
        if (topic.equals(mNetworkAddress + "/device/network/update")) {
          try {
            mPendingNetwork = new JSONObject(data);
          } catch (Exception e) {
            mReceived.add("bad network update");
          }
        }
        send(publishMessage(topic, data), mKey);
        break;
      }
      case 0x04: {
        byte[] command = Arrays.copyOfRange(m, 4, m.length);
        mReceived.add("ota " + VortexUtils.BytesToHexString(command, 0, Math.min(command.length, 11)));
        byte[] reply = ota(command);
        byte[] message = new byte[4 + reply.length];
        message[0] = 0x04;
        message[2] = (byte) (reply.length >> 8);
        message[3] = (byte) reply.length;
        System.arraycopy(reply, 0, message, 4, reply.length);
        send(message, mKey);
        break;
      }
      default:
        mReceived.add("type " + m[0]);
        break;
    }
  }

  // ---- The MCU's flash and its OTA commands ----

  private byte flashByte(int address) {
    Byte b = mFlash.get(address);
    return b == null ? (byte) 0xFF : b;
  }

  private static int int32(byte[] b, int at) {
    return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
  }

  private static int int16(byte[] b, int at) {
    return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
  }

  /** Reply: the opcode, a status (0 ok, 1 failed, 2 wrong state, 3 invalid), then any data. */
  private byte[] ota(byte[] c) {
    byte op = c.length > 0 ? c[0] : (byte) 0xFF;
    switch (op) {
      case 0x00:
        mOtaSession = true;
        return new byte[] {op, 0};
      case 0x05:
        mOtaSession = false;
        return new byte[] {op, 0};
      case 0x02:
        if (c.length < 9) {
          return new byte[] {op, 3};
        }
        if (!mOtaSession) {
          return new byte[] {op, 2};
        }
        for (int a = int32(c, 1), end = a + int32(c, 5); a < end; a++) {
          mFlash.remove(a);
        }
        return new byte[] {op, 0};
      case 0x03: {
        if (c.length < 7 || c.length < 7 + int16(c, 5)) {
          return new byte[] {op, 3};
        }
        if (!mOtaSession) {
          return new byte[] {op, 2};
        }
        int a = int32(c, 1);
        for (int i = 0, n = int16(c, 5); i < n; i++) {
          mFlash.put(a + i, c[7 + i]);
        }
        return new byte[] {op, 0};
      }
      case 0x04: {
        if (c.length < 11) {
          return new byte[] {op, 3};
        }
        if (!mOtaSession) {
          return new byte[] {op, 2};
        }
        CRC32 crc = new CRC32();
        for (int a = int32(c, 1), i = 0, n = int16(c, 5); i < n; i++) {
          crc.update(flashByte(a + i));
        }
        return new byte[] {op, (byte) ((int) crc.getValue() == int32(c, 7) ? 0 : 1)};
      }
      case 0x01: {
        if (c.length < 7) {
          return new byte[] {op, 3};
        }
        if (!mOtaSession) {
          return new byte[] {op, 2};
        }
        int n = int16(c, 5);
        byte[] reply = new byte[2 + n];
        reply[0] = op;
        for (int i = 0; i < n; i++) {
          reply[2 + i] = flashByte(int32(c, 1) + i);
        }
        return reply;
      }
      default:
        return new byte[] {op, 3};
    }
  }

  // ---- Messages to the app ----

  private static byte[] topicMessage(int type, String topic) {
    byte[] t = topic.getBytes(StandardCharsets.UTF_8);
    byte[] m = new byte[3 + t.length];
    m[0] = (byte) type;
    m[2] = (byte) t.length;
    System.arraycopy(t, 0, m, 3, t.length);
    return m;
  }

  private static byte[] publishMessage(String topic, String data) {
    byte[] t = topic.getBytes(StandardCharsets.UTF_8);
    byte[] d = data.getBytes(StandardCharsets.UTF_8);
    byte[] m = new byte[5 + t.length + d.length];
    m[0] = 0x02;
    m[2] = (byte) t.length;
    m[3] = (byte) (d.length >> 8);
    m[4] = (byte) d.length;
    System.arraycopy(t, 0, m, 5, t.length);
    System.arraycopy(d, 0, m, 5 + t.length, d.length);
    return m;
  }

  /** Seals a clear message into a frame (header, length, frame counter, MIC, payload) and sends it. */
  private boolean send(byte[] clear, byte[] key) {
    int fc = ++mFrameCounter;
    byte[] payload;
    try {
      payload = VortexMessage.encryptDecrypt(key, mMac, fc, clear);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    int mic = VortexMessage.calculateMIC(key, mMac, fc, payload);
    byte[] frame = new byte[12 + payload.length];
    frame[0] = (byte) 0xAA;
    frame[1] = 0x55;
    frame[2] = (byte) (payload.length >> 8);
    frame[3] = (byte) payload.length;
    for (int i = 0; i < 4; i++) {
      frame[4 + i] = (byte) (fc >> (24 - 8 * i));
      frame[8 + i] = (byte) (mic >> (24 - 8 * i));
    }
    System.arraycopy(payload, 0, frame, 12, payload.length);
    mLastFrame = frame;
    return transmit(frame);
  }

  private boolean transmit(byte[] frame) {
    return transmit(frame, 0);
  }

  /**
   * Notifies the frame in chunks of the MTU's payload size, one per connection event: each next
   * chunk goes out after the one before it reached the app, so the chunks of devices sending at
   * the same time reach the app interleaved, as over the air. Returns whether the first went out.
   */
  private boolean transmit(final byte[] frame, final int at) {
    final int size = mMtu - 3;
    if (notify(NOTIFICATION, Arrays.copyOfRange(frame, at, Math.min(frame.length, at + size))) == 0) {
      return false;
    }
    if (at + size < frame.length) {
      later(() -> transmit(frame, at + size));
    }
    return true;
  }
}
