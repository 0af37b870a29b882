/*
 * Unwraps an IR v2 frame carried in a MAVLink TUNNEL message, accepting only payload type 32768
 * and passing the first payloadLength bytes to IrProtocolCodec.decodeV2.
 */
package dev.tracker.app;

import java.util.Arrays;

final class MavlinkTunnelAdapter {
    static final int EXPERIMENTAL_PAYLOAD_TYPE = 32768;

    static IrProtocolCodec.Frame decodeTunnel(int payloadType, int payloadLength, byte[] payload) {
        if (payloadType != EXPERIMENTAL_PAYLOAD_TYPE) {
            throw new IllegalArgumentException("Unsupported MAVLink TUNNEL payload type");
        }
        if (payload == null || payloadLength < IrProtocolCodec.MIN_V2_LENGTH
                || payloadLength > IrProtocolCodec.MAX_V2_LENGTH
                || payloadLength > payload.length) {
            throw new IllegalArgumentException("Invalid MAVLink TUNNEL payload length");
        }
        // Trimming drops bytes past payloadLength, which would otherwise fail decodeV2's
        // declared-length check.
        return IrProtocolCodec.decodeV2(Arrays.copyOf(payload, payloadLength));
    }

    private MavlinkTunnelAdapter() {
    }
}
