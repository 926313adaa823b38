/*
 * Formats a millisecond instant as text and splits it into calendar fields, both in the device's
 * default time zone.
 */
package com.startapp.networkTest.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting in the device's time zone.
 */
public class c {

    /** A Tableau-style "yyyy-MM-dd HH:mm:ss" when tableau is true, else an ISO-8601 date-time. */
    public static String a(long millis, boolean tableau) {
        // Locale.US keeps ASCII digits, and XXX writes the zone offset; for example, millis 0 in
        // UTC reads 1970-01-01T00:00:00.000Z.
        String pattern = tableau ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static com.startapp.networkTest.utils.a.a a(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        com.startapp.networkTest.utils.a.a fields = new com.startapp.networkTest.utils.a.a();
        fields.a = calendar.get(Calendar.YEAR);
        // Calendar months run 0-11, so January's 0 becomes 1.
        fields.b = calendar.get(Calendar.MONTH) + 1;
        fields.c = calendar.get(Calendar.DAY_OF_MONTH);
        fields.d = calendar.get(Calendar.HOUR_OF_DAY);
        fields.e = calendar.get(Calendar.MINUTE);
        fields.f = calendar.get(Calendar.SECOND);
        fields.g = calendar.get(Calendar.MILLISECOND);
        return fields;
    }
}
