/*
 * Parses and checks a signed firmware manifest and the image file it describes. The constructor
 * verifies an RSA SHA-256 signature over the Base64 payload, using a public key read from the
 * app's assets. It then reads version, size, models, digest and download URL from the payload JSON
 * and rejects values outside the single supported hardware, GPS module, schemas and production
 * variant. compatible and fitsDevice compare the package against a device status reply.
 * verifyImage hashes the image file against the signed digest before the file is used.
 */
package dev.tracker.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class FirmwarePackage {
    /**
     * MAX_IMAGE is 1.5 MiB, the largest image accepted at all; LEGACY_MAX_IMAGE, 1.25 MiB, is the
     * limit assumed when a device reports no ota_max_image_size.
     */
    static final int MAX_IMAGE = 1572864; static final int LEGACY_MAX_IMAGE = 1310720;
    final JSONObject metadata, envelope; final File image; final int code, size; final String version, hardware, gps, sha256, url;
    FirmwarePackage(Context context, JSONObject envelope, File image) throws Exception {
        byte[] payload = Base64.decode(envelope.getString("payload"), 0), signature = Base64.decode(envelope.getString("signature"), 0);
        // A 256-byte signature is the length a 2048-bit RSA key produces, and the payload is
        // capped at 4096 bytes before any parsing.
        if (payload.length == 0 || payload.length > 4096 || signature.length != 256) throw new SecurityException(AppLanguage.tr(R.string.geo_invalid_signature_size));
        String key; try (InputStream input = context.getAssets().open("firmware-public.pem")) { key = new String(readBounded(input,4096), StandardCharsets.US_ASCII); }
        // Removing the PEM armour lines and all whitespace leaves the Base64 DER key that
        // X509EncodedKeySpec expects.
        byte[] der = Base64.decode(key.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", ""), 0);
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der))); verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException(AppLanguage.tr(R.string.geo_invalid_firmware_signature));
        // The envelope is copied through toString, so later edits to the caller's object cannot
        // change the manifest sent to the device.
        metadata = new JSONObject(new String(payload, StandardCharsets.UTF_8)); this.envelope = new JSONObject(envelope.toString()); this.image = image;
        code = metadata.getInt("version_code"); size = metadata.getInt("size"); version = metadata.getString("version");
        hardware = metadata.getString("hardware_model"); gps = metadata.getString("gps_model"); sha256 = metadata.getString("sha256"); url = metadata.getString("url");
        if (metadata.optInt("schema") != 1 || metadata.optInt("api_version") != 2 || metadata.optInt("config_schema") != 2 || !"production".equals(metadata.optString("variant")) || !"32-1".equals(hardware) || !"GY-NEO6MV2".equals(gps) || code < 1 || size < 4096 || size > MAX_IMAGE || !sha256.matches("[a-f0-9]{64}") || version.length() > 40)
            throw new SecurityException(AppLanguage.tr(R.string.geo_incompatible_firmware_package));
        // The URL must use https on the one fixed host, with no user info, no explicit port and a
        // path under /firmware/.
        URL address = new URL(url); if (!"https".equals(address.getProtocol()) || !"updates.example".equals(address.getHost()) || address.getUserInfo() != null || address.getPort() != -1 || !address.getPath().startsWith("/firmware/"))
            throw new SecurityException(AppLanguage.tr(R.string.geo_invalid_firmware_url));
    }
    boolean compatible(JSONObject status) {
        return status != null && status.optBoolean("ota_supported") && status.optInt("ota_protocol") == 1 && fitsDevice(size, status) && !status.optBoolean("simulated") && status.optBoolean("ota_boot_confirmed")
               && hardware.equals(status.optString("hardware_model")) && gps.equals(status.optString("gps_model")) && "production".equals(status.optString("firmware_variant"))
               && status.optInt("firmware_code", Integer.MAX_VALUE) < code;
    }
    /**
     * A status without ota_max_image_size gets the 1,310,720 limit, so a 1,400,000-byte image is
     * refused; a null status gives -1 and false.
     */
    static boolean fitsDevice(int imageSize, JSONObject status) { int maximum = status == null ? -1 : status.optInt("ota_max_image_size", LEGACY_MAX_IMAGE); return status != null && imageSize >= 4096 && imageSize <= MAX_IMAGE && imageSize <= maximum; }
    void verifyImage() throws Exception {
        if (!image.isFile() || image.length() != size) throw new SecurityException(AppLanguage.tr(R.string.geo_incomplete_firmware_file));
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[8192]; int read;
        // Interruption is checked once per 8 KiB block, so a cancelled check stops hashing
        // quickly.
        try (InputStream input = new FileInputStream(image)) { while ((read = input.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException(); digest.update(buffer,0,read); } }
        // Masking with 255 keeps each byte unsigned, and the lowercase hex matches the
        // [a-f0-9]{64} form required of the signed digest.
        StringBuilder hex = new StringBuilder(); for (byte value : digest.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", value & 255));
        if (!sha256.equals(hex.toString())) throw new SecurityException(AppLanguage.tr(R.string.geo_firmware_file_corrupted));
    }
    /**
     * A stream of exactly limit bytes is accepted; the read that would push the total past limit
     * throws instead.
     */
    static byte[] readBounded(InputStream input, int limit) throws Exception { java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) { if (output.size()+read > limit) throw new java.io.IOException(AppLanguage.tr(R.string.geo_response_too_large)); output.write(buffer,0,read); } return output.toByteArray(); }
}
