package unnamed;

import android.content.Context;

import com.tuya.smart.home.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The home header's clock and greeting by time of day.
 */
public final class GreetingUtils {

    public static String getTimeText() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    /** Morning from 5:00, afternoon from 12:00, evening from 18:00. */
    public static String getGreetText(Context c, Calendar cal) {
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour >= 5 && hour < 12) {
            return c.getString(R.string.cloudmore_good_morning);
        }
        return c.getString(hour >= 12 && hour < 18 ? R.string.cloudmore_good_afternoon : R.string.cloudmore_good_evening);
    }

    /** Day from 6:00 to 18:00. */
    public static boolean isDaytime(Context c) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 6 && hour < 18;
    }
}
