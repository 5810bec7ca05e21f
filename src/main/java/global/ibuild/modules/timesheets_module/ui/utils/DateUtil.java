/*
 * Formats dates into localized strings by filling app string templates with weekday, month and day
 * parts. Each part comes from a new SimpleDateFormat built with AppConfig.locale(). Output
 * therefore follows the locale that method returns at call time, and no formatter is shared
 * between calls.
 */
package global.ibuild.modules.timesheets_module.ui.utils;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {


    public String getDateToday(Context context) {
        return getDateToday(context, new Date());
    }

    /**
     * Fills today_dow_month_day with the abbreviated weekday, the full month name and a two-digit
     * day, e.g. "05" for the 5th. The one-argument overload passes the current time.
     */
    public String getDateToday(Context context, Date today) {
        return context.getString(R.string.today_dow_month_day, getTodayDayOfWeek(today), new SimpleDateFormat("MMMM", AppConfig.locale()).format(today), new SimpleDateFormat("dd", AppConfig.locale()).format(today));
    }

    public String getCurrentDate(Context context) {
        return getCurrentDate(context, new Date(), false);
    }

    /**
     * shortMonth switches the month pattern from MMMM to MMM, e.g. "March" becomes "Mar". This
     * method fills dow_month_day, not the today template.
     */
    public String getCurrentDate(Context context, Date date, boolean shortMonth) {
        return context.getString(
                R.string.dow_month_day,
                getTodayDayOfWeek(date),
                shortMonth ? new SimpleDateFormat("MMM", AppConfig.locale()).format(date) : new SimpleDateFormat("MMMM", AppConfig.locale()).format(date),
                new SimpleDateFormat("dd", AppConfig.locale()).format(date)
        );
    }

    private String getTodayDayOfWeek(Date today) {
        return new SimpleDateFormat("EEE", AppConfig.locale()).format(today);
    }

    /**
     * Fills the same template as getDateToday, but puts the four-digit year in the first slot,
     * where the other methods put the weekday.
     */
    public String getTimeSheetDate(Context context, Date datetoconvert){
        return context.getString(R.string.today_dow_month_day, new SimpleDateFormat("yyyy", AppConfig.locale()).format(datetoconvert), new SimpleDateFormat("MMMM", AppConfig.locale()).format(datetoconvert), new SimpleDateFormat("dd", AppConfig.locale()).format(datetoconvert));
    }

}
