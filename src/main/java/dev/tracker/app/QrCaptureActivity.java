/*
 * Subclasses the scanner library's CaptureActivity without changes.
 */
package dev.tracker.app;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class QrCaptureActivity extends CaptureActivity {
}
