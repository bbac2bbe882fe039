/*
 * Streams a firmware image from a raw resource to a peer on a worker thread started by start(),
 * sending 40 blocks of 4096 bytes through a packet transport that the caller supplies. Each block
 * is escape-encoded, sent in 20-byte slices and followed by its MD5. The peer's single-byte
 * replies reach onReceive and decide whether the next block follows or the current one is resent.
 * After the last block, an MD5 over the whole image goes out, and onFinished reports success only
 * if the state machine ended in state 6. awaitingReply is set on every send, and clearAwaiting
 * must clear it before the next send can go out.
 */
package se.melravo.aifiswipeapp;

import android.content.Context;

import java.io.InputStream;
import java.security.MessageDigest;

class FirmwareUploader {

    /**
     * Called from the worker thread with each outgoing packet, with progress in thousandths of the
     * whole image, and once with the final result.
     */
    interface UploadListener {
        void sendPacket(byte[] data);

        void onProgress(int permil);

        void onFinished(boolean success);
    }

    private boolean started = false;
    private volatile boolean stopRequested = false;
    /**
     * Set before every send and cleared from outside through clearAwaiting; while it is set, the
     * worker loop sends nothing.
     */
    private volatile boolean awaitingReply = false;
    private volatile int progress = 0;
    /**
     * Last one-byte reply from the peer, written by onReceive and polled by waitForAck; reset to 0
     * before the first wait and after each header.
     */
    private volatile int ackValue = 0;

    /**
     * Escaped bytes of the current block, sent in 20-byte slices starting at offset.
     */
    private byte[] encodedBlock;
    private byte[] blockDigest;
    /**
     * Number of 4096-byte blocks read so far; 40 means the whole image has been read.
     */
    private int digestBlocks = 0;
    /**
     * Step of the worker's state machine; 6 means success and 99 means failure.
     */
    private int state;
    /**
     * Bytes counted toward progress, reduced by 4096 when the peer asks for a block again.
     */
    private int bytesSent = 0;
    private byte[] buffer = new byte[4096];

    private int remaining;
    private int offset;
    /**
     * Time of the last send; the idle loop gives up once 2000 ms pass without clearance.
     */
    private long lastActivity;
    private int idleTicks = 0;
    private InputStream fileStream;
    private boolean streamOpen = false;

    private final UploadListener listener;
    private Context context;

    FirmwareUploader(Context ctx, UploadListener listener) {
        this.listener = listener;
        context = ctx;
    }

    /**
     * Polls ackValue about every 100 ms and returns 1 for the primary value, 2 for the alternate
     * and 0 once timeoutMs has passed. The primary is tested first, so passing the same value
     * twice can never yield 2.
     */
    private int waitForAck(int expectedPrimary, int expectedAlt, long timeoutMs) {
        long start = System.currentTimeMillis();
        while (true) {
            int v = ackValue;
            if (v == expectedPrimary) return 1;
            if (v == expectedAlt) return 2;
            try {
                //noinspection WaitNotInSynchronizedContext
                wait(100);
            } catch (Exception ignored) {}
            if (System.currentTimeMillis() - start > timeoutMs) return 0;
        }
    }

    private byte[] copyRange(byte[] src, int off, int len) {
        byte[] dst = new byte[len];
        int i = off;
        for (int j = 0; j < len; j++) {
            dst[j] = src[i];
            i += 1;
        }
        return dst;
    }

    /**
     * Replaces 0x0a, 0x0d and 0xbb with 0xbb followed by 0x01, 0x02 or 0x03, so no bare 0x0a or
     * 0x0d is left. A first pass counts the escapes to size the output exactly; e.g. {0x41, 0x0d}
     * becomes {0x41, 0xbb, 0x02}. With reserveFirstByte, index 0 stays empty for the caller to
     * fill.
     */
    private byte[] encodeEscapes(byte[] data, boolean reserveFirstByte) {
        int extra = 0;

        for (byte b : data) {
            switch (b) {
                case 0x0a:
                case 0x0d:
                case (byte)0xbb:
                    extra += 1;
                    break;
            }
        }
        int i = 0;
        if (reserveFirstByte) {
            extra += 1;
            i += 1;
        }
        byte[] dst = new byte[extra + data.length];

        for (byte b : data) {
            switch (b) {
                case 0x0a:
                    dst[i] = (byte)0xbb;
                    i += 1;
                    dst[i] = 0x01;
                    break;
                case 0x0d:
                    dst[i] = (byte)0xbb;
                    i += 1;
                    dst[i] = 0x02;
                    break;
                case (byte)0xbb:
                    dst[i] = (byte)0xbb;
                    i += 1;
                    dst[i] = 0x03;
                    break;
                default:
                    dst[i] = b;
                    break;
            }
            i += 1;
        }

        return dst;
    }

    private void sendStart() {
        byte[] message = encodeEscapes(new byte[]{}, false);
        awaitingReply = true;
        listener.sendPacket(message);
        idleTicks = 0;
        lastActivity = System.currentTimeMillis();
    }

    private void sendHeader() {
        byte[] message = encodeEscapes(new byte[]{}, false);
        awaitingReply = true;
        listener.sendPacket(message);
        idleTicks = 0;
        lastActivity = System.currentTimeMillis();
        remaining = encodedBlock.length;
        offset = 0;
        // Progress is in thousandths of 40 × 4096 = 163840 bytes; e.g. after 10 blocks, 40960 ×
        // 1000 / 163840 = 250.
        progress = (bytesSent * 1000) / 163840;
        listener.onProgress(progress);
    }

    /**
     * Sends one 20-byte slice per call and returns false while more than 20 bytes remain. The last
     * slice of 20 bytes or fewer goes out without advancing offset or bytesSent, and true moves on
     * to the digest. A block with no escapes is 204 full slices plus a 16-byte tail.
     */
    private boolean sendNextChunk() {
        if (remaining > 20) {
            byte[] message = copyRange(encodedBlock, offset, 20);
            offset += 20;
            bytesSent += 20;
            progress = (bytesSent * 1000) / 163840;
            remaining -= 20;
            awaitingReply = true;
            listener.sendPacket(message);
            idleTicks = 0;
            lastActivity = System.currentTimeMillis();
            // Reports progress once per block, after 102 slices bring offset to 2040.
            if (offset == 2040) {
                listener.onProgress(progress);
            }
            return false;
        } else if (remaining > 0) {
            byte[] message = copyRange(encodedBlock, offset, remaining);
            awaitingReply = true;
            listener.sendPacket(message);
            idleTicks = 0;
            lastActivity = System.currentTimeMillis();
        }
        return true;
    }

    private void sendDigest() {
        byte[] message = encodeEscapes(blockDigest, false);
        awaitingReply = true;
        listener.sendPacket(message);
        idleTicks = 0;
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Reopens the resource and hashes all 40 blocks of 4096 bytes into one MD5. The buffer is
     * zeroed before the last read so the unfilled tail hashes as zeros, as in readNextBlock. The
     * escaped digest goes out behind a leading 0x52 byte. Nothing happens if the stream was not
     * open.
     */
    private void hashAndSendDigest() {
        if (streamOpen) {
            try {
                fileStream.close();
            } catch (Exception ignored) {
                return;
            }
            streamOpen = false;
            try {
                fileStream = context.getResources().openRawResource(R.raw.fw1_4_3);
            } catch (Exception ignored) {
                return;
            }
            streamOpen = true;

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");

                for (int i = 0; i < 40; i++) {
                    if (i == 39) {
                        for (int j = 0; j < 4096; j++) {
                            buffer[j] = 0;
                        }
                    }
                    fileStream.read(buffer, 0, 4096);
                    md.update(buffer, 0, 4096);
                }
                blockDigest = md.digest();
            } catch (Exception ignored) {
                return;
            }

            byte[] message = encodeEscapes(blockDigest, true);
            // Fills the slot reserved by encodeEscapes with reserveFirstByte set.
            message[0] = 0x52;
            awaitingReply = true;
            listener.sendPacket(message);
            idleTicks = 0;
            lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Returns true once 40 blocks have been read or when reading or hashing fails. Otherwise it
     * loads the next block into buffer, stores its MD5 in blockDigest and its escaped form in
     * encodedBlock.
     */
    private boolean readNextBlock() {
        if (digestBlocks == 40) {
            return true;
        }

        // The image only partly fills the 40th block, so the buffer is cleared first; the rest is
        // then zeros, not bytes left from block 39.
        if (digestBlocks == 39) {
            for (int i = 0; i < 4096; i++) {
                buffer[i] = 0;
            }
        }

        try {
            //noinspection ResultOfMethodCallIgnored
            fileStream.read(buffer, 0, 4096);
        } catch (Exception ignored) {
            return true;
        }
        digestBlocks += 1;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception ignored) {
            return true;
        }
        md.update(buffer, 0, 4096);
        blockDigest = md.digest();
        encodedBlock = encodeEscapes(buffer, false);
        return false;
    }

    /**
     * Ignored once an upload has started; started is set true and never reset, so each instance
     * runs at most once.
     */
    void start() {
        if (started) {
            return;
        }

        state = 0;
        stopRequested = false;
        awaitingReply = false;
        progress = 0;

        if (streamOpen) {
            try {
                fileStream.close();
            } catch (Exception ignored) {
                return;
            }
        }
        streamOpen = false;
        try {
            fileStream = context.getResources().openRawResource(R.raw.fw1_4_3);
        } catch (Exception ignored) {
            return;
        }
        streamOpen = true;
        try {
            // Refuses unless the resource reports exactly this size; started is still false, so a
            // later call can try again.
            if (fileStream.available() != 163350) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        started = true;

        digestBlocks = 0;
        bytesSent = 0;

        // Loads the first block before the thread starts, so state 2 has data to send.
        readNextBlock();

        Thread uploadThread = new Thread(new Runnable() {
            @SuppressWarnings("WaitNotInSynchronizedContext")
            public void run() {
                while (!stopRequested) {
                    // Waits while a send is outstanding; every 10 ticks it checks whether 2000 ms
                    // have passed since the last send and, if so, fails the upload through state
                    // 99.
                    while (awaitingReply) {
                        try {
                            wait(10);
                        } catch (Exception ignored) {
                        }
                        idleTicks += 1;
                        if (idleTicks > 10) {
                            idleTicks = 0;
                            if (System.currentTimeMillis() > (lastActivity + 2000)) {
                                awaitingReply = false;
                                state = 99;
                            }
                        }
                    }

                    switch (state) {
                        case 0:
                            sendStart();
                            state = 1;
                            ackValue = 0;
                            break;
                        case 1:
                            // Both arguments are 0x70, so any outcome other than 0x70 within 3 s
                            // fails the upload.
                            int result = waitForAck(0x70, 0x70, 3000);
                            if (result == 1) {
                                state = 2;
                            } else {
                                state = 99;
                            }
                            break;
                        case 2:
                            sendHeader();
                            ackValue = 0;
                            state = 3;
                            break;
                        case 3:
                            if (sendNextChunk()) {
                                state = 4;
                            }
                            break;
                        case 4:
                            sendDigest();
                            state = 5;
                            break;
                        case 5:
                            // 0x73 accepts the block and 0x72 resends it, rolling progress back by
                            // one block; no reply within 10 s fails the upload.
                            result = waitForAck(0x73, 0x72, 10000);
                            switch (result) {
                                case 0:
                                    state = 99;
                                    break;
                                case 1:
                                    // After the last block the whole-image digest goes out, and
                                    // state 6 ends the loop on the next pass as success.
                                    if (readNextBlock()) {
                                        state = 6;
                                        hashAndSendDigest();
                                    } else {
                                        state = 2;
                                    }
                                    break;
                                case 2:
                                    bytesSent -= 4096;
                                    state = 2;
                                    break;
                            }
                            break;
                        case 6:
                            stopRequested = true;
                            break;
                        case 99:
                            stopRequested = true;
                            break;
                    }
                }
                // Closes the stream on both outcomes, so onFinished is called only after the
                // stream is closed.
                if (streamOpen) {
                    try {
                        fileStream.close();
                    } catch (Exception ignored) {
                    }
                }
                streamOpen = false;

                listener.onFinished(state == 6);
            }
        });
        uploadThread.start();
    }

    /**
     * Only one-byte packets count as replies; empty or longer payloads are ignored.
     */
    void onReceive(byte[] data) {
        if (data.length == 1) {
            ackValue = data[0];
        }
    }

    /**
     * Checked only at the top of the worker loop, so a running wait finishes first; onFinished
     * then reports false unless state 6 was already reached.
     */
    void stop() {
        stopRequested = true;
    }

    /**
     * Lets the worker loop make its next send; without this after each packet, the loop idles
     * until the 2000 ms timeout fails the upload.
     */
    void clearAwaiting() {
        awaitingReply = false;
    }
}
