package dev.tracker.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * The receiver's GATT link. The phone writes request frames to one characteristic of the
 * receiver's service and the receiver answers with notified frames on another; both carry
 * BleFraming frames. Calls block the calling thread, and the GATT callbacks wake it.
 */
final class BleReceiverTransport {
    static final UUID SERVICE = UUID.fromString("9d7a0001-6b7d-4c5a-9c4e-565a41474f4e");
    // The characteristics follow the service's base UUID.
    static final UUID REQUEST = UUID.fromString("9d7a0002-6b7d-4c5a-9c4e-565a41474f4e");
    static final UUID REPLY = UUID.fromString("9d7a0003-6b7d-4c5a-9c4e-565a41474f4e");
    private static final UUID NOTIFICATIONS = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int REQUEST_LIMIT = 12288, REPLY_LIMIT = 65536;
    private static final long CONNECT_MS = 15_000;
    private final Context context;
    private BluetoothGatt gatt;
    private Link link;
    private BluetoothGattCharacteristic request;
    private String address = "";
    private volatile boolean ready;
    private volatile long generation;
    private boolean connected, mtuKnown, discovered, subscribed, writing, bulk;
    private int mtu = 23;
    private long requestId;
    private BleFraming.Assembler assembler;
    private byte[] reply;
    /**
     * Set by a lost link, a failed GATT step or close(); every wait ends with it.
     */
    private IOException failure;

    BleReceiverTransport(Context context) { this.context = context.getApplicationContext(); }

    boolean ready() { return ready; }

    long generation() { return generation; }

    /**
     * Blocks until the link is up and reply notifications are on: connect, MTU, service
     * discovery, then the notification descriptor. A link to the same address is kept.
     */
    synchronized void connect(String target) throws Exception {
        if (ready && target.equals(address)) return;
        close();
        if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("BLE connect permission missing");
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IOException("BLE adapter is off");
        failure = null;
        address = target;
        long deadline = System.nanoTime() / 1_000_000 + CONNECT_MS;
        try {
            BluetoothDevice device;
            try { device = adapter.getRemoteDevice(target); }
            catch (IllegalArgumentException invalid) { throw new IOException("BLE address invalid", invalid); }
            link = new Link();
            gatt = device.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
            await(() -> connected, deadline, "connect");
            // Without a larger MTU the link still works, in 20-byte frames.
            if (gatt.requestMtu(247)) await(() -> mtuKnown, deadline, "MTU");
            if (!gatt.discoverServices()) throw new IOException("BLE service discovery refused");
            await(() -> discovered, deadline, "service discovery");
            BluetoothGattService service = gatt.getService(SERVICE);
            request = service == null ? null : service.getCharacteristic(REQUEST);
            BluetoothGattCharacteristic replies = service == null ? null : service.getCharacteristic(REPLY);
            BluetoothGattDescriptor descriptor = replies == null ? null : replies.getDescriptor(NOTIFICATIONS);
            if (request == null || descriptor == null) throw new IOException("BLE receiver service missing");
            if (!gatt.setCharacteristicNotification(replies, true)) throw new IOException("BLE notifications refused");
            byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            boolean written;
            if (Build.VERSION.SDK_INT >= 33) written = gatt.writeDescriptor(descriptor, enable) == BluetoothGatt.GATT_SUCCESS;
            else { descriptor.setValue(enable); written = gatt.writeDescriptor(descriptor); }
            if (!written) throw new IOException("BLE notifications refused");
            await(() -> subscribed, deadline, "notifications");
            if (bulk) gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            ready = true;
            generation++;
        } catch (Exception error) {
            close();
            throw error;
        }
    }

    /**
     * Sends the envelope {method, path, body, session_token} and waits for the reply envelope
     * {code, body}. Request ids run 1..2^32-1 and never 0. Frames are written one at a time, each
     * after the last one's write callback.
     */
    synchronized ReceiverClient.Response request(JSONObject envelope, int timeoutMillis) throws Exception {
        if (!ready) throw new IOException("BLE link is not ready");
        long deadline = System.nanoTime() / 1_000_000 + timeoutMillis;
        requestId = requestId >= 4294967295L ? 1 : requestId + 1;
        reply = null;
        assembler = new BleFraming.Assembler(requestId, REPLY_LIMIT, SystemClock.elapsedRealtime() + timeoutMillis);
        try {
            for (byte[] frame : BleFraming.encode(requestId,
                    envelope.toString().getBytes(StandardCharsets.UTF_8), mtu - 3, REQUEST_LIMIT)) {
                writing = true;
                boolean sent;
                if (Build.VERSION.SDK_INT >= 33) sent = gatt.writeCharacteristic(request, frame,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
                else {
                    request.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    request.setValue(frame);
                    sent = gatt.writeCharacteristic(request);
                }
                if (!sent) throw new IOException("BLE write refused");
                await(() -> !writing, deadline, "write");
            }
            await(() -> reply != null, deadline, "reply");
            JSONObject answer = new JSONObject(BleFraming.utf8(reply));
            Object body = answer.opt("body");
            return new ReceiverClient.Response(answer.getInt("code"),
                    body == null || body == JSONObject.NULL ? "" : body.toString());
        } finally {
            assembler = null;
        }
    }

    /**
     * A firmware upload asks for the fast connection interval; the flag also applies to a later
     * link.
     */
    synchronized void setBulkTransfer(boolean enabled) {
        bulk = enabled;
        try {
            if (gatt != null) gatt.requestConnectionPriority(enabled
                    ? BluetoothGatt.CONNECTION_PRIORITY_HIGH : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        } catch (RuntimeException ignored) {}
    }

    /** Ends the link and wakes a waiting call with an IOException. */
    synchronized void close() {
        ready = false;
        connected = mtuKnown = discovered = subscribed = writing = false;
        failure = new IOException("BLE link closed");
        notifyAll();
        BluetoothGatt current = gatt;
        gatt = null;
        link = null;
        request = null;
        address = "";
        mtu = 23;
        if (current != null) try {
            current.disconnect();
            current.close();
        } catch (SecurityException ignored) {}
    }

    private void await(BooleanSupplier done, long deadline, String step) throws Exception {
        while (!done.getAsBoolean()) {
            if (failure != null) throw failure;
            long left = deadline - System.nanoTime() / 1_000_000;
            if (left <= 0) throw new IOException("BLE " + step + " timed out");
            wait(left);
        }
    }

    private synchronized void fail(Link from, String message) {
        if (from != link) return;
        ready = false;
        failure = new IOException(message);
        notifyAll();
    }

    private synchronized void received(Link from, byte[] frame) {
        if (from != link || assembler == null || reply != null) return;
        try {
            reply = assembler.accept(frame, SystemClock.elapsedRealtime());
        } catch (IOException error) {
            failure = error;
        }
        notifyAll();
    }

    /**
     * One callback object per link, so callbacks from a replaced or closed link are ignored, and
     * callbacks that arrive before connectGatt returns still count.
     */
    private final class Link extends BluetoothGattCallback {
        @Override public void onConnectionStateChange(BluetoothGatt from, int status, int state) {
            if (status != BluetoothGatt.GATT_SUCCESS || state != BluetoothProfile.STATE_CONNECTED) {
                fail(this, "BLE link lost");
                return;
            }
            synchronized (BleReceiverTransport.this) {
                if (this == link) connected = true;
                BleReceiverTransport.this.notifyAll();
            }
        }

        @Override public void onMtuChanged(BluetoothGatt from, int value, int status) {
            synchronized (BleReceiverTransport.this) {
                if (this != link) return;
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = value;
                mtuKnown = true;
                BleReceiverTransport.this.notifyAll();
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt from, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) { fail(this, "BLE service discovery failed"); return; }
            synchronized (BleReceiverTransport.this) {
                if (this == link) discovered = true;
                BleReceiverTransport.this.notifyAll();
            }
        }

        @Override public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) { fail(this, "BLE notifications failed"); return; }
            synchronized (BleReceiverTransport.this) {
                if (this == link) subscribed = true;
                BleReceiverTransport.this.notifyAll();
            }
        }

        @Override public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) { fail(this, "BLE write failed"); return; }
            synchronized (BleReceiverTransport.this) {
                if (this == link) writing = false;
                BleReceiverTransport.this.notifyAll();
            }
        }

        @Override public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (REPLY.equals(characteristic.getUuid())) received(this, value);
        }

        // Before API 33 only this form is called.
        @Override public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            if (REPLY.equals(characteristic.getUuid())) received(this, characteristic.getValue());
        }
    }
}
