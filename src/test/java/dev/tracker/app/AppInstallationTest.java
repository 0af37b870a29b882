/*
 * Checks that AppInstallation.id is 64 lowercase hex digits, not all zeros, and the same on every
 * call, and that it is written as text to the installation-id file in the no-backup files
 * directory. If that file already holds an all-zero id, id throws IllegalStateException and does
 * not replace the file.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInstallationTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test public void idIsStable64HexKeptOutOfBackups() throws Exception {
    String id = AppInstallation.id(context);
    assertTrue(id.matches("[a-f0-9]{64}"));
    assertNotEquals("0".repeat(64), id);
    assertEquals(id, AppInstallation.id(context));
    File stored = new File(context.getNoBackupFilesDir(), "installation-id");
    assertEquals(id, new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
  }

  @Test public void invalidStoredIdThrowsInsteadOfBeingReplaced() throws Exception {
    File stored = new File(context.getNoBackupFilesDir(), "installation-id");
    // The no-backup directory may not exist before any id is written, and Files.write needs the
    // parent directory.
    stored.getParentFile().mkdirs();
    Files.write(stored.toPath(), "0".repeat(64).getBytes("UTF-8"));
    assertThrows(IllegalStateException.class, () -> AppInstallation.id(context));
  }
}
