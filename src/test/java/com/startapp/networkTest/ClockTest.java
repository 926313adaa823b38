/*
 * Exercises the shared clock from c_2.b() across three tests run in name order, each starting from
 * the state the previous one left. The first expects device time with no sync. The second binds
 * UDP port 123 on localhost, answers the NTP request that arrives there with a time one hour
 * ahead, and expects an NTP reading. The third writes three of the clock's fields directly and
 * expects a GPS reading. A finished sync is detected through the completed task count of
 * AsyncTask's pool.
 */
package com.startapp.networkTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;
import com.startapp.networkTest.f.b;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One shared clock (c_2.b()) for the run: device time first, then an NTP sync, then a GPS fix. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClockTest {
    private static final long HOUR = 3_600_000L;
    /**
     * A rise in this pool's completed task count past a saved value is what settle() takes as a
     * finished sync.
     */
    private static final ThreadPoolExecutor POOL = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

    @Test
    public void a_deviceTimeWithoutGpsOrNtp() throws Exception {
        // The count is saved before c_2.b(), so any sync the new clock starts is waited for.
        long syncs = POOL.getCompletedTaskCount();
        c_2.b();
        settle(syncs);
        long before = System.currentTimeMillis();
        TimeInfo time = b.a();
        long after = System.currentTimeMillis();
        assertEquals(TimeSources.Device, time.TimeSource);
        assertFalse(time.IsSynced);
        // With no sync, the reading must be device time, bracketed by before and after.
        assertTrue(time.TimestampMillis >= before && time.TimestampMillis <= after);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.TimestampMillis);
        assertEquals(calendar.get(Calendar.YEAR), time.year);
        // The reading's month is Calendar's 0-based month plus one; for example, March is 2 in
        // Calendar and 3 here.
        assertEquals(calendar.get(Calendar.MONTH) + 1, time.month);
        assertEquals(calendar.get(Calendar.DAY_OF_MONTH), time.day);
        assertEquals(calendar.get(Calendar.HOUR_OF_DAY), time.hour);
        assertEquals(calendar.get(Calendar.MILLISECOND), time.millisecond);
        // Builds the expected Tableau text from the reading's own parts. The ISO form must start
        // with that text, with T in the middle and three-digit millis added, leaving the zone
        // suffix unchecked.
        String tableau = String.format("%04d-%02d-%02d %02d:%02d:%02d", time.year, time.month, time.day,
                time.hour, time.minute, time.second);
        assertEquals(tableau, time.TimestampTableau);
        assertTrue(time.TimestampDateTime.startsWith(tableau.replace(' ', 'T') + String.format(".%03d", time.millisecond)));
        // Nothing has synced, so b.b() is expected to give device time.
        long device = b.b();
        assertTrue(device >= after && device <= System.currentTimeMillis());
    }

    @Test
    public void b_ntpAnswerAnHourAhead() throws Exception {
        // The socket is bound before the looper jump, so the clock's request finds a listener; the
        // timeout keeps receive from blocking the run forever.
        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            // Advancing fake time 31 seconds is expected to make the clock send its NTP request.
            // The count is saved afterwards, so settle waits for that attempt.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            long syncs = POOL.getCompletedTaskCount();
            // Until the answer is handled, the source is still Device.
            assertEquals(TimeSources.Device, b.a().TimeSource);
            answer(server);
            settle(syncs);
            TimeInfo time = b.a();
            assertEquals(TimeSources.NTP, time.TimeSource);
            assertTrue(time.IsSynced);
            // Drift is device time minus synced time, so about minus one hour, within two seconds.
            assertEquals(-HOUR, time.DeviceDriftMillis, 2000);
            assertEquals(System.currentTimeMillis() + HOUR, time.TimestampMillis, 2000);
            assertEquals(time.TimestampMillis, b.b(), 1000);
        }
    }

    /**
     * Builds the reply in the request's own buffer. It echoes the client's transmit stamp as
     * originate and puts the shifted time in receive and transmit, so the client computes an
     * offset of about one hour.
     */
    private static void answer(DatagramSocket server) throws Exception {
        DatagramPacket request = new DatagramPacket(new byte[48], 48);
        server.receive(request);
        ByteBuffer answer = ByteBuffer.wrap(request.getData());
        long originate = answer.getLong(40);
        long now = System.currentTimeMillis() + HOUR;
        // Packs the time as the client's read() expects: seconds since 1900 in the high 32 bits
        // and the millis fraction scaled to 2^32 in the low 32; for example, 500 ms becomes
        // 0x80000000.
        long ntp = ((now / 1000 + 2208988800L) << 32) | ((now % 1000) * 0x100000000L / 1000);
        // The first byte has 4 in its low three bits, which passes the client's mode check.
        answer.put(0, (byte) 0x1C).put(1, (byte) 1).putLong(24, originate).putLong(32, ntp).putLong(40, ntp);
        // The reply goes back to the request's source address, the clock's own socket.
        server.send(new DatagramPacket(answer.array(), 48, request.getSocketAddress()));
    }

    /** Waits for the sync started after {@code syncs} ones, then runs what it posted to the main thread. */
    private static void settle(long syncs) throws InterruptedException {
        // Polls every 10 ms, for up to ten seconds, until a task beyond the saved count completes;
        // on timeout the test's asserts report the failure.
        for (long end = System.currentTimeMillis() + 10_000; POOL.getCompletedTaskCount() <= syncs
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Runs what the finished sync posted to the main looper, so the clock is updated before it
        // is read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void c_gpsFixNewerThanTheNtpSync() {
        // Moving fake time forward makes the earlier NTP sync older than the values written next.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        b clock = c_2.b();
        // Sets c_3 to 1,000,000,000,000, b_3 to the current elapsed realtime and a to true.
        clock.c_3 = 1_000_000_000_000L;
        clock.b_3 = SystemClock.elapsedRealtime();
        clock.a = true;
        // Five seconds of fake time later, the reading is expected to be c_3 plus the elapsed gap:
        // 1,000,000,000,000 + 5,000 = 1,000,000,005,000, with 5000 ms since the last sync.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TimeInfo time = b.a();
        assertEquals(TimeSources.GPS, time.TimeSource);
        assertEquals(1_000_000_005_000L, time.TimestampMillis);
        assertEquals(5000, time.MillisSinceLastSync);
    }
}
