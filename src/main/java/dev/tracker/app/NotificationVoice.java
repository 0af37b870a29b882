/*
 * Speaks notification and navigation text aloud through the platform text-to-speech engine, acting
 * as the Output that a VoicePlayback queue drives. Entry points filter by per-type preference,
 * clip the text, and move to the main thread before handing it to playback. Playback then calls
 * back into initialize, speak, silence, stop and release here. Each engine call first passes
 * through guard, which holds a timed wake lock and schedules a timeout that resets playback if no
 * completion arrives in time. Engine callbacks are posted back to the main handler before they
 * reach playback.
 */
package dev.tracker.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

final class NotificationVoice implements VoicePlayback.Output {
    private final Context app;
    private final SharedPreferences prefs;
    private final AudioManager audio;
    private final PowerManager.WakeLock wake;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final VoicePlayback playback = new VoicePlayback(this);
    /**
     * Scheduled by guard and cleared by the next guard or by release; if it ever fires, the whole
     * playback queue is reset.
     */
    private final Runnable timeout = playback::reset;
    private final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    private TextToSpeech tts;
    private AudioManager.OnAudioFocusChangeListener focus;
    private AudioFocusRequest request;
    /**
     * Process-wide singleton built from the application context, so it never pins an Activity.
     */
    private static NotificationVoice instance;

    /**
     * Each type is gated by its own boolean preference, which defaults to off, so nothing of that
     * type is spoken until the user enables it.
     */
    enum Type {
        CHAT("voice_chat", R.string.nav_voice_chat),
        PIR("voice_pir", R.string.nav_voice_pir),
        CONNECTION("voice_connection", R.string.nav_voice_connection),
        NEAR("voice_near", R.string.nav_voice_near),
        FAR("voice_far", R.string.nav_voice_far),
        NAVIGATION("voice_navigation", R.string.nav_voice_navigation);
        final String key;
        final int labelId;
        Type(String key, int labelId) { this.key = key; this.labelId = labelId; }
        String localizedLabel() { return AppLanguage.tr(labelId); }
        boolean enabled(SharedPreferences prefs) { return prefs.getBoolean(key, false); }
    }

    /**
     * Synchronized so concurrent first calls from different threads still create a single
     * instance.
     */
    static synchronized NotificationVoice shared(Context context) {
        if (instance == null) instance = new NotificationVoice(context.getApplicationContext());
        return instance;
    }

    private NotificationVoice(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("iryum", Context.MODE_PRIVATE);
        audio = app.getSystemService(AudioManager.class);
        wake = app.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vzagone:voice");
        // Not reference counted, so repeated guard calls only extend the timeout, and one release
        // in releaseAudio frees the lock however many times it was acquired.
        wake.setReferenceCounted(false);
    }

    void onPosted(Type type, Notification n) { onPosted(type, n, null); }

    /**
     * Joins the title and body into one utterance. For example, "Alice" and "hi" give "Alice. hi",
     * an empty body gives "Alice", and an empty title gives "hi". Only the title is trimmed.
     */
    void onPosted(Type type, Notification n, Object owner) {
        if (!type.enabled(prefs) || n == null || n.extras == null) return;
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence x = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        String title = t == null ? "" : t.toString().trim();
        String text = x == null || x.length() == 0
                ? title : title + (title.isEmpty() ? "" : ". ") + x;
        // On API 26 and later, the channel id doubles as the priority key, and enabled() later
        // checks that channel's importance and group.
        submit(type, text, Build.VERSION.SDK_INT >= 26 ? n.getChannelId() : null, owner);
    }

    void peerContact(String body, Notification n) {
        submit(Type.CONNECTION, body,
                Build.VERSION.SDK_INT >= 26 ? n.getChannelId() : null, null);
    }

    /**
     * Chat messages skip submit, so there is no 400-character clip. Playback receives a callback
     * that calls ChatMessageReads.afterPlayback with the message id.
     */
    void onMessagePosted(Notification n, String body, String room, String messageId) {
        if (!Type.CHAT.enabled(prefs) || n == null) return;
        String channel = Build.VERSION.SDK_INT >= 26 ? n.getChannelId() : null;
        Runnable work = () -> playback.message(body, room, channel,
                () -> ChatMessageReads.afterPlayback(app, messageId));
        if (Looper.myLooper() == main.getLooper()) work.run();
        else main.post(work);
    }

    /**
     * Here the priority key comes from the caller instead of a channel. owner is the token that
     * cancelNavigation later passes to playback.cancel.
     */
    void navigation(String body, String priorityKey, Object owner) {
        submit(Type.NAVIGATION, body, priorityKey, owner);
    }

    /**
     * Runs inline on the main thread and is posted from any other thread, the same way submit
     * does.
     */
    void cancelNavigation(Object owner) {
        if (Looper.myLooper() == main.getLooper()) playback.cancel(owner);
        else main.post(() -> playback.cancel(owner));
    }

    private void submit(Type type, String body, String priorityKey, Object owner) {
        if (body == null || !type.enabled(prefs)) return;
        // Caps the spoken text at 400 characters. A 500-character body keeps only its first 400.
        body = body.substring(0, Math.min(body.length(), 400));
        // A separate final copy is needed because the lambda below cannot capture the reassigned
        // parameter.
        String utterance = body;
        if (Looper.myLooper() == main.getLooper()) playback.offer(type, utterance, priorityKey, owner);
        else main.post(() -> playback.offer(type, utterance, priorityKey, owner));
    }

    @Override public void stop() {
        TextToSpeech speech = tts;
        if (speech != null) speech.stop();
    }

    /**
     * Speech is allowed only if the type preference is on and app notifications are enabled. On
     * API 26 and later, a given channel must also exist with importance above NONE. On API 28 and
     * later, that channel's group must not be blocked. Below API 26, or without a channel id, the
     * first two checks decide.
     */
    @Override public boolean enabled(Type type, String channelId) {
        if (!type.enabled(prefs)
                || !NotificationManagerCompat.from(app).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < 26 || channelId == null) return true;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        if (Build.VERSION.SDK_INT < 28 || channel.getGroup() == null) return true;
        NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
        return group == null || !group.isBlocked();
    }

    @Override public long now() { return SystemClock.elapsedRealtime(); }

    @Override public String senderAnnouncement(String sender) {
        Locale locale = AppLanguage.locale();
        String format = AppLanguage.tr(R.string.nav_voice_sender);
        return String.format(locale, format, sender);
    }

    /**
     * Replaces any pending timeout. For example, guard(60000) holds the wake lock for 62 s and
     * resets playback after 60 s. The extra 2 s keeps the device awake while the reset runs.
     */
    private void guard(long ms) {
        main.removeCallbacks(timeout);
        wake.acquire(ms + 2000L);
        main.postDelayed(timeout, ms);
    }

    /**
     * Gives the engine 10 s to report readiness. The generation is passed back so playback can
     * tell this engine's callback apart from an older one. If construction throws, playback is
     * reset at once.
     */
    @Override public void initialize(long generation) {
        guard(10000L);
        try {
            tts = new TextToSpeech(app, status -> main.post(() ->
                    playback.initialized(generation, status == TextToSpeech.SUCCESS)));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utterance) {}
                @Override public void onDone(String utterance) {
                    main.post(() -> playback.finished(utterance, true));
                }
                @Override public void onError(String utterance) {
                    main.post(() -> playback.finished(utterance, false));
                }
                // Logs the engine's error code, then follows the same failure path as the
                // one-argument overload.
                @Override public void onError(String utterance, int code) {
                    Log.w("VzagoneVoice", "Speech failed: " + code);
                    onError(utterance);
                }
                // A stopped utterance is reported to playback as unsuccessful, just like an error.
                @Override public void onStop(String utterance, boolean interrupted) {
                    onError(utterance);
                }
            });
        } catch (RuntimeException ignored) { playback.reset(); }
    }

    /**
     * Returns false, without queuing anything, when focus is refused, the language has no voice
     * data, the rate cannot be set, or the engine throws. QUEUE_ADD appends to whatever the engine
     * is already speaking.
     */
    @Override public boolean speak(String utterance, String text, float rateScale) {
        try {
            if (!acquireFocus()) return false;
            guard(60000L);
            tts.setAudioAttributes(attrs);
            Locale locale = "ru".equals(AppLanguage.locale().getLanguage())
                    ? Locale.forLanguageTag("ru-RU") : Locale.US;
            // Results below LANG_AVAILABLE mean the language is missing or unsupported on this
            // device.
            if (tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
                Log.w("VzagoneVoice", "Speech data unavailable: " + locale.toLanguageTag());
                return false;
            }
            // The system default rate is stored as a percentage. For example, 150 with rateScale
            // 0.9 gives 1.5 × 0.9 = 1.35. A value of 0 or below falls back to 1.0.
            int system = Settings.Secure.getInt(app.getContentResolver(),
                    Settings.Secure.TTS_DEFAULT_RATE, 100);
            float preference = system > 0 ? system / 100f : 1f;
            if (tts.setSpeechRate(preference * rateScale) != TextToSpeech.SUCCESS) return false;
            return tts.speak(text, TextToSpeech.QUEUE_ADD, null, utterance)
                    == TextToSpeech.SUCCESS;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Queues a pause of the given length in milliseconds behind earlier utterances, with a 10 s
     * guard.
     */
    @Override public boolean silence(String utterance, long duration) {
        try {
            guard(10000L);
            return tts.playSilentUtterance(duration, TextToSpeech.QUEUE_ADD, utterance)
                    == TextToSpeech.SUCCESS;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Focus is requested once and held across utterances until releaseAudio. A non-null focus
     * field means it is already granted.
     */
    private boolean acquireFocus() {
        if (focus != null) return true;
        AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override public void onAudioFocusChange(int change) {
                // Ignores callbacks from a listener that is no longer the current one. A permanent
                // loss resets playback. A transient loss pauses it and allows 30 s before the
                // timeout resets it.
                if (focus != this) return;
                if (change == AudioManager.AUDIOFOCUS_LOSS) playback.reset();
                else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    playback.interrupted();
                    guard(30000L);
                } else if (change == AudioManager.AUDIOFOCUS_GAIN) playback.regained();
            }
        };
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            // Because setWillPauseWhenDucked is true, the system does not lower the volume itself.
            // It sends the can-duck loss to the listener, which treats it as an interruption.
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(listener, main).build();
            result = audio.requestAudioFocus(request);
        } else {
            result = audio.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        // On refusal, nothing is stored, so the next speak asks for focus again.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            request = null;
            return false;
        }
        focus = listener;
        return true;
    }

    private void releaseAudio() {
        if (focus != null) {
            if (Build.VERSION.SDK_INT >= 26) audio.abandonAudioFocusRequest(request);
            else audio.abandonAudioFocus(focus);
            focus = null;
            request = null;
        }
        if (wake.isHeld()) wake.release();
    }

    /**
     * The finally block clears the engine and releases focus and the wake lock even if stop or
     * shutdown throws.
     */
    @Override public void release() {
        main.removeCallbacks(timeout);
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } finally {
            tts = null;
            releaseAudio();
        }
    }
}
