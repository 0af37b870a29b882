/*
 * Posts app notifications and keeps a thirty-day SQLite journal of each one's title, text and,
 * when a fresh position exists, its coordinates. post() collects the data on the caller's thread
 * and queues the write on a single worker thread. list, listBefore, clear and exportCsv run their
 * work on that same worker through sync(), so the Store, the lazily opened database and the
 * `scheduled` flag are only touched there. Each read first purges expired rows, and a persisted
 * daily JobScheduler job, Maintenance, purges as well and cancels itself once the table is empty.
 * Registered listeners run on the worker after any change.
 */
package dev.tracker.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Last-30-days on-device store of notifications posted through {@link #post}, with the position
 * at post time when a fresh fix is available.
 */
public final class NotificationJournal {

    private static final String TAG = "NotificationJournal";
    /**
     * Used both to find an already pending expiry job in schedule() and to cancel it in cancel().
     */
    private static final int JOB_ID = 5130753;

    /**
     * Rows with posted_ms at or before now minus this span are purged: with now at 3,000,000,000
     * ms the cutoff is 408,000,000 ms.
     */
    static final long RETENTION_MS = TimeUnit.DAYS.toMillis(30);

    /** One captured notification. {@link #latitude}/{@link #longitude} are null when no fresh fix. */
    public static final class Entry {
        public final long id;
        public final long postedAtMs;
        public final String title;
        public final String body;
        public final Double latitude;
        public final Double longitude;

        /**
         * Column positions follow the projection built in Store.rows(): id, posted_ms, title,
         * body, lat, lon.
         */
        Entry(Cursor cursor) {
            id = cursor.getLong(0);
            postedAtMs = cursor.getLong(1);
            title = cursor.getString(2);
            body = cursor.getString(3);
            // The isNull checks keep a missing position as null instead of reading it as a number.
            latitude = cursor.isNull(4) ? null : cursor.getDouble(4);
            longitude = cursor.isNull(5) ? null : cursor.getDouble(5);
        }
    }

    /**
     * A copy-on-write set lets the worker iterate in changed() while other threads add or remove
     * listeners; adding the same listener twice keeps one copy.
     */
    private static final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * Created lazily by open(), which only runs on the worker.
     */
    private static Store store;
    /**
     * True once the expiry job is known to be pending; it starts false in each process, so the
     * first read re-checks JobScheduler.
     */
    private static boolean scheduled;
    // Single worker thread that serializes every capture/read/clear of the journal.
    private static volatile Thread worker;
    /**
     * The factory records its thread so sync() can tell when it is already on the worker and run
     * inline rather than wait on a task queued behind itself.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "notification-journal");
        worker = thread;
        return thread;
    });

    private NotificationJournal() {
    }

    /**
     * Posts the notification, then journals it unless notifications are disabled for the app or
     * its channel or channel group is blocked. The text and position are taken on the caller's
     * thread; storage happens on the journal worker, so the caller never waits on SQLite.
     */
    public static void post(
            Context context, NotificationManager notifications, String tag, int id, Notification notification) {
        // Posting comes before every check, so journaling problems never hold back the
        // notification; an exception thrown by notify itself still reaches the caller.
        notifications.notify(tag, id, notification);
        // notificationId holds the wall-clock post time and becomes the row's posted_ms; the row
        // id itself comes from AUTOINCREMENT.
        long notificationId = System.currentTimeMillis();
        // Elapsed realtime is the clock Fix.fresh() compares against, unaffected by wall-clock
        // changes.
        long arrivedAtElapsed = SystemClock.elapsedRealtime();
        Context app = context.getApplicationContext();
        try {
            if (!NotificationManagerCompat.from(app).areNotificationsEnabled()) {
                return;
            }
            // Channels exist only from Android O; below that, only the app-wide switch decides. A
            // missing channel also skips journaling.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.app.NotificationChannel channel = notifications.getNotificationChannel(
                        notification.getChannelId());
                if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return;
                }
                // A blocked channel group suppresses the notifications of its channels too.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                        && channel.getGroup() != null) {
                    android.app.NotificationChannelGroup group = notifications
                            .getNotificationChannelGroup(channel.getGroup());
                    if (group != null && group.isBlocked()) {
                        return;
                    }
                }
            }
            // Big text is preferred over the short text; absent extras become empty strings, which
            // the NOT NULL columns accept.
            String title = extra(notification, Notification.EXTRA_TITLE);
            String body = extra(notification, Notification.EXTRA_BIG_TEXT);
            if (body.isEmpty()) {
                body = extra(notification, Notification.EXTRA_TEXT);
            }
            Fix fix = positionAt(app, arrivedAtElapsed);
            // An effectively final copy is needed because body is reassigned above and the lambda
            // must capture it.
            final String postedBody = body;
            io.execute(() -> {
                try {
                    // The second timestamp is taken when the task actually runs, so append() can
                    // drop an entry that waited in the queue past retention.
                    open(app).append(
                            notificationId, title, postedBody, fix, System.currentTimeMillis());
                    // If append throws, neither the expiry job nor the listeners are touched.
                    schedule(app);
                    changed();
                } catch (RuntimeException error) {
                    Log.w(TAG, "Cannot write notification journal", error);
                }
            });
        } catch (RuntimeException error) {
            Log.w(TAG, "Cannot capture posted notification", error);
        }
    }

    private static String extra(Notification notification, String key) {
        // A notification without extras yields an empty string rather than failing.
        CharSequence value = notification.extras == null ? null : notification.extras.getCharSequence(key);
        return value == null ? "" : value.toString();
    }

    /** Position for the journal at {@code elapsedAtMs}, or null when unavailable or on failure. */
    private static Fix positionAt(Context context, long elapsedAtMs) {
        try {
            // Any runtime failure here becomes null, so the notification is still journaled, just
            // without a position.
            return PhoneLocationSource.journalPosition(context, elapsedAtMs);
        } catch (RuntimeException error) {
            return null;
        }
    }

    /** Listeners run on the journal worker whenever the journal changes. */
    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Called only from code running on the worker; one failing listener is logged and the rest
     * still run.
     */
    private static void changed() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException error) {
                Log.w(TAG, "Journal listener failed", error);
            }
        }
    }

    /**
     * Runs operation on the worker and blocks for its result. A RuntimeException or Error from the
     * operation is rethrown as is, other causes are wrapped in IllegalStateException, and an
     * interrupted wait restores the interrupt flag while the queued task may still run later.
     */
    private static <T> T sync(Callable<T> operation) {
        FutureTask<T> task = new FutureTask<>(operation);
        if (Thread.currentThread() == worker) {
            task.run();
        } else {
            io.execute(task);
        }
        try {
            return task.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Offset paging from the newest entry; listBefore() avoids rescanning skipped rows.
     */
    public static List<Entry> list(Context context, int limit, int offset) {
        return page(context, limit, offset, null, 0);
    }

    /**
     * Entries strictly older than the {@code (beforeMs, beforeId)} cursor, newest first: seek keyset
     * paging. The cursor is the last row of the previous page.
     */
    public static List<Entry> listBefore(Context context, int limit, long beforeMs, long beforeId) {
        return page(context, limit, 0, beforeMs, beforeId);
    }

    private static List<Entry> page(
            Context context, int limit, int offset, Long beforeMs, long beforeId) {
        // Bounds are checked on the caller's thread before anything is queued; a limit of zero
        // yields an empty page.
        if (limit < 0 || offset < 0) {
            throw new IllegalArgumentException("Negative page bounds");
        }
        return sync(() -> {
            Store store = readable(context);
            List<Entry> page = new ArrayList<>();
            // query() takes only a limit clause, which carries the offset in its "offset,n" form.
            try (Cursor cursor = store.rows(beforeMs, beforeId, offset + "," + limit)) {
                while (cursor.moveToNext()) {
                    page.add(new Entry(cursor));
                }
            }
            return page;
        });
    }

    /**
     * Destructively removes the whole journal and cancels the expiry job. Returns the number of
     * deleted rows.
     */
    public static int clear(Context context) {
        // Expired rows are purged first so they count toward notifying listeners, but only rows
        // removed by store.clear() are returned: with 3 expired and 5 live rows the result is 5.
        // The job is cancelled even when the table was already empty.
        return sync(() -> {
            Store store = open(context);
            int expired = store.purge(System.currentTimeMillis());
            int deleted = store.clear();
            cancel(context);
            if (expired > 0 || deleted > 0) {
                changed();
            }
            return deleted;
        });
    }

    /** Streams every entry, newest first, to {@code output} (caller closes) as one CSV document. */
    public static void exportCsv(Context context, OutputStream output) throws IOException {
        // The IOException is returned as a value because sync() would wrap a checked exception in
        // IllegalStateException; returning it lets the original be rethrown.
        IOException failure = sync(() -> {
            try {
                readable(context).export(output);
                return null;
            } catch (IOException error) {
                return error;
            }
        });
        if (failure != null) {
            throw failure;
        }
    }

    private static Store open(Context context) {
        // Not synchronized; every call happens on the worker.
        if (store == null) {
            store = new Store(context.getApplicationContext(), "notification-journal.db");
        }
        return store;
    }

    private static Store readable(Context context) {
        Store database = open(context);
        // Each read purges first, so callers never see rows past retention.
        int purged = database.purge(System.currentTimeMillis());
        // Re-arm expiry when rows exist but no job is known to be scheduled.
        if (!scheduled && database.nonempty()) {
            schedule(context);
        }
        if (purged > 0) {
            changed();
        }
        return database;
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not safe to share between threads; the
     * pattern prints milliseconds and a literal Z.
     */
    static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** One RFC 4180 row, with spreadsheet formula neutralization. */
    static String csvRow(
            SimpleDateFormat utc, long postedAtMs, String title, String body, Double latitude,
            Double longitude) {
        // Columns: raw milliseconds, the UTC text, quoted title and body, then unquoted
        // coordinates that are empty when null; rows end in CRLF as RFC 4180 requires.
        return postedAtMs + "," + utc.format(new Date(postedAtMs)) + "," + csvText(title) + ","
                + csvText(body) + "," + (latitude == null ? "" : latitude) + ","
                + (longitude == null ? "" : longitude) + "\r\n";
    }

    /**
     * Quotes a CSV field. An apostrophe prefix neutralizes text that, after any leading whitespace,
     * begins with a formula character (including full-width forms), and text that begins with a
     * tab or line break.
     */
    static String csvText(String value) {
        // Skips control characters, Unicode spaces and the byte order mark, so "  =SUM(A1)"
        // reaches '=' at offset 2 and is written as "'  =SUM(A1)".
        int offset = 0;
        while (offset < value.length()
                && (value.charAt(offset) <= ' '
                        || Character.isSpaceChar(value.charAt(offset))
                        || value.charAt(offset) == '\uFEFF')) {
            offset++;
        }
        boolean formula = offset < value.length()
                && "=+-@＝＋－＠".indexOf(value.charAt(offset)) >= 0;
        // Checks the raw first character, so "\tabc" gets the apostrophe even though it holds no
        // formula character; an empty value becomes "".
        boolean controlLead = !value.isEmpty() && "\t\r\n".indexOf(value.charAt(0)) >= 0;
        // Embedded quotes are doubled, so a"b is written as "a""b".
        return '"' + ((formula || controlLead) ? "'" : "") + value.replace("\"", "\"\"") + '"';
    }

    /** Arms the persisted daily expiry job unless it is already pending. */
    private static void schedule(Context context) {
        // The flag spares a JobScheduler query on every write once the job is known.
        if (scheduled) {
            return;
        }
        try {
            JobScheduler jobs = context.getSystemService(JobScheduler.class);
            // An existing pending job is kept, because scheduling the same ID again would replace
            // it and restart its period.
            for (JobInfo job : jobs.getAllPendingJobs()) {
                if (job.getId() == JOB_ID) {
                    scheduled = true;
                    return;
                }
            }
            // Only a successful schedule sets the flag; a failure leaves it false, so the next
            // write or read tries again.
            scheduled = jobs.schedule(new JobInfo.Builder(
                    JOB_ID, new ComponentName(context, Maintenance.class))
                    .setPersisted(true)
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .build()) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException error) {
            Log.w(TAG, "Cannot schedule journal expiry", error);
        }
    }

    private static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
        // Clearing the flag lets the next write arm the job again.
        scheduled = false;
    }

    /** Purges expired rows daily and cancels itself once the journal is empty. */
    public static final class Maintenance extends JobService {

        @Override
        public boolean onStartJob(JobParameters parameters) {
            // The purge runs on the journal worker so it is serialized with the other operations;
            // returning true tells the system the work continues until jobFinished.
            io.execute(() -> {
                boolean reschedule = false;
                try {
                    Store database = open(this);
                    if (database.purge(System.currentTimeMillis()) > 0) {
                        changed();
                    }
                    if (!database.nonempty()) {
                        cancel(this);
                    }
                } catch (RuntimeException error) {
                    // Retry the job after a failed purge.
                    reschedule = true;
                    Log.w(TAG, "Cannot purge notification journal", error);
                } finally {
                    // jobFinished is called in every case; reschedule is true only after a
                    // failure, which asks the system to retry.
                    jobFinished(parameters, reschedule);
                }
            });
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters parameters) {
            // Returning false asks the system not to retry this stopped run; a purge already
            // queued on the worker still runs.
            return false;
        }
    }

    /**
     * A position with the elapsed-realtime millisecond it was taken at.
     */
    static final class Fix {
        final double lat;
        final double lon;
        final long elapsed;

        Fix(double lat, double lon, long elapsed) {
            this.lat = lat;
            this.lon = lon;
            this.elapsed = elapsed;
        }

        boolean fresh(long elapsedAtMs) {
            // Fresh means taken no later than the moment and under 15 seconds before it, with
            // finite, in-range coordinates. A fix at 100,000 is fresh at 114,999 but not at
            // 115,000.
            return elapsed > 0 && elapsed <= elapsedAtMs
                    && elapsedAtMs - elapsed < 15_000L
                    && Double.isFinite(lat) && Math.abs(lat) <= 90.0
                    && Double.isFinite(lon) && Math.abs(lon) <= 180.0;
        }

        static Fix effective(long elapsedAtMs, Fix primary, Fix fallback) {
            // The primary fix wins whenever it is fresh; the fallback is used only when it is
            // fresh too, otherwise the result is null.
            if (primary != null && primary.fresh(elapsedAtMs)) {
                return primary;
            }
            return fallback != null && fallback.fresh(elapsedAtMs) ? fallback : null;
        }
    }

    static final class Store extends SQLiteOpenHelper {
        /**
         * The index follows the NEWEST order, serving paging as well as the posted_ms range used
         * by purge.
         */
        static final String INDEX = "CREATE INDEX entry_time ON entry(posted_ms DESC,id DESC)";
        static final String SCHEMA =
                "CREATE TABLE entry (id INTEGER PRIMARY KEY AUTOINCREMENT, posted_ms INTEGER NOT NULL,"
                        + " title TEXT NOT NULL, body TEXT NOT NULL, lat REAL, lon REAL,"
                        + " CHECK ((lat IS NULL) = (lon IS NULL)))";
        static final String NEWEST = "posted_ms DESC,id DESC";
        static final String EXPIRED = "posted_ms<=?";
        // Strictly-older-than-cursor seek for keyset paging; see listBefore().
        static final String BEFORE = "posted_ms<=? AND (posted_ms<? OR id<?)";

        Store(Context context, String name) {
            // Schema version 1 with the default cursor factory.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(SCHEMA);
            database.execSQL(INDEX);
        }

        @Override
        public void onConfigure(SQLiteDatabase database) {
            super.onConfigure(database);
            // Overwrite deleted content instead of leaving it in free pages.
            try (Cursor cursor = database.rawQuery("PRAGMA secure_delete=ON", null)) {
                cursor.moveToFirst();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Future schema versions must migrate explicitly instead of silently discarding rows.
            throw new IllegalStateException("Unknown journal schema: " + oldVersion + " -> " + newVersion);
        }

        int purge(long nowMs) {
            // Returns the number of deleted rows; the cutoff is computed as in RETENTION_MS.
            return getWritableDatabase().delete(
                    "entry", EXPIRED, new String[]{Long.toString(nowMs - RETENTION_MS)});
        }

        int clear() {
            return getWritableDatabase().delete("entry", null, null);
        }

        void append(long postedAtMs, String title, String body, Fix fix, long nowMs) {
            SQLiteDatabase database = getWritableDatabase();
            // Purge and insert share one transaction, so an insertOrThrow failure also rolls back
            // the purge.
            database.beginTransaction();
            try {
                purge(nowMs);
                // The strict comparison matches purge(): a row posted exactly at the cutoff would
                // be deleted at once.
                if (postedAtMs > nowMs - RETENTION_MS) { // an entry queued past retention is born expired
                    ContentValues row = new ContentValues();
                    row.put("posted_ms", postedAtMs);
                    row.put("title", title);
                    row.put("body", body);
                    if (fix != null) {
                        row.put("lat", fix.lat);
                        row.put("lon", fix.lon);
                    }
                    database.insertOrThrow("entry", null, row);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        boolean nonempty() {
            // Reads at most one row, so the cost does not grow with the table.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM entry LIMIT 1", null)) {
                return cursor.moveToFirst();
            }
        }

        Cursor rows(Long beforePostedMs, long beforeId, String limit) {
            // Without a cursor every row matches, and a null limit returns all rows, as export()
            // needs.
            String filter = beforePostedMs == null ? null : BEFORE;
            String[] args = beforePostedMs == null
                    ? null
                    : new String[]{
                            beforePostedMs.toString(), beforePostedMs.toString(), Long.toString(beforeId)};
            return getReadableDatabase().query(
                    "entry", new String[]{"id", "posted_ms", "title", "body", "lat", "lon"},
                    filter, args, null, null, NEWEST, limit);
        }

        /** Streams the whole journal as one RFC 4180 document; text values are emitted as data. */
        void export(OutputStream output) throws IOException {
            // The writer is flushed but not closed, so the caller's stream stays open.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
            SimpleDateFormat utc = NotificationJournal.utcFormat();
            // The header lists the six columns in the order csvRow() writes them.
            writer.write("posted_at_unix_ms,posted_at_utc,title,body,latitude,longitude\r\n");
            try (Cursor cursor = rows(null, 0, null)) {
                while (cursor.moveToNext()) {
                    Entry entry = new Entry(cursor);
                    writer.write(csvRow(
                            utc, entry.postedAtMs, entry.title, entry.body,
                            entry.latitude, entry.longitude));
                }
            }
            writer.flush();
        }
    }
}
