/*
 * Drives one GATT connection from connectGatt through service discovery and notification setup to
 * a state the caller polls: ready for commands, awaiting a firmware image, or finished with a
 * result code. Outgoing data is split into packets in a deque whose head is the single write in
 * flight. Each write callback pops that head and writes the next, and a drained queue hands
 * control back to the uploader or to commandQueue. Incoming notifications go to the uploader when
 * one is set; otherwise they are checked for the bootloader marker or assembled into lines. Every
 * callback runs on the main looper once onMain has matched it to the open link, and finish is the
 * one place that tears down, cancels all timers and releases the app-wide GATT lock.
 */
package se.melravo.aifiswipeapp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * The BLE GATT data link to one unit. Text lines go out as UTF-8 with "\n" in writes of at most
 * 20 bytes, one write in flight; each received line goes to the handler as message 1006. A unit in
 * its bootloader announces itself with a one-byte 0x70 notification; while a FirmwareUploader is
 * set, bytes go raw both ways. All GATT callbacks are handled on the main looper.
 */
class GattConnectionManager implements SendQueue.Transport {

    static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;

    /**
     * Built with this manager as its transport; onWritten calls its sendNext when the packet queue
     * drains and no uploader is set.
     */
    final SendQueue commandQueue = new SendQueue(this);

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler handler = null;
    private FirmwareUploader listener = null;

    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    /**
     * Set by attachDevice. Only mode 2 starts the identify timer once notifications are on.
     */
    private int mode;
    /**
     * Starts true, so reset works before any link; attachDevice clears it and finish sets it
     * again.
     */
    private boolean finished = true;
    /**
     * Marks a disconnect asked for by this side, so the STATE_DISCONNECTED that follows ends with
     * result 0.
     */
    private boolean closing = false;
    private boolean ready = false;
    private boolean awaitingInput = false;
    private boolean busy = false;
    private int result = 0;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    // Packets still to write; the head is in flight.
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();

    /**
     * Posted by attachDevice and removed when the unit proves ready or enters its bootloader, so
     * result 2 means neither happened in time.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finish(2);
        }
    };

    // A unit that is not in its bootloader says nothing on its own: after about 1 s it is taken
    // as ready for commands.
    private final Runnable identifyTask = new Runnable() {
        @Override
        public void run() {
            // Skipped when the link has already ended or the bootloader marker came in during the
            // wait.
            if (!finished && !awaitingInput) {
                ready = true;
                mainHandler.removeCallbacks(timeoutTask);
            }
        }
    };

    private final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            finish(0);
        }
    };

    GattConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the link. Modes: 1 a unit found by the BLE scan, 2 the A2DP unit (goal: ready or
     * bootloader), 3 the reconnect after an update request (goal: bootloader). Results: 0 closed on
     * request or after the goal, 1 could not connect or lost before the goal, 2 goal not reached
     * within timeoutMs, 3 no data service.
     */
    boolean attachDevice(ScannedDevice dev, int mode, int timeoutMs) {
        // When acquireGattLock refuses, no link is opened and no timer is posted: the result is 1
        // at once.
        if (dev == null || dev.device == null || !AifiApplication.acquireGattLock(this)) {
            result = 1;
            finished = true;
            return false;
        }
        this.mode = mode;
        // finished must be false before any callback for this link reaches onMain, which drops
        // callbacks while it is true.
        finished = false;
        closing = false;
        gatt = dev.device.connectGatt(context, false, callback);
        if (gatt == null) {
            finish(1);
            return false;
        }
        // An attempt counts only once connectGatt has returned a handle; selectDeviceForConnect
        // uses this count to prefer the units tried least.
        dev.attempts++;
        mainHandler.postDelayed(timeoutTask, timeoutMs);
        return true;
    }

    void setHandler(Handler h) {
        handler = h;
    }

    void setListener(FirmwareUploader uploader) {
        listener = uploader;
    }

    boolean isFinished() {
        return finished;
    }

    int getResult() {
        return result;
    }

    boolean isAwaitingInput() {
        return awaitingInput;
    }

    boolean isReadyForCommand() {
        return isConnected();
    }

    @Override
    public boolean isConnected() {
        return ready && !finished;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    /**
     * Clears flags, result and buffers; only while no link is open.
     */
    void reset() {
        // A link still open keeps its state, so a reset between attachDevice and finish does
        // nothing.
        if (!finished) {
            return;
        }
        result = 0;
        ready = false;
        awaitingInput = false;
        busy = false;
        received.reset();
        packets.clear();
    }

    /**
     * Asks the unit to close the link; closes it anyway when no answer comes within 2 s.
     */
    void disconnect() {
        // A second call, or one after the end, does nothing. If no STATE_DISCONNECTED arrives
        // first, closeTask ends the link with result 0 after 2 s; if one does, finish cancels
        // closeTask.
        if (finished || closing) {
            return;
        }
        closing = true;
        gatt.disconnect();
        mainHandler.postDelayed(closeTask, 2000);
    }

    /**
     * Tears down at once a link that is up for commands; the manager can attach again afterwards.
     * A link still being set up, or one to a unit's bootloader, is the state machine's and stays.
     */
    void close() {
        // ready is set only by identifyTask and cleared by the bootloader marker, so links still
        // being set up and links to a bootloader are left alone.
        if (ready) {
            finish(0);
        }
    }

    @Override
    public boolean send(String s) {
        if (!isConnected()) {
            return false;
        }
        // Example: a 45-byte UTF-8 line plus the newline is 46 bytes, which go out as packets of
        // 20, 20 and 6.
        queuePackets((s + "\n").getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Raw bytes for the bootloader, called from the upload thread. A zero-length message is sent
     * as one empty write.
     */
    void sendBytes(final byte[] data) {
        // The post keeps the packet deque on the main thread only. The array is read when the
        // posted task runs, so changes made to it before then go out with it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    queuePackets(data);
                }
            }
        });
    }

    private void queuePackets(byte[] data) {
        // Only a queue that was empty starts a write; otherwise the write in flight reaches these
        // packets through onWritten.
        boolean idle = packets.isEmpty();
        int offset = 0;
        // A do-while loop, so a zero-length array still yields one empty packet.
        do {
            int n = Math.min(PACKET_SIZE, data.length - offset);
            byte[] packet = new byte[n];
            System.arraycopy(data, offset, packet, 0, n);
            packets.add(packet);
            offset += n;
        } while (offset < data.length);
        busy = true;
        if (idle) {
            writeHead();
        }
    }

    @SuppressWarnings("deprecation")
    private void writeHead() {
        dataCharacteristic.setValue(packets.peek());
        // When the write is refused, every queued packet is dropped and onWritten runs as if the
        // write had completed. busy is then cleared and the next sender runs, instead of
        // everything waiting for a callback that will not come.
        if (!gatt.writeCharacteristic(dataCharacteristic)) {
            packets.clear();
            onWritten();
        }
    }

    private void onWritten() {
        // Removes the packet just written. The head stays in the deque while it is in flight, so
        // the isEmpty check in queuePackets sees a write in progress.
        packets.poll();
        if (!packets.isEmpty()) {
            writeHead();
            return;
        }
        busy = false;
        // During an upload the uploader's clearAwaiting is called instead of
        // commandQueue.sendNext, so queued command lines stay queued.
        if (listener != null) {
            listener.clearAwaiting();
        } else {
            commandQueue.sendNext();
        }
    }

    private void onReceived(byte[] data) {
        if (listener != null) {
            listener.onReceive(data);
            return;
        }
        // The marker counts only as a whole one-byte notification with no partial line buffered;
        // the same byte arriving inside text is kept as a character.
        if (data.length == 1 && data[0] == 0x70 && received.size() == 0) {
            // The bootloader's marker: the unit awaits a firmware image.
            awaitingInput = true;
            ready = false;
            mainHandler.removeCallbacks(timeoutTask);
            return;
        }
        for (byte b : data) {
            // CR and LF both end a line, and empty lines are not sent, so "ok\r\n" delivers "ok"
            // once. Bytes are joined before decoding, so a UTF-8 character split across
            // notifications is decoded whole.
            if (b == '\r' || b == '\n') {
                String line = new String(received.toByteArray(), StandardCharsets.UTF_8);
                received.reset();
                if (line.length() > 0 && handler != null) {
                    handler.sendMessage(Message.obtain(handler, 1006, line));
                }
            } else {
                received.write(b);
            }
        }
    }

    private void onConnectionChanged(int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Lost after the goal, or closed on request, counts as a normal end.
            finish(closing || ready || awaitingInput ? 0 : 1);
        }
    }

    private void onServicesFound() {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // A missing service or data characteristic ends the link with result 3.
        dataCharacteristic = service == null ? null : service.getCharacteristic(DATA_UUID);
        if (dataCharacteristic == null) {
            finish(3);
            return;
        }
        gatt.setCharacteristicNotification(dataCharacteristic, true);
        BluetoothGattDescriptor cccd = dataCharacteristic.getDescriptor(CCCD_UUID);
        // Without a CCCD, setup goes straight on as if the descriptor write had completed.
        if (cccd == null) {
            onNotificationsEnabled();
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccd);
    }

    private void onNotificationsEnabled() {
        // Modes 1 and 3 start no timer here; for them only the bootloader marker, the timeout or a
        // disconnect moves the state on.
        if (mode == 2) {
            mainHandler.postDelayed(identifyTask, 1000);
        }
    }

    /**
     * The first result stands: if a timeout and a disconnect both arrive, whichever runs first on
     * the main looper decides. closing is cleared not here but by the next attachDevice.
     */
    private void finish(int r) {
        if (finished) {
            return;
        }
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(identifyTask);
        mainHandler.removeCallbacks(closeTask);
        result = r;
        ready = false;
        awaitingInput = false;
        busy = false;
        packets.clear();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        AifiApplication.releaseGattLock(this);
        // Set last, after the lock is released, so a true isFinished means the lock is already
        // free.
        finished = true;
    }

    // Callbacks come on a binder thread: each is handed to the main looper, and only for the
    // link that is still open.
    private void onMain(final BluetoothGatt g, final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Comparing with gatt drops late callbacks from a closed link, since finish sets
                // gatt to null and a new attachDevice assigns a new handle.
                if (g == gatt && !finished) {
                    task.run();
                }
            }
        });
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, final int newState) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    onConnectionChanged(newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    onServicesFound();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    onNotificationsEnabled();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    onWritten();
                }
            });
        }

        // Android 13 and later call this form, earlier versions the one below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Copied before posting, so the task sees the bytes as they were in this callback.
            final byte[] data = value.clone();
            onMain(g, new Runnable() {
                @Override
                public void run() {
                    onReceived(data);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Routes the older form through the newer one, so both take the same copy-and-post
            // path.
            onCharacteristicChanged(g, c, c.getValue());
        }
    };
}
