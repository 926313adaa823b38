/*
 * Asks a host for the time with one 48-byte SNTP packet and, on a valid answer, stores the
 * server's current time in the field a. The request carries the device time as its transmit
 * timestamp, which the server echoes back. That echo and the reply's receive and transmit stamps
 * give the clock offset. read and write convert between Unix millis and NTP's big-endian
 * seconds-plus-fraction form.
 */
package com.startapp.networkTest.f;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * An SNTP client: one request to UDP port 123 of a host.
 */
public class a {
    // Seconds from 1900-01-01 (NTP's epoch) to 1970-01-01.
    private static final long EPOCH_OFFSET = 2208988800L;

    /** The server's time at the answer, in millis, offset-corrected. */
    public long a;

    public boolean a(String host) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // A lost reply makes receive throw after five seconds, and the catch turns that into
            // false.
            socket.setSoTimeout(5000);
            socket.connect(InetAddress.getByName(host), 123);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // version 3, client mode
            long requestTime = System.currentTimeMillis();
            // Elapsed realtime times the round trip, so a wall-clock change during the request
            // doesn't skew it.
            long requestTicks = SystemClock.elapsedRealtime();
            write(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length));
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            socket.receive(answer);
            long responseTime = requestTime + SystemClock.elapsedRealtime() - requestTicks;
            if (answer.getLength() < 48 || (buffer[0] & 7) != 4) {
                return false;
            }
            long originate = read(buffer, 24), receive = read(buffer, 32), transmit = read(buffer, 40);
            // The offset is the mean of the two one-way differences. For example, a request at
            // 1000 to a server one hour ahead, with a 40 ms round trip, gives receive and transmit
            // of 3,601,020 and an offset of 3,600,000, so a is 3,601,040.
            a = responseTime + ((receive - originate) + (transmit - responseTime)) / 2;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static long read(byte[] buffer, int offset) {
        long seconds = 0, fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xFF);
        }
        // The fraction counts 1/2^32 seconds, so 0x80000000 gives 500 ms.
        return (seconds - EPOCH_OFFSET) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static void write(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + EPOCH_OFFSET, fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
