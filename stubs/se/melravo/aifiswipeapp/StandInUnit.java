package se.melravo.aifiswipeapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN for an aiFi speaker unit. A unit is a device and is not rebuilt here: this plain
 * stand-in lets the app's own code run under Robolectric. It shows up as the Bluetooth device
 * "aiFi &lt;name&gt;" (connected over A2DP, or advertising over BLE), answers the app's GATT link
 * through Robolectric's Bluetooth shadows, and keeps the state of a small stack (its own cell,
 * other units with names and battery readings, a party queue, volume, hue, amount, name, firmware
 * version), from which each reply is computed. Replies are notifications of at most 20 bytes,
 * always posted, never sent inside the app's write. After an accepted update request it reboots
 * into its bootloader, which advertises over BLE, takes the firmware image block by block (MD5
 * checked, 's' or 'r') and comes back as version 1.4.3.
 */
public class StandInUnit {

    /** A unit of the stack; row 0 is the bottom. */
    public static class Cell {
        public final int x;
        public final int y;
        public String name;
        public int adc;
        public int low;
        public final int id;
        int track;

        Cell(int x, int y, String name, int adc, int low, int id) {
            this.x = x;
            this.y = y;
            this.name = name;
            this.adc = adc;
            this.low = low;
            this.id = id;
        }
    }

    private static final String[] TITLES = {"Blue Morning", "Night Drive", "Sunday Walk", "Low Tide"};
    private static final String[] ARTISTS = {"The Stacks", "Low Ohm", "Bass Unit", "Tweeter"};

    /** Lines exchanged: "app> ..." for what the app sent, "unit> ..." for replies. */
    public final List<String> log = new ArrayList<>();
    public final BluetoothDevice device;
    public final List<Cell> cells = new ArrayList<>();
    public final List<Cell> queue = new ArrayList<>();
    public Cell own;
    public Cell home;
    public Cell source;
    public Cell held;
    public int sourceType = 5;
    public int volume = 40;
    public int hue = 200;
    public int amount = 80;
    public int powerSave = 0;
    public boolean autoNext = false;
    public int[] version = {1, 4, 3};
    public boolean bootloader = false;
    /** When set, the next firmware block is answered 'r' once. */
    public boolean rejectNextBlock = false;
    public int blocksRejected = 0;
    /** The image received in the bootloader, once its final digest matched. */
    public byte[] receivedImage = null;

    private final BluetoothAdapter adapter;
    private final BluetoothA2dp a2dp;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic data;
    private final ByteArrayOutputStream lineIn = new ByteArrayOutputStream();
    private int challenge = -1;
    private Cell report;
    private boolean advertising = false;

    // bootloader: 0 waits for START, 1 for a block header or the final 'R', 2 takes a block and
    // its digest, 3 takes the final digest
    private int loaderState = 0;
    private final ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private boolean escape = false;

    public StandInUnit(Context context, String name, String address) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("aiFi " + name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(BluetoothAdapter.class, adapter));
        // the phone's A2DP service hands this proxy to every client; Robolectric drops it when
        // any one client closes its proxy, so it is handed out again
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP)) {
                    shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
                }
                main.postDelayed(this, 20);
            }
        });
        // a tiny pyramid: three units at the bottom, one on top of the middle one
        cells.add(new Cell(0, 0, "Kitchen", 2600, 0, 11));
        own = new Cell(1, 0, name, 2460, 0, 12);
        cells.add(own);
        cells.add(new Cell(2, 0, "Bedroom", 2100, 1, 13));
        cells.add(new Cell(1, 1, "Attic", 1990, 0, 14));
        home = own;
        queue.add(cells.get(0));
        queue.add(cells.get(2));
        source = cells.get(0);
    }

    /** Plays the phone's audio: the unit is connected over A2DP. */
    public void connectA2dp() {
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
    }

    public void disconnectA2dp() {
        shadowOf(a2dp).removeDevice(device);
    }

    /** Sends BLE advertisements about once a second while the phone scans, until it stops. */
    public void advertise() {
        if (advertising) {
            return;
        }
        advertising = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising) {
                    return;
                }
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    byte[] nameBytes = device.getName().getBytes(StandardCharsets.UTF_8);
                    byte[] adv = new byte[5 + nameBytes.length];
                    adv[0] = 2;
                    adv[1] = 0x01;
                    adv[2] = 0x06;
                    adv[3] = (byte) (nameBytes.length + 1);
                    adv[4] = 0x09;
                    System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50,
                            SystemClock.elapsedRealtimeNanos());
                    for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                        cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                main.postDelayed(this, 1000);
            }
        });
    }

    /** Drops the GATT link, as a unit switched off or out of range does. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            gatt = null;
        }
    }

    public boolean isLinked() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    // ─── GATT ────────────────────────────────────────────────────────

    private void onNewGatt(final BluetoothGatt g) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (shadowOf(g).isClosed()) {
                    return;
                }
                gatt = g;
                appCallback = shadowOf(g).getGattCallback();
                BluetoothGattService service = new BluetoothGattService(GattConnectionManager.SERVICE_UUID,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                data = new BluetoothGattCharacteristic(GattConnectionManager.DATA_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                data.addDescriptor(new BluetoothGattDescriptor(GattConnectionManager.CCCD_UUID,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(data);
                shadowOf(g).addDiscoverableService(service);
                shadowOf(g).allowCharacteristicNotification(data);
                shadowOf(g).setGattCallback(new Peripheral(appCallback));
                lineIn.reset();
                loaderState = 0;
                shadowOf(g).notifyConnection(device.getAddress());
            }
        });
    }

    /** Sees each write of the app, passes every callback on to the app's own. */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peripheral(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (bootloader) {
                // the bootloader announces that it awaits an image
                sendNotification(new byte[] {0x70});
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (bootloader) {
                onLoaderWrite(value);
            } else {
                onTextWrite(value);
            }
        }
    }

    private void sendNotification(final byte[] value) {
        final BluetoothGatt g = gatt;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (g != null && g == gatt && !shadowOf(g).isClosed()) {
                    data.setValue(value);
                    appCallback.onCharacteristicChanged(g, data, value);
                }
            }
        }, 5);
    }

    private void reply(String line) {
        log.add("unit> " + line);
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) {
            sendNotification(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    private void onTextWrite(byte[] value) {
        for (byte b : value) {
            if (b == '\n') {
                String line = new String(lineIn.toByteArray(), StandardCharsets.UTF_8);
                lineIn.reset();
                log.add("app> " + line);
                onCommand(line);
            } else {
                lineIn.write(b);
            }
        }
    }

    // ─── Commands ────────────────────────────────────────────────────

    private static int[] ints(String arg) {
        String[] parts = arg.split("_");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                v[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                v[i] = 0;
            }
        }
        return v;
    }

    public Cell cellAt(int x, int y) {
        for (Cell c : cells) {
            if (c.x == x && c.y == y) {
                return c;
            }
        }
        return null;
    }

    private Cell cellWithId(int id) {
        for (Cell c : cells) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private void onCommand(String line) {
        int sep = line.indexOf('_');
        if (sep < 0) {
            return;
        }
        int op = ints(line.substring(0, sep))[0];
        String arg = line.substring(sep + 1);
        int[] v = ints(arg);
        switch (op) {
            case 10:
                sendStatus();
                break;
            case 4:
                sendStack();
                sendQueue();
                break;
            case 8:
                sendQueue();
                break;
            case 0:
                volume = v[0];
                break;
            case 2:
                hue = v[0];
                break;
            case 3:
                amount = v[0];
                break;
            case 14:
                own.name = arg;
                reply("12_" + own.x + "_" + own.y + "_aiFi " + arg);
                reply("33_" + own.x + "_" + own.y + "_aiFi " + arg);
                break;
            case 7:
                choose(own);
                break;
            case 6:
                choose(cellAt(v[0], v.length > 1 ? v[1] : 0));
                break;
            case 1:
                if (queue.remove(own)) {
                    reply("5_0");
                } else {
                    queue.add(own);
                    reply("5_1");
                }
                queueChanged();
                break;
            case 11:
                autoNext = !autoNext;
                reply("16_" + (autoNext ? 1 : 0));
                break;
            case 12:
            case 13:
                if (source != null) {
                    source.track = (source.track + (op == 12 ? 1 : TITLES.length - 1)) % TITLES.length;
                    sendTexts(source);
                }
                break;
            case 24:
                held = cellAt(v[0], v.length > 1 ? v[1] : 0);
                break;
            case 9: {
                Cell c = cellAt(v[0], v.length > 1 ? v[1] : 0);
                if (c != null) {
                    reply("33_" + c.x + "_" + c.y + "_aiFi " + c.name);
                }
                break;
            }
            case 16:
                reply("28_" + v[0] + "_" + (v.length > 1 ? v[1] : 0));
                break;
            case 20:
                for (Cell c : cells) {
                    reply("30_" + c.adc + "_" + c.low + "_" + c.x + "_" + c.y);
                }
                break;
            case 28:
                powerSave = v[0];
                reply("54_" + powerSave);
                break;
            case 23: {
                Cell c = cellWithId(v[0]);
                if (c != null && !queue.contains(c)) {
                    queue.add(c);
                    queueChanged();
                }
                break;
            }
            case 17:
                challenge = random.nextInt(256);
                reply("26_" + challenge);
                break;
            case 18:
                if (challenge >= 0 && v[0] == ((challenge >> 3) | 171)) {
                    rebootIntoBootloader();
                }
                challenge = -1;
                break;
            case 26:
                report = cellAt(v[0], v.length > 1 ? v[1] : 0);
                break;
            case 27:
                sendReport(report);
                break;
            default:
                break;
        }
    }

    /** Another unit's phone leaves the party queue. */
    public void leave(Cell c) {
        queue.remove(c);
        queueChanged();
    }

    /** The unit restarted and lost its party queue. */
    public void forgetQueue() {
        queue.clear();
        queueChanged();
    }

    // the party count, the queue's round mark, and a request that the app refresh
    private void queueChanged() {
        reply("22_" + queue.size());
        reply("35_0");
        reply("2_0");
    }

    private void choose(Cell c) {
        if (c == null) {
            return;
        }
        source = c;
        sourceType = 5;
        reply("13_" + c.x + "_" + c.y + "_" + sourceType);
        sendTexts(c);
    }

    private void sendTexts(Cell c) {
        reply("18_" + c.x + "_" + c.y + "_" + TITLES[c.track]);
        reply("19_" + c.x + "_" + c.y + "_" + ARTISTS[(c.track + c.id) % ARTISTS.length]);
    }

    private void sendStatus() {
        reply("23_" + version[0] + "_" + version[1] + "_" + version[2]);
        reply("12_" + own.x + "_" + own.y + "_aiFi " + own.name);
        reply("0_" + volume);
        reply("9_" + hue);
        reply("10_" + amount);
        reply("16_" + (autoNext ? 1 : 0));
        reply("5_" + (queue.contains(own) ? 1 : 0));
        reply("22_" + queue.size());
        reply("54_" + powerSave);
        reply("31_" + (hue + 180) % 360);
        if (source != null) {
            reply("13_" + source.x + "_" + source.y + "_" + sourceType);
            sendTexts(source);
        } else {
            reply("13_0_0_0");
        }
        reply("24_0");
    }

    private void sendStack() {
        reply("14_" + home.x + "_" + home.y);
        for (Cell c : cells) {
            reply((c == own ? "3_" : "1_") + c.x + "_" + c.y);
        }
    }

    private void sendQueue() {
        for (Cell c : queue) {
            reply("7_" + c.x + "_" + c.y + "_aiFi " + c.name);
            reply("34_" + c.id);
            sendTexts(c);
        }
    }

    /** The report sections of ProgramRunner, computed from the stack. */
    private void sendReport(Cell c) {
        if (c == null) {
            return;
        }
        int width = 0;
        int height = 0;
        for (Cell o : cells) {
            width = Math.max(width, o.x + 1);
            height = Math.max(height, o.y + 1);
        }
        int sides = (cellAt(c.x - 1, c.y) != null ? 0x08 : 0) | (cellAt(c.x + 1, c.y) != null ? 0x04 : 0)
                | (cellAt(c.x, c.y + 1) != null ? 0x02 : 0) | (cellAt(c.x, c.y - 1) != null ? 0x01 : 0);
        boolean playing = c == source;
        reply("53_0");
        reply("37_" + c.x + "_" + c.y);
        reply("38_" + cells.size() + "_" + (width - 1) + "_" + (height - 1));
        reply("39_" + version[0] + "_" + version[1] + "_" + version[2] + "_" + (100 + c.id));
        reply("40_2_1");
        reply("41_" + (c.id % 7));
        reply("42_4.2");
        reply("43_" + ((0 << 24) | (3 << 16) | (4 << 8) | 1) + "_" + ((0 << 24) | (cells.size() << 16) | (1 << 8) | volume));
        reply("44_" + ((12 << 24) | (1 << 16) | (8 << 8)) + "_" + ((1 << 24) | (0 << 16) | (2 << 8) | 3));
        reply("45_" + c.adc + "_" + (c.low == 1 ? 0 : 3100) + "_" + (c.low == 1 ? 0x20 : 0x4d));
        reply("46_" + (c == own ? 6 : 2));
        int outputs = ((sides & 0x08) >> 3) | ((sides & 0x04) >> 1) | ((sides & 0x02) << 1) | ((sides & 0x01) << 3);
        reply("47_" + ((outputs << 24) | ((playing ? 6 : 0) << 16) | (playing ? 1 : 0)));
        reply("48_" + home.id);
        reply("49_" + (source == null ? 0 : source.id) + "_" + (playing ? 6 : 0));
        reply("50_" + sides + "_" + sides);
        reply("51_" + c.id);
        reply("52_0");
    }

    // ─── Bootloader ──────────────────────────────────────────────────

    private void rebootIntoBootloader() {
        log.add("unit: reboots into its bootloader");
        bootloader = true;
        loaderState = 0;
        image.reset();
        disconnectA2dp();
        // the bootloader plays no audio: it is found by its BLE advertisements
        advertise();
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                dropLink();
            }
        }, 200);
    }

    private void onLoaderWrite(byte[] value) {
        switch (loaderState) {
            case 0:
                if (value.length == 0) {
                    loaderState = 1;
                    sendNotification(new byte[] {0x70});
                }
                break;
            case 1:
                decoded.reset();
                escape = false;
                if (value.length == 0) {
                    loaderState = 2;
                } else if (value[0] == 0x52) {
                    loaderState = 3;
                    decode(Arrays.copyOfRange(value, 1, value.length));
                    checkFinal();
                }
                break;
            case 2:
                decode(value);
                if (decoded.size() >= 4096 + 16) {
                    checkBlock();
                }
                break;
            case 3:
                decode(value);
                checkFinal();
                break;
        }
    }

    private void decode(byte[] value) {
        for (byte b : value) {
            if (escape) {
                decoded.write(b == 1 ? 0x0a : b == 2 ? 0x0d : 0xbb);
                escape = false;
            } else if (b == (byte) 0xbb) {
                escape = true;
            } else {
                decoded.write(b);
            }
        }
    }

    private static byte[] md5(byte[] bytes, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes, 0, length);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkBlock() {
        byte[] all = decoded.toByteArray();
        boolean good = Arrays.equals(md5(all, 4096), Arrays.copyOfRange(all, 4096, 4096 + 16));
        loaderState = 1;
        if (good && rejectNextBlock) {
            rejectNextBlock = false;
            good = false;
            blocksRejected++;
        }
        if (good) {
            image.write(all, 0, 4096);
        }
        sendNotification(new byte[] {(byte) (good ? 0x73 : 0x72)});
    }

    private void checkFinal() {
        if (decoded.size() < 16) {
            return;
        }
        byte[] received = image.toByteArray();
        boolean good = Arrays.equals(md5(received, received.length), decoded.toByteArray());
        log.add("unit: image of " + received.length + " bytes, final digest " + (good ? "matches" : "differs"));
        loaderState = 0;
        if (good) {
            receivedImage = received;
            version = new int[] {1, 4, 3};
            bootloader = false;
            advertising = false;
            // reboots into the new firmware and plays again
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dropLink();
                    connectA2dp();
                }
            }, 200);
        }
    }
}
