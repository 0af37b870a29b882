package dev.tracker.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

final class AppInstallation {
    /**
     * Synchronized on the class, so two callers cannot both find no file and write different ids.
     * Kept in the no-backup directory, so a restored backup never gives two phones the same id.
     */
    static synchronized String id(Context context) {
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "installation-id"));
        try {
            // As in ReceiverIdentity, a lone ".bak" copy counts as a stored id.
            if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
                String stored = new String(file.readFully(), StandardCharsets.UTF_8);
                // A stored id that fails the check throws rather than being replaced, so the id
                // never changes silently.
                if (!OnlineChatProtocol.installation(stored) || stored.matches("0{64}"))
                    throw new IOException("Invalid stored installation id");
                return stored;
            }
            StringBuilder id;
            // 32 random bytes become 64 lowercase hex characters; all zeros is the broadcast
            // address on the radio, so it is drawn again.
            do {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                id = new StringBuilder();
                for (byte value : random) id.append(String.format(Locale.ROOT, "%02x", value & 0x0ff));
            } while (id.toString().matches("0{64}"));
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(id.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (IOException error) {
                if (output != null) file.failWrite(output);
                throw error;
            }
            return id.toString();
        } catch (IOException error) {
            // Callers take the id without a throws clause.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Registers this installation with the account the client's sync has pinned, on the calling
     * thread.
     */
    static void bind(Context context, CloudClient client) throws Exception {
        client.request("/installations", new JSONObject().put("id", id(context)));
    }
}
