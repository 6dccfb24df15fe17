// Stand-in, not product code: the radio side of a Bluetooth LE peripheral, i.e. a device in the
// air. It replaces a real device's advertising and GATT server; Robolectric's Bluetooth shadows
// play the phone's Bluetooth stack, and the device stand-ins (meters, range finder, network
// devices) are built on this class.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A BLE peripheral in the air: the app's LE scans hear its advertisement, and the app's
 * {@link BluetoothDevice#connectGatt} reaches its GATT table.
 *
 * <p>How a device stand-in uses it:
 * <ul>
 *   <li>Call {@code super(address, name, scanRecord)}. Build the raw scan record (advertising
 *       data) with {@link #ad}, {@link #le128} and {@link #concat}.
 *   <li>Override {@link #services()} to declare the GATT table with {@link #service} and
 *       {@link #characteristic} (a notifying or indicating characteristic gets its Client
 *       Characteristic Configuration descriptor, {@link #CCCD}). It is called for every new
 *       connection, as each {@link BluetoothGatt} has its own copies of the services.
 *   <li>Override the hooks it needs: {@link #onRead} (the value a read returns), {@link #onWrite},
 *       {@link #onDescriptorWrite}, {@link #onMtuRequest}, {@link #onSubscribed},
 *       {@link #onConnected}, {@link #onDisconnected}, {@link #advertisesWhileConnected}.
 *   <li>Call {@link #notify(UUID, byte[])} to send a notification or indication: it reaches the
 *       connections that switched it on through the CCCD.
 *   <li>{@link #appear()} puts the device in the air (it advertises every
 *       {@link #advertisingIntervalMs()} while not connected), {@link #vanish()} takes it out of
 *       range (connections drop with status 8), {@link #terminate()} ends the connections from
 *       the device side (status 19). {@link #find} finds a device in the air by address; give the
 *       subclass static methods on top of these as its way in for the example and tests.
 *   <li>Tests call {@link #reset()} in {@code @Before}: the registry is static.
 * </ul>
 *
 * <p>As on Android, every callback reaches the app later, not inside the call that caused it:
 * it is posted to the main looper ({@code ReactHost.idle()} runs it), in the order the calls
 * were made. The device's hooks run there too, just before the app's callback, so a
 * notification sent from a hook arrives after the callback of the operation that caused it.
 * Callbacks are delivered through the API 33 overloads ({@code onCharacteristicRead(gatt, c,
 * value, status)}, {@code onCharacteristicChanged(gatt, c, value)}) after the characteristic's
 * value has been set, so apps that override the older forms get them through the default
 * implementations, as on Android. A closed {@link BluetoothGatt} gets no more callbacks.
 * A connection attempt to a device that is not in the air fails after 30 s with status 133.
 *
 * <p>Limits: the stack is Robolectric's. It keeps no service-UUID filter of the legacy
 * {@code startLeScan(UUID[], callback)}, so every legacy scan hears every advertisement (the
 * filters of {@code BluetoothLeScanner.startScan} are applied). It does not refuse a second
 * operation while one is pending, and its {@code setCharacteristicNotification} answers true for
 * every characteristic of the device: notifications are gated by the CCCD only.
 */
public abstract class BlePeripheral {

  /** Client Characteristic Configuration descriptor: notifications and indications on or off. */
  public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /** Connection-state statuses Android reports besides GATT_SUCCESS. */
  public static final int STATUS_CONNECTION_TIMEOUT = 8;
  public static final int STATUS_TERMINATED_BY_PEER = 19;
  public static final int STATUS_GATT_ERROR = 133;
  /** AD types of the advertising data. */
  public static final int AD_FLAGS = 0x01;
  public static final int AD_UUIDS_16 = 0x03;
  public static final int AD_UUIDS_128 = 0x07;
  public static final int AD_NAME = 0x09;
  public static final int AD_MANUFACTURER = 0xFF;

  private static final int CONNECT_TIMEOUT_MS = 30000;
  private static final int MAX_MTU = 517;
  private static final int MIN_MTU = 23;

  private static final Map<String, BlePeripheral> sInAir = new LinkedHashMap<>();
  private static Handler sAir;

  private static final ShadowBluetoothDevice.BluetoothGattConnectionInterceptor CONNECTOR =
      gatt -> {
        BlePeripheral device = find(gatt.getDevice().getAddress());
        if (device != null) {
          device.accept(gatt);
        } else {
          timeOut(gatt);
        }
      };

  private final String mAddress;
  private final String mName;
  private byte[] mScanRecord;
  private int mRssi = -60;
  private final List<Link> mLinks = new ArrayList<>();
  private final Runnable mAdvertising = new Runnable() {
    @Override
    public void run() {
      if (find(mAddress) != BlePeripheral.this) {
        return;
      }
      if (!isConnected() || advertisesWhileConnected()) {
        broadcast();
      }
      air().postDelayed(this, advertisingIntervalMs());
    }
  };

  /**
   * @param address the Bluetooth address, upper case, e.g. "AA:BB:CC:DD:EE:01"
   * @param name the name the phone learns for it (BluetoothDevice.getName), or null
   * @param scanRecord the raw advertising data the scans receive
   */
  protected BlePeripheral(String address, String name, byte[] scanRecord) {
    mAddress = address;
    mName = name;
    mScanRecord = scanRecord.clone();
  }

  // ---- What subclasses declare and override ----

  /** The GATT table, built afresh for each connection (see the class comment). */
  protected abstract List<BluetoothGattService> services();

  /** The value a read of the characteristic returns; null refuses it (status 2, not permitted). */
  protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
    return null;
  }

  /** A write from the app arrived; returns the GATT status of the write. */
  protected int onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    return BluetoothGatt.GATT_SUCCESS;
  }

  /** A descriptor write arrived (CCCD writes included); returns the GATT status of the write. */
  protected int onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {
    return BluetoothGatt.GATT_SUCCESS;
  }

  /** The app switched notifications (or indications) of a characteristic on or off. */
  protected void onSubscribed(UUID characteristic, boolean on) {
  }

  /** The app asked for an MTU; returns the MTU agreed (by default up to 517). */
  protected int onMtuRequest(int mtu) {
    return Math.max(MIN_MTU, Math.min(mtu, MAX_MTU));
  }

  /** A connection is up (called before the app hears of it). */
  protected void onConnected() {
  }

  /** A connection is down, whichever side ended it. */
  protected void onDisconnected() {
  }

  /** Whether the device keeps advertising while connected. Most peripherals stop. */
  protected boolean advertisesWhileConnected() {
    return false;
  }

  protected int advertisingIntervalMs() {
    return 1000;
  }

  // ---- The device's controls ----

  public String getAddress() {
    return mAddress;
  }

  public String getName() {
    return mName;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + mAddress + (isConnected() ? " connected" : "");
  }

  /** Changes what the device advertises from the next advertisement on. */
  public void setScanRecord(byte[] scanRecord) {
    mScanRecord = scanRecord.clone();
  }

  public void setRssi(int rssi) {
    mRssi = rssi;
  }

  /** Puts the device in the air: it advertises now and then every advertisingIntervalMs(). */
  public void appear() {
    synchronized (sInAir) {
      sInAir.put(mAddress, this);
    }
    device();
    air().removeCallbacks(mAdvertising);
    air().post(mAdvertising);
  }

  /** Out of range: advertising stops and the connections drop (status 8). */
  public void vanish() {
    synchronized (sInAir) {
      sInAir.remove(mAddress);
    }
    air().removeCallbacks(mAdvertising);
    drop(STATUS_CONNECTION_TIMEOUT);
  }

  /** The device ends its connections (status 19), as when it is switched off. */
  public void terminate() {
    drop(STATUS_TERMINATED_BY_PEER);
  }

  /** One extra advertisement, posted to the main looper like the periodic ones. */
  public void advertise() {
    air().post(this::broadcast);
  }

  /** Whether a connection to the app is up. */
  public boolean isConnected() {
    for (Link link : links()) {
      if (link.mUp) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sends a notification (or indication) of the characteristic with that UUID to every connection
   * that switched it on through its CCCD. Returns how many connections it was sent to.
   */
  public int notify(UUID characteristic, byte[] value) {
    int sent = 0;
    for (final Link link : links()) {
      final BluetoothGattCharacteristic c = link.characteristic(characteristic);
      if (link.mUp && c != null && link.mSubscribed.contains(c)) {
        final byte[] v = value.clone();
        link.post(() -> {
          c.setValue(v);
          link.mApp.onCharacteristicChanged(link.mGatt, c, v);
        });
        sent++;
      }
    }
    return sent;
  }

  /** The device in the air with that address, or null. */
  public static BlePeripheral find(String address) {
    synchronized (sInAir) {
      return sInAir.get(address);
    }
  }

  /** Takes every device out of the air, without callbacks; for a test's @Before. */
  public static void reset() {
    synchronized (sInAir) {
      for (BlePeripheral device : sInAir.values()) {
        air().removeCallbacks(device.mAdvertising);
      }
      sInAir.clear();
    }
  }

  // ---- Helpers for building advertising data and GATT tables ----

  /** One advertising data structure: length, AD type, data. */
  public static byte[] ad(int type, byte[] data) {
    byte[] out = new byte[data.length + 2];
    out[0] = (byte) (data.length + 1);
    out[1] = (byte) type;
    System.arraycopy(data, 0, out, 2, data.length);
    return out;
  }

  /** A 128-bit UUID as advertised: its 16 bytes least significant first. */
  public static byte[] le128(UUID uuid) {
    byte[] out = new byte[16];
    for (int i = 0; i < 8; i++) {
      out[i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
      out[i + 8] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
    }
    return out;
  }

  public static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }

  protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
    BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (BluetoothGattCharacteristic c : characteristics) {
      service.addCharacteristic(c);
    }
    return service;
  }

  /** A characteristic with those PROPERTY_ flags; notify or indicate adds its CCCD. */
  protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
    int permissions = 0;
    if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
      permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
    }
    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
      permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
    }
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
    if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
      c.addDescriptor(new BluetoothGattDescriptor(CCCD,
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    }
    return c;
  }

  // ---- The air ----

  private static Handler air() {
    if (sAir == null || sAir.getLooper() != Looper.getMainLooper()) {
      sAir = new Handler(Looper.getMainLooper());
    }
    return sAir;
  }

  /** The phone's BluetoothDevice for this address, named, with its connectGatt routed here. */
  private BluetoothDevice device() {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
    ShadowBluetoothDevice shadow = Shadow.extract(device);
    shadow.setName(mName);
    shadow.setGattConnectionInterceptor(CONNECTOR);
    return device;
  }

  /** Delivers one advertisement to every scan running now; returns how many heard it. */
  private int broadcast() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      return 0;
    }
    BluetoothDevice device = device();
    int heard = 0;
    ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
    for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
      if (shadowAdapter.getLeScanCallbacks().contains(callback)) {
        callback.onLeScan(device, mRssi, mScanRecord.clone());
        heard++;
      }
    }
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    if (scanner != null) {
      ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
      ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(mScanRecord.clone()), mRssi,
          SystemClock.elapsedRealtimeNanos());
      for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
        if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
          scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
          heard++;
        }
      }
    }
    return heard;
  }

  private static boolean matches(List<ScanFilter> filters, ScanResult result) {
    if (filters == null || filters.isEmpty()) {
      return true;
    }
    for (ScanFilter filter : filters) {
      if (filter.matches(result)) {
        return true;
      }
    }
    return false;
  }

  /** A connection attempt to a device out of range: Android gives up after 30 s. */
  private static void timeOut(final BluetoothGatt gatt) {
    final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
    final BluetoothGattCallback app = shadow.getGattCallback();
    air().postDelayed(() -> {
      if (!shadow.isClosed() && shadow.getGattCallback() == app) {
        app.onConnectionStateChange(gatt, STATUS_GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
      }
    }, CONNECT_TIMEOUT_MS);
  }

  /** connectGatt reached the device: a link with its own copy of the GATT table comes up. */
  private void accept(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadow = Shadow.extract(gatt);
    Link link = new Link(gatt, shadow, shadow.getGattCallback(), services());
    shadow.setGattCallback(link);
    for (BluetoothGattService service : link.mTable) {
      shadow.addDiscoverableService(service);
      for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
        shadow.allowCharacteristicNotification(c);
        // The shadow skips reads of characteristics whose value is null.
        if (c.getValue() == null) {
          c.setValue(new byte[0]);
        }
      }
    }
    synchronized (mLinks) {
      mLinks.add(link);
    }
    shadow.notifyConnection(mAddress);
  }

  private void drop(int status) {
    for (Link link : links()) {
      if (link.mUp) {
        link.mDownStatus = status;
        link.mShadow.notifyDisconnection(mAddress);
      }
    }
  }

  /** The links whose BluetoothGatt is still open. */
  private List<Link> links() {
    synchronized (mLinks) {
      for (Link link : new ArrayList<>(mLinks)) {
        if (!link.open()) {
          mLinks.remove(link);
          if (link.mUp) {
            link.down();
          }
        }
      }
      return new ArrayList<>(mLinks);
    }
  }

  /**
   * One connection. Robolectric's BluetoothGatt shadow calls this callback at once, inside the
   * app's call; it does the device's part and hands the app's own callback its answer later.
   */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGatt mGatt;
    final ShadowBluetoothGatt mShadow;
    final BluetoothGattCallback mApp;
    final List<BluetoothGattService> mTable;
    final Set<BluetoothGattCharacteristic> mSubscribed = new HashSet<>();
    boolean mUp;
    int mDownStatus = BluetoothGatt.GATT_SUCCESS;

    Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app, List<BluetoothGattService> table) {
      mGatt = gatt;
      mShadow = shadow;
      mApp = app;
      mTable = table;
    }

    boolean open() {
      return !mShadow.isClosed() && mShadow.getGattCallback() == this;
    }

    /** Runs the device's part and the app's callback on the main looper, if still open. */
    void post(Runnable r) {
      air().post(() -> {
        if (open()) {
          r.run();
        }
      });
    }

    void down() {
      mUp = false;
      mSubscribed.clear();
      onDisconnected();
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
      for (BluetoothGattService service : mTable) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        if (c != null) {
          return c;
        }
      }
      return null;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        if (find(mAddress) != BlePeripheral.this) {
          // gatt.connect() again while the device is out of range.
          mShadow.setGattCallback(mApp);
          timeOut(gatt);
          return;
        }
        post(() -> {
          mUp = true;
          onConnected();
          mApp.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
      } else {
        final int s = mDownStatus;
        mDownStatus = BluetoothGatt.GATT_SUCCESS;
        air().post(() -> {
          if (mUp) {
            down();
          }
          if (open()) {
            mApp.onConnectionStateChange(mGatt, s, BluetoothProfile.STATE_DISCONNECTED);
          }
        });
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      // The shadow lists the services in hash order; Android lists them as the device declares them.
      List<BluetoothGattService> listed = ReflectionHelpers.getField(mShadow, "services");
      listed.clear();
      listed.addAll(mTable);
      post(() -> mApp.onServicesDiscovered(mGatt, BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
      read(c);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
      read(c);
    }

    private void read(final BluetoothGattCharacteristic c) {
      post(() -> {
        byte[] v = mUp ? onRead(c) : null;
        if (v != null) {
          v = v.clone();
          c.setValue(v);
          mApp.onCharacteristicRead(mGatt, c, v, BluetoothGatt.GATT_SUCCESS);
        } else {
          mApp.onCharacteristicRead(mGatt, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
        }
      });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic c, int status) {
      final byte[] v = c.getValue() != null ? c.getValue().clone() : new byte[0];
      post(() -> {
        int s = mUp ? onWrite(c, v) : BluetoothGatt.GATT_FAILURE;
        mApp.onCharacteristicWrite(mGatt, c, s);
      });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor d, int status) {
      final byte[] v = d.getValue() != null ? d.getValue().clone() : new byte[0];
      post(() -> {
        int s = mUp ? BlePeripheral.this.onDescriptorWrite(d, v) : BluetoothGatt.GATT_FAILURE;
        if (s == BluetoothGatt.GATT_SUCCESS && CCCD.equals(d.getUuid())) {
          BluetoothGattCharacteristic c = d.getCharacteristic();
          boolean on = v.length > 0 && (v[0] & 3) != 0;
          if (on ? mSubscribed.add(c) : mSubscribed.remove(c)) {
            onSubscribed(c.getUuid(), on);
          }
        }
        mApp.onDescriptorWrite(mGatt, d, s);
      });
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status, byte[] value) {
      descriptorRead(d);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
      descriptorRead(d);
    }

    private void descriptorRead(final BluetoothGattDescriptor d) {
      post(() -> {
        byte[] v = d.getValue() != null ? d.getValue().clone() : new byte[0];
        if (CCCD.equals(d.getUuid())) {
          v = mSubscribed.contains(d.getCharacteristic())
              ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        }
        mApp.onDescriptorRead(mGatt, d, BluetoothGatt.GATT_SUCCESS, v);
      });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
      post(() -> mApp.onMtuChanged(mGatt, onMtuRequest(mtu), BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      post(() -> mApp.onReadRemoteRssi(mGatt, mRssi, BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
      post(() -> mApp.onPhyUpdate(mGatt, txPhy, rxPhy, status));
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
      post(() -> mApp.onPhyRead(mGatt, txPhy, rxPhy, status));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
      post(() -> mApp.onReliableWriteCompleted(mGatt, status));
    }
  }
}
