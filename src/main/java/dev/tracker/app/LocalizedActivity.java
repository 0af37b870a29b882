package dev.tracker.app;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

/** Base for screens that present app-provided text in the effective language override. */
abstract class LocalizedActivity extends Activity {
    /**
     * The locale this screen was built with.
     */
    private Locale rendered;
    private boolean recreating;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        rendered = AppLanguage.locale();
        applyOverrideConfiguration(TrackerApplication.override(rendered));
    }

    /** Recreates the screen if the app language changed since it was rendered. */
    @Override
    protected void onResume() {
        super.onResume();
        ((TrackerApplication) getApplication()).resumed.add(this);
        checkLanguage();
    }

    @Override
    protected void onPause() {
        ((TrackerApplication) getApplication()).resumed.remove(this);
        super.onPause();
    }

    final void checkLanguage() {
        // The flag stops a second recreate() before the new instance replaces this one.
        if (!recreating && !isFinishing() && !rendered.equals(AppLanguage.locale())) {
            recreating = true;
            recreate();
        }
    }
}
