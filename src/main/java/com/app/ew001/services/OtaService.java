package com.app.ew001.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import com.app.ew001.utils.Logger;

/**
 * Upload engine of LOtaService, ROtaService and BOtaService. The work runs on a CallbackThread: it
 * loads the image, connects through the subclass's connector, sends the image in packets sized by
 * getMtu(), waits for the device's acknowledgements, sends again what went unacknowledged, and
 * reports progress, over (only once the device confirms the whole image) or failed.
 *
 * Protocol (this project's own; numbers big-endian):
 * <pre>
 * app to device:  [op][body length: 2][body]
 *   0x01 START  body: image size (4), CRC32 of the image (4)
 *   0x02 DATA   body: packet index (2), image bytes
 *   0x03 END    no body
 * device to app: [op | 0x80][status][value: 2], always 4 bytes; status 0 is yes, else refused
 *   0x81 ready for the image
 *   0x82 after every 8th packet and after the last one: value = packets taken in order
 *   0x83 image checked whole and kept
 * </pre>
 * A 0x82 value below the packets sent means one went missing: the app sends again from there. An
 * answer that does not come within REPLY_TIMEOUT is retried (the window sent again, or the link
 * made anew), as are a lost link and a failed write; when MAX_RETRIES retries in a row have not
 * helped, the upload ends as failed.
 */
public abstract class OtaService extends Service {
    private static final int OP_START = 0x01;
    private static final int OP_DATA = 0x02;
    private static final int OP_END = 0x03;
    private static final int WINDOW = 8;
    private static final int MAX_RETRIES = 3;
    private static final long REPLY_TIMEOUT = 5000L;
    private static final long RECONNECT_DELAY = 1000L;
    private static final int CODE_TIMEOUT = 1;
    private static final int CODE_LINK_LOST = 2;
    private static final int CODE_WRITE_FAILED = 3;

    /** Set once the service is being destroyed; nothing starts after that. */
    protected volatile boolean stopped;
    /** Negotiated LE MTU, 0 until then. */
    protected int mtu;
    /** Pause before the next packet; 0 sends it as soon as the last one is taken. */
    protected long retryDelay = 0L;
    /** Failed writes in a row (LE). */
    protected int failCount;
    /** A window (or START/END) is out and the device's answer is awaited. */
    protected boolean waitingAck;
    protected String side;
    protected BluetoothDevice device;
    protected boolean bleOta;
    protected String binPath;
    /** binPath names an asset rather than a file. */
    protected boolean defaultBin;
    protected LocalBroadcastManager broadcastManager;

    private CallbackThread thread;
    private Handler handler;
    private byte[] image;
    private int packetSize;
    private int total;
    private int next;
    private int acked;
    private int retries;
    private boolean linkUp;
    private boolean finished;
    private byte[] replyBytes = new byte[0];

    private final Runnable sendTask = this::sendNext;
    private final Runnable timeoutTask = this::onTimeout;
    private final Runnable connectTask = this::connect;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        onTransferStopped();
        if (thread != null) {
            thread.quitSafely();
        }
        super.onDestroy();
    }

    protected void log(String tag, String msg) {
        Logger.log(tag, msg);
    }

    protected void showMessage(final int resId) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, resId, Toast.LENGTH_SHORT).show());
    }

    /**
     * Starts the work thread, which loads the image and connects. Subclasses make their connector
     * first.
     */
    protected void initConnector() {
        thread = new CallbackThread("ota-" + side);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::begin);
    }

    private void begin() {
        try {
            image = readImage();
        } catch (IOException e) {
            log(side, "image unreadable: " + e);
            broadcastFailed();
            return;
        }
        connect();
    }

    private byte[] readImage() throws IOException {
        try (InputStream in = defaultBin ? getAssets().open(binPath) : new FileInputStream(binPath)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * A connect attempt has started; it must bring the link up within REPLY_TIMEOUT.
     */
    protected void onConnecting() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, REPLY_TIMEOUT);
    }

    /**
     * The link is ready (true) or gone (false); may be called on any thread.
     */
    protected void notifyConnectionState(final boolean connected) {
        handler.post(() -> {
            if (connected) {
                onLinkUp();
            } else if (linkUp && !finished && !stopped) {
                retry(CODE_LINK_LOST, RECONNECT_DELAY);
            }
        });
    }

    private void onLinkUp() {
        if (finished || stopped) {
            return;
        }
        linkUp = true;
        waitingAck = false;
        replyBytes = new byte[0];
        // 3 bytes of LE header and 5 of DATA header; 23 is the MTU every LE link starts with.
        packetSize = Math.max(getMtu(), 23) - 8;
        total = (image.length + packetSize - 1) / packetSize;
        next = 0;
        acked = 0;
        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] start = ByteBuffer.allocate(11).put((byte) OP_START).putShort((short) 8)
                .putInt(image.length).putInt((int) crc.getValue()).array();
        if (sendData(start)) {
            expectReply();
        } else {
            retry(CODE_WRITE_FAILED, RECONNECT_DELAY);
        }
    }

    /**
     * Bytes from the device; may be called on any thread, and a reply may come in pieces.
     */
    protected void onDataReceived(final byte[] data) {
        handler.post(() -> {
            byte[] bytes = Arrays.copyOf(replyBytes, replyBytes.length + data.length);
            System.arraycopy(data, 0, bytes, replyBytes.length, data.length);
            int i = 0;
            for (; i + 4 <= bytes.length; i += 4) {
                onReply(bytes[i] & 0x7F, bytes[i + 1], ((bytes[i + 2] & 0xFF) << 8) | (bytes[i + 3] & 0xFF));
            }
            replyBytes = Arrays.copyOfRange(bytes, i, bytes.length);
        });
    }

    private void onReply(int op, int status, int value) {
        if (!linkUp || finished || stopped) {
            return;
        }
        log(side, "reply " + op + " status " + status + " value " + value);
        if (status != 0) {
            log(side, "device refused the image");
            broadcastFailed();
            return;
        }
        handler.removeCallbacks(timeoutTask);
        waitingAck = false;
        if (op == OP_DATA && value < next) {
            // A packet went missing: send again from the first one the device lacks.
            acked = value;
            if (++retries > MAX_RETRIES) {
                broadcastFailed();
            } else {
                onResend(value, total);
            }
            return;
        }
        retries = 0;
        if (op == OP_START) {
            broadcastProgress(0);
        } else if (op == OP_DATA) {
            acked = value;
            broadcastProgress(acked * 99 / total);
        } else if (op == OP_END) {
            broadcastProgress(100);
            broadcastOver();
            return;
        }
        scheduleSend(retryDelay);
    }

    /**
     * Sends packets again starting with packetCount, out of itemCount in the image.
     */
    protected void onResend(int packetCount, int itemCount) {
        next = packetCount;
        waitingAck = false;
        scheduleSend(retryDelay);
    }

    protected void scheduleSend(long delay) {
        handler.removeCallbacks(sendTask);
        handler.postDelayed(sendTask, delay);
    }

    /**
     * Sends the next DATA packet, or END once all are acknowledged, unless an answer is awaited.
     */
    private void sendNext() {
        if (!linkUp || waitingAck || finished || stopped) {
            return;
        }
        byte[] packet;
        if (next < total) {
            int offset = next * packetSize;
            int length = Math.min(packetSize, image.length - offset);
            packet = ByteBuffer.allocate(5 + length).put((byte) OP_DATA).putShort((short) (length + 2))
                    .putShort((short) next).put(image, offset, length).array();
        } else {
            packet = new byte[]{OP_END, 0, 0};
        }
        if (!sendData(packet)) {
            // A busy LE stack takes the packet on a later try; anything else drops the link.
            if (isBleOta() && failCount < MAX_RETRIES) {
                scheduleSend(retryDelay);
            } else {
                retry(CODE_WRITE_FAILED, RECONNECT_DELAY);
            }
            return;
        }
        if (next == total) {
            expectReply();
            return;
        }
        next++;
        if (next % WINDOW == 0 || next == total) {
            expectReply();
        }
    }

    private void expectReply() {
        waitingAck = true;
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, REPLY_TIMEOUT);
    }

    private void onTimeout() {
        if (linkUp && next > acked) {
            // The window went unanswered: send it again from the last acknowledged packet.
            if (++retries > MAX_RETRIES) {
                broadcastFailed();
            } else {
                onResend(acked, total);
            }
        } else {
            retry(CODE_TIMEOUT, RECONNECT_DELAY);
        }
    }

    /**
     * Drops the link and connects again after delay; code says why.
     */
    protected void scheduleRetry(final int code, final long delay) {
        handler.post(() -> retry(code, delay));
    }

    private void retry(int code, long delay) {
        if (finished || stopped) {
            return;
        }
        log(side, "retry, code " + code);
        if (++retries > MAX_RETRIES) {
            broadcastFailed();
            return;
        }
        linkUp = false;
        waitingAck = false;
        handler.removeCallbacks(sendTask);
        handler.removeCallbacks(timeoutTask);
        disconnect();
        handler.postDelayed(connectTask, delay);
    }

    /**
     * The transport has taken the last packet; the next one follows after retryDelay.
     */
    protected void onDataSent() {
        scheduleSend(retryDelay);
    }

    /**
     * Ends the transfer: nothing more is sent or awaited, and the link is dropped.
     */
    protected void onTransferStopped() {
        finished = true;
        linkUp = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        disconnect();
    }

    protected void broadcastOver() {
        onTransferStopped();
    }

    protected void broadcastFailed() {
        onTransferStopped();
    }

    protected abstract void broadcastProgress(int progress);

    protected abstract boolean sendData(byte[] data);

    protected abstract void connect();

    protected abstract void disconnect();

    protected abstract int getMtu();

    protected abstract boolean isBleOta();
}
