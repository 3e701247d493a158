/*
 * Dialog with no title whose content is a CalendarView opened on the given date; a picked day is
 * split into year, zero-based month and day of month, passed to the listener, and then the dialog
 * closes.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import java.util.Calendar;

/**
 * Date picker dialog showing a {@link CalendarView}; tapping a day reports it to the
 * DateSelectionListener (month zero-based, as in Calendar.MONTH) and closes the dialog.
 */
public class CalendarListeners extends Dialog {

    public interface DateSelectionListener {
        void onDateSelected(CalendarView calendar, int year, int month, int day);
    }

    public CalendarListeners(Context context, final DateSelectionListener listener, int year, int month, int day) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final CalendarView calendarView = new CalendarView(context);
        // month follows Calendar.MONTH, so 0 opens January.
        calendarView.setDate(year, month, day);
        calendarView.setOnDatePickListener(new CalendarDatePick() {
            @Override
            public void onDatePicked(Calendar date) {
                // A null listener is allowed; the pick still closes the dialog.
                if (listener != null) {
                    listener.onDateSelected(calendarView, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                            date.get(Calendar.DAY_OF_MONTH));
                }
                dismiss();
            }
        });
        setContentView(calendarView);
    }
}
