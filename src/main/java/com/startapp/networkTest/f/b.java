package com.startapp.networkTest.f;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.startapp.networkTest.c_2;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;
import com.startapp.networkTest.utils.c;

import java.util.TimeZone;

/**
 * Keeps a synced clock from either a GPS fix (a, b_3, c_3) or an NTP result (ntpSynced,
 * ntpSyncedAt, ntpTime). Each is
 * anchored to elapsedRealtime, so changing the device wall clock does not move it.
 */
public class b {
    public boolean a = false;
    public long b_3 = -1;
    public long c_3 = -1;
    private long lastFailedSyncAt;
    private long ntpSyncedAt = -1;
    private com.startapp.networkTest.f.a sntpClient = new com.startapp.networkTest.f.a();
    private long ntpTime = -1;
    private boolean ntpSynced = false;
    private boolean syncRunning = false;

    public b() {
        // Starts a first NTP sync right away when syncing is enabled.
        if (c_2.a.b.NTP_SYNC_ENABLED) {
            new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static TimeInfo a() {
        TimeInfo timeInfo = new TimeInfo();
        long timestamp;
        b instance = c_2.b();
        // True once either source has ever succeeded, even if its anchor is older than 8 hours.
        timeInfo.IsSynced = instance.ntpSynced || instance.a;
        // The GPS anchor wins only if it is newer than the NTP anchor. ntpSyncedAt starts at -1, so any GPS
        // fix beats an NTP sync that never ran.
        if (instance.a && instance.b_3 > instance.ntpSyncedAt) {
            // Example: c_3 = 1,000,000, b_3 = 5,000 and elapsedRealtime now 8,000 give a timestamp
            // of 1,003,000.
            timestamp = instance.c_3 + (SystemClock.elapsedRealtime() - instance.b_3);
            timeInfo.DeviceDriftMillis = System.currentTimeMillis() - timestamp;
            timeInfo.MillisSinceLastSync = timestamp - instance.c_3;
            timeInfo.TimeSource = TimeSources.GPS;
            // NTP result older than 8 hours: try to resync
            if (SystemClock.elapsedRealtime() - instance.ntpSyncedAt > 28800000) {
                instance.requestSync();
            }
        } else if (instance.ntpSynced) {
            if (SystemClock.elapsedRealtime() - instance.ntpSyncedAt > 28800000) {
                instance.requestSync();
            }
            // ntpSyncedAt and ntpTime are read under the lock that a resync holds while it sets both.
            synchronized (instance) {
                timestamp = instance.ntpTime + (SystemClock.elapsedRealtime() - instance.ntpSyncedAt);
                timeInfo.DeviceDriftMillis = System.currentTimeMillis() - timestamp;
                timeInfo.MillisSinceLastSync = timestamp - instance.ntpTime;
            }
            timeInfo.TimeSource = TimeSources.NTP;
        } else {
            // With no synced source, a sync is requested and the device clock is used.
            // DeviceDriftMillis and MillisSinceLastSync keep their TimeInfo defaults.
            instance.requestSync();
            timestamp = System.currentTimeMillis();
            timeInfo.TimeSource = TimeSources.Device;
        }

        timeInfo.TimestampTableau = c.a(timestamp, true);
        timeInfo.TimestampDateTime = c.a(timestamp, false);
        // Offset in hours: for example, 19,800,000 ms gives 5.5.
        timeInfo.TimestampOffset = TimeZone.getDefault().getOffset(timestamp) / 1000.0f / 60.0f / 60.0f;
        timeInfo.TimestampMillis = timestamp;

        com.startapp.networkTest.utils.a.a df = c.a(timestamp);
        timeInfo.year = df.a;
        timeInfo.month = df.b;
        timeInfo.day = df.c;
        timeInfo.hour = df.d;
        timeInfo.minute = df.e;
        timeInfo.second = df.f;
        timeInfo.millisecond = df.g;

        return timeInfo;
    }

    public static long b() {
        b instance = c_2.b();
        long currentTimeMillis;
        if (instance.a && instance.b_3 > instance.ntpSyncedAt) {
            if (SystemClock.elapsedRealtime() - instance.ntpSyncedAt > 28800000) {
                instance.requestSync();
            }
            currentTimeMillis = instance.c_3 + (SystemClock.elapsedRealtime() - instance.b_3);
        } else if (instance.ntpSynced) {
            if (SystemClock.elapsedRealtime() - instance.ntpSyncedAt > 28800000) {
                instance.requestSync();
            }
            // Same value as the NTP branch of a(): ntpTime plus the time elapsed since ntpSyncedAt.
            synchronized (instance) {
                currentTimeMillis = (instance.ntpTime + SystemClock.elapsedRealtime()) - instance.ntpSyncedAt;
            }
        } else {
            instance.requestSync();
            currentTimeMillis = System.currentTimeMillis();
        }
        return currentTimeMillis;
    }

    // starts an NTP sync unless one is running or the last failed attempt was under 30 s ago
    private void requestSync() {
        if (c_2.a.b.NTP_SYNC_ENABLED && !syncRunning && SystemClock.elapsedRealtime() - lastFailedSyncAt > 30000) {
            new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final class SyncTask extends AsyncTask<Void, Void, Void> {
        private SyncTask() {
        }

        @Override
        public final void onPreExecute() {
            // syncRunning marks a sync in flight so requestSync() starts no second one. onPostExecute clears it even
            // after a failure, because exceptions are swallowed.
            syncRunning = true;
        }

        @Override
        public final Void doInBackground(Void... voidArr) {
            try {
                if (sntpClient.a("0.de.pool.ntp.org")) {
                    long time = sntpClient.a;
                    // accept only plausible NTP times
                    if (time > 1458564533202L && time < 3468524400000L) {
                        synchronized (b.this) {
                            ntpSyncedAt = SystemClock.elapsedRealtime();
                            ntpTime = time;
                        }
                        ntpSynced = true;
                    }
                } else {
                    // Only a failed query sets lastFailedSyncAt. A time outside the accepted range
                    // sets neither it nor ntpSynced, so the next requestSync() call may retry at once.
                    lastFailedSyncAt = SystemClock.elapsedRealtime();
                }
            } catch (Exception exception) {
            }
            return null;
        }

        @Override
        public final void onPostExecute(Void voidR) {
            syncRunning = false;
        }
    }
}
