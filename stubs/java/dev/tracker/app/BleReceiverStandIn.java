// Stand-in for the radio receiver's Bluetooth side, which this machine lacks: under Robolectric's
// Bluetooth shadows it advertises the receiver's service at one address and answers the app's GATT
// link to it (the service, the request characteristic, the reply characteristic with its
// notification descriptor). It joins the request frames with the app's own BleFraming, hands each
// request to DemoReceiver, the app's own simulation of the receiver, as ReceiverHttpStandIn does,
// and sends the answer back as reply notifications in frames. A run selects it with the "iryum"
// setting receiver_demo off and this receiver picked from the Bluetooth list.
package dev.tracker.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class BleReceiverStandIn implements AutoCloseable {
    final DemoReceiver receiver;
    /** "METHOD /path code" of every request, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Answers go out from the receiver's side, not from the thread that wrote the request. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(
            BleReceiverTransport.REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGatt link;
    private BleFraming.Assembler assembler;
    /** Reply frames are as long as the longest request frame, which the link's MTU allowed. */
    private int frameBytes = 20;

    BleReceiverStandIn(Context context, String address, String name) {
        receiver = ReceiverHttpStandIn.simulation(context);
        BluetoothGattService service = new BluetoothGattService(
                BleReceiverTransport.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The phone's write lands in setValue, before the write callback.
        service.addCharacteristic(new BluetoothGattCharacteristic(BleReceiverTransport.REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override public boolean setValue(byte[] frame) {
                received(frame);
                return super.setValue(frame);
            }
        });
        replies.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(replies);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            synchronized (this) {
                link = gatt;
                assembler = null;
            }
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(replies);
            shadowOf(gatt).notifyConnection(address);
        });
        // Advertising data: flags, the complete 128-bit service UUID and the complete local name.
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advertised = ByteBuffer.allocate(3 + 18 + 2 + label.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 0x01, 0x06, 17, 0x07})
                .putLong(BleReceiverTransport.SERVICE.getLeastSignificantBits())
                .putLong(BleReceiverTransport.SERVICE.getMostSignificantBits())
                .put((byte) (label.length + 1)).put((byte) 0x09).put(label);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertised.array()), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** A frame that does not follow the last one ends that request unanswered. */
    private synchronized void received(byte[] frame) {
        BluetoothGatt from = link;
        try {
            long requestId = ByteBuffer.wrap(frame, 1, 4).getInt() & 0xffffffffL;
            if (assembler == null) assembler = new BleFraming.Assembler(
                    requestId, 12288, SystemClock.elapsedRealtime() + 30_000);
            frameBytes = Math.max(frameBytes, frame.length);
            byte[] message = assembler.accept(frame, SystemClock.elapsedRealtime());
            if (message == null) return;
            assembler = null;
            int size = frameBytes;
            radio.execute(() -> answer(from, requestId, new String(message, StandardCharsets.UTF_8), size));
        } catch (Exception malformed) {
            assembler = null;
        }
    }

    private void answer(BluetoothGatt from, long requestId, String text, int size) {
        try {
            JSONObject envelope = new JSONObject(text);
            ReceiverClient.Response response = receiver.transportRequest(envelope, true);
            requests.add(envelope.getString("method") + " " + envelope.getString("path") + " " + response.code);
            byte[] reply = new JSONObject().put("code", response.code).put("body", response.json())
                    .toString().getBytes(StandardCharsets.UTF_8);
            for (byte[] frame : BleFraming.encode(requestId, reply, size, 65536)) {
                synchronized (this) { if (from != link || shadowOf(from).isClosed()) return; }
                shadowOf(from).getGattCallback().onCharacteristicChanged(from, replies, frame);
            }
        } catch (Exception ignored) {}
    }

    @Override public void close() { radio.shutdownNow(); }
}
