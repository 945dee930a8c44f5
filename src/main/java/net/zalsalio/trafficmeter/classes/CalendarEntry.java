/*
 * Holds one calendar day split into day of month, zero-based month, year and day of week, all read
 * in the default time zone from a millisecond timestamp or a Calendar. toString and toCalendar
 * rebuild midnight of that day from the three date fields alone, so dow plays no part in them.
 */
package net.zalsalio.trafficmeter.classes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarEntry {
    public int day;
    public int month;
    public int year;
    /**
     * Day of week as Calendar.DAY_OF_WEEK gives it, from 1 for Sunday to 7 for Saturday.
     */
    public int dow;

    public CalendarEntry(long timestamp) {
        setTime(timestamp);
    }

    public CalendarEntry(Calendar start) {
        setTime(start.getTimeInMillis());
    }

    private void setTime(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        this.day = c.get(Calendar.DAY_OF_MONTH);
        this.month = c.get(Calendar.MONTH);
        this.year = c.get(Calendar.YEAR);
        dow = c.get(Calendar.DAY_OF_WEEK);
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("E d MMM yyyy", Locale.getDefault());

    @Override
    public String toString() {
        Calendar c = Calendar.getInstance();
        // clear drops the current time of day, so the formatted text depends only on the stored
        // fields.
        c.clear();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        return sdf.format(c.getTime());
    }

    public Calendar toCalendar() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c;
    }
}
