// Stand-in for calendardaterangepicker (com.archit, not served here): a date-range picker wrapping
// android.widget.CalendarView. The first tap picks the start date (onFirstDateSelected), the
// second picks the end date (onDateRangeSelected; a date before the start starts over instead), a
// third tap starts a new range.
package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import java.util.Calendar;

public class DateRangeCalendarView extends FrameLayout {

    public interface CalendarListener {
        void onFirstDateSelected(Calendar startDate);

        void onDateRangeSelected(Calendar startDate, Calendar endDate);
    }

    private final CalendarView calendar;
    private CalendarListener listener;
    private Calendar start;
    private Calendar end;

    public DateRangeCalendarView(Context context) {
        this(context, null);
    }

    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        calendar = new CalendarView(context);
        addView(calendar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        calendar.setOnDateChangeListener((view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, day);
            onDateTapped(picked);
        });
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    /** Shows the range as selected, without calling the listener. */
    public void setSelectedDateRange(Calendar startDate, Calendar endDate) {
        start = startDate;
        end = endDate;
        if (startDate != null) calendar.setDate(startDate.getTimeInMillis(), false, true);
    }

    private void onDateTapped(Calendar picked) {
        if (start == null || end != null || picked.before(start)) {
            start = picked;
            end = null;
            if (listener != null) listener.onFirstDateSelected((Calendar) start.clone());
        } else {
            end = picked;
            if (listener != null) listener.onDateRangeSelected((Calendar) start.clone(), (Calendar) end.clone());
        }
    }
}
