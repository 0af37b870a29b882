/*
 * Runs one peer-guidance session at a time as a foreground service. A static start call, made on
 * the main thread from a visible activity, records the requested Active run and starts the service
 * with that run's ticket; onStartCommand adopts the run only when the ticket matches. Each read
 * resolves the peer on a single worker thread and hands the result back to the main thread. There,
 * accept checks the signal, target and phone fix, stores text in Advice, posts cues and schedules
 * the next poll. The static desired and live fields let main-thread callers query advice and
 * signal, and every failed check goes through stopFor and end, which clear the run and stop the
 * service.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Foreground service that turns a peer's radio-reported location into local
 * turn guidance.
 */
public final class RadioGuidanceService extends Service {

    /**
     * Holds the latest guidance text or waiting message together with the times it was derived
     * from, so readers can reject it once either side goes stale. sampledSelf and checked are
     * compared with device elapsed time; observedPeer is compared with the wall clock.
     */
    static final class Advice {
        private String text;
        /**
         * The last waiting message, kept so waitFor reports a message only when it changes.
         */
        private String waiting;
        private long sampledSelf;
        private long observedPeer;
        private long checked;
        /**
         * True when the peer supplied a finite marker course; it selects which freshness rule
         * courseValid applies.
         */
        private boolean markerHeading;
        private RadioGuidance.Signal signal;

        /**
         * Stores text as a LIVE signal and discards the changed flag.
         */
        void set(String text, long sampledSelf, long observedPeer, long now) {
            set(text, sampledSelf, observedPeer, now, RadioGuidance.Signal.LIVE);
        }

        boolean set(String text, long sampledSelf, long observedPeer, long now,
                    RadioGuidance.Signal signal) {
            return set(text, sampledSelf, observedPeer, now, signal, false);
        }

        /**
         * Overwrites every field and reports whether the text differs from the previous text;
         * Objects.equals makes a null-to-null change count as unchanged. Resetting waiting means a
         * later waitFor with the same message is reported again.
         */
        boolean set(String text, long sampledSelf, long observedPeer, long now,
                    RadioGuidance.Signal signal, boolean markerHeading) {
            this.markerHeading = markerHeading;
            final boolean changed = !Objects.equals(this.text, text);
            this.waiting = null;
            this.text = text;
            this.sampledSelf = sampledSelf;
            this.observedPeer = observedPeer;
            this.checked = now;
            this.signal = signal;
            return changed;
        }

        String waitFor(FieldRouteNavigator.Pin target, RadioGuidance.Signal signal,
                       long observedPeer, long now) {
            return waitFor(target, signal, observedPeer, now, false);
        }

        /**
         * With no target the message is the no-course text and all state is cleared. With a
         * target, the signal's label wraps a waiting line, and null text is stored with the peer
         * time and signal, so signalAt still answers while read returns null. The changed test
         * runs before set or clear resets waiting. The method returns the message only when it
         * differs from the previous waiting message, otherwise null.
         */
        String waitFor(FieldRouteNavigator.Pin target, RadioGuidance.Signal signal,
                       long observedPeer, long now, boolean english) {
            final String value = target == null
                    ? RadioGuidance.noCourse(english)
                    : signal.label(english
                            ? "Waiting for a new position"
                            : "Ждём свежую геопозицию", english);
            final boolean changed = !value.equals(waiting);
            if (target == null) {
                clear();
            } else {
                set(null, 0L, observedPeer, now, signal);
            }
            waiting = value;
            return changed ? value : null;
        }

        /**
         * Return the guidance text while the phone sample behind it is still
         * recent and the peer signal is available.
         */
        String read(long sampledSelf, long now) {
            return read(sampledSelf, now, null);
        }

        /**
         * Same as {@link #read(long, long)}, but only when the stored signal
         * matches the status the caller is about to show.
         */
        String read(long sampledSelf, long now, RadioGuidance.Signal expectedSignal) {
            // Text is rejected when the stored phone sample is missing or newer than the caller's
            // time, when more than 15 s of device time separate them, on a signal mismatch, or
            // when signalAt rates the state unavailable. Example: text stored from a sample at
            // 100000 ms and read at 116000 ms gives a gap of 16000 > 15000, so null.
            if (text == null || this.sampledSelf <= 0L
                    || this.sampledSelf > sampledSelf
                    || sampledSelf - this.sampledSelf > 15_000L
                    || (expectedSignal != null && signal != expectedSignal)
                    || signalAt(sampledSelf, now)
                    == RadioGuidance.Signal.UNAVAILABLE) {
                return null;
            }
            return text;
        }

        /**
         * The result is UNAVAILABLE when the last check is ahead of the given time or more than
         * 6.5 s older, when the peer time is absent or ahead of the wall clock, when no signal is
         * stored, or when a LIVE signal's peer time is no longer fresh. Other stored signals are
         * returned without that freshness test. Example: checked at 50000 and asked at 57000 gives
         * 7000 > 6500, so UNAVAILABLE.
         */
        RadioGuidance.Signal signalAt(long sampledSelf, long now) {
            if (checked > sampledSelf
                    || sampledSelf - checked > 6500L
                    || observedPeer <= 0L
                    || observedPeer > now
                    || signal == null
                    || (signal == RadioGuidance.Signal.LIVE
                    && !fresh(observedPeer, now))) {
                return RadioGuidance.Signal.UNAVAILABLE;
            }
            return signal;
        }

        /**
         * Only parallel runs are tested; follow runs always pass. With a marker heading, the peer
         * time must still rate as LIVE through fresh; otherwise RadioGuidance.courseFresh decides.
         */
        boolean courseValid(boolean parallel, long now) {
            if (parallel) {
                final boolean fresh = markerHeading
                        ? fresh(observedPeer, now)
                        : RadioGuidance.courseFresh(observedPeer, now);
                if (!fresh) return false;
            }
            return true;
        }

        /**
         * Returns to the empty state that read and signalAt treat as having no guidance.
         */
        void clear() {
            text = null;
            waiting = null;
            signal = null;
            checked = 0L;
            observedPeer = 0L;
            sampledSelf = 0L;
        }
    }

    /**
     * One requested guidance session: peer id, mode (parallel with an offset, otherwise follow),
     * settings, and a ticket that ties the start intent and the pause action to this exact
     * instance. cancelled may be set from any thread by end, and nearMeters mirrors the settings
     * radius.
     */
    static final class Active implements VoicePlayback.Owner {
        final String id;
        final boolean parallel;
        final RadioGuidance.Offset offset;
        private FieldRouteNavigator.Settings settings;
        private final RadioGuidance.Cues cues;
        private final long ticket;
        private volatile boolean cancelled;
        volatile int nearMeters;
        /**
         * Set once accepts sees a target. It lets a parallel run keep waiting without a target and
         * earn one retry after the peer goes missing.
         */
        private boolean acquiredTarget;
        /**
         * True after one retry spent on an unavailable signal; cleared as soon as the signal
         * returns.
         */
        private boolean missingOnce;

        Active(String id, boolean parallel, RadioGuidance.Offset offset,
               FieldRouteNavigator.Settings settings, long ticket) {
            this.id = id;
            this.parallel = parallel;
            this.offset = offset;
            this.settings = settings;
            this.ticket = ticket;
            this.cues = new RadioGuidance.Cues(parallel);
            this.nearMeters = settings.radius;
        }

        /**
         * Apply new settings without stopping a valid run. Identity, mode and
         * offset stay unchanged.
         */
        boolean update(String candidate, boolean requestedParallel, FieldRouteNavigator.Settings next) {
            // A different peer, a different mode or null settings are refused. An identical set of
            // the four compared fields also returns false, so callers withdraw cues only on a real
            // change.
            if (next == null || parallel != requestedParallel || !this.id.equals(candidate)) {
                return false;
            }
            if (settings.radius == next.radius
                    && settings.turnDegrees == next.turnDegrees
                    && settings.cooldownSeconds == next.cooldownSeconds
                    && settings.distanceStep == next.distanceStep) {
                return false;
            }
            settings = next;
            nearMeters = next.radius;
            return true;
        }

        String cue(long now, FieldRouteNavigator.Fix self, FieldRouteNavigator.Pin target,
                   RadioGuidance.Signal signal) {
            return cues.cue(now, settings, self, target, signal);
        }

        boolean accepts(RadioNavigationPeers.Peer peer, long now,
                        FieldRouteNavigator.Pin target) {
            // A null peer, a different peer or an unavailable signal is rejected outright; any
            // present target marks the run as having acquired one.
            if (peer == null || !id.equals(peer.id)
                    || RadioGuidance.signal(parallel, peer, now)
                    == RadioGuidance.Signal.UNAVAILABLE) {
                return false;
            }
            if (target != null) {
                acquiredTarget = true;
                return true;
            }
            // Without a target, only a parallel run that already had one keeps
            // waiting, and only while the peer course is stale.
            return parallel && acquiredTarget
                    && !RadioGuidance.hasFreshCourse(peer, now);
        }

        /**
         * Grants a parallel run that once had a target exactly one extra poll after the peer
         * becomes unavailable. The sequence UNAVAILABLE, UNAVAILABLE yields true and then false,
         * so accept stops the run on the second reading. UNAVAILABLE, LIVE, UNAVAILABLE yields
         * true, false, true, because any available signal re-arms the retry.
         */
        boolean retryMissingPeer(RadioGuidance.Signal signal) {
            if (signal != RadioGuidance.Signal.UNAVAILABLE) {
                missingOnce = false;
                return false;
            }
            if (parallel && acquiredTarget && !missingOnce) {
                missingOnce = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean maySpeak() {
            // currentAdvice returns null off the main thread, so a call from another thread always
            // yields false here.
            return this == current() && currentAdvice(id) != null;
        }
    }

    private static final String START =
            "radio.walk.START";
    /**
     * The run's ticket is appended to this prefix, so a pause action from an older run's
     * notification matches no later run.
     */
    private static final String PAUSE = "radio.walk.PAUSE.";
    private static final String TICKET = "ticket";
    private static final String ACTIVE_CHANNEL = "radio_walk_active";
    private static final String CUES = "radio_walk_guidance";
    private static final int ACTIVE_ID = 4081;
    private static final int CUE_ID = 4082;
    /**
     * Target spacing, in ms, between the starts of two consecutive reads.
     */
    private static final long POLL = 2_000L;
    /**
     * If the worker's result has not reached accept within this many ms, the run is stopped.
     */
    private static final long READ_TIMEOUT = 4_500L;
    /**
     * How long a newly adopted run may go without any phone fix before it is stopped.
     */
    private static final long FIRST_FIX_TIMEOUT = 30_000L;
    /**
     * Lifetime of a cue card on API 26 and above.
     */
    private static final long CUE_VISIBLE_MS = 20_000L;

    /**
     * The most recently requested run, read from any thread. It is cleared only by end's
     * main-thread step or by onDestroy.
     */
    private static volatile Active desired;
    /**
     * The service instance between onCreate and onDestroy, otherwise null.
     */
    private static RadioGuidanceService live;
    /**
     * Incremented only in start, which runs on the main thread.
     */
    private static long nextTicket;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so peer lookups run one at a time; the reading field also prevents a second
     * submit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable poll = this::read;
    /**
     * Posted when each read starts and removed when accept receives the result.
     */
    private final Runnable timeout = () -> stopFor("radio_read_timeout");
    private final Advice advice = new Advice();
    private final NavigationRunNotice transitions = new NavigationRunNotice();
    private NotificationManager notifications;
    private SharedPreferences prefs;
    /**
     * Any preference change during a run rechecks waypoint playback and the receiver connection,
     * and stops the run if either fails. Turning off the navigation voice only cancels the current
     * speech.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingChanged =
            (preferences, key) -> {
                if (this.run == null) return;
                if (FieldRouteNavigator.playing(this)) {
                    stopFor("waypoint_mode_started");
                } else if (!connected(this)) {
                    stopFor("receiver_disconnected");
                } else if (NotificationVoice.Type.NAVIGATION.key.equals(key)
                        && !NotificationVoice.Type.NAVIGATION.enabled(preferences)) {
                    // The user disabled this voice mid-run: stop the spoken cue
                    // now; guidance itself carries on.
                    NotificationVoice.shared(this).cancelNavigation(this.run);
                }
            };

    private PhoneLocationSource source;
    /**
     * The newest phone fix; the first one is stored only if usable.
     */
    private FieldRouteNavigator.Fix self;
    /**
     * Signal state used on the previous accepted read; a change drops cues issued for the old
     * state.
     */
    private RadioGuidance.Signal displayed;
    private Active run;
    /**
     * Non-null while a worker lookup is pending; read refuses to start another.
     */
    private Future<?> reading;
    /**
     * Device elapsed time at adoption; FIRST_FIX_TIMEOUT counts from here.
     */
    private long started;
    /**
     * Device elapsed time at which the last read started; scheduleRead spaces polls from it.
     */
    private long lastRead;
    /**
     * Only the adopted run that is still desired reacts. A lost connection, or a service-state
     * broadcast whose state is not ACTIVE, stops the run; any other broadcast brings the next read
     * forward unless one is pending, still within the poll spacing.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (run == null || run != desired) return;
            if (!connected(context) || ("dev.tracker.app.SERVICE_STATE"
                    .equals(intent.getAction()) && !"ACTIVE"
                    .equals(intent.getStringExtra("state")))) {
                stopFor("receiver_disconnected");
            } else if (reading == null) {
                scheduleRead();
            }
        }
    };

    static Active current() {
        // desired is read once into a local, so the null and cancelled checks apply to the same
        // instance. A cancelled run is hidden here before end's main-thread step clears desired.
        final Active candidate = desired;
        return candidate == null || candidate.cancelled ? null : candidate;
    }

    /**
     * When the settings really change and the service is running that run, the cue card and speech
     * based on the old settings are withdrawn.
     */
    static void updateSettings(String peerId, boolean parallel, FieldRouteNavigator.Settings next) {
        final Active active = current();
        if (active != null && active.update(peerId, parallel, next)) {
            final RadioGuidanceService service = live;
            if (service != null && service.run == active) {
                service.notifications.cancel(CUE_ID);
                NotificationVoice.shared(service).cancelNavigation(active);
            }
        }
    }

    @Nullable static String currentAdvice(String peerId) {
        return currentAdvice(peerId, 0L);
    }

    @Nullable static String currentAdvice(String peerId, long minimumObservedPeer) {
        return currentAdvice(peerId, minimumObservedPeer, null);
    }

    /**
     * Works only on the main thread. It requires the service to be running the current run for
     * this peer, the allowed state, a phone fix, and a stored peer time not older than
     * minimumObservedPeer. The fix must then be usable and the course valid before Advice.read
     * gets elapsed time as the sample time and wall time as now.
     */
    @Nullable static String currentAdvice(String peerId, long minimumObservedPeer,
                                          RadioGuidance.Signal expectedSignal) {
        if (Looper.myLooper() != Looper.getMainLooper()) return null;
        final RadioGuidanceService service = live;
        final Active active = current();
        if (active == null || service == null || service.run != active
                || !active.id.equals(peerId) || !service.allowed()
                || service.self == null
                || service.advice.observedPeer < minimumObservedPeer) return null;
        final long now = SystemClock.elapsedRealtime();
        final long wallNow = System.currentTimeMillis();
        if (!service.self.usable(now)
                || !service.advice.courseValid(active.parallel, wallNow)) {
            return null;
        }
        return service.advice.read(now, wallNow, expectedSignal);
    }

    /**
     * Applies the same gates as currentAdvice except the phone-fix checks, and answers UNAVAILABLE
     * where that method answers null.
     */
    static RadioGuidance.Signal currentSignal(String peerId,
                                              long minimumObservedPeer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return RadioGuidance.Signal.UNAVAILABLE;
        }
        final RadioGuidanceService service = live;
        final Active active = current();
        final long wallNow = System.currentTimeMillis();
        if (active == null || service == null || service.run != active
                || !active.id.equals(peerId) || !service.allowed()
                || service.advice.observedPeer < minimumObservedPeer
                || !service.advice.courseValid(active.parallel, wallNow)) {
            return RadioGuidance.Signal.UNAVAILABLE;
        }
        return service.advice.signalAt(SystemClock.elapsedRealtime(), wallNow);
    }

    /**
     * A parallel run needs an offset and a follow run must have none; for example, parallel with a
     * null offset fails. A blank id or null settings also fail.
     */
    static boolean valid(String peerId, boolean parallel, @Nullable RadioGuidance.Offset offset,
                         @Nullable FieldRouteNavigator.Settings settings) {
        return peerId != null && !peerId.trim().isEmpty()
                && parallel == (offset != null) && settings != null;
    }

    static boolean fresh(long timestamp, long now) {
        // A peer timestamp is fresh while it still rates as a live signal.
        return RadioGuidance.signal(true, false, timestamp, now)
                == RadioGuidance.Signal.LIVE;
    }

    /**
     * Either location permission is enough. On API 33 and above the notification permission is
     * also required, and notifications must be enabled for the app.
     */
    private static boolean permitted(Context context) {
        final boolean location = context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return location && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static boolean connected(Context context) {
        return MonitoringService.isConnectionReady()
                && !MonitoringService.isUserStopped(context)
                && !MonitoringService.isReceiverDisconnected(context);
    }

    /**
     * Fails off the main thread, for a finishing, destroyed or hidden activity, on invalid
     * arguments, or without permission or connection. The new run becomes desired only after the
     * service start call succeeds, so a refused start leaves the previous run in place. A running
     * service drops its old run at once and adopts the new one when onStartCommand sees the
     * matching ticket.
     */
    static boolean start(Activity activity, String peerId, boolean parallel,
                         @Nullable RadioGuidance.Offset offset,
                         @Nullable FieldRouteNavigator.Settings settings) {
        if (Looper.myLooper() != Looper.getMainLooper()
                || activity == null || activity.isFinishing() || activity.isDestroyed()
                || !valid(peerId, parallel, offset, settings)) return false;
        final View root = activity.getWindow().getDecorView();
        if (!root.isAttachedToWindow() || root.getWindowVisibility() != View.VISIBLE
                || !permitted(activity) || !connected(activity)) return false;

        final Active created = new Active(peerId, parallel, offset, settings, ++nextTicket);
        final Intent intent = new Intent(activity, RadioGuidanceService.class)
                .setAction(START)
                .putExtra(TICKET, created.ticket);
        try {
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
            else activity.startService(intent);
        } catch (IllegalStateException | SecurityException ignored) {
            return false;
        }
        desired = created;
        final RadioGuidanceService service = live;
        if (service != null) service.clearRun();
        // Local waypoint navigation and peer guidance drive the same map and
        // speech output, so waypoint navigation is paused here.
        if (FieldRouteNavigator.playing(activity)) {
            FieldRouteNavigator.pause(activity);
            FieldNavigationService.update(activity);
        }
        return true;
    }

    /**
     * The run is marked cancelled immediately, so current() hides it on every thread. The clearing
     * step runs on the main thread and does nothing if a newer run became desired first, for
     * example when start runs before a posted clear.
     */
    static void end(Context context) {
        final Active ending = desired;
        if (ending == null) return;
        ending.cancelled = true;
        final Runnable clear = () -> {
            if (desired != ending) return;
            desired = null;
            final RadioGuidanceService service = live;
            if (service != null) service.finishRun();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) clear.run();
        else new Handler(Looper.getMainLooper()).post(clear);
    }

    /**
     * Sets live and creates both notification channels before any notice can use them, then
     * listens to navigator preferences and to the app's non-exported state and data broadcasts.
     */
    @Override public void onCreate() {
        super.onCreate();
        live = this;
        notifications = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(new NotificationChannel(
                    ACTIVE_CHANNEL, AppLanguage.tr(R.string.nav_peer_channel),
                    NotificationManager.IMPORTANCE_LOW));
            notifications.createNotificationChannel(new NotificationChannel(
                    CUES, AppLanguage.tr(R.string.nav_peer_cues),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        prefs = FieldRouteNavigator.prefs(this);
        prefs.registerOnSharedPreferenceChangeListener(settingChanged);
        final IntentFilter filter = new IntentFilter("dev.tracker.app.SERVICE_STATE");
        filter.addAction("dev.tracker.app.DATA_CHANGED");
        ContextCompat.registerReceiver(this, updates, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A pause whose ticket matches the current run ends it, a pause with no current run finishes
     * the service, and a pause while another run is current is ignored. A START with the current
     * ticket adopts that run. Any other START with no current run still calls startForeground
     * before stopping, because a service started through startForegroundService must do so.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final Active active = current();
        final String action = intent == null ? null : intent.getAction();
        if (action != null && action.startsWith(PAUSE)) {
            if (active != null && action.equals(PAUSE + active.ticket)) {
                end(this);
            } else if (active == null) {
                finishRun();
            }
            return START_NOT_STICKY;
        }
        if (START.equals(action) && active != null
                && intent.getLongExtra(TICKET, -1L) == active.ticket) {
            // A repeated start for the already adopted run is ignored.
            if (run == active) return START_NOT_STICKY;
            clearRun();
            if (!promote(active) || !allowed()) {
                end(this);
                return START_NOT_STICKY;
            }
            run = active;
            started = SystemClock.elapsedRealtime();
            read();
            return START_NOT_STICKY;
        }
        if (active == null) {
            if (START.equals(action)) promote(null);
            finishRun();
        }
        return START_NOT_STICKY;
    }

    /**
     * Shows the ongoing notice for the given run, or a notice without a pause action when none is
     * given; a refused startForeground is reported as false.
     */
    private boolean promote(@Nullable Active active) {
        try {
            startForeground(ACTIVE_ID, notice(active, true, AppLanguage.tr(R.string.nav_active)));
            return true;
        } catch (IllegalStateException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Besides connection and permissions, the ongoing channel must not be blocked and waypoint
     * navigation must not be playing.
     */
    private boolean allowed() {
        return connected(this) && permitted(this) && channelEnabled(ACTIVE_CHANNEL)
                && !FieldRouteNavigator.playing(this);
    }

    private void scheduleRead() {
        // Removing first keeps at most one poll queued. The delay is measured from the last read's
        // start, clamped at zero: a read at 10000 and a call at 10500 give 1500 ms, while a call
        // at 13000 gives 0.
        main.removeCallbacks(poll);
        main.postDelayed(poll, Math.max(0L,
                lastRead + POLL - SystemClock.elapsedRealtime()));
    }

    /**
     * Runs only for the adopted current run with no lookup pending, and stops the run when no
     * longer allowed. The timeout is posted before the submit, so a hung lookup ends the run after
     * 4.5 s.
     */
    private void read() {
        final Active running = run;
        if (running == null || running != current() || reading != null) return;
        if (!allowed()) {
            stopFor("session_or_permission_unavailable");
            return;
        }
        lastRead = SystemClock.elapsedRealtime();
        main.postDelayed(timeout, READ_TIMEOUT);
        reading = worker.submit(() -> {
            RadioNavigationPeers.Peer resolved = null;
            try {
                // The first peer in the mode's list whose id matches wins.
                for (RadioNavigationPeers.Peer peer :
                        RadioNavigationPeers.forMode(this, running.parallel)) {
                    if (running.id.equals(peer.id)) {
                        resolved = peer;
                        break;
                    }
                }
            } catch (RuntimeException ignored) {
                // A failed read is handled like a missing peer.
            }
            final RadioNavigationPeers.Peer result = resolved;
            // The result always goes back to the main thread, where accept discards it if the run
            // changed meanwhile.
            main.post(() -> accept(running, result));
        });
    }

    /**
     * Checks run in a fixed order: stale result, allowed state, missing-peer retry, unavailable
     * signal, acceptance, then the phone fix. Only then are guidance and cues produced, and every
     * path that does not stop schedules the next read.
     */
    private void accept(Active running, @Nullable RadioNavigationPeers.Peer peer) {
        if (running != current() || running != run) return;
        main.removeCallbacks(timeout);
        reading = null;
        final long now = System.currentTimeMillis();
        final RadioGuidance.Signal signal = RadioGuidance.signal(running.parallel, peer, now);
        final FieldRouteNavigator.Pin target = RadioGuidance.target(
                running.parallel, running.offset, peer, now);
        if (!allowed()) {
            stopFor("session_or_permission_unavailable");
            return;
        }
        // During the retry poll, stored advice and the cue are cleared, so nothing from before the
        // gap is shown or spoken.
        if (running.retryMissingPeer(signal)) {
            advice.clear();
            notifications.cancel(CUE_ID);
            NotificationVoice.shared(this).cancelNavigation(running);
            scheduleRead();
            return;
        }
        if (signal == RadioGuidance.Signal.UNAVAILABLE) {
            stopFor("peer_fix_unavailable");
            return;
        }
        final long deviceNow = SystemClock.elapsedRealtime();
        if (!running.accepts(peer, now, target)) {
            stopFor("target_unavailable");
            return;
        }

        // Reported on every accepted read: OFFSET for parallel runs, FOLLOW otherwise.
        transitions.started(this, running.parallel
                ? NavigationMode.OFFSET : NavigationMode.FOLLOW);
        // Drop a cue that was issued for a previous signal state.
        if (displayed != signal && displayed != null) {
            notifications.cancel(CUE_ID);
            NotificationVoice.shared(this).cancelNavigation(running);
        }
        displayed = signal;

        // The phone location source is created once per run on its first accepted read; clearRun
        // stops it and sets it back to null.
        if (source == null) {
            source = new PhoneLocationSource(this, location -> {
                // Fixes arriving after the run has changed are ignored.
                if (running != run || running != current()) return;
                // The first fix must be usable; after that every new fix
                // replaces the previous one and its age decides freshness.
                final FieldRouteNavigator.Fix next = FieldRouteNavigator.Fix.from(location);
                if (self != null || next.usable(SystemClock.elapsedRealtime())) {
                    self = next;
                }
            }, 0f);
            source.start();
        }
        final FieldRouteNavigator.Fix phone = self;
        // The run waits only while no fix has arrived and it is younger than 30 s. Example:
        // adopted at 0 with no fix, a read at 20000 waits and a read at 31000 stops the run. A fix
        // that has grown unusable stops the run even inside that window.
        final boolean waitingForPhone = phone == null
                && deviceNow - started < FIRST_FIX_TIMEOUT;
        if (!waitingForPhone
                && (phone == null || !phone.usable(deviceNow))) {
            stopFor("local_fix_unavailable");
            return;
        }

        final boolean english = "en".equals(AppLanguage.locale().getLanguage());
        // Guidance text and cues need both a target and a phone fix; otherwise Advice keeps a
        // waiting message.
        if (target != null && !waitingForPhone) {
            final String lines = signal.label(RadioGuidance.detail(
                    running.parallel, running.nearMeters, target, self, deviceNow,
                    signal, english), english);
            // The marker-heading flag is true only for a finite peer marker course, which changes
            // the check courseValid uses.
            advice.set(lines, self.elapsed, peer.observedAt, deviceNow,
                    signal, Float.isFinite(peer.markerCourse));
            final String cue = running.cues.cue(deviceNow, running.settings, self, target,
                    signal, english);
            if (cue != null) {
                try {
                    // The cue is posted and spoken only while the cue channel is enabled; a
                    // revoked notification permission ends the run.
                    if (channelEnabled(CUES)) {
                        final Notification notification = notice(running, false, cue);
                        NotificationJournal.post(this, notifications,
                                null, CUE_ID, notification);
                        NotificationVoice.shared(this)
                                .navigation(cue, CUES, running);
                    }
                } catch (SecurityException revoked) {
                    end(this);
                    return;
                }
            }
        } else if (advice.waitFor(target, signal, peer.observedAt,
                deviceNow, english) != null && target == null) {
            // Reached only when the waiting message changed and there is no target, so the
            // previous cue no longer applies.
            notifications.cancel(CUE_ID);
            NotificationVoice.shared(this).cancelNavigation(running);
        }
        scheduleRead();
    }

    private boolean channelEnabled(String id) {
        // Before API 26 there are no channels, so the answer is true; on later versions a missing
        // channel counts as disabled.
        if (Build.VERSION.SDK_INT < 26) return true;
        final NotificationChannel channel = notifications.getNotificationChannel(id);
        return channel != null &&
                channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The ongoing notice goes to the low-importance channel; cue cards go to the high-importance
     * channel, cancel on tap, time out after 20 s on API 26+, and use the default sound below API
     * 26. The pause action carries the run's ticket, so it can end only that run.
     */
    private Notification notice(@Nullable Active running, boolean ongoing, String lines) {
        final Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, ongoing ? ACTIVE_CHANNEL : CUES)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_navigation_24)
                .setContentTitle(AppLanguage.tr(ongoing
                        ? R.string.nav_title : R.string.nav_route_cue))
                .setContentText(lines)
                .setStyle(new Notification.BigTextStyle().bigText(lines))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(ongoing)
                .setPriority(ongoing ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(this, ACTIVE_ID,
                        new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (running != null) {
            builder.addAction(0, AppLanguage.tr(R.string.nav_pause), PendingIntent.getService(
                    this, ACTIVE_ID, new Intent(this, RadioGuidanceService.class)
                            .setAction(PAUSE + running.ticket),
                    PendingIntent.FLAG_IMMUTABLE));
        }
        if (!ongoing && Build.VERSION.SDK_INT >= 26) {
            builder.setTimeoutAfter(CUE_VISIBLE_MS);
        }
        if (!ongoing && Build.VERSION.SDK_INT < 26) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        return builder.build();
    }

    /**
     * Drops everything tied to the adopted run but keeps desired and the service itself. finishRun
     * and start add the stopping or re-adoption.
     */
    private void clearRun() {
        final Active ended = run;
        run = null;
        self = null;
        displayed = null;
        advice.clear();
        // Removes every pending poll and timeout posted on this handler.
        main.removeCallbacksAndMessages(null);
        if (reading != null) {
            reading.cancel(true);
            reading = null;
        }
        if (source != null) {
            source.stop();
            source = null;
        }
        if (ended != null) {
            NotificationVoice.shared(this).cancelNavigation(ended);
        }
        // Clear the run's transition notice and any pending cue card.
        transitions.stopped(this, null);
        notifications.cancel(CUE_ID);
    }

    /**
     * Logs the reason and maps known reasons to a message for the stop notice; unknown reasons
     * give no message. It then ends the run.
     */
    private void stopFor(String reason) {
        Log.i("Vzagone", "Radio navigation stopped: " + reason);
        final String detail;
        switch (reason) {
            case "receiver_disconnected":
                detail = AppLanguage.tr(R.string.nav_receiver_lost);
                break;
            case "radio_read_timeout":
                detail = AppLanguage.tr(R.string.nav_timeout);
                break;
            case "peer_fix_unavailable":
                detail = AppLanguage.tr(R.string.nav_no_peer_fix);
                break;
            case "target_unavailable":
                detail = AppLanguage.tr(R.string.nav_target_unavailable);
                break;
            case "local_fix_unavailable":
                detail = AppLanguage.tr(R.string.nav_no_local_fix);
                break;
            default:
                detail = null;
                break;
        }
        transitions.stopped(this, detail);
        end(this);
    }

    /**
     * Stops the service after clearing the run and removing the ongoing notice.
     */
    private void finishRun() {
        clearRun();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Removing the app's task ends the current run.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        end(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // desired is cleared only when it is the run this service adopted; a newer requested run
        // is kept.
        if (desired == run) desired = null;
        if (live == this) live = null;
        clearRun();
        worker.shutdownNow();
        unregisterReceiver(updates);
        prefs.unregisterOnSharedPreferenceChangeListener(settingChanged);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The service does not support binding.
     */
    @Nullable @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
