package com.startapp.networkTest;

/**
 * Holds the configuration and the one shared synced clock.
 */
public final class c_2 {

    private static com.startapp.networkTest.f.b clock;

    /** The configuration; {@code c_2.a.b} is the one in force. */
    public static final class a {
        public static final a b = new a();
        public boolean NTP_SYNC_ENABLED = true;
    }

    /**
     * Created on first use; synchronized so concurrent first calls still share one clock.
     */
    public static synchronized com.startapp.networkTest.f.b b() {
        if (clock == null) {
            clock = new com.startapp.networkTest.f.b();
        }
        return clock;
    }
}
