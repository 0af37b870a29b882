package dev.tracker.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits one message into BLE frames and joins them again. Each frame starts with a 13-byte
 * big-endian header: version (1), request id (u32), total message length (u32) and this frame's
 * offset into the message (u32); the rest of the frame is message bytes.
 */
final class BleFraming {
    static final int VERSION = 1;
    static final int HEADER = 13;

    private BleFraming() {}

    static String utf8(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }

    /**
     * An empty payload still gives one frame, a header alone. For example 500 bytes in frames of
     * 247 go as 234, 234 and 32.
     */
    static List<byte[]> encode(long requestId, byte[] payload, int frameBytes, int limit) throws IOException {
        if (payload.length > limit) throw new IOException("BLE message too large: " + payload.length);
        if (frameBytes <= HEADER) throw new IOException("BLE frame too small: " + frameBytes);
        List<byte[]> frames = new ArrayList<>();
        int offset = 0;
        do {
            int length = Math.min(frameBytes - HEADER, payload.length - offset);
            frames.add(ByteBuffer.allocate(HEADER + length).put((byte) VERSION).putInt((int) requestId)
                    .putInt(payload.length).putInt(offset).put(payload, offset, length).array());
            offset += length;
        } while (offset < payload.length);
        return frames;
    }

    /**
     * Joins the frames of one request id. Frames must come in order, each starting where the last
     * ended; anything else ends the exchange with an IOException.
     */
    static final class Assembler {
        private final long requestId;
        private final int limit;
        private final long deadline;
        private byte[] message;
        private int received;

        Assembler(long requestId, int limit, long deadlineElapsedMs) {
            this.requestId = requestId;
            this.limit = limit;
            this.deadline = deadlineElapsedMs;
        }

        /** Returns null until the last frame, then the whole message. */
        byte[] accept(byte[] frame, long nowElapsedMs) throws IOException {
            if (nowElapsedMs > deadline) throw new IOException("BLE message timed out");
            if (frame == null || frame.length < HEADER || frame[0] != VERSION)
                throw new IOException("BLE frame malformed");
            ByteBuffer header = ByteBuffer.wrap(frame);
            header.get();
            long id = header.getInt() & 0xffffffffL;
            long total = header.getInt() & 0xffffffffL;
            long offset = header.getInt() & 0xffffffffL;
            int length = frame.length - HEADER;
            if (id != requestId) throw new IOException("BLE frame for another request");
            if (total > limit) throw new IOException("BLE message too large: " + total);
            if (message == null) message = new byte[(int) total];
            else if (received == message.length) throw new IOException("BLE frame after the message");
            if (total != message.length || offset != received || offset + length > total
                    || length == 0 && total > 0)
                throw new IOException("BLE frame out of order");
            System.arraycopy(frame, HEADER, message, received, length);
            received += length;
            return received == total ? message : null;
        }
    }
}
