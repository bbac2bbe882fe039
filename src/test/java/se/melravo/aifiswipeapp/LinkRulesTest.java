/*
 * Checks the connection rules below the screens, one piece at a time. FakeLink stands in for a
 * transport to test SendQueue. The GATT tests put Robolectric's shadows between
 * GattConnectionManager and a fake BLE device, so the test decides when connections come up, which
 * services exist and when each write completes. DeviceRegistry and DeviceController.parseCommand
 * are driven directly. setUp starts from a fresh process with the adapter enabled, so no test sees
 * another's manager state or lock.
 */
package se.melravo.aifiswipeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the connection jobs rest on: the send queue, the GATT link, the registry, parsing. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        AppDriver.freshProcess();
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * The shadow's name and type are what the registry filters on: a nameless device or a
     * classic-only one is refused.
     */
    private BluetoothDevice device(String name, String address, int type) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        return d;
    }

    /**
     * Advances the main looper's clock, so posted delays such as the wait before commands elapse
     * without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A link whose transport the test drives: connected and busy as it sets them. */
    private static class FakeLink implements SendQueue.Transport {
        /**
         * Every string the queue handed over, in order, so the test can check what was sent and
         * what was held back.
         */
        final List<String> sent = new ArrayList<>();
        boolean connected = true;
        boolean busy = false;

        @Override
        public boolean send(String s) {
            sent.add(s);
            return true;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isBusy() {
            return busy;
        }
    }

    @Test
    public void sendQueueKeepsOrderWhileBusyAndDropsWhatCannotBeSent() {
        FakeLink link = new FakeLink();
        SendQueue q = new SendQueue(link);
        link.connected = false;
        // Disconnected: the message is refused outright rather than queued, since "0_1" never
        // appears in sent later.
        assertFalse(q.sendOrQueue("0_1"));
        link.connected = true;
        link.busy = true;
        assertTrue(q.sendOrQueue("0_2"));
        assertTrue(q.sendOrQueue("0_3"));
        // trySend does not queue. "2_10" is never sent later, so a refused trySend is lost.
        assertFalse(q.trySend("2_10"));
        assertTrue(link.sent.isEmpty());
        link.busy = false;
        assertFalse("queued messages keep their turn", q.trySend("2_10"));
        q.sendNext();
        q.sendNext();
        // Only two messages were waiting, so the third sendNext finds the queue empty and sends
        // nothing.
        q.sendNext();
        assertEquals(List.of("0_2", "0_3"), link.sent);
        assertTrue(q.trySend("2_11"));
        assertEquals("2_11", link.sent.get(2));
    }

    @Test
    public void gattLinkWritesTwentyBytesAtATimeAndSplitsIncomingLines() {
        BluetoothDevice dev = device("aiFi Test", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_LE);
        List<byte[]> writes = new ArrayList<>();
        List<Runnable> completions = new ArrayList<>();
        BluetoothGatt[] link = new BluetoothGatt[1];
        BluetoothGattCallback[] appCallback = new BluetoothGattCallback[1];
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(GattConnectionManager.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(GattConnectionManager.CCCD_UUID, 0));
        BluetoothGattService service = new BluetoothGattService(GattConnectionManager.SERVICE_UUID, 0);
        service.addCharacteristic(data);
        // The interceptor wraps the app's callback. Connection, discovery and descriptor results
        // pass straight through, but each write completion is held in completions, so the test
        // decides when the next 20-byte chunk may go.
        shadowOf(dev).setGattConnectionInterceptor(g -> {
            link[0] = g;
            BluetoothGattCallback app = shadowOf(g).getGattCallback();
            appCallback[0] = app;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(data);
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    app.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    app.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(gatt, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                    // The same characteristic object is reused for every write, so its value is
                    // cloned at the moment of the write to keep each chunk as it was.
                    writes.add(c.getValue().clone());
                    completions.add(() -> app.onCharacteristicWrite(gatt, c, status));
                }
            });
        });
        GattConnectionManager gm = AifiApplication.gattConnection;
        List<String> lines = new ArrayList<>();
        gm.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                lines.add(msg.what + ":" + msg.obj);
            }
        });
        assertTrue(gm.attachDevice(new ScannedDevice(dev), 2, 10000));
        assertFalse(gm.isFinished());
        shadowOf(link[0]).notifyConnection(dev.getAddress());
        idle(500);
        // The test brackets the start-up delay: not ready 500 ms after connecting, ready by 1100
        // ms.
        assertFalse("ready only after about a second", gm.isReadyForCommand());
        idle(600);
        assertTrue(gm.isReadyForCommand());

        // With its newline the command is 33 bytes, so it goes out as 20 bytes and then 13.
        assertTrue(gm.send("14_A name that is longer than 20"));
        idle(10);
        assertEquals("one write in flight", 1, writes.size());
        assertTrue(gm.isBusy());
        // Running one completion lets the manager issue the next chunk, which adds a new
        // completion, so the loop drains the whole message one write at a time.
        while (!completions.isEmpty()) {
            completions.remove(0).run();
            idle(10);
        }
        assertFalse(gm.isBusy());
        assertEquals(2, writes.size());
        assertEquals("14_A name that is lo", new String(writes.get(0), StandardCharsets.UTF_8));
        assertEquals("nger than 20\n", new String(writes.get(1), StandardCharsets.UTF_8));

        // The parts split lines anywhere. The "\r" is dropped, the empty line between "\r\n" and
        // "\n" yields no message, and "3", "p" and "\n" arriving separately still join into one
        // line.
        for (String part : new String[] {"12_0_0_aiFi Li", "ving\r\n\n9_2", "00\n", "3", "p", "\n"}) {
            appCallback[0].onCharacteristicChanged(link[0], data, part.getBytes(StandardCharsets.UTF_8));
        }
        idle(10);
        // Each complete line reaches the handler as a message whose what is 1006 and whose obj is
        // the text.
        assertEquals(List.of("1006:12_0_0_aiFi Living", "1006:9_200", "1006:3p"), lines);
        assertFalse("a 'p' in text is no bootloader marker", gm.isAwaitingInput());

        gm.disconnect();
        idle(10);
        assertTrue(gm.isFinished());
        // A disconnect the app asked for ends with result 0.
        assertEquals(0, gm.getResult());
    }

    @Test
    public void gattLinkReportsBootloaderMissingServiceAndBusyLock() {
        BluetoothDevice dev = device("aiFi Boot", "00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(GattConnectionManager.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattService service = new BluetoothGattService(GattConnectionManager.SERVICE_UUID, 0);
        service.addCharacteristic(data);
        List<BluetoothGatt> gatts = new ArrayList<>();
        // This time the interceptor only collects each new link and keeps the app's own callback,
        // so events go straight to the manager.
        shadowOf(dev).setGattConnectionInterceptor(gatts::add);
        GattConnectionManager gm = AifiApplication.gattConnection;

        // no data service: result 3
        assertTrue(gm.attachDevice(new ScannedDevice(dev), 3, 40000));
        // A service with a random UUID stands in for a device without the data service; the
        // manager finishes at discovery.
        shadowOf(gatts.get(0)).addDiscoverableService(new BluetoothGattService(java.util.UUID.randomUUID(), 0));
        shadowOf(gatts.get(0)).notifyConnection(dev.getAddress());
        idle(10);
        assertTrue(gm.isFinished());
        assertEquals(3, gm.getResult());

        // the bootloader's one-byte 0x70
        gm.reset();
        assertTrue(gm.attachDevice(new ScannedDevice(dev), 3, 40000));
        BluetoothGatt g = gatts.get(1);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).notifyConnection(dev.getAddress());
        idle(10);
        // A notification of exactly one byte, 0x70, marks the bootloader. Unlike the "p" inside a
        // line in the earlier test, it sets isAwaitingInput.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, data, new byte[] {0x70});
        idle(2000);
        assertTrue(gm.isAwaitingInput());
        assertFalse(gm.isReadyForCommand());
        // the main screen's end leaves a link that is not up for commands
        gm.close();
        assertTrue(gm.isAwaitingInput());

        // another manager cannot attach while this one holds the lock
        GattConnectionManager other = new GattConnectionManager(RuntimeEnvironment.getApplication());
        // The refusal is immediate: the other manager ends at once with result 1, and no link is
        // made.
        assertFalse(other.attachDevice(new ScannedDevice(dev), 2, 10000));
        assertTrue(other.isFinished());
        assertEquals(1, other.getResult());
        gm.disconnect();
        idle(10);
        // Once gm has disconnected, the lock is free and the same attach succeeds.
        assertTrue(other.attachDevice(new ScannedDevice(dev), 2, 10000));
    }

    @Test
    public void registryOffersUnitsSeenSinceTheirLastAttemptFewestAttemptsFirst() throws Exception {
        DeviceRegistry registry = new DeviceRegistry();
        BluetoothDevice nameless = adapter.getRemoteDevice("00:00:00:00:00:01");
        BluetoothDevice classic = device("aiFi Classic", "00:00:00:00:00:02", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice a = device("aiFi A", "00:00:00:00:00:03", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice b = device("aiFi B", "00:00:00:00:00:04", BluetoothDevice.DEVICE_TYPE_DUAL);
        assertFalse(registry.addScannedDevice(nameless));
        assertFalse(registry.addScannedDevice(classic));
        assertFalse(registry.hasSelectableDevice());
        assertNull(registry.selectDeviceForConnect());

        assertTrue(registry.addScannedDevice(a));
        assertTrue(registry.addScannedDevice(b));
        ScannedDevice first = registry.selectDeviceForConnect();
        first.attempts++;
        // The pauses keep each scan and attempt on a later clock reading than the one before, so
        // "seen since the last attempt" compares times that differ.
        Thread.sleep(2);
        ScannedDevice second = registry.selectDeviceForConnect();
        assertTrue(first != second);
        assertSame(second, registry.getCurrentDevice());
        second.attempts++;
        // Both units have been tried once and no scan has come since, so none is offered.
        assertFalse("both tried, neither seen since", registry.hasSelectableDevice());

        Thread.sleep(2);
        registry.addScannedDevice(a);
        registry.addScannedDevice(b);
        // After the rescan the second unit has 2 attempts and the first has 1, so the first is
        // chosen.
        second.attempts++;
        assertSame("fewest attempts first", first, registry.selectDeviceForConnect());

        assertTrue(registry.updateActiveState(2));
        // updateActiveState reports a change only the first time the same value is set.
        assertFalse(registry.updateActiveState(2));
        // A known address returns the instance already held, not a new one.
        assertSame(first, registry.getOrAddDevice(first.device.getAddress(), first.device));
        registry.clearDevices();
        assertNull(registry.getCurrentDevice());
        assertFalse(registry.hasSelectableDevice());
    }

    @Test
    public void parseCommandReadsFieldsLeftToRightAndNamesFromTheLastField() {
        DeviceController c = AifiApplication.deviceController;
        assertEquals(-1, c.parseCommand("5"));
        assertEquals(-1, c.parseCommand("x_1"));
        // A single field, a non-numeric code and an unknown code all give -1.
        assertEquals(-1, c.parseCommand("99_1"));

        // Extra fields beyond the ones a code uses are ignored: the 9 changes nothing.
        assertEquals(13, c.parseCommand("13_1_2_3_9"));
        assertArrayEquals(new int[] {1, 2, 3}, new int[] {c.targetX, c.targetY, c.sourceType});
        c.parseCommand("13_4_x_6");
        // Parsing stops at the first non-number. The fields after it are left at 0, even the 6
        // that would parse.
        assertArrayEquals(new int[] {4, 0, 0}, new int[] {c.targetX, c.targetY, c.sourceType});

        c.parseCommand("7_3_4_aiFi Lamp");
        // The "aiFi " prefix is stripped, and the name is stored at the cell the first two fields
        // give.
        assertEquals("Lamp", c.queue.getName(3, 4));
        c.parseCommand("7_0_0_aiFi Hall");
        c.parseCommand("13_-1_-1_5");
        assertEquals("no target reads cell 0,0", "aiFi Hall", c.getTargetUnitName());
        c.parseCommand("12_0_0_aiFiDesk");
        // The prefix is stripped even without a space after it.
        assertEquals("Desk", c.unitName);
        c.parseCommand("12_Desk");
        assertEquals("a name needs a field before it", "", c.unitName);

        c.parseCommand("23_1_4_2");
        // The title pairs the version the unit reports, 1.4.2, with the version the app offers.
        assertEquals("v1.4.2 -> v1.4.3", c.newVersionTitle);
    }
}
