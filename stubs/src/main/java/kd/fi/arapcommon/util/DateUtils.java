/*
 * Stand-in for the shared AR/AP module's date utilities.
 */
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The start of that day when start is true, else its last millisecond. */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(date));
        if (!start) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MILLISECOND, -1);
        }
        return cal.getTime();
    }

    /** The date with its time of day cut off. */
    public static Date truncateDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
