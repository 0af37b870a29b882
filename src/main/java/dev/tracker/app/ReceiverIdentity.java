/*
 * Loads or creates this installation's receiver credentials: a client id and a secret of 64 hex
 * digits, kept in an AtomicFile in the no-backup directory. Stored values are validated each time
 * they are read. The installation id and client kind are added to the returned object only after
 * any write, so the file holds just the two credential fields.
 */
package dev.tracker.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class ReceiverIdentity {
    static synchronized JSONObject credentials(Context context) throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "receiver-identity.json"));
        JSONObject credentials;
        // AtomicFile keeps a ".bak" copy while writing. Checking for it means an interrupted write
        // is read back through readFully rather than replaced by new credentials.
        if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
            credentials = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            // The client id must be 1 to 64 printable ASCII characters without spaces. The secret
            // must be exactly 64 lowercase hex digits, which is what the branch below generates
            // (32 bytes at 2 digits each).
            if (!credentials.getString("client_id").matches("[!-~]{1,64}")
                    || !credentials.getString("client_secret").matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid stored receiver identity");
            }
        } else {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            StringBuilder encodedSecret = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes "ff"
            // rather than a sign-extended value.
            for (byte value : secret) encodedSecret.append(String.format(Locale.ROOT, "%02x", value & 0x0ff));
            credentials = new JSONObject()
                    .put("client_id", UUID.randomUUID().toString())
                    .put("client_secret", encodedSecret.toString());
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(credentials.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (IOException error) {
                // A null output means startWrite itself threw, so there is no partial write to
                // abandon.
                if (output != null) file.failWrite(output);
                throw error;
            }
        }
        return credentials.put("installation_id", AppInstallation.id(context)).put("client_kind", "android");
    }
}
