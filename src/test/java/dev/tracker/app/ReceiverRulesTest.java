/*
 * Robolectric unit tests that drive the receiver helpers directly with fixed times and hand-built
 * inputs: session renewal over an in-process exchange, loss detection, config comparison, firmware
 * package checks, Wi-Fi scan pacing, BLE framing, battery colours and IR frames carried in a
 * MAVLink tunnel. No test reads the system clock. Each passes millisecond values itself or, in the
 * session test, advances the shared now field that the receiver's clock returns. Two helpers,
 * refused and refusedFrame, turn an expected exception into a pass and a normal return into a
 * failure.
 */
package dev.tracker.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the receiver jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared millisecond clock for the session test. The anonymous clock reads this field on every
     * call, so advancing it ages the lease without sleeping.
     */
    private long now = 1_000;

    /** A session opens once, renews itself after the receiver's 30 s lease ran out, and a second 401 is final. */
    @Test public void sessionOpensRenewsAndGivesUpOnARepeated401() throws Exception {
        // Elapsed and wall time both return now, so the receiver sees one consistent time.
        DemoReceiver receiver = new DemoReceiver(app.getSharedPreferences("rules", Context.MODE_PRIVATE),
                new DemoReceiver.Clock() {
                    public long elapsed() { return now; }
                    public long wallTime() { return now; }
                });
        ReceiverSession session = new ReceiverSession();
        // Hands each call straight to the receiver as a JSON envelope holding method, path and
        // body (JSON null when absent), so the session code runs against real receiver handling
        // without a network.
        ReceiverSession.Exchange wifi = (method, path, body, token, timeout) -> {
            JSONObject envelope = new JSONObject().put("method", method).put("path", path)
                    .put("body", body == null ? JSONObject.NULL : body);
            // An empty token means no session is held yet, so the envelope carries no
            // session_token field at all.
            if (!token.isEmpty()) envelope.put("session_token", token);
            return receiver.transportRequest(envelope, false);
        };
        ReceiverSession.Credentials identity = () -> ReceiverIdentity.credentials(app);
        // No token is held yet, so this first request has to open a session before the GET; that
        // is why a token can be read afterwards.
        assertEquals(200, session.request("wifi", "GET", "/api/events?limit=1", null, 1000, identity, wifi).code);
        String token = session.token();
        assertEquals(200, session.request("wifi", "GET", "/api/events?limit=1", null, 1000, identity, wifi).code);
        // Within the lease the same token is reused and no new session is opened.
        assertEquals(token, session.token());
        // Moves the clock from 1_000 to 32_000 ms, past the lease, so the next request opens a
        // second session, giving generation 2 and a new token.
        now += 31_000;
        assertEquals(200, session.request("wifi", "GET", "/api/events?limit=1", null, 1000, identity, wifi).code);
        assertEquals(2, session.generation());
        assertFalse(token.equals(session.token()));
        // Lets session opening through but answers every other path with 401, so any request fails
        // even after reopening.
        ReceiverSession.Exchange refusing = (method, path, body, token2, timeout) ->
                "/api/session/open".equals(path) ? wifi.request(method, path, body, token2, timeout)
                        : new ReceiverClient.Response(401, "{\"message\":\"session_required\"}");
        assertEquals(401, session.request("wifi", "GET", "/api/config", null, 1000, identity, refusing).code);
        // Generation 3 shows exactly one reopen followed the first 401, and the 401 from the retry
        // is returned to the caller.
        assertEquals(3, session.generation());
    }

    /**
     * Times are absolute milliseconds passed in. With no receiver seen yet there is nothing to
     * lose, so lost returns null even at 100_000.
     */
    @Test public void lossIsReportedOnceAfter15sAndRecoveryOnlyForTheLostReceiver() {
        ReceiverLossWatch watch = new ReceiverLossWatch();
        assertNull(watch.lost(100_000));
        // A first sighting is not a recovery, so seen returns false.
        assertFalse(watch.seen("VZ-1", 10_000));
        // VZ-1 was last seen at 10_000, so it counts as lost exactly at 25_000, 15_000 ms later,
        // and is still present at 24_999.
        assertNull(watch.lost(24_999));
        assertEquals("VZ-1", watch.lost(25_000));
        // VZ-1 was already reported, so a later check returns null instead of naming it again.
        assertNull(watch.lost(90_000));
        assertFalse(watch.seen("VZ-2", 91_000));
        // 91_000 + 15_000 = 106_000, so the newly seen VZ-2 is lost on schedule.
        assertEquals("VZ-2", watch.lost(106_000));
        // Seeing the lost receiver again returns true, which is the recovery signal.
        assertTrue(watch.seen("VZ-2", 107_000));
        // After sessionClosed nothing is reported lost, even long after the last sighting.
        watch.sessionClosed();
        assertNull(watch.lost(200_000));
    }

    @Test public void configCompatibilityComparesSavedValuesAndReboots() throws Exception {
        JSONObject requested = new JSONObject().put("device_id", "VZ-1").put("radio_repeats", 3)
                .put("rx_codes", new JSONArray().put("A")).put("unknown", 1);
        JSONObject canonical = new JSONObject().put("device_id", "VZ-1").put("radio_repeats", 3.0)
                .put("rx_codes", new JSONArray().put("B"));
        // radio_repeats 3 against 3.0 counts as confirmed, and the extra unknown key missing from
        // the canonical copy is not listed. Only rx_codes, whose values differ, is returned.
        assertEquals(Arrays.asList("rx_codes"), ConfigCompatibility.unconfirmedFields(requested, canonical));
        JSONObject previous = new JSONObject().put("schema_version", 2).put("config_revision", 7);
        JSONObject read = new JSONObject().put("device_id", "VZ-1").put("schema_version", 2).put("config_revision", 8);
        // With a null third argument, a read whose config_revision moved from 7 to 8 under the
        // same schema_version is accepted. Passing a third object that still holds revision 7
        // makes the same read fail.
        assertTrue(ConfigCompatibility.savedRevisionMatches(previous, requested, null, read));
        assertFalse(ConfigCompatibility.savedRevisionMatches(previous, requested,
                new JSONObject().put("config_revision", 7), read));
        // Differing boot_id values confirm a reboot. A read with no boot_id does not confirm one,
        // even with true as the third argument.
        assertTrue(ConfigCompatibility.rebootConfirmed(new JSONObject().put("boot_id", "A"),
                new JSONObject().put("boot_id", "B"), false));
        assertFalse(ConfigCompatibility.rebootConfirmed(new JSONObject().put("boot_id", "A"),
                new JSONObject(), true));
        // Missing settings fall back to defaults: LED indication is on for null and motion mode is
        // off for an empty object.
        assertTrue(ConfigCompatibility.ledIndication(null));
        assertFalse(ConfigCompatibility.motionMode(new JSONObject()));
    }

    @Test public void firmwarePackageRefusesAForeignSignatureAndAnImageThatIsNotTheSignedOne() throws Exception {
        byte[] image = new byte[4096];
        try (FirmwareServerStandIn server = new FirmwareServerStandIn(image, 200, "2.0")) {
            File file = new File(app.getFilesDir(), "image.bin");
            JSONObject latest = server.latest();
            byte[] payload = android.util.Base64.decode(latest.getString("payload"), 0);
            // Flipping one bit near the end of the decoded payload and re-encoding it must make
            // construction fail on the signature check.
            payload[payload.length - 2] ^= 1;
            // The edit is made on a copy of latest, so the untouched object can still build the
            // valid package below.
            refused(R.string.geo_invalid_firmware_signature, () -> new FirmwarePackage(app,
                    new JSONObject(latest.toString()).put("payload", android.util.Base64.encodeToString(payload, 0)), file));
            FirmwarePackage firmware = new FirmwarePackage(app, latest, file);
            // A 100-byte file is shorter than the 4096-byte image and is refused as incomplete.
            Files.write(file.toPath(), new byte[100]);
            refused(R.string.geo_incomplete_firmware_file, firmware::verifyImage);
            // The file now has full length but a different first byte, so it is refused as
            // corrupted rather than incomplete.
            image[0] = 1;
            Files.write(file.toPath(), image);
            refused(R.string.geo_firmware_file_corrupted, firmware::verifyImage);
            // Putting the zero byte back makes verifyImage return normally.
            image[0] = 0;
            Files.write(file.toPath(), image);
            firmware.verifyImage();
        }
    }

    @Test public void wifiDiscoveryAllowsFourScansInTwoMinutesAndWaitsOutARefusal() {
        WifiDiscoveryPolicy policy = new WifiDiscoveryPolicy();
        // Four scans ten seconds apart are all allowed without delay.
        for (long at : new long[]{10_000, 20_000, 30_000, 40_000}) {
            assertEquals(0, policy.delay(at));
            policy.requested(at);
        }
        // A fifth scan at 100_000 must wait until the first one, at 10_000, leaves the 120_000 ms
        // window at 130_000, which is a delay of 30_000.
        assertEquals(30_000, policy.delay(100_000));
        assertEquals(0, policy.delay(130_000));
        // A refusal at 130_000 imposes its own 30_000 ms wait even though the window is open
        // again.
        policy.rejected(130_000);
        assertEquals(30_000, policy.delay(130_000));
        // For a second argument of 30_000, 60_000 is the last fresh value and one millisecond more
        // is stale. With a second argument of 0, 60_000 is already stale.
        assertTrue(WifiDiscoveryPolicy.isFresh(60_000, 30_000));
        assertFalse(WifiDiscoveryPolicy.isFresh(60_001, 30_000));
        assertFalse(WifiDiscoveryPolicy.isFresh(60_000, 0));
    }

    @Test public void bleFramesJoinInOrderOnlyWithinLimitAndDeadline() throws Exception {
        byte[] message = new byte[500];
        // Seeded random content keeps the test repeatable while giving the frames non-trivial
        // bytes.
        new java.util.Random(3).nextBytes(message);
        // With these arguments the 500 bytes come out as three frames, so the assembler returns
        // null until the last frame completes the message.
        List<byte[]> frames = BleFraming.encode(9, message, 247, 12288);
        assertEquals(3, frames.size());
        BleFraming.Assembler joined = new BleFraming.Assembler(9, 12288, 5_000);
        assertNull(joined.accept(frames.get(0), 1_000));
        assertNull(joined.accept(frames.get(1), 1_000));
        assertArrayEquals(message, joined.accept(frames.get(2), 1_000));
        // Even an empty message under the largest unsigned 32-bit id, 4294967295, yields exactly
        // one frame.
        assertEquals(1, BleFraming.encode(4294967295L, new byte[0], 20, 10).size());
        // A limit of 499 is one byte short of the 500-byte message, so encoding is refused.
        refusedFrame(() -> BleFraming.encode(9, message, 247, 499));
        // Each case from here breaks one rule: starting with the second frame, a different id (10
        // versus 9), a 499 limit, a first frame at 5_001 past the 5_000 deadline, and a repeated
        // first frame.
        refusedFrame(() -> new BleFraming.Assembler(9, 12288, 5_000).accept(frames.get(1), 1_000));
        refusedFrame(() -> new BleFraming.Assembler(10, 12288, 5_000).accept(frames.get(0), 1_000));
        refusedFrame(() -> new BleFraming.Assembler(9, 499, 5_000).accept(frames.get(0), 1_000));
        refusedFrame(() -> new BleFraming.Assembler(9, 12288, 5_000).accept(frames.get(0), 5_001));
        BleFraming.Assembler twice = new BleFraming.Assembler(9, 12288, 5_000);
        twice.accept(frames.get(0), 1_000);
        refusedFrame(() -> twice.accept(frames.get(0), 1_000));
    }

    @Test public void batteryStateReadsTheTwoCellPack() {
        assertEquals("", BatteryState.voltageText(Double.NaN));
        // Zero volts reads as muted. The thresholds are checked for two cells, where 7.4, 7.2 and
        // 6.9 V are 3.7, 3.6 and 3.45 V per cell.
        assertEquals(UiKit.MUTED, BatteryState.color(0, 2));
        assertEquals(RadioSignal.HIGH_COLOR, BatteryState.color(7.4, 2));
        assertEquals(RadioSignal.MEDIUM_COLOR, BatteryState.color(7.2, 2));
        assertEquals(RadioSignal.LOW_COLOR, BatteryState.color(6.9, 2));
        // 12.0 V, which is 6 V per cell, is answered with the power-supply check text.
        assertEquals(AppLanguage.tr(R.string.ui_check_the_power_supply_and_voltage_reading),
                BatteryState.description(12.0, 2));
    }

    /** Job 26: an IR v2 frame as a MAVLink TUNNEL payload decodes, relays once per hop, and a changed byte fails the CRC. */
    @Test public void irFramesDecodeFromTheTunnelAndRelayWithinTheHopLimit() {
        byte[] frame = new byte[52];
        frame[0] = 'I'; frame[1] = 'R'; frame[2] = 2; frame[3] = 52;
        frame[4] = 5; frame[6] = 1;
        // sourceId starts at offset 8 and txCode at offset 24, and both are zero-padded.
        System.arraycopy("TRACKER-01".getBytes(), 0, frame, 8, 10);
        System.arraycopy("DEMO".getBytes(), 0, frame, 24, 4);
        // Bytes 38 to 41 read little-endian give 0x800000FF, which is 2147483903 and above the int
        // range, so the decoder must keep the sequence unsigned.
        frame[38] = (byte) 0xff; frame[41] = (byte) 0x80;
        frame[46] = 42;
        // The CRC covers the first 50 bytes and is stored low byte first in the last two.
        int crc = IrProtocolCodec.crc16(frame, 0, 50);
        frame[50] = (byte) crc; frame[51] = (byte) (crc >>> 8);
        // Padding the buffer to 64 bytes checks that decodeTunnel uses the length argument of 52,
        // not the buffer length.
        byte[] padded = Arrays.copyOf(frame, 64);
        IrProtocolCodec.Frame decoded = MavlinkTunnelAdapter.decodeTunnel(
                MavlinkTunnelAdapter.EXPERIMENTAL_PAYLOAD_TYPE, 52, padded);
        assertEquals("TRACKER-01", decoded.sourceId);
        assertEquals("DEMO", decoded.txCode);
        assertEquals(2147483903L, decoded.sequence);
        assertArrayEquals(new byte[]{42, 0, 0, 0}, decoded.payload);
        // One relay raises hopCount from 0 to 1, and relaying that result again is refused.
        byte[] relayed = IrProtocolCodec.relay(frame);
        assertEquals(1, IrProtocolCodec.decodeV2(relayed).hopCount);
        // Payload type 1 is not the experimental type and is refused. The last case changes a
        // payload byte after the CRC was set, and because it runs last the earlier cases still see
        // the intact frame.
        for (Runnable broken : new Runnable[]{
                () -> IrProtocolCodec.relay(relayed),
                () -> MavlinkTunnelAdapter.decodeTunnel(1, 52, frame),
                () -> { frame[46] = 43; IrProtocolCodec.decodeV2(frame); }}) {
            try { broken.run(); fail(); } catch (IllegalArgumentException expected) {}
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so method references such as
     * verifyImage fit.
     */
    private interface Step { void run() throws Exception; }

    /**
     * Passes only if the step throws a SecurityException whose message equals the translated
     * string for text. A normal return reaches fail(), whose AssertionError is not caught here.
     */
    private static void refused(int text, Step step) throws Exception {
        try { step.run(); fail(); }
        catch (SecurityException refused) { assertEquals(AppLanguage.tr(text), refused.getMessage()); }
    }

    /**
     * Same pattern for BLE framing errors: the step must throw an IOException whose message starts
     * with BLE.
     */
    private static void refusedFrame(Step step) throws Exception {
        try { step.run(); fail(); }
        catch (IOException refused) { assertTrue(refused.getMessage().startsWith("BLE")); }
    }
}
