/*
 * A foreground service that keeps a receiver device connected, polls it once a second on a single
 * background thread, and records its events, state and the phone's position into TrackerDatabase
 * under an open session. onStartCommand reads the intent action to start or stop monitoring, to
 * enter or leave configuring mode, or to queue a chat send. The tick then runs a small state
 * machine (OFFLINE, ACTIVE, DEGRADED, CONFIGURING) driven by heartbeat, event-poll and
 * legacy-location results. A success opens a session, takes a Wi-Fi lock or wake lock and starts
 * phone location; repeated failures degrade the state, and a minute without success closes the
 * session. Static fields give other classes the connection and radio chat routing state, and
 * notifications for events, link loss and proximity are posted from the main thread.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is expected to run at a time; static entry points reach it through the active
 * field, and every piece of receiver work is funnelled through its single-thread executor.
 */
public final class MonitoringService extends Service {
    private static final String MONITORING_CHANNEL = "monitoring";
    private static final String EVENTS_CHANNEL = "events";
    private static final String PROXIMITY_CHANNEL = "proximity";
    private static final int MONITORING_NOTIFICATION_ID = 100;
    private static final String RECEIVER_LOSS = "receiver-loss";
    private static final String RECEIVER_RECOVERY = "receiver-recovery";
    /**
     * Minimum spacing between heartbeat probes. With one tick per second, a probe happens at most
     * every fourth tick, and setting lastHeartbeatAttemptElapsedMs to 0 makes the very next tick
     * probe.
     */
    private static final long HEARTBEAT_RETRY_MS = 4_000L;
    /**
     * Applies only after a first success. For example, if the last success was at elapsed 100 000
     * ms, the first tick or failure at 160 000 ms or later closes the session and enters OFFLINE.
     */
    private static final long OFFLINE_AFTER_MS = 60_000L;
    /**
     * The most recently created instance, read by languageChanged and phoneProfileChanged;
     * onDestroy clears it only if it still points at this instance.
     */
    private static volatile MonitoringService active;
    /**
     * Read through isConnectionReady; set true whenever monitoring starts or restarts, and false
     * on every stop path.
     */
    private static volatile boolean connected;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * All ticks, session closes, chat sends and network callback updates run here one at a time,
     * so the plain fields they share need no locks as long as they stay on this thread.
     */
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Decides when link loss and recovery notifications fire: seen reports a recovery, lost
     * returns the receiver id at most when a loss should be announced.
     */
    private final ReceiverLossWatch link = new ReceiverLossWatch();
    private TrackerDatabase database;
    private ReceiverClient client;
    private PhoneLocationSource phoneLocationSource;
    private ProximityMonitor proximity;
    private ScheduledFuture<?> polling;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The Wi-Fi network last seen as available for the receiver; onLost compares against it to
     * tell a receiver drop from an unrelated network change.
     */
    private Network receiverNetwork;
    private PowerManager.WakeLock bleLock;
    private WifiManager.WifiLock wifiLock;
    private NotificationVoice voice;

    /**
     * ACTIVE while API calls succeed, DEGRADED after three failures in a row, CONFIGURING while
     * device setup has the receiver, OFFLINE otherwise; the foreground notification text follows
     * it.
     */
    enum State { ACTIVE, CONFIGURING, DEGRADED, OFFLINE }

    /**
     * Volatile because the executor writes it while the main thread and static callers read it.
     */
    private volatile State state = State.OFFLINE;
    /**
     * Set when the heartbeat reports api_version below 2, when the events endpoint answers 404, or
     * when only the legacy location endpoint responds; ticks then call pollLegacy and skip profile
     * and status sync.
     */
    private boolean legacyApi;
    /**
     * Signature of the last profile the receiver echoed back; cleared on leaving ACTIVE so the
     * next ACTIVE period sends the profile again.
     */
    private String syncedProfile = "";
    /**
     * Holds "receiverId:bootId" after the profile endpoint answered 404 or 405, which stops
     * profile uploads until the receiver or its boot changes.
     */
    private String unsupportedProfileBoot = "";
    /**
     * Identity of the current receiver, replaced by adoptReceiver; a change to it or to
     * receiverBootId closes any open session.
     */
    private String receiverId = "BASE";
    private String receiverBootId = "";
    /**
     * An empty string means no open session; volatile because location callbacks and onDestroy
     * read it off the executor.
     */
    private volatile String sessionId = "";
    private long lastProfileAttemptElapsedMs;
    /**
     * A copy of the newest phone position used by the proximity check; nulled when a session
     * closes or the link is lost so stale positions are not compared.
     */
    private volatile Location proximityPhone;
    /**
     * Time of the last stored phone position; positions with the same or an older time are
     * ignored.
     */
    private volatile long lastRecordedFix;
    private int consecutiveFailures;
    /**
     * Stays 0 until the first success, which keeps the OFFLINE_AFTER_MS timeout disarmed until the
     * receiver has answered at least once.
     */
    private long lastApiSuccessElapsedMs;
    /**
     * Starts at 0, so the first tick runs waypoint recovery immediately.
     */
    private long nextWaypointRecoveryElapsed;
    private boolean initialized;
    private volatile boolean stopping;
    private volatile boolean destroyed;
    /**
     * Set when a user start arrives while a stop is still closing the session; the stop's
     * completion then restarts monitoring instead of ending the service.
     */
    private boolean restartRequested;
    private long lastHeartbeatAttemptElapsedMs;
    private long lastStatusAttemptElapsedMs;
    /**
     * True only when the receiver's chat block reports app_transport_version 1 together with this
     * app's installation id; it gates geodata sends and waypoint bindings.
     */
    private static volatile boolean radioGeoSupported;
    /**
     * Installation id to radio device id, rebuilt from every chat status and emptied on stop.
     */
    private static final Map<String, String> appRadioPeers = new ConcurrentHashMap<>();
    /**
     * Installation ids belonging to the signed-in account, replaced as a whole set on each chat
     * status update.
     */
    private static volatile Set<String> ownRadioApps = Collections.emptySet();
    private static volatile boolean ownIdentityOverflow;

    static boolean radioGeoSupported() { return radioGeoSupported; }
    static String radioDeviceForApp(String installationId) { return appRadioPeers.get(installationId); }

    /**
     * Returns an empty string when an app destination can be reached over radio, otherwise the
     * first blocking reason in this order: own account, identity overflow, broadcast
     * unavailability, old receiver firmware, unknown peer, then the availability of the mapped
     * device.
     */
    static String appRadioReason(String installationId) {
        if (ownRadioApps.contains(installationId)) return "own_account";
        if (ownIdentityOverflow) return "own_identity_limit";
        String broadcast = ChatAvailability.current.reason("broadcast", "", SystemClock.elapsedRealtime());
        if (!broadcast.isEmpty()) return broadcast;
        if (!radioGeoSupported) return "receiver_firmware_old";
        String deviceId = appRadioPeers.get(installationId);
        return deviceId == null ? "recipient_identity_unknown"
                : ChatAvailability.current.reason("device", deviceId, SystemClock.elapsedRealtime());
    }

    /**
     * Channels are created before anything can post into them, and active is published last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
        voice = NotificationVoice.shared(this);
        active = this;
    }

    /**
     * Recreating the channels and reposting the ongoing notification makes them pick up the new
     * language; ignored before initialization and once stopping has begun.
     */
    static void languageChanged() {
        MonitoringService service = active;
        if (service == null || !service.initialized || service.stopping || service.destroyed) return;
        service.createNotificationChannels();
        service.updateForegroundNotification();
    }

    /**
     * Runs on the executor and only in ACTIVE modern-API mode. Back-dating both throttles lets the
     * next calls pass them; for example, with now at 1 000, 1 000 minus -3 000 gives 4 000, which
     * clears the 3 000 ms limit.
     */
    static void phoneProfileChanged() {
        MonitoringService service = active;
        if (service == null) return;
        service.executeIfRunning(() -> {
            if (service.state != State.ACTIVE || service.legacyApi) return;
            service.lastProfileAttemptElapsedMs = -3_000L;
            service.lastStatusAttemptElapsedMs = -5_000L;
            service.syncPhoneProfile();
            service.sendPendingStatus();
        });
    }

    /**
     * Runs once per instance until destroy. The two proximity callbacks differ only in the
     * interruption flag: the first reports a device coming near, the second one going beyond
     * range.
     */
    private void initializeMonitoring() {
        if (initialized) return;
        client = new ReceiverClient(this);
        ReceiverClient.resume();
        if (database == null) database = new TrackerDatabase(this);
        proximity = new ProximityMonitor(this, database,
                (id, name, nearby, latitude, longitude, distance) ->
                        notifyDistance(id, name, nearby, latitude, longitude, distance, false),
                (id, name, nearby, latitude, longitude, distance) ->
                        notifyDistance(id, name, nearby, latitude, longitude, distance, true));
        // Sessions left open by a previous process are closed before this process can start a new
        // one.
        database.closeSessionsAfterProcessRestart();
        configureLocation();
        initialized = true;
    }

    /**
     * Called on every start; the polling == null guard keeps repeated starts from adding extra
     * ticks, and a fixed delay means a slow tick postpones the next one rather than stacking them.
     */
    private void beginPolling() {
        OnlineChat.start(this);
        CloudSynchronizer.start(this);
        FirmwareUpdates.get(this).start();
        registerNetworkCallback();
        if (polling == null) {
            polling = executor.scheduleWithFixedDelay(
                    this::monitoringTick, 0, 1, TimeUnit.SECONDS);
        }
    }

    static boolean isUserStopped(Context context) {
        return context.getSharedPreferences("iryum", MODE_PRIVATE)
                .getBoolean("monitoring_user_stopped", false);
    }

    /**
     * Both flags are written with commit, so they are stored before the STOP action reaches the
     * service and before any later auto start reads them.
     */
    static void stopForUser(Context context) {
        connected = false;
        context.getSharedPreferences("iryum", MODE_PRIVATE).edit()
                .putBoolean("monitoring_user_stopped", true)
                .putBoolean("receiver_manually_disconnected", true)
                .commit();
        context.startService(new Intent(context, MonitoringService.class)
                .setAction("dev.tracker.app.STOP_MONITORING"));
    }

    private void setUserStopped(boolean stopped) {
        getSharedPreferences("iryum", MODE_PRIVATE).edit()
                .putBoolean("monitoring_user_stopped", stopped).commit();
    }

    static boolean isConnectionReady() { return connected; }

    static boolean isReceiverDisconnected(Context context) {
        return context.getSharedPreferences("iryum", MODE_PRIVATE)
                .getBoolean("receiver_manually_disconnected", false);
    }

    static void routeChanged(Context context) { FieldNavigationService.update(context); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart and is treated as a non-user start.
        String action = intent == null ? null : intent.getAction();
        // Only stops the online chat's internet location; if monitoring was never initialized, the
        // service has nothing else to do and stops itself.
        if ("dev.tracker.app.STOP_INTERNET_LOCATION".equals(action)) {
            OnlineChat chat = OnlineChat.current();
            if (chat != null) chat.location.stop();
            if (!initialized) stopSelf();
            return START_NOT_STICKY;
        }
        boolean explicitStart = "dev.tracker.app.START_MONITORING".equals(action);
        // && binds tighter than ||, so an explicit start always counts as a user start, while an
        // auto start counts only if the receiver was not manually disconnected.
        boolean userStart = explicitStart || "dev.tracker.app.AUTO_START_MONITORING".equals(action)
                && !isReceiverDisconnected(this);
        if (explicitStart)
            getSharedPreferences("iryum", MODE_PRIVATE).edit()
                    .putBoolean("receiver_manually_disconnected", false).commit();
        // The service enters the foreground first so that a start request is always paired with a
        // foreground notification, even when it stops right away.
        if ("dev.tracker.app.STOP_MONITORING".equals(action)) {
            startAsForeground();
            requestStop("user_stop");
            return START_NOT_STICKY;
        }
        // During a stop, a user start is only recorded and requestStop's completion restarts
        // monitoring; other starts are ignored and are not sticky.
        if (stopping) {
            if (userStart) {
                restartRequested = true;
                setUserStopped(false);
            }
            return userStart ? START_STICKY : START_NOT_STICKY;
        }
        // A user-stopped service that is restarted without a user request briefly enters the
        // foreground without the location type and then leaves at once.
        if (isUserStopped(this) && !userStart) {
            startAsForeground(false);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (userStart) {
            setUserStopped(false);
            ReceiverClient.resume();
        }
        // Order matters: the foreground comes before any work, and initialization must create
        // client and database before polling ticks use them.
        startAsForeground();
        initializeMonitoring();
        connected = true;
        beginPolling();
        // While configuring, ticks only send heartbeats; phone location and the Wi-Fi lock are
        // released, and a firmware update also closes the session on the executor.
        if ("dev.tracker.app.BEGIN_CONFIGURING".equals(action)) {
            transitionTo(State.CONFIGURING);
            if (intent.getBooleanExtra("firmware_update", false))
                executeIfRunning(() -> closeSession("firmware_update"));
            stopPhoneLocation();
            releaseWifiLock();
        } else if ("dev.tracker.app.END_CONFIGURING".equals(action)) {
            transitionTo(State.OFFLINE);
            lastHeartbeatAttemptElapsedMs = 0;
        } else if ("dev.tracker.app.SEND_MESSAGE".equals(action)) {
            String kind = intent.getStringExtra("destination_kind");
            String destination = intent.getStringExtra("destination_id");
            String text = intent.getStringExtra("message_text");
            String chatRequestId = intent.getStringExtra("chat_request_id");
            String chatRequestOwner = intent.getStringExtra("chat_request_owner");
            String geodata = intent.getStringExtra("chat_geodata");
            if (kind != null && ((text != null && !text.trim().isEmpty()) || geodata != null)) {
                executeIfRunning(() -> {
                    // If the cloud account changed since the request was made, the send is
                    // rejected rather than stored under a different owner.
                    if (chatRequestOwner != null
                            && !chatRequestOwner.equals(new CloudAccount(this).user())) {
                        chatSendResult(chatRequestId, false, "account_changed");
                        return;
                    }
                    sendChatMessage(kind, destination, text == null ? "" : text.trim(),
                            chatRequestId, geodata);
                });
            }
        }
        return START_STICKY;
    }

    /**
     * Removing the app's task is handled as a persistent user stop.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        requestStop("task_removed");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Marks the user stop even on repeat calls, but only the first call tears down inputs. The
     * session is closed on the executor, after any queued tick, and the main thread then chooses
     * between restart and shutdown.
     */
    private void requestStop(String reason) {
        setUserStopped(true);
        restartRequested = false;
        if (stopping || destroyed) return;
        stopping = true;
        stopInputs();
        // A stop can arrive before initialization; closeSession then falls back to
        // database.closeActiveSession, which still needs a database.
        if (database == null) database = new TrackerDatabase(this);
        executor.execute(() -> {
            try {
                closeSession(reason);
            } catch (RuntimeException failure) {
                Log.e("Vzagone", "Session shutdown failed; points remain in SQLite", failure);
            } finally {
                // A start request that arrived while stopping restarts monitoring instead of ending the service.
                main.post(() -> {
                    if (destroyed) return;
                    // The restart path undoes the stop: stopInputs cancelled polling and
                    // unregistered the network callback, so beginPolling sets them up again, and
                    // the heartbeat timestamp 0 makes the first tick probe at once.
                    if (restartRequested) {
                        restartRequested = false;
                        stopping = false;
                        setUserStopped(false);
                        ReceiverClient.resume();
                        state = State.OFFLINE;
                        lastHeartbeatAttemptElapsedMs = 0;
                        initializeMonitoring();
                        startAsForeground();
                        connected = true;
                        beginPolling();
                    } else {
                        stopForeground(true);
                        stopSelf();
                    }
                });
            }
        });
    }

    /**
     * The flags are checked when queuing and again when the task runs, because a stop can begin in
     * between; tasks rejected after executor shutdown are dropped.
     */
    private void executeIfRunning(Runnable task) {
        if (stopping || destroyed) return;
        try {
            executor.execute(() -> {
                if (!stopping && !destroyed) task.run();
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Tears down every input and the shared static radio state. cancel(false) lets a tick that is
     * already running finish, and unregistering a callback that is not registered throws, which is
     * ignored.
     */
    private void stopInputs() {
        link.reset();
        PhoneLocationSource.clearReceiver();
        connected = false;
        ReceiverClient.stop();
        ReceiverWifiConnection.releaseForMonitoring();
        OnlineChat.stop();
        CloudSynchronizer.stop();
        appRadioPeers.clear();
        ownRadioApps = Collections.emptySet();
        ownIdentityOverflow = false;
        radioGeoSupported = false;
        ChatAvailability.current.disconnect();
        FirmwareUpdates.get(this).stop();
        if (polling != null) {
            polling.cancel(false);
            polling = null;
        }
        stopPhoneLocation();
        releaseWifiLock();
        releaseBleLock();
        if (connectivity != null && networkCallback != null) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
            networkCallback = null;
        }
        receiverNetwork = null;
    }

    /**
     * Flags are set before stopInputs so a running tick sees stopping. Removing main-thread
     * callbacks discards a pending restart or notification post. The session and database close is
     * queued as the last executor task, and shutdown still runs tasks already queued.
     */
    @Override
    public void onDestroy() {
        if (active == this) active = null;
        destroyed = true;
        stopping = true;
        stopInputs();
        main.removeCallbacksAndMessages(null);
        stopForeground(true);
        executor.execute(() -> {
            if (database != null) {
                try {
                    database.closeSession(sessionId, "service_destroyed");
                } finally {
                    database.close();
                }
            }
        });
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Each tick checks firmware, runs waypoint recovery at most once a minute, and then takes the
     * branch for the current state.
     */
    private void monitoringTick() {
        if (!stopping) FirmwareUpdates.get(this).check(false);
        if (stopping) return;
        long now = SystemClock.elapsedRealtime();
        // Example: with nextWaypointRecoveryElapsed at 0 and now at 5 000, recovery runs and the
        // next run is due at 65 000.
        if (now >= nextWaypointRecoveryElapsed) {
            nextWaypointRecoveryElapsed = now + 60_000L;
            MessageMapData.recover(this, database, System.currentTimeMillis());
        }
        // In CONFIGURING, heartbeats only keep the link status and the BLE lock up to date. The
        // state and session stay untouched, and a failure goes straight to checkConnectionLoss
        // because onApiFailure ignores this state.
        if (state == State.CONFIGURING) {
            if (now - lastHeartbeatAttemptElapsedMs >= HEARTBEAT_RETRY_MS) {
                lastHeartbeatAttemptElapsedMs = now;
                try {
                    ReceiverClient.Response response = client.heartbeat();
                    if (response.successful() && !stopping && !destroyed) {
                        JSONObject json = response.json();
                        receiverSeen(json.optString("receiver_id", receiverId));
                        PhoneLocationSource.receiverHeartbeat(json);
                        if (ReceiverClient.usesBle(this)) acquireBleLock();
                        else releaseBleLock();
                    } else {
                        checkConnectionLoss();
                    }
                } catch (Exception ignored) { checkConnectionLoss(); }
            }
            return;
        }
        // The profile is synced both before and after pollEvents; the second call runs only if the
        // poll left the state ACTIVE, since adoptReceiver may have switched receiver or boot.
        if (state == State.ACTIVE) {
            if (legacyApi) {
                pollLegacy();
            } else {
                if (now - lastHeartbeatAttemptElapsedMs >= HEARTBEAT_RETRY_MS) {
                    lastHeartbeatAttemptElapsedMs = now;
                    probeReceiver();
                }
                syncPhoneProfile();
                pollEvents();
                if (state == State.ACTIVE) {
                    syncPhoneProfile();
                    sendPendingStatus();
                }
            }
            // The proximity check runs only while ACTIVE and only if a notification could be
            // shown; a failure is logged so the tick still completes.
            try {
                if (state == State.ACTIVE && canNotifyProximity()) {
                    proximity.check(sessionId, proximityPhone);
                }
            } catch (RuntimeException failure) {
                Log.w("Vzagone", "Proximity check failed", failure);
            }
            return;
        }
        // OFFLINE and DEGRADED only probe every four seconds and check the one-minute timeout;
        // events are polled again once a probe succeeds and the state returns to ACTIVE.
        if (now - lastHeartbeatAttemptElapsedMs >= HEARTBEAT_RETRY_MS) {
            lastHeartbeatAttemptElapsedMs = now;
            probeReceiver();
        }
        if (lastApiSuccessElapsedMs > 0
                && now - lastApiSuccessElapsedMs >= OFFLINE_AFTER_MS) {
            enterOffline("api_timeout");
        }
    }

    /**
     * A successful heartbeat adopts the receiver identity, which may close the session, and
     * selects the API mode before chat state, success handling and receiver-state recording run.
     */
    private void probeReceiver() {
        try {
            ReceiverClient.Response heartbeat = client.heartbeat();
            if (heartbeat.successful()) {
                JSONObject json = heartbeat.json();
                adoptReceiver(json.optString("receiver_id", "BASE"), json.optString("boot_id", ""));
                // A missing api_version counts as 2, the modern API.
                legacyApi = json.optInt("api_version", 2) < 2;
                updateChatAvailability(json);
                onApiSuccess();
                PhoneLocationSource.receiverHeartbeat(json);
                if (!sessionId.isEmpty()) {
                    database.recordReceiverState(sessionId, receiverId, json, System.currentTimeMillis());
                    broadcastDataChanged();
                }
                return;
            }
            // Receivers without the heartbeat endpoint only expose the legacy location API.
            if (heartbeat.code == 404) {
                // A 204 from the legacy endpoint still means the receiver is reachable, only
                // without a location to store.
                ReceiverClient.Response old = client.legacyLocation();
                if (old.successful() || old.code == 204) {
                    receiverId = "legacy";
                    receiverBootId = "0";
                    legacyApi = true;
                    onApiSuccess();
                    if (!sessionId.isEmpty() && old.code != 204 && !old.body.isEmpty()) {
                        database.storeLegacyEvent(sessionId, old.json(), System.currentTimeMillis());
                        broadcastDataChanged();
                    }
                    return;
                }
            }
            // Any other response, including a failed legacy fallback, counts as one API failure.
            onApiFailure();
        } catch (Exception ignored) {
            onApiFailure();
        }
    }

    /**
     * Fetches an event batch, adopts the receiver identity, opens a session, picks which events
     * should notify, stores all of them, then sends the stored ids back as an acknowledgement. Any
     * exception counts as an API failure.
     */
    private void pollEvents() {
        try {
            ReceiverClient.Response response = client.events(32);
            // A 404 means the receiver lacks the events API, so the mode switches to legacy for
            // this and later ticks.
            if (response.code == 404) {
                legacyApi = true;
                pollLegacy();
                return;
            }
            if (!response.successful()) throw new IllegalStateException("HTTP " + response.code);
            JSONObject batch = response.json();
            adoptReceiver(batch.optString("receiver_id", receiverId),
                    batch.optString("receiver_boot_id", receiverBootId));
            if (batch.optJSONObject("chat") != null) updateChatAvailability(batch);
            ensureSession();
            // ensureSession leaves the id empty while stopping, so nothing is stored then.
            if (sessionId.isEmpty()) return;
            long phoneTime = System.currentTimeMillis();
            // -1 marks a batch without receiver uptime and is passed through to the time helpers.
            long receiverUptime = batch.optLong("receiver_uptime_ms", -1L);
            database.recordReceiverState(sessionId, receiverId, batch, phoneTime);
            if (batch.has("local_fix"))
                PhoneLocationSource.receiverHeartbeat(batch);
            JSONArray events = batch.optJSONArray("events");
            if (events == null) events = new JSONArray();
            List<JSONObject> notifications = new ArrayList<>();
            Set<String> seenArrivals = new HashSet<>();
            Set<String> seenChatMessages = new HashSet<>();
            // This loop only chooses notification candidates; every event in the batch is stored
            // below whatever it decides.
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                String id = event.optString("event_id", "");
                String eventType = event.optString("type", "");
                // A motion trigger is dropped from notifications if it comes from another receiver
                // boot, is not fresh enough, or is this receiver's own trigger while local motion
                // mode is reported off.
                if ("motion_trigger".equals(eventType)) {
                    if (!MotionEventPolicy.sameReceiverBoot(event, receiverBootId)) continue;
                    long eventPhoneTime = MotionEventPolicy.eventTime(phoneTime,
                            event.optLong("radio_unix_time"), receiverUptime,
                            event.optLong("received_uptime_ms", -1));
                    boolean ownTrigger = receiverId.equals(event.optString("source_id"));
                    if (!MotionEventPolicy.freshAlert(phoneTime, eventPhoneTime,
                            receiverUptime, event.optLong("received_uptime_ms", -1),
                            ownTrigger, event.optString("source_boot_id"), receiverBootId)) continue;
                    JSONObject motion = database.localMotionState(sessionId, receiverId);
                    if (ownTrigger && motion.has("motion_mode")
                            && !motion.optBoolean("motion_mode")) continue;
                }
                // Navigation-only statuses and status snapshots never notify, and a status is
                // skipped if it was already announced or repeats within this batch.
                ParticipantStatus status = ParticipantStatus.fromEvent(event);
                if (status != null) {
                    if (status.navigationOnly) continue;
                    if (event.optJSONObject("payload").optBoolean("status_snapshot")) continue;
                    // Each status is announced at most once per source.
                    String source = event.optString("source_id", "UNKNOWN");
                    if (database.hasStatusAnnouncement(source, status)
                            || !seenArrivals.add(source + ":" + status.id)) continue;
                }
                // Short-circuit order matters: the per-batch key (source, source boot, sequence)
                // is added only for candidates not already in chat, and hasReceivedEvent runs last
                // to catch events stored by an earlier poll.
                if (!id.isEmpty() && ("motion_trigger".equals(eventType)
                        || "chat_message".equals(eventType))
                        && !database.hasLogicalChat(event)
                        && seenChatMessages.add(event.optString("source_id") + ":"
                        + event.optString("source_boot_id") + ":"
                        + event.optLong("sequence")) && !database.hasReceivedEvent(receiverId, event))
                    notifications.add(event);
            }
            List<String> eventIds;
            // Storing and paging happen under the lock on RadioNavigationPeers.live, so readers
            // never see the live snapshot half updated; if paging fails, the snapshot is cleared
            // rather than left partial.
            synchronized (RadioNavigationPeers.live) {
                // The returned ids are exactly what gets acknowledged below.
                eventIds = database.storeEvents(sessionId, receiverId, events, phoneTime, receiverUptime);
                try {
                    RadioNavigationPeers.live.page(database.getReadableDatabase(), sessionId,
                            receiverId, receiverBootId, events, phoneTime, receiverUptime);
                } catch (RuntimeException failure) {
                    RadioNavigationPeers.live.clear();
                    Log.w("Vzagone", "Radio navigation snapshot unavailable", failure);
                }
            }
            ReceivedGeodata.apply(this, database);
            database.recordDeviceArrivals(receiverId, events,
                    batch.optLong("receiver_uptime_ms", -1L), System.currentTimeMillis());
            database.recordRadioSignals(sessionId, receiverId, receiverBootId, events,
                    batch.optLong("receiver_uptime_ms", -1L), System.currentTimeMillis());
            if (events.length() > 0 || batch.has("motion_mode")) broadcastDataChanged();
            // Notifications are decided after storing. A status event notifies only once storage
            // has recorded its announcement, and a motion trigger only if motionAlertIsLive still
            // holds at the batch's phone time.
            for (JSONObject notification : notifications) {
                ParticipantStatus status = ParticipantStatus.fromEvent(notification);
                if (status == null || database.hasStatusAnnouncement(
                        notification.optString("source_id"), status)) {
                    if (!"motion_trigger".equals(notification.optString("type"))
                            || database.motionAlertIsLive(notification, phoneTime))
                        notifyCriticalEvent(notification);
                }
            }
            // Every pending arrival is acknowledged, but a notification fires only if new-device
            // alerts are on and the arrival is under 120 s old; one created 100 s ago notifies,
            // one from 130 s ago is only acknowledged.
            for (Map.Entry<String, JSONObject> arrival : database.pendingArrivals().entrySet()) {
                if (database.notifyNewDevices() && System.currentTimeMillis()
                        - arrival.getValue().optLong("created_at_ms") < 120_000L)
                    notifyCriticalEvent(arrival.getValue());
                database.acknowledgeArrival(arrival.getKey());
            }
            // The acknowledgement is sent only after local storage; a failed acknowledgement
            // throws and counts as an API failure.
            if (!eventIds.isEmpty()) {
                JSONObject ack = new JSONObject();
                ack.put("event_ids", new JSONArray(eventIds));
                ReceiverClient.Response ackResponse = client.acknowledge(ack);
                if (!ackResponse.successful())
                    throw new IllegalStateException("ACK HTTP " + ackResponse.code);
            }
            onApiSuccess();
        } catch (Exception failure) {
            Log.w("Vzagone", "Receiver event polling failed", failure);
            onApiFailure();
        }
    }

    /**
     * Any change of receiver id or boot id with an open session closes that session first; the
     * next ensureSession opens one under the new identity.
     */
    private void adoptReceiver(String id, String bootId) {
        if (!sessionId.isEmpty()
                && (!receiverId.equals(id) || !receiverBootId.equals(bootId))) {
            closeSession("receiver_restarted");
        }
        receiverId = id;
        receiverBootId = bootId;
    }

    /**
     * A 204 means no new location yet but still counts as success; only non-204 responses with a
     * body are stored.
     */
    private void pollLegacy() {
        try {
            ReceiverClient.Response response = client.legacyLocation();
            if (!response.successful() && response.code != 204)
                throw new IllegalStateException("HTTP " + response.code);
            ensureSession();
            if (sessionId.isEmpty()) return;
            if (response.code != 204 && !response.body.isEmpty()) {
                database.storeLegacyEvent(sessionId, response.json(), System.currentTimeMillis());
                broadcastDataChanged();
            }
            onApiSuccess();
        } catch (Exception ignored) { onApiFailure(); }
    }

    /**
     * Ignored while stopping or configuring. Otherwise it resets failures, opens a session, enters
     * ACTIVE, holds the lock that matches the transport (BLE wake lock or Wi-Fi lock) and starts
     * phone location.
     */
    private void onApiSuccess() {
        if (stopping || state == State.CONFIGURING) return;
        receiverSeen(receiverId);
        consecutiveFailures = 0;
        lastApiSuccessElapsedMs = SystemClock.elapsedRealtime();
        ensureSession();
        transitionTo(State.ACTIVE);
        if (ReceiverClient.usesBle(this)) {
            releaseWifiLock();
            acquireBleLock();
        } else {
            releaseBleLock();
            acquireWifiLock();
        }
        startPhoneLocation();
    }

    /**
     * Every failure checks for link loss. The third failure in a row while ACTIVE degrades the
     * state (failures 1 and 2 leave it ACTIVE), and one minute without success goes offline.
     */
    private void onApiFailure() {
        if (stopping || state == State.CONFIGURING) return;
        checkConnectionLoss();
        consecutiveFailures += 1;
        if (consecutiveFailures >= 3 && state == State.ACTIVE) {
            transitionTo(State.DEGRADED);
        }
        long now = SystemClock.elapsedRealtime();
        if (lastApiSuccessElapsedMs > 0 && now - lastApiSuccessElapsedMs >= OFFLINE_AFTER_MS) {
            enterOffline("api_timeout");
        }
    }

    /**
     * Opens a session lazily with the current receiver identity; nothing happens while stopping or
     * when one is already open.
     */
    private void ensureSession() {
        if (stopping) return;
        if (sessionId == null || sessionId.isEmpty()) {
            sessionId = database.startSession(receiverId, receiverBootId);
        }
    }

    /**
     * Returns early when already OFFLINE with no session, so repeated timeouts do not repeat the
     * teardown.
     */
    private void enterOffline(String reason) {
        if (state == State.OFFLINE && (sessionId == null || sessionId.isEmpty())) return;
        closeSession(reason);
        transitionTo(State.OFFLINE);
        stopPhoneLocation();
        releaseWifiLock();
        releaseBleLock();
    }

    /**
     * Clears the shared radio, chat and location state before closing. Timeouts and receiver
     * restarts keep the link-loss tracking alive through sessionClosed, while other reasons reset
     * it. Before initialization the session id is unknown here, so the database closes whatever
     * session is active.
     */
    private void closeSession(String reason) {
        RadioNavigationPeers.live.clear();
        ChatAvailability.current.disconnect();
        PhoneLocationSource.clearReceiver();
        lastRecordedFix = 0;
        proximityPhone = null;
        if ("api_timeout".equals(reason) || "receiver_restarted".equals(reason)) {
            link.sessionClosed();
        } else {
            link.reset();
        }
        if (initialized) database.closeSession(sessionId, reason);
        else database.closeActiveSession(reason);
        sessionId = "";
        broadcastDataChanged();
    }

    /**
     * Leaving or staying out of ACTIVE always disconnects chat availability. Staying in the same
     * state only refreshes the notification, while a real change also resets profile tracking and
     * broadcasts the new state name to this package only.
     */
    private void transitionTo(State next) {
        if (next != State.ACTIVE) ChatAvailability.current.disconnect();
        if (state == next) {
            updateForegroundNotification();
            return;
        }
        state = next;
        if (next != State.ACTIVE) {
            syncedProfile = "";
            unsupportedProfileBoot = "";
            lastProfileAttemptElapsedMs = 0;
        }
        updateForegroundNotification();
        sendBroadcast(new Intent("dev.tracker.app.SERVICE_STATE").setPackage(getPackageName())
                .putExtra("state", next.name()));
    }

    /**
     * Refreshes own identities and geodata support, then sorts peers: a peer with a string reason
     * is unavailable; it is a voice route when phone_connected (or the legacy default for its
     * reason) holds; and it is another account's route only when phone_connected is explicitly
     * true for a foreign installation.
     */
    private void updateChatAvailability(JSONObject status) {
        ownRadioApps = AccountIdentities.current(this).all();
        ownIdentityOverflow = AccountIdentities.current(this).overflow;
        JSONObject chat = status.optJSONObject("chat");
        radioGeoSupported = chat != null && chat.optInt("app_transport_version") == 1
                && AppInstallation.id(this).equals(chat.optString("installation_id"));
        Map<String, String> unavailableDevices = new HashMap<>();
        Map<String, String> known = new HashMap<>();
        Set<String> voiceRoutes = new HashSet<>();
        Set<String> otherAccountRoutes = new HashSet<>();
        if (chat != null) {
            JSONArray peers = chat.optJSONArray("peers");
            if (peers != null) for (int i = 0; i < peers.length(); i++) {
                JSONObject peer = peers.optJSONObject(i);
                // A missing or non-string reason means the peer is available and adds no routes.
                if (peer != null && peer.opt("reason") instanceof String) {
                    unavailableDevices.put(peer.optString("device_id"), peer.optString("reason"));
                    if (peer.optBoolean("phone_connected", ChatAvailability.legacyPhoneConnected(peer.optString("reason"))))
                        voiceRoutes.add(peer.optString("device_id"));
                    if (Boolean.TRUE.equals(peer.opt("phone_connected"))
                            && !ownRadioApps.contains(peer.optString("installation_id")))
                        otherAccountRoutes.add(peer.optString("device_id"));
                }
                // Only peers with app transport version 1 and an installation id accepted by
                // OnlineChatProtocol become app peers, and each is also remembered in the database
                // with its display name.
                if (peer != null && peer.optInt("app_transport_version") == 1
                        && OnlineChatProtocol.installation(peer.optString("installation_id"))) {
                    String installation = peer.optString("installation_id");
                    String device = peer.optString("device_id");
                    known.put(installation, device);
                    database.rememberAppPeer(installation, device,
                            peer.optString("display_name", device));
                }
            }
        }
        // putAll followed by retainAll updates the shared map in place, so lookups see each key
        // mapped to an old or new device instead of an empty map.
        appRadioPeers.putAll(known);
        appRadioPeers.keySet().retainAll(known.keySet());
        // Chat counts as supported only with version 1; a missing chat block reports old firmware,
        // and waypoint bindings are passed only when geodata is supported.
        ChatAvailability.current.update(receiverId, chat != null && chat.optInt("version") == 1,
                chat == null ? "receiver_firmware_old" : chat.optString("reason", "radio_unavailable"),
                chat != null && chat.optBoolean("receiver_enabled"), unavailableDevices,
                voiceRoutes, otherAccountRoutes,
                radioGeoSupported ? ChatMessageWaypoints.bindings(chat.optJSONArray("peers"))
                        : Collections.emptyMap(), SystemClock.elapsedRealtime());
    }

    /**
     * Runs gate checks first, each rejecting with a reason broadcast. It then stores the message
     * as submitting and writes a durable payload before the network call, so a retry can tell what
     * was attempted and through which receiver.
     */
    private void sendChatMessage(String kind, String destinationId, String text,
                                 String clientMessageId, String geodata) {
        String ownerUser = new CloudAccount(this).user();
        AccountIdentities identities = AccountIdentities.current(this);
        if (("app".equals(kind) && identities.owns(destinationId))
                || ("device".equals(kind) && identities.owns(database.deviceApp(destinationId)))) {
            chatSendResult(clientMessageId, false, "own_account");
            return;
        }
        // Broadcasts are still allowed when the account has more identities than the profile can
        // carry.
        if (!"broadcast".equals(kind) && identities.overflow) {
            chatSendResult(clientMessageId, false, "own_identity_limit");
            return;
        }
        if (geodata != null && !radioGeoSupported) {
            chatSendResult(clientMessageId, false, "receiver_firmware_old");
            return;
        }
        if (geodata != null && !"app".equals(kind) && !"broadcast".equals(kind)) {
            chatSendResult(clientMessageId, false, "invalid_app_message_or_geodata");
            return;
        }
        String platformGate = "app".equals(kind)
                ? appRadioReason(destinationId)
                : ChatAvailability.current.reason(kind, destinationId, SystemClock.elapsedRealtime());
        if (!platformGate.isEmpty()) {
            chatSendResult(clientMessageId, false, platformGate);
            return;
        }
        JSONObject existing;
        // Without a client request id a random id is used, but the result broadcast still carries
        // the null request id.
        String messageId = clientMessageId == null ? UUID.randomUUID().toString() : clientMessageId;
        existing = database.outgoingAttempt(messageId);
        // A message already queued or further along is reported as accepted without sending it
        // again, so repeated requests with the same id do not duplicate it.
        if (Arrays.asList("queued", "sent", "delivered", "read")
                .contains(existing.optString("status"))) {
            chatSendResult(clientMessageId, true, "");
            return;
        }
        // An unconfirmed attempt routed through another receiver must not be resent blindly.
        if (("unknown".equals(existing.optString("status"))
                || "submitting".equals(existing.optString("status")))
                && !existing.optString("routing_receiver_id", receiverId).equals(receiverId)) {
            // Reported as unknown rather than retried, leaving the stored attempt as it is.
            chatSendResult(clientMessageId, false, "send_result_unknown");
            return;
        }
        String reason = "send_failed";
        boolean success = false;
        String displayMessage = text;
        // A geodata-only message shows the geodata name or a fixed default name; invalid geodata
        // JSON is rejected before any row is written.
        if (geodata != null && text.isEmpty()) {
            try {
                displayMessage = new JSONObject(geodata).optString("name",
                        "\u0413\u0435\u043e\u0434\u0430\u043d\u043d\u044b\u0435");
            } catch (JSONException invalid) {
                chatSendResult(clientMessageId, false, "invalid_app_message_or_geodata");
                return;
            }
        }
        // The row is inserted and marked submitting, and a broadcast lets the UI show it as
        // pending before the network call.
        database.insertOutgoingMessage(kind, destinationId, text, messageId, ownerUser,
                displayMessage);
        database.updateOutgoingMessage(messageId, "submitting", null);
        broadcastDataChanged();
        try {
            JSONObject body = new JSONObject();
            body.put("client_message_id", messageId);
            body.put("destination_kind", kind);
            body.put("destination_id", destinationId == null ? "" : destinationId);
            // A retry keeps the unix_time of the earlier attempt, in seconds.
            body.put("unix_time", existing.optLong("unix_time", System.currentTimeMillis() / 1000L));
            body.put("text", text);
            // App messages reuse the transport device of an earlier attempt, otherwise the current
            // peer mapping, which may be absent.
            if ("app".equals(kind)) body.put("transport_device_id",
                    existing.optString("transport_device_id", appRadioPeers.get(destinationId)));
            // Geodata goes only to app or broadcast destinations, which was checked before any row
            // was written.
            if (geodata != null) {
                // For geodata the text field is replaced, and the stored row's payload and text
                // are rewritten to show the geodata.
                body.remove("text");
                body.put("geodata", new JSONObject(geodata));
                ContentValues payload = new ContentValues();
                payload.put("payload_json", new JSONObject().put("geo", body.getJSONObject("geodata")).toString());
                payload.put("text", body.getJSONObject("geodata").optString("name",
                        "\u0413\u0435\u043e\u0434\u0430\u043d\u043d\u044b\u0435"));
                database.getWritableDatabase().update("chat_messages", payload,
                        "client_message_id=?", new String[]{messageId});
            }
            // The durable copy adds the routing receiver (checked on retry) and, for app messages,
            // both installation ids, and it is stored before the request goes out.
            JSONObject durablePayload = new JSONObject(body.toString())
                    .put("routing_receiver_id", receiverId);
            if ("app".equals(kind)) durablePayload.put("source_installation_id",
                    AppInstallation.id(this)).put("destination_installation_id", destinationId);
            if (body.has("geodata")) durablePayload.put("geo", body.getJSONObject("geodata"));
            ContentValues pending = new ContentValues();
            pending.put("payload_json", durablePayload.toString());
            database.getWritableDatabase().update("chat_messages", pending,
                    "client_message_id=?", new String[]{messageId});
            ReceiverClient.Response response = client.sendMessage(body);
            // A 202 or any success is accepted, with the reply status defaulting to queued.
            if (response.code == 202 || response.successful()) {
                JSONObject json = response.json();
                database.acceptRadioSend(messageId,
                        json.optString("status", "queued"), json.optString("message_id", null),
                        ownerUser);
                success = true;
                SharedPreferences drafts =
                        getSharedPreferences("chat_drafts", MODE_PRIVATE);
                String key = kind + ":" + (destinationId == null ? "" : destinationId);
                // The draft is removed only if it still equals the sent text, so anything typed
                // since is kept.
                if (text.equals(drafts.getString(key, "").trim())) drafts.edit().remove(key).apply();
            } else {
                // A 5xx leaves the outcome unknown; other errors use the reply's error field, then
                // its message field, then send_failed.
                if (response.code >= 500) {
                    reason = "send_result_unknown";
                } else {
                    reason = response.json().optString("error",
                            response.json().optString("message", "send_failed"));
                }
            }
        } catch (Exception err) {
            Log.w("Vzagone", "Chat submission failed; draft kept", err);
            ChatAvailability.current.disconnect();
            reason = "send_result_unknown";
        }
        // An unknown outcome is stored as unknown, so a retry through another receiver is refused;
        // any other failure is stored as error.
        if (!success) {
            database.updateOutgoingMessage(messageId,
                    "send_result_unknown".equals(reason) ? "unknown" : "error", null);
        }
        chatSendResult(clientMessageId, success, reason);
        broadcastDataChanged();
    }

    private void chatSendResult(String requestId, boolean accepted, String reason) {
        sendBroadcast(new Intent("dev.tracker.app.CHAT_SEND_RESULT").setPackage(getPackageName())
                .putExtra("chat_request_id", requestId)
                .putExtra("accepted", accepted).putExtra("reason", reason));
    }

    /**
     * Uploads the phone profile at most once every 3 s, and only until the receiver confirms the
     * current signature; a 404 or 405 marks the current boot as not supporting profiles.
     */
    private void syncPhoneProfile() {
        long now = SystemClock.elapsedRealtime();
        String boot = receiverId + ":" + receiverBootId;
        if (legacyApi || receiverId.isEmpty() || boot.equals(unsupportedProfileBoot)) return;
        try {
            JSONObject profile = database.phoneProfile(receiverId);
            profile.put("installation_id", AppInstallation.id(this));
            AccountIdentities identities = AccountIdentities.current(this);
            JSONArray ownIds = identities.profileIds(AppInstallation.id(this));
            profile.put("own_installation_ids", ownIds);
            if (!identities.participant.isEmpty())
                profile.put("account_participant_id", identities.participant);
            if (identities.overflow) profile.put("greeting_text", "");
            // The signature covers receiver boot, client session generation, profile revision, own
            // ids, participant and overflow, so a change to any of them forces a new upload.
            String signature = boot + ":" + ReceiverClient.sessionGeneration() + ":" + profile.getString("profile_revision") + ":"
                    + ownIds + ":" + identities.participant + ":" + identities.overflow;
            if (signature.equals(syncedProfile)
                    || now - lastProfileAttemptElapsedMs < 3_000L) return;
            lastProfileAttemptElapsedMs = now;
            ReceiverClient.Response response = client.request("PUT", "/api/phone-profile", profile, 3_000);
            if (response.code == 404 || response.code == 405) {
                unsupportedProfileBoot = boot;
                return;
            }
            if (!response.successful()) return;
            JSONObject reply = response.json();
            // The profile counts as synced only when the reply echoes this receiver, its boot and
            // the sent revision; otherwise it is sent again after the throttle.
            if (receiverId.equals(reply.optString("device_id"))
                    && receiverBootId.equals(reply.optString("boot_id"))
                    && profile.getString("profile_revision").equals(
                    reply.optString("profile_revision"))) {
                syncedProfile = signature;
            }
        } catch (Exception failure) {
            Log.w("Vzagone", "Phone profile sync deferred", failure);
        }
    }

    /**
     * Sends at most one pending status every 5 s; a failed send leaves it queued for a later tick.
     */
    private void sendPendingStatus() {
        long now = SystemClock.elapsedRealtime();
        if (legacyApi || receiverId.isEmpty() || now - lastStatusAttemptElapsedMs < 5_000L) return;
        lastStatusAttemptElapsedMs = now;
        try {
            JSONObject body = database.pendingStatus(receiverId);
            if (body == null) return;
            ReceiverClient.Response response = client.sendMessage(body);
            if (response.successful()) {
                JSONObject json = response.json();
                database.statusSubmitted(body.getString("client_message_id"),
                        json.optString("status", "queued"), json.optString("message_id", null));
            }
            broadcastDataChanged();
        } catch (Exception failure) {
            Log.w("Vzagone", "Status remains queued", failure);
        }
    }

    private void configureLocation() {
        phoneLocationSource = new PhoneLocationSource(this, this::storePhoneLocation,
                0f);
    }

    /**
     * Phone location runs only while ACTIVE and not stopping.
     */
    private void startPhoneLocation() {
        if (stopping) return;
        if (state == State.ACTIVE) {
            phoneLocationSource.start();
        }
    }

    private void stopPhoneLocation() {
        if (phoneLocationSource != null) {
            phoneLocationSource.stop();
        }
    }

    /**
     * The copy is always kept for proximity checks, but it is recorded only in ACTIVE with an open
     * session and a strictly newer time; missing altitude, speed or bearing are stored as 0.
     */
    private void storePhoneLocation(Location fix) {
        if (stopping) return;
        Location copy = new Location(fix);
        proximityPhone = copy;
        if (state != State.ACTIVE || sessionId == null || sessionId.isEmpty()) return;
        if (copy.getTime() <= lastRecordedFix) return;
        lastRecordedFix = copy.getTime();
        database.storePhoneLocation(sessionId, copy.getLatitude(), copy.getLongitude(),
                copy.hasAltitude() ? copy.getAltitude() : 0,
                copy.hasSpeed() ? copy.getSpeed() : 0,
                copy.hasBearing() ? copy.getBearing() : 0,
                copy.getTime());
        broadcastDataChanged();
    }

    /**
     * Watches Wi-Fi networks only, and the callbacks do their work on the executor. Over BLE they
     * do nothing; with a retained receiver network, other networks are ignored, and a new or lost
     * receiver network triggers an immediate probe.
     */
    private void registerNetworkCallback() {
        if (networkCallback != null) return;
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                executeIfRunning(() -> {
                    if (ReceiverClient.usesBle(MonitoringService.this)) return;
                    Network retained = ReceiverWifiConnection.retainedNetwork();
                    if (retained != null && !retained.equals(network)) return;
                    receiverNetwork = network;
                    lastHeartbeatAttemptElapsedMs = 0;
                });
            }
            @Override
            public void onLost(Network network) {
                executeIfRunning(() -> {
                    if (ReceiverClient.usesBle(MonitoringService.this)) return;
                    Network retained = ReceiverWifiConnection.retainedNetwork();
                    // Losing an unrelated network while one is retained points receiverNetwork
                    // back at the retained one.
                    if (retained != null && !retained.equals(network)) {
                        receiverNetwork = retained;
                        return;
                    }
                    if (network.equals(receiverNetwork)) {
                        receiverNetwork = null;
                        ChatAvailability.current.disconnect();
                        lastHeartbeatAttemptElapsedMs = 0;
                    }
                });
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        connectivity.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Synchronized with the other lock methods. The lock is not reference counted, so repeated
     * acquires need only one release, and a denied acquire is logged while monitoring goes on.
     */
    private synchronized void acquireWifiLock() {
        if (stopping || ReceiverClient.usesBle(this)) return;
        if (wifiLock == null) {
            WifiManager manager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (manager == null) return;
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Vzagone:monitoring");
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
            try {
                wifiLock.acquire();
            } catch (SecurityException failure) {
                Log.w("Vzagone", "Wi-Fi lock unavailable; monitoring continues",
                        failure);
            }
        }
    }

    private synchronized void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    /**
     * Each call restarts the 90 s timeout, so with heartbeats every four seconds the lock stays
     * held and lapses 90 s after the last successful call that renewed it.
     */
    private synchronized void acquireBleLock() {
        if (stopping) return;
        if (bleLock == null) {
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            if (manager == null) return;
            bleLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Vzagone:ble-monitoring");
            bleLock.setReferenceCounted(false);
        }
        bleLock.acquire(90_000L);
    }

    private synchronized void releaseBleLock() {
        if (bleLock != null && bleLock.isHeld()) bleLock.release();
    }

    /**
     * Channels exist only from API 26; creating one again with the same id updates its name, which
     * languageChanged relies on.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                MONITORING_CHANNEL, AppLanguage.tr(R.string.ui_monitoring),
                NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(
                EVENTS_CHANNEL, AppLanguage.tr(R.string.ui_events),
                NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(
                PROXIMITY_CHANNEL, AppLanguage.tr(R.string.ui_proximity),
                NotificationManager.IMPORTANCE_HIGH));
    }

    private void startAsForeground() { startAsForeground(true); }

    /**
     * From API 29, the location type is added only when requested and location permission is
     * granted; the connected-device type is always declared.
     */
    private void startAsForeground(boolean locationService) {
        Notification notification = monitoringNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean location = locationService && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
            startForeground(MONITORING_NOTIFICATION_ID, notification,
                    location ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                            : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(MONITORING_NOTIFICATION_ID, notification);
        }
    }

    /**
     * The text follows the state, and OFFLINE falls through to the waiting text; tapping opens
     * MainActivity.
     */
    private Notification monitoringNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String stateText = state == State.ACTIVE ? AppLanguage.tr(R.string.ui_receiver_connected)
                : state == State.CONFIGURING ? AppLanguage.tr(R.string.ui_configuring_device)
                : state == State.DEGRADED ? AppLanguage.tr(R.string.ui_connection_unstable)
                : AppLanguage.tr(R.string.ui_waiting_for_receiver_2);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, MONITORING_CHANNEL)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(AppLanguage.tr(R.string.ui_vzagone))
                .setContentText(stateText)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Posting under the foreground id updates the ongoing notification in place; skipped while
     * stopping.
     */
    private void updateForegroundNotification() {
        if (stopping || destroyed) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(MONITORING_NOTIFICATION_ID, monitoringNotification());
    }

    /**
     * Hops to the main thread. Non-chat events show at once, while chat messages go through
     * VisibleChat with a 450 ms main-thread scheduler and the show action.
     */
    private void notifyCriticalEvent(JSONObject event) {
        if (stopping || destroyed) return;
        main.post(() -> {
            Runnable show = () -> showCriticalNotification(event);
            if (!"chat_message".equals(event.optString("type"))) {
                show.run();
                return;
            }
            VisibleChat.current.postUnlessDrawn(new CloudAccount(this).user(),
                    ChatMessageReads.radioKey(event), delayed -> main.postDelayed(delayed, 450L), show);
        });
    }

    /**
     * A recovery reported by link posts the recovery notification, which opens device settings.
     */
    private void receiverSeen(String id) {
        if (link.seen(id, SystemClock.elapsedRealtime())) {
            main.post(() -> showLinkNotification(RECEIVER_RECOVERY,
                    AppLanguage.tr(R.string.ui_sensor_connection_restored),
                    AppLanguage.tr(R.string.ui_sensor_s_reconnected),
                    id, new Intent(this, DeviceSettingsActivity.class)));
        }
    }

    /**
     * Suppressed while stopping, after a manual disconnect or user stop, or without notification
     * permission on API 33+. The tag's hash is the request code, so loss and recovery taps stay
     * distinct.
     */
    private void showLinkNotification(String tag, String title, String pattern, String id, Intent intent) {
        if (stopping || destroyed || isReceiverDisconnected(this) || isUserStopped(this)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        SenderPresentation sender = SenderPresentation.resolve(
                this, database, id, "", "");
        String body = String.format(AppLanguage.locale(), pattern, sender.name);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, EVENTS_CHANNEL) : new Notification.Builder(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_vzagone_device_24).setContentTitle(title)
                .setColor(sender.color).setContentText(body)
                .setContentIntent(PendingIntent.getActivity(this, tag.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Loss and recovery notifications replace each other.
        if (RECEIVER_RECOVERY.equals(tag)) manager.cancel(RECEIVER_LOSS, 1);
        // Both use notification id 1 under their own tag.
        if (RECEIVER_LOSS.equals(tag)) manager.cancel(RECEIVER_RECOVERY, 1);
        NotificationJournal.post(this, manager, tag, 1, notification);
        voice.onPosted(NotificationVoice.Type.CONNECTION, notification);
    }

    /**
     * link.lost yields an id only when a loss should be announced; proximity and receiver location
     * are cleared, and the notification opens the receiver picker.
     */
    private void checkConnectionLoss() {
        String id = link.lost(SystemClock.elapsedRealtime());
        if (id == null) return;
        proximityPhone = null;
        PhoneLocationSource.clearReceiver();
        main.post(() -> showLinkNotification(RECEIVER_LOSS,
                AppLanguage.tr(R.string.ui_sensor_connection_lost),
                AppLanguage.tr(R.string.ui_sensor_s_is_not_responding_check_power_and_connection),
                id, new Intent(this, ReceiverPickerActivity.class)));
    }

    /**
     * Filters before building: stopping, a chat already on screen, missing permission, peer
     * changes from another session or with new-device alerts off, hidden devices, the account's
     * own messages, and app chats open in online chat.
     */
    private void showCriticalNotification(JSONObject event) {
        if (stopping || destroyed || NotificationRoutes.isVisibleChat(event)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        String type = event.optString("type", "");
        // The fallback source is a fixed literal used when the event has no source_id.
        String sourceId = event.optString("source_id", "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e");
        boolean peerChange = PeerContactWatch.isChange(type);
        // An event without a session field counts as belonging to the current session.
        if (peerChange && (!sessionId.equals(event.optString("session", sessionId)) || !database.notifyNewDevices()))
            return;
        if (("motion_trigger".equals(type) || peerChange)
                && !deviceAlertsVisible(this, database, sourceId)) return;
        JSONObject message = event.optJSONObject("payload");
        if (message != null && AccountIdentities.current(this).owns(
                message.optString("source_installation_id", message.optString("installation_id"))))
            return;
        boolean appChat = message != null && "app"
                .equals(message.optString("destination_kind"));
        String sourceInstallation = appChat ? message.optString("source_installation_id") : "";
        if (appChat && OnlineChat.isVisible(sourceInstallation)) return;
        SenderPresentation sender = SenderPresentation.forEvent(this, database, event);
        String title = criticalTitle(event, sender);
        String body = criticalText(event, sender);
        Intent intent = appChat
                ? new Intent(this, ChatActivity.class)
                .setAction("radio-app:" + sourceInstallation).putExtra("open_chat_kind", "app")
                .putExtra("open_chat_id", sourceInstallation).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                : null;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, EVENTS_CHANNEL) : new Notification.Builder(this);
        // Peer changes use a motion-sensor or navigation icon by device type, motion triggers an
        // alert icon, and everything else a message icon.
        Notification notification = builder
                .setSmallIcon(peerChange ? "motion_sensor".equals(event.optString("device_type"))
                        ? R.drawable.ic_motion_sensor_24 : R.drawable.ic_navigation_24
                        : "motion_trigger".equals(type)
                        ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_email)
                .setColor(sender.color).setContentTitle(title).setContentText(body)
                .setContentIntent(appChat
                        ? PendingIntent.getActivity(this, sourceInstallation.hashCode(),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        : NotificationRoutes.contentIntent(this, event))
                .setAutoCancel(true).setOnlyAlertOnce(true).build();
        // The id is the hash of event_id, or of the body when missing, so a repeated event
        // replaces its notification.
        NotificationJournal.post(this, getSystemService(NotificationManager.class), null,
                event.optString("event_id", body).hashCode(), notification);
        // Chat messages are read aloud with the status text (or the cleared-status text) for
        // status events, peer changes use their phrase, and motion triggers use the PIR voice
        // type.
        if ("chat_message".equals(type)) {
            ParticipantStatus status = ParticipantStatus.fromEvent(event);
            String phraseBody = status == null ? body
                    : (status.text.isEmpty() ? AppLanguage.tr(R.string.ui_status_cleared) : status.text);
            voice.onMessagePosted(notification, sender.name, phraseBody, ChatMessageReads.radioKey(event));
        } else if (peerChange) {
            voice.peerContact(body, notification);
        } else {
            voice.onPosted(NotificationVoice.Type.PIR, notification);
        }
    }

    static String criticalTitle(JSONObject event, SenderPresentation sender) {
        String type = event.optString("type");
        if ("motion_trigger".equals(type))
            return AppLanguage.tr(R.string.ui_motion_sensor_2);
        return sender.name;
    }

    /**
     * Precedence: peer change phrase, motion trigger, participant status, then payload text or
     * geodata name, falling back to the new-message text.
     */
    static String criticalText(JSONObject event, SenderPresentation sender) {
        String type = event.optString("type");
        if (PeerContactWatch.isChange(type))
            return PeerContactWatch.phrase(type, event.optString("device_type"), sender.name);
        if ("motion_trigger".equals(type))
            return AppLanguage.tr(R.string.ui_sensor_triggered) + sender.name;
        ParticipantStatus status = ParticipantStatus.fromEvent(event);
        if (status != null) return ParticipantStatus.announcement(sender.name, status.text);
        JSONObject message = event.optJSONObject("payload");
        if (message == null) return AppLanguage.tr(R.string.ui_new_message);
        JSONObject geodata = message.optJSONObject("geodata");
        return geodata == null ? message.optString("text", AppLanguage.tr(R.string.ui_new_message))
                : geodata.optString("name", AppLanguage.tr(R.string.ui_geodata));
    }

    static boolean deviceAlertsVisible(Context context, TrackerDatabase database, String deviceId) {
        // A device hidden in the database suppresses alerts; otherwise the per-track preference decides.
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "select visible from devices where device_id=?", new String[]{deviceId})) {
            // Only a stored visible value of 0 hides the device; without a row the per-track
            // preference decides, defaulting to visible.
            if (cursor.moveToFirst() && cursor.getInt(0) == 0) return false;
        }
        return context.getSharedPreferences("iryum", MODE_PRIVATE)
                .getBoolean("track_visible_" + deviceId, true);
    }

    /**
     * Limited to this package, so only the app's own receivers get the refresh signal.
     */
    private void broadcastDataChanged() {
        sendBroadcast(new Intent("dev.tracker.app.DATA_CHANGED")
                .setPackage(getPackageName()));
    }

    /**
     * The custom-scheme data URI makes each source's pending intent distinct despite request code
     * 0, and the tag separates near from beyond-range alerts, so each source keeps at most one of
     * each under id 301.
     */
    private void notifyDistance(String sourceId, String senderName, boolean nearby,
                                double latitude, double longitude, float distance,
                                boolean interruption) {
        if (stopping || destroyed) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class)
                .setData(new Uri.Builder().scheme("vzagone")
                        .authority("proximity")
                        .appendPath(sourceId).build())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("focus_device_id", sourceId)
                .putExtra("focus_lat", latitude)
                .putExtra("focus_lon", longitude);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, PROXIMITY_CHANNEL)
                : new Notification.Builder(this);
        SenderPresentation sender = SenderPresentation.resolve(
                this, database, sourceId, "", senderName);
        Notification notification = builder
                .setSmallIcon(nearby ? R.drawable.ic_motion_sensor_24
                        : R.drawable.ic_navigation_24)
                .setContentTitle(AppLanguage.tr(interruption ? R.string.ui_device_beyond_range
                        : nearby ? R.string.ui_sensor_nearby : R.string.ui_tracker_nearby))
                .setColor(sender.color)
                .setContentText(String.format(AppLanguage.locale(),
                        AppLanguage.tr(R.string.ui_s_0f_m_away), sender.name, distance))
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationJournal.post(this, getSystemService(NotificationManager.class),
                (interruption ? "range:" : "proximity:") + sourceId, 301,
                notification);
        voice.onPosted(interruption ? NotificationVoice.Type.FAR : NotificationVoice.Type.NEAR,
                notification);
    }

    /**
     * Lets the tick skip proximity work when nothing could be shown: no permission, notifications
     * disabled, or the proximity channel set to no importance; a missing channel still counts as
     * allowed.
     */
    private boolean canNotifyProximity() {
        if (stopping) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = manager.getNotificationChannel(PROXIMITY_CHANNEL);
        return channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
