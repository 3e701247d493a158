/*
 * Wraps a ViewPager of month pages supplied by MonthPagerAdapter, opened at a middle page so it
 * can page both ways. A tap on any page first goes to the adapter to mark the selected day, then
 * to the listener set by setOnDatePickListener.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * Month calendar that pages sideways through months. Tapping a day selects it and tells the
 * listener set with setOnDatePickListener.
 */
public class CalendarView extends FrameLayout {

    /** A page whose index modulo 3 is 1, the adapter's view for the current month. */
    private static final int START_PAGE = 499;

    private final ViewPager pager;
    private final MonthPagerAdapter adapter;
    private CalendarDatePick listener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // Views without an id keep no saved state, so the pager gets a unique one.
        pager.setId(generateViewId());
        // 330 dp converted to pixels, for example 660 px at density 2.
        int height = Math.round(330 * context.getResources().getDisplayMetrics().density);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        adapter = new MonthPagerAdapter(LayoutInflater.from(context), pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(START_PAGE, false);
        adapter.registerDatePickObserver(new CalendarDatePick() {
            @Override
            public void onDatePicked(Calendar day) {
                // The adapter learns the selection before the listener runs.
                adapter.updateCurrentDay(day);
                if (listener != null) {
                    listener.onDatePicked(day);
                }
            }
        });
    }

    /** Shows the month of the given day and marks the day as selected; the month is zero-based. */
    public void setDate(int year, int month, int day) {
        Calendar date = CalendarDates.now();
        // Starting from now() keeps the time at midnight, matching the grid's day calendars; month
        // is zero-based.
        date.set(year, month, day);
        adapter.updateMonths(date);
        adapter.updateCurrentDay(date);
    }

    void setOnDatePickListener(CalendarDatePick listener) {
        this.listener = listener;
    }
}
