package com.startapp.networkTest.utils.a;

/**
 * A time split into year, month (1-12), day, hour, minute, second and millisecond.
 */
public class a {
    /**
     * Filled by c.a(long) in this order: a year, b month, c day, d hour, e minute, f second, g
     * millisecond.
     */
    public int a, b, c, d, e, f, g;
}
