package kd.fi.ar.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 应收日期工具
 */
public class DateUtils extends kd.fi.arapcommon.util.DateUtils {

    /**
     * The same time of day, days later (earlier when negative).
     */
    public static Date getNextDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }
}
