/*
 * Keeps one JSON account record encrypted on disk under an AES-GCM key held in the Android
 * keystore. write encrypts the serialized record and saves a JSON envelope with base64 "iv" and
 * "data" through AtomicFile, and read reverses those steps. Every file access takes the same
 * static lock, so reads, writes and clears from any instance in the process never interleave. A
 * failed read of any kind yields an empty object, so user() gives an empty string when nothing
 * usable is stored.
 */
package dev.tracker.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CloudAccount {
    private static final Object LOCK = new Object();
    private final Context context;

    CloudAccount(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Looks up the key under the package name plus ".cloud" and generates it on first use. The GCM
     * block mode and the absence of padding set here must match the "AES/GCM/NoPadding" cipher
     * used by read and write, because the keystore refuses to use the key in any other mode.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = context.getPackageName() + ".cloud";
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    /**
     * Kept in the no-backup directory, so automatic backup never copies the file.
     */
    private File file() { return new File(context.getNoBackupFilesDir(), "cloud-account"); }

    JSONObject read() {
        synchronized (LOCK) {
            try (FileInputStream in = new AtomicFile(file()).openRead()) {
                JSONObject envelope = new JSONObject(new String(CloudClient.read(in, 65536), "UTF-8"));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Decrypts with the stored IV and a 128-bit tag. A missing file, an altered
                // envelope or a key that no longer matches all throw here, and the catch turns
                // each of these into an empty object.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                        Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
                return new JSONObject(new String(cipher.doFinal(
                        Base64.decode(envelope.getString("data"), Base64.NO_WRAP)), "UTF-8"));
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    void write(JSONObject account) throws Exception {
        synchronized (LOCK) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher creates a fresh one. It has to be taken from getIV
            // and stored in the envelope, because read cannot decrypt without it.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            JSONObject envelope = new JSONObject()
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(
                            cipher.doFinal(account.toString().getBytes("UTF-8")), Base64.NO_WRAP));
            AtomicFile atomic = new AtomicFile(file());
            // AtomicFile replaces the old file only in finishWrite. failWrite discards the partial
            // output and leaves the previous file as it was, and the exception is then rethrown to
            // the caller.
            FileOutputStream out = atomic.startWrite();
            try {
                out.write(envelope.toString().getBytes("UTF-8"));
                atomic.finishWrite(out);
            } catch (Exception e) {
                atomic.failWrite(out);
                throw e;
            }
        }
    }

    void clear() { synchronized (LOCK) { new AtomicFile(file()).delete(); } }
    /**
     * Returns an empty string, never null, when there is no account or no "userId".
     * CloudSynchronizer treats an empty string as a reason to skip syncing.
     */
    String user() { return read().optString("userId"); }
}
