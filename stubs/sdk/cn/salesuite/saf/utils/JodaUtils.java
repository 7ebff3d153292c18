// Stand-in for the SAF framework's JodaUtils (no registry serves SAF). Own code written from the
// app's callers: the current year as text, and a date moved by whole years.
package cn.salesuite.saf.utils;

import java.util.Calendar;
import java.util.Date;

public class JodaUtils {

    public static String getCurrentYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    public static Date addYear(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }
}
