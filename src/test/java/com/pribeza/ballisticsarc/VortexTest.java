/*
 * Runs the Vortex module against VortexDevice peripherals: init and start, scanning, connecting,
 * network JSON, provisioning, publish and subscribe messages, dropping of bad or replayed
 * messages, MCU and BLE firmware updates, and disconnect. Most tests go through connected, which
 * leaves one device linked, and then check the module's promise through settled, its events
 * through field, or the device's own records of what it received, its network state and its flash.
 * The module names devices by NET, the address without colons, while the VortexDevice helpers take
 * ADDRESS. OtaManager is a singleton that keeps its erase settings, so the MCU tests set them
 * first.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.pribeza.ballisticsarc.vortex.OtaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.BlePeripheral;
import standin.VortexDevice;

@RunWith(RobolectricTestRunner.class)
public class VortexTest {
  private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
  private static final String NET = "AABBCCDDEE01";
  /**
   * 32 hex digits make a 16-byte key; provisioning must send it back as given.
   */
  private static final String KEY = "000102030405060708090a0b0c0d0e0f";
  /**
   * Two 16-byte data records follow an extended-address record; the flash checks below read them
   * back at 0x08000000 and 0x08000100.
   */
  private static final String HEX = ":020000040800F2\n:10000000000102030405060708090A0B0C0D0E0F78\n"
      + ":10010000101112131415161718191A1B1C1D1E1F77\n";
  /**
   * The end-of-file record; an MCU update without it resolves false.
   */
  private static final String EOF = ":00000001FF\n";

  private ReactHost mHost;
  private Vortex mVortex;

  @Before
  public void setUp() {
    BlePeripheral.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    mHost = new ReactHost();
    mVortex = mHost.module("Vortex");
  }

  private ReactHost.Call call() {
    return new ReactHost.Call();
  }

  private ReactHost.Call init() {
    ReactHost.Call call = call();
    // 4660 is the network id that the provisioning JSON carries later.
    mVortex.initVortexManager(KEY, "112233445566", 4660, call);
    // start's promise is left unchecked; only the init promise goes back for settled.
    mVortex.start(call());
    return call;
  }

  /** Init, start, the device in the air, scan, connect: until the device subscribed back. */
  private void connected() {
    connected(6);
  }

  private void connected(int deviceType) {
    init();
    VortexDevice.appear(ADDRESS, "Fury", deviceType);
    mVortex.startScanning();
    ReactHost.idle();
    // The scan has listed the device after idle, and connectDevice needs that; the 500 ms that
    // follow let the device subscribe back.
    mVortex.connectDevice(NET);
    ReactHost.idleFor(500);
  }

  private int erases() {
    int erases = 0;
    for (String line : VortexDevice.received(ADDRESS).split("\n")) {
      // Counts the commands the device received that begin with ota 02, which the MCU tests count
      // as erases.
      erases += line.startsWith("ota 02") ? 1 : 0;
    }
    return erases;
  }

  private List<String> field(String event, String key) {
    List<String> values = new ArrayList<>();
    for (Object data : mHost.events(event)) {
      // Each value is turned into text, so state names and topics compare as strings.
      values.add(String.valueOf(((ReadableMap) data).getDynamic(key).asString()));
    }
    return values;
  }

  private Object settled(ReactHost.Call call) {
    // A false result still passes: the update refusals resolve false rather than reject, and
    // call.toString() explains any failure.
    assertTrue(call.toString(), call.settled && call.resolved);
    return call.value;
  }

  @Test
  public void initAndStartResolveTrueAndBadHexRejects() {
    assertEquals(true, settled(init()));
    ReactHost.Call bad = call();
    mVortex.initVortexManager("0g", "112233445566", 1, bad);
    // 0g is not hex, so the call rejects instead of resolving.
    assertEquals("ERR_INVALID_HEX", bad.code);
  }

  @Test
  public void scanListsTheDevice() {
    init();
    VortexDevice.appear(ADDRESS, "Fury", 6);
    mVortex.startScanning();
    ReactHost.idle();
    List<Object> lists = mHost.events("vortexDeviceListChanged");
    ReadableMap device = ((ReadableArray) lists.get(lists.size() - 1)).getMap(0);
    assertEquals(NET, device.getString("networkAddress"));
    assertEquals("Fury", device.getString("name"));
    assertEquals(6, device.getInt("deviceType"));
    // A newly seen device is on network 0, and type 6 is marked as able to coordinate.
    assertEquals(0, device.getInt("networkID"));
    assertTrue(device.getBoolean("canBeCoordinator"));
  }

  @Test
  public void connectReportsStatusTrue() {
    connected();
    ReadableMap status = (ReadableMap) mHost.events("vortexConnectionStatusChanged").get(0);
    assertEquals(NET, status.getString("address"));
    assertTrue(status.getBoolean("connected"));
  }

  @Test
  public void getNetworkJsonGivesTheDevicesAnswerToNetworkSubscribe() {
    connected();
    ReactHost.Call json = call();
    mVortex.getNetworkJson(NET, json);
    // The promise resolves with the JSON text itself, whose address matches NET and whose type is
    // the 6 given to appear.
    assertEquals("{\"name\":\"\",\"id\":0,\"address\":\"AABBCCDDEE01\",\"type\":6}", settled(json));
  }

  @Test
  public void provisionSendsTheNetworkUpdate() {
    connected();
    mVortex.provisionDevice(NET);
    ReactHost.idle();
    // The device's network record must end with a pending update naming BARC, the id 4660 and the
    // key from init.
    assertTrue(VortexDevice.network(ADDRESS),
        VortexDevice.network(ADDRESS).endsWith("pending {\"name\":\"BARC\",\"id\":4660,\"key\":\"" + KEY + "\"}"));
  }

  @Test
  public void subscribeAndPublishReachTheDeviceAndComeBackAsEvents() {
    connected();
    mVortex.SendSubscribeMessage(NET, "chat");
    mVortex.SendPublishMessage(NET, NET + "/chat", "hello");
    ReactHost.idle();
    VortexDevice.subscribe(ADDRESS, "range/#");
    ReactHost.idle();
    // The module puts the network address in front of subscribe topics, so chat goes out as
    // AABBCCDDEE01/chat.
    assertTrue(VortexDevice.received(ADDRESS).endsWith("subscribe AABBCCDDEE01/chat\npublish AABBCCDDEE01/chat hello"));
    // The second publish event carries hello back from the device.
    assertEquals("hello", field("vortexPublishMessageReceived", "message").get(1));
    assertEquals("[range/#]", field("vortexSubscribeMessageReceived", "topic").toString());
  }

  @Test
  public void longMessagesOfTwoDevicesSendingAtOnceBothArrive() {
    connected();
    VortexDevice.appear("AA:BB:CC:DD:EE:02", "Fury", 6);
    ReactHost.idle();
    mVortex.connectDevice("AABBCCDDEE02");
    ReactHost.idleFor(500);
    // Two 300-character messages, one of a's and one of b's, sent by both devices before any idle,
    // must each arrive whole and in order.
    String a = new String(new char[300]).replace('\0', 'a');
    String b = a.replace('a', 'b');
    VortexDevice.publish(ADDRESS, "t", a);
    VortexDevice.publish("AA:BB:CC:DD:EE:02", "t", b);
    ReactHost.idle();
    List<String> messages = field("vortexPublishMessageReceived", "message");
    // The first two events are left out, so only the long messages are compared.
    assertEquals("[" + a + ", " + b + "]", messages.subList(2, messages.size()).toString());
  }

  @Test
  public void failedConnectIsClosedAndTheNextConnectGoesThrough() {
    init();
    VortexDevice.appear(ADDRESS, "Fury", 6);
    mVortex.startScanning();
    ReactHost.idle();
    VortexDevice.vanish(ADDRESS);
    mVortex.connectDevice(NET);
    // The device is gone, so the attempt is left to fail over 31000 ms, after which the module
    // must have closed the GATT it opened.
    ReactHost.idleFor(31000);
    BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    assertTrue(shadowOf(shadowOf(phone).getBluetoothGatts().get(0)).isClosed());
    VortexDevice.appear(ADDRESS, "Fury", 6);
    ReactHost.idle();
    mVortex.connectDevice(NET);
    ReactHost.idleFor(500);
    // With the failed GATT closed, a second connectDevice to the same address succeeds.
    assertTrue(VortexDevice.find(ADDRESS).isConnected());
  }

  @Test
  public void incomingMessagesWithBadMicOrOldFrameCounterAreDropped() {
    connected();
    // forged, sent through publishWithKey, must be dropped for its MIC, and replayLast resends
    // good with its old frame counter, which must be dropped too.
    VortexDevice.publishWithKey(ADDRESS, KEY, "t", "forged");
    VortexDevice.publish(ADDRESS, "t", "good");
    ReactHost.idle();
    VortexDevice.replayLast(ADDRESS);
    ReactHost.idle();
    List<String> messages = field("vortexPublishMessageReceived", "message");
    // With the first event left out, only the one good message remains.
    assertEquals("[good]", messages.subList(1, messages.size()).toString());
  }

  @Test
  public void mcuUpdateErasesWritesVerifiesAndCompletes() {
    connected();
    // One page to erase with an erase delay of 1 keeps the update short; these settings stay on
    // the singleton for later calls.
    OtaManager.getInstance().setPagesToErase(1);
    OtaManager.getInstance().setEraseDelayTime(1);
    ReactHost.Call update = call();
    mVortex.updateMcuFirmware(NET, HEX + EOF, update);
    // The promise resolves true as the update starts, and progress then comes only as events.
    assertEquals(true, settled(update));
    ReactHost.idle();
    ReactHost.idleFor(5500);
    // One erasing state, one in-progress state for each data record, then complete.
    assertEquals("[MCU_ERASING, MCU_INPROGRESS, MCU_INPROGRESS, MCU_COMPLETE]",
        field("vortexMcuFirmwareUpdateProgress", "state").toString());
    assertEquals(1, erases());
    assertEquals("000102030405060708090A0B0C0D0E0F", VortexDevice.flash(ADDRESS, 0x08000000L, 16));
    assertEquals("101112131415161718191A1B1C1D1E1F", VortexDevice.flash(ADDRESS, 0x08000100L, 16));
  }

  @Test
  public void mcuUpdateOfDeviceWithNoBlocksToEraseWritesAndCompletes() {
    // Device type 2 with no pages to erase skips the erasing state and sends no erase command.
    connected(2);
    OtaManager.getInstance().setPagesToErase(0);
    ReactHost.Call update = call();
    mVortex.updateMcuFirmware(NET, HEX + EOF, update);
    assertEquals(true, settled(update));
    ReactHost.idleFor(5500);
    assertEquals("[MCU_INPROGRESS, MCU_INPROGRESS, MCU_COMPLETE]",
        field("vortexMcuFirmwareUpdateProgress", "state").toString());
    assertEquals(0, erases());
    assertEquals("101112131415161718191A1B1C1D1E1F", VortexDevice.flash(ADDRESS, 0x08000100L, 16));
  }

  @Test
  public void mcuUpdateWithoutEofRecordIsRefusedAndBlocksNoLaterUpdate() {
    connected();
    ReactHost.Call update = call();
    mVortex.updateMcuFirmware(NET, HEX, update);
    // Without the end record the update resolves false, and the next call with it resolves true,
    // so a refusal does not block later updates.
    assertEquals(false, settled(update));
    ReactHost.Call next = call();
    mVortex.updateMcuFirmware(NET, HEX + EOF, next);
    assertEquals(true, settled(next));
  }

  @Test
  public void bleUpdateReportsStartUploadAndCompleteAndRefusesEmptyImage() {
    connected();
    JavaOnlyArray image = new JavaOnlyArray();
    for (int i = 0; i < 300; i++) {
      // Bytes 0 to 255, then 0 to 43.
      image.pushInt(i & 0xFF);
    }
    ReactHost.Call update = call();
    mVortex.updateBleFirmware(NET, image, update);
    assertEquals(true, settled(update));
    ReactHost.idle();
    // The 300 bytes bring three uploading reports between start and complete.
    assertEquals("[BLE_STARTED, BLE_UPLOADING, BLE_UPLOADING, BLE_UPLOADING, BLE_COMPLETE]",
        field("vortexBleFirmwareUpdateProgress", "state").toString());
    ReactHost.Call empty = call();
    mVortex.updateBleFirmware(NET, new JavaOnlyArray(), empty);
    assertEquals(false, settled(empty));
  }

  @Test
  public void disconnectEndsTheLinkBothWays() {
    connected();
    ReactHost.Call disconnect = call();
    mVortex.disconnectDevice(NET, disconnect);
    // Disconnect resolves at once; the complete event and the device-side drop follow after idle.
    assertEquals(true, settled(disconnect));
    ReactHost.idle();
    assertEquals(1, mHost.events("vortexDisconnectComplete").size());
    assertFalse(VortexDevice.find(ADDRESS).isConnected());
  }
}
