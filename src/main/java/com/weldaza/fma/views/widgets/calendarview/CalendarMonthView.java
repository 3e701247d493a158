/*
 * Builds one calendar page by inflating a title, previous and next buttons, a weekday header and a
 * day grid backed by CalendarAdapter, and keeps the first day of the shown month. setMonth refills
 * the adapter and the title. A tapped grid cell is looked up in the adapter and a copy of its date
 * goes to every registered CalendarDatePick. The arrow buttons only forward to the single buttons
 * listener and change nothing themselves.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.realfc.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One month page: a title with previous/next buttons, the weekday names and a 6x7 grid of days.
 * A tapped day is reported to every registered observer.
 */
public class CalendarMonthView extends LinearLayout {

    /**
     * A plain list, so an observer registered twice is told twice.
     */
    private final List<CalendarDatePick> observers = new ArrayList<>();
    private final TextView titleView;
    private final GridView grid;
    private final CalendarAdapter adapter;
    private Calendar month;
    /**
     * Null until setButtonsListener is called; arrow taps before then do nothing.
     */
    private CalendarMonthViewButtonsListener buttonsListener;

    public CalendarMonthView(Context context) {
        this(context, null);
    }

    public CalendarMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_calendar_month_content, this, true);
        titleView = (TextView) findViewById(R.id.calendar_month_title);
        grid = (GridView) findViewById(R.id.calendar_grid);
        findViewById(R.id.calendar_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsListener != null) {
                    buttonsListener.onPreviousMonth();
                }
            }
        });
        findViewById(R.id.calendar_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsListener != null) {
                    buttonsListener.onNextMonth();
                }
            }
        });
        ViewGroup weekdays = (ViewGroup) findViewById(R.id.calendar_weekdays);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        // The header order follows the locale; getShortWeekdays is indexed by the Calendar day
        // constants 1 to 7. With Monday first (2), i = 0 gives index 2 and i = 6 gives (1 + 6) % 7
        // + 1 = 1, Sunday.
        int first = CalendarDates.isMondayFirst() ? Calendar.MONDAY : Calendar.SUNDAY;
        for (int i = 0; i < 7; i++) {
            ((TextView) weekdays.getChildAt(i)).setText(names[(first - 1 + i) % 7 + 1]);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Calendar day = adapter.getCell(position).getDate();
                for (CalendarDatePick observer : observers) {
                    // Each observer gets its own clone, so one that moves its calendar cannot
                    // change what the next observer or the adapter cell sees.
                    observer.onDatePicked((Calendar) day.clone());
                }
            }
        });
        month = CalendarDates.now();
        // The adapter is created before setMonth, which uses it; the click listener above reads
        // the field only when a tap happens.
        adapter = new CalendarAdapter(context, month);
        grid.setAdapter(adapter);
        setMonth(month);
    }

    public void setMonth(Calendar month) {
        this.month = (Calendar) month.clone();
        // Works on a clone set to day 1, so the caller's calendar is left untouched.
        this.month.set(Calendar.DAY_OF_MONTH, 1);
        adapter.setCurrentMonth(this.month);
        adapter.populateCells();
        adapter.notifyDataSetChanged();
        titleView.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(this.month.getTime()));
    }

    public Calendar getMonth() {
        return (Calendar) month.clone();
    }

    public void setCurrentDay(Calendar day) {
        adapter.setSelectedDate(day);
        adapter.notifyDataSetChanged();
    }

    public void registerCalendarDatePickObserver(CalendarDatePick observer) {
        observers.add(observer);
    }

    public void setButtonsListener(CalendarMonthViewButtonsListener listener) {
        buttonsListener = listener;
    }
}
