/*
 * Turns a long press on a bound view into one speech-recognition dictation and hands the
 * recognized text to the Host. A touch down marks the view pressed and schedules begin after the
 * long-press timeout. begin checks the microphone permission, creates a recognizer and starts
 * listening under a one-minute timeout. Lifting the finger calls release, which either finishes at
 * once with text the FieldSpeechSession already holds, or stops listening and waits up to seven
 * seconds for onResults. Every exit, whether finish, fail, a drag out of bounds or deactivation,
 * goes through cancel, which resets the shared button, session, held and recognizer state.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.List;

/** Owns one press-to-dictate lifetime. */
final class FieldHoldToSpeak {
    /**
     * Callbacks into the screen: status receives progress hints, where an empty string means
     * clear, and review receives the final non-empty dictated text.
     */
    interface Host {
        void status(String text);
        void review(String text);
    }
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * results for other permission requests are left to the caller.
     */
    private static final int MICROPHONE_PERMISSION = 7321;
    private final Activity activity;
    private final Host host;
    /**
     * All scheduled work runs on the main thread, the same thread that delivers touch events, so
     * the fields below are only read and written from that one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on touch down and removed by release and cancel, so dictation starts only if the
     * finger is still down when the long-press timeout elapses.
     */
    private final Runnable start = this::begin;
    /**
     * One runnable serves both limits: begin posts it for 60 seconds, and release removes that and
     * reposts it for 7 seconds while results are awaited.
     */
    private final Runnable timeout = () ->
            fail(AppLanguage.tr(R.string.ui_recognition_didnt_finish_try_again));
    /**
     * Distance in pixels the finger may stray outside the view's edges before a drag cancels the
     * dictation.
     */
    private final int slop;
    private SpeechRecognizer recognizer;
    /**
     * Identifies the current dictation; recognizer callbacks compare against it so that results
     * from a cancelled or replaced recognizer are dropped.
     */
    private FieldSpeechSession session;
    /**
     * The view currently being pressed, or null; a non-null value stops a second view or a second
     * press from starting another dictation.
     */
    private View button;
    private boolean active;
    /**
     * True from press until release or cancel; begin refuses to start once it is false.
     */
    private boolean held;
    /**
     * Keeps a second permission dialog from being requested while one is still awaiting its
     * result.
     */
    private boolean permissionPending;

    FieldHoldToSpeak(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /**
     * Deactivating tears down any dictation in progress; finish and fail also check this flag, so
     * no toast or review appears afterwards.
     */
    void setActive(boolean value) {
        active = value;
        if (!value) cancel();
    }

    void bind(View view) {
        view.setContentDescription(AppLanguage.tr(R.string.ui_hold_to_dictate_a_message));
        // Touches never reach this listener because the touch listener below consumes every event,
        // so it fires only through performClick, for example from accessibility actions. The first
        // click presses and begins at once, and a second click on the same view releases.
        view.setOnClickListener(v -> {
            if (!active) return;
            if (session != null && held && button == v) {
                release();
                return;
            }
            if (button != null) return;
            press(v);
            begin();
        });
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returns true even when inactive or busy so the view keeps receiving the rest
                    // of the gesture; only an active handler with no pressed view starts a press.
                    if (active && button == null) {
                        press(v);
                        handler.postDelayed(start, ViewConfiguration.getLongPressTimeout());
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Coordinates are relative to the view: with a width of 100 and a slop of 16,
                    // any x outside -16 to 116 cancels.
                    if (button == v && (event.getX() < -slop || event.getX() > v.getWidth() + slop
                            || event.getY() < -slop || event.getY() > v.getHeight() + slop)) {
                        cancel();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (button == v) release();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // A second finger landing on the view also cancels, so the gesture stays
                // single-pointer.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (button == v) cancel();
                    return true;
                default:
                    return true;
            }
        });
    }

    private void press(View held) {
        button = held;
        this.held = true;
        button.setPressed(true);
        // Stops scrolling parents from taking over the gesture while the finger is down; cancel
        // hands that back.
        if (button.getParent() != null) button.getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void begin() {
        // Also reached directly from the click listener, so it rechecks that the press is still
        // live and the view is on screen.
        if (!active || !held || button == null || !button.isShown()) {
            cancel();
            return;
        }
        // Without microphone access the press is abandoned; the user is asked to hold again once
        // the permission result arrives.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            cancel();
            if (!permissionPending) {
                permissionPending = true;
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        MICROPHONE_PERMISSION);
            }
            return;
        }
        // The local copy is captured by the listener below so its callbacks can tell whether they
        // still belong to the current dictation.
        FieldSpeechSession current = session = new FieldSpeechSession();
        try {
            // Prefer on-device recognition when it is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            } else if (SpeechRecognizer.isRecognitionAvailable(activity)) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            } else {
                // fail runs cancel, which has no recognizer to destroy yet, and then shows the
                // message.
                fail(AppLanguage.tr(R.string.ui_speech_recognition_unavailable_you_can_type_the_message_instead));
                return;
            }
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) { }
                @Override public void onBeginningOfSpeech() { }
                @Override public void onRmsChanged(float rmsdB) { }
                @Override public void onBufferReceived(byte[] buffer) { }
                @Override public void onPartialResults(Bundle partial) { }
                @Override public void onEvent(int type, Bundle params) { }
                @Override public void onEndOfSpeech() { }
                @Override public void onResults(Bundle results) {
                    if (session != current) return;
                    List<String> values = results == null ? null :
                            results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // A missing or empty result list becomes an empty string, which finish reports
                    // as not recognized.
                    String text = values == null || values.isEmpty() ? "" : values.get(0);
                    // A non-null value means the text can be handed over now; null leaves the
                    // session open, so the host is prompted to release, and release then asks
                    // session.release for the text.
                    String ready = current.result(text);
                    // Destroyed without cancel because the results are already delivered; clearing
                    // the field also makes a later onError return early.
                    disposeRecognizer(false);
                    if (ready != null) finish(ready);
                    else host.status(AppLanguage.tr(R.string.ui_release_to_review_text));
                }
                @Override public void onError(int error) {
                    // The recognizer check drops errors that arrive after onResults has already
                    // disposed of the recognizer.
                    if (session != current || recognizer == null) return;
                    // No-match and speech-timeout errors mean nothing intelligible was heard;
                    // every other code is reported as recognition being unavailable.
                    fail(AppLanguage.tr(error == SpeechRecognizer.ERROR_NO_MATCH
                            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                                    ? R.string.ui_speech_not_recognized
                                    : R.string.ui_recognition_unavailable_you_can_type_the_message_instead));
                }
            });
            // Asks for free-form speech in the app's chosen language, offline when possible, with
            // a single best result.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                            AppLanguage.locale().toLanguageTag())
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizer.startListening(intent);
            button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            host.status(AppLanguage.tr(R.string.ui_dictating_slide_to_cancel));
            // Caps listening while the finger stays down; release swaps this for a shorter wait.
            handler.postDelayed(timeout, 60_000);
        } catch (RuntimeException recognitionFailure) {
            fail(AppLanguage.tr(R.string.ui_couldnt_turn_on_microphone));
        }
    }

    private void release() {
        // A lift before the long-press timeout removes the pending start, and with no session the
        // press is simply cancelled.
        handler.removeCallbacks(start);
        // A lift after cancel, or a second release, does nothing.
        if (!held) return;
        held = false;
        if (button != null) button.setPressed(false);
        if (session == null) {
            cancel();
            return;
        }
        // A non-null value means the session already holds its final text, so no further
        // recognition is needed.
        String ready = session.release();
        if (ready != null) {
            finish(ready);
            return;
        }
        host.status(AppLanguage.tr(R.string.ui_recognizing_speech));
        handler.removeCallbacks(timeout);
        // Gives the recognizer 7 seconds after stopListening to deliver onResults or onError
        // before timing out.
        handler.postDelayed(timeout, 7_000);
        try {
            if (recognizer != null) recognizer.stopListening();
        } catch (RuntimeException recognitionFailure) {
            fail(AppLanguage.tr(R.string.ui_couldnt_finish_dictation));
        }
    }

    private void finish(String ready) {
        // Resets all state before the host sees the text; the active check then suppresses any
        // output after deactivation.
        cancel();
        if (!active) return;
        if (ready.isEmpty()) toast(AppLanguage.tr(R.string.ui_speech_not_recognized));
        else host.review(ready);
    }

    private void fail(String message) {
        cancel();
        if (active) toast(message);
    }

    /**
     * Removes both pending runnables first so no begin or timeout fires after the reset. It can
     * run more than once; a repeat call only clears the status again.
     */
    void cancel() {
        handler.removeCallbacks(start);
        handler.removeCallbacks(timeout);
        if (session != null) session.cancel();
        session = null;
        held = false;
        if (button != null) {
            button.setPressed(false);
            if (button.getParent() != null) {
                button.getParent().requestDisallowInterceptTouchEvent(false);
            }
            button = null;
        }
        disposeRecognizer(true);
        host.status("");
    }

    private void disposeRecognizer(boolean cancel) {
        // Clears the field before calling into the recognizer so callbacks that check it see the
        // recognizer as gone. The finally block destroys it even if cancel throws.
        SpeechRecognizer current = recognizer;
        recognizer = null;
        if (current == null) return;
        try {
            if (cancel) current.cancel();
        } finally {
            current.destroy();
        }
    }

    boolean onRequestPermissionsResult(int requestCode, String[] permissions,
                                       int[] results) {
        // Returns false for other request codes so the caller can route them elsewhere.
        if (requestCode != MICROPHONE_PERMISSION) return false;
        permissionPending = false;
        // Dictation is not restarted automatically: after a grant the user is told to hold the
        // microphone again, and otherwise to enable access in settings.
        toast(AppLanguage.tr(permissions.length > 0
                && Manifest.permission.RECORD_AUDIO.equals(permissions[0])
                && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                ? R.string.ui_hold_the_microphone_again
                : R.string.ui_allow_microphone_access_in_app_settings_to_dictate_messages));
        return true;
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
