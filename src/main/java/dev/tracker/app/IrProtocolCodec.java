/*
 * Validates and relays fixed-layout IR version 2 frames. decodeV2 checks the length bounds, the
 * magic and version bytes, the declared length, a trailing CRC and the hop fields before reading
 * the header and payload into a Frame. relay reuses decodeV2 for validation, then bumps the hop
 * count in a copy and rewrites the CRC with the same crc16.
 */
package dev.tracker.app;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class IrProtocolCodec {
    /**
     * 48 is the header through offset 45 plus two CRC bytes, so a minimum frame has an empty
     * payload; 128 fits the single length byte at offset 3.
     */
    static final int MIN_V2_LENGTH = 48;
    static final int MAX_V2_LENGTH = 128;

    static final class Frame {
        final int version;
        final int messageType;
        final int controlFlags;
        final int hopLimit;
        final int hopCount;
        final String sourceId;
        final String txCode;
        final long bootId;
        final long sequence;
        final long unixTime;
        final byte[] payload;

        Frame(int version, int messageType, int controlFlags, int hopLimit, int hopCount,
              String sourceId, String txCode, long bootId, long sequence, long unixTime,
              byte[] payload) {
            this.version = version;
            this.messageType = messageType;
            this.controlFlags = controlFlags;
            this.hopLimit = hopLimit;
            this.hopCount = hopCount;
            this.sourceId = sourceId;
            this.txCode = txCode;
            this.bootId = bootId;
            this.sequence = sequence;
            this.unixTime = unixTime;
            this.payload = payload;
        }
    }

    static Frame decodeV2(byte[] bytes) {
        if (bytes == null || bytes.length < MIN_V2_LENGTH || bytes.length > MAX_V2_LENGTH) {
            throw new IllegalArgumentException("IR v2 frame length");
        }
        if (bytes[0] != 'I' || bytes[1] != 'R' || unsigned(bytes[2]) != 2) {
            throw new IllegalArgumentException("IR v2 magic/version");
        }
        // Byte 3 must equal the array length, so a 60-byte array must carry 60 there.
        if (unsigned(bytes[3]) != bytes.length) {
            throw new IllegalArgumentException("IR v2 declared length");
        }
        // The CRC is stored little-endian in the last two bytes and covers every byte before them.
        int expectedCrc = unsigned(bytes[bytes.length - 2])
                | (unsigned(bytes[bytes.length - 1]) << 8);
        if (crc16(bytes, 0, bytes.length - 2) != expectedCrc) {
            throw new IllegalArgumentException("IR v2 CRC");
        }
        int hopLimit = unsigned(bytes[6]);
        int hopCount = unsigned(bytes[7]);
        // A count equal to the limit still decodes, e.g. limit 3 and count 3, but relay then
        // refuses that frame.
        if (hopLimit > 3 || hopCount > hopLimit) {
            throw new IllegalArgumentException("IR v2 hop count");
        }
        // Source id spans 8-23 and transmitter code 24-33; boot id, sequence and time are
        // little-endian 32-bit values at 34, 38 and 42.
        return new Frame(
                2,
                unsigned(bytes[4]),
                unsigned(bytes[5]),
                hopLimit,
                hopCount,
                ascii(bytes, 8, 16),
                ascii(bytes, 24, 10),
                uint32(bytes, 34),
                uint32(bytes, 38),
                uint32(bytes, 42),
                Arrays.copyOfRange(bytes, 46, bytes.length - 2)
        );
    }

    static byte[] relay(byte[] original) {
        Frame frame = decodeV2(original);
        if (frame.hopCount >= frame.hopLimit) {
            throw new IllegalArgumentException("IR v2 hop limit reached");
        }
        // Only byte 7 and the CRC change in the copy, e.g. limit 3 and count 1 become count 2 with
        // a new checksum.
        byte[] relayed = Arrays.copyOf(original, original.length);
        relayed[7] = (byte) (frame.hopCount + 1);
        int crc = crc16(relayed, 0, relayed.length - 2);
        relayed[relayed.length - 2] = (byte) (crc & 0xff);
        relayed[relayed.length - 1] = (byte) ((crc >>> 8) & 0xff);
        return relayed;
    }

    /**
     * MSB-first CRC-16 with polynomial 0x1021, initial value 0xFFFF and no final XOR; the mask
     * keeps crc within 16 bits.
     */
    static int crc16(byte[] data, int offset, int length) {
        int crc = 0xffff;
        for (int index = offset; index < offset + length; index++) {
            crc ^= unsigned(data[index]) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xffff;
            }
        }
        return crc;
    }

    /**
     * The top byte is widened to long before shifting, so values of 2^31 and above stay positive.
     */
    private static long uint32(byte[] data, int offset) {
        return unsigned(data[offset])
                | (unsigned(data[offset + 1]) << 8)
                | (unsigned(data[offset + 2]) << 16)
                | ((long) unsigned(data[offset + 3]) << 24);
    }

    /**
     * Reading stops at the first NUL, leaving later bytes unchecked; a byte outside 32-126 before
     * it rejects the frame.
     */
    private static String ascii(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            int value = unsigned(data[end]);
            if (value < 32 || value > 126) {
                throw new IllegalArgumentException("IR v2 ASCII field");
            }
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    private static int unsigned(byte value) {
        return value & 0xff;
    }

    private IrProtocolCodec() {
    }
}
