package dev.tracker.app;

import static dev.tracker.app.CloudStandIn.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cloud jobs as a person does them, against the stand-in in stubs/cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudStandIn.LoopbackNetwork.class)
public class CloudJobsTest {
    @Before public void standIn() throws Exception { start(); }

    /** Phone settings -> Scan QR code -> the scanner's result -> the number confirmed in the browser. */
    private static AccountLinkActivity scan(Activity settings, String qr) {
        tap(settings, "account-scan-qr");
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountLinkActivity.class.getName(), opened.getComponent().getClassName());
        AccountLinkActivity link = Robolectric.buildActivity(AccountLinkActivity.class, opened).setup().get();
        ShadowActivity.IntentForResult scanner = Shadows.shadowOf(link).getNextStartedActivityForResult();
        assertEquals(QrCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        Shadows.shadowOf(link).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, qr).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        return link;
    }

    @Test public void linkFromPhoneSettingsThenUnlink() throws Exception {
        ActivityController<PhoneSettingsActivity> controller = Robolectric.buildActivity(PhoneSettingsActivity.class).setup();
        PhoneSettingsActivity settings = controller.get();
        String qr = linkCode(new JSONObject().put("email", "link@example.org"));
        AccountLinkActivity link = scan(settings, qr);
        await(() -> !text(link, "link-confirmation").isEmpty());
        assertEquals(AppLanguage.tr(R.string.ui_confirm_this_code_in_your_browser), text(link, "link-status"));
        // The browser shows the number the phone shows; the person confirms it there.
        assertEquals(call("/site/link/" + qr, null, null).getString("confirmation"), text(link, "link-confirmation"));
        call("/site/confirm", new JSONObject().put("code", qr), null);
        await(link::isFinishing);
        controller.pause().resume();
        assertEquals("link@example.org", text(settings, "account-email"));
        String token = new CloudAccount(settings).read().getString("token");
        assertEquals(200, call("/api/me", null, token).getInt("status"));

        // The used code is refused as already linked.
        controller.pause().resume();
        tap(settings, "account-unlink");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> find(settings, "account-scan-qr") != null);
        assertEquals("", new CloudAccount(settings).user());
        assertEquals(401, call("/api/me", null, token).getInt("status"));

        AccountLinkActivity again = scan(settings, qr);
        await(() -> text(again, "link-status").equals(AppLanguage.tr(R.string.ui_account_already_linked)));
        AccountLinkActivity expired = scan(settings, linkCode(new JSONObject().put("email", "link@example.org").put("ttl", 0)));
        await(() -> text(expired, "link-status").equals(AppLanguage.tr(R.string.ui_qr_code_expired_try_linking_again)));
        assertEquals(AppLanguage.tr(R.string.ui_scan_the_qr_code_again), text(expired, "link-scan"));
    }
}
