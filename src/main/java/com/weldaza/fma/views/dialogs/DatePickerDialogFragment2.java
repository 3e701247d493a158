/*
 * Shows a date picker dialog made of three number pickers for day, month and year, any of which
 * can be hidden through a bit mask. newInstance stores title, field mask, year range and start
 * date in the arguments; onCreateDialog reads them, clamps the selection between January 1 of the
 * current year minus minusYears and December 31 of the current year plus plusYears, and orders the
 * pickers as the locale's date format does. selectedDate is the single source of truth: each
 * picker change goes through onValueChange, which moves the calendar, clamps it in setSelectedDate
 * and redraws all pickers in updatePickers. The OK button reports the selection, month zero-based,
 * to the listener, and onSaveInstanceState keeps it across recreation.
 */
package com.weldaza.fma.views.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

@Instrumented
public class DatePickerDialogFragment2 extends DialogFragment implements NumberPicker.OnValueChangeListener {

    /**
     * Bit flags for the fields argument; combine them with |, e.g. FLAG_MONTH | FLAG_YEAR is 6 and
     * shows month and year with the day hidden.
     */
    public static int FLAG_DAY = 0x01;
    public static int FLAG_MONTH = 0x02;
    public static int FLAG_YEAR = 0x04;

    private Calendar selectedDate;
    private Calendar minDate;
    private Calendar maxDate;
    /**
     * Month abbreviations of the default locale, indexed like Calendar.MONTH so index 0 is
     * January.
     */
    private String[] shortMonths = new DateFormatSymbols().getShortMonths();

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    private ViewGroup spinnerContainer;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker yearPicker;

    /**
     * The listener is kept only in a field, not in the arguments, so after the system recreates
     * the fragment it has to be set again through setOnDateSetListener; date must not be null.
     */
    public static DatePickerDialogFragment2 newInstance(int title, int minusYears, int plusYears, Calendar date, DatePickerDialog.OnDateSetListener onDateSetListener, int fields) {

        DatePickerDialogFragment2 fragmentDialog = new DatePickerDialogFragment2();
        Bundle args = new Bundle();
        fragmentDialog.onDateSetListener = onDateSetListener;
        args.putInt("title", title);
        args.putInt("fields", fields);
        args.putInt("minusYears", minusYears);
        args.putInt("plusYears", plusYears);
        args.putLong("defaultDate", date.getTimeInMillis());
        fragmentDialog.setArguments(args);
        return fragmentDialog;

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        android.app.a_2.a_3 builder = DialogHelper.createAlertBuilder(getActivity());

        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.expiration_date_picker, (ViewGroup) getView(), false);

        // Defaults used when there are no arguments: all three fields, and a year range of only
        // the current year.
        int fields = FLAG_DAY | FLAG_MONTH | FLAG_YEAR;
        int minusYears = 0;
        int plusYears = 0;
        long defaultDate = 0;

        Bundle args = getArguments();
        if (args != null) {
            builder.a(args.getInt("title"));
            fields = args.getInt("fields");
            minusYears = args.getInt("minusYears");
            plusYears = args.getInt("plusYears");
            defaultDate = args.getLong("defaultDate");
        }

        // minDate and maxDate start at today moved to 1900 and 2100, giving setSelectedDate bounds
        // before setMinDate and setMaxDate narrow them below.
        selectedDate = Calendar.getInstance();
        minDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, 1900);
        maxDate = Calendar.getInstance();
        maxDate.set(Calendar.YEAR, 2100);

        // A saved selection wins over the default date, and a defaultDate of 0 leaves today
        // selected.
        if (savedInstanceState != null) {
            setSelectedDate(savedInstanceState.getInt("SAVED_INSTANCE_YEAR"), savedInstanceState.getInt("SAVED_INSTANCE_MONTH"), savedInstanceState.getInt("SAVED_INSTANCE_DAY"));
        } else if (defaultDate != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(defaultDate);
            setSelectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        spinnerContainer = (ViewGroup) contentView.findViewById(R.id.spinners);

        monthPicker = (NumberPicker) contentView.findViewById(R.id.month);
        dayPicker = (NumberPicker) contentView.findViewById(R.id.day);
        yearPicker = (NumberPicker) contentView.findViewById(R.id.year);

        // Pickers are re-added in locale order before their visibility is set, so hiding one does
        // not change the order of the others.
        setupSpinnerOrder();

        // With the day hidden the day is pinned to 1, so the reported date is the first of the
        // chosen month.
        if ((FLAG_DAY & fields) == 0)
            selectedDate.set(Calendar.DAY_OF_MONTH, 1);

        setVisibleFields(fields);
        dayPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        yearPicker.setOnValueChangedListener(this);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        Calendar tempCalendar = Calendar.getInstance();
        // Lower bound is January 1 of the current year minus minusYears, e.g. minusYears 2 gives
        // January 1 two years back; the time of day stays at the current time.
        tempCalendar.set(Calendar.YEAR, currentYear - minusYears);
        tempCalendar.set(Calendar.DAY_OF_MONTH, 1);
        tempCalendar.set(Calendar.MONTH, 0);
        setMinDate(tempCalendar.getTimeInMillis());

        tempCalendar.set(Calendar.YEAR, currentYear + plusYears);
        // Upper bound is December 31 of the current year plus plusYears.
        tempCalendar.set(Calendar.DAY_OF_MONTH, 31);
        tempCalendar.set(Calendar.MONTH, 11);
        setMaxDate(tempCalendar.getTimeInMillis());

        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the neutral button reports; the DatePicker argument is null because no such
                // widget exists here.
                if (which == DialogInterface.BUTTON_NEUTRAL && onDateSetListener != null) {
                    onDateSetListener.onDateSet(null, getYear(), getMonth(), getDay());
                }
            }

        });

        builder.setView(contentView);

        return builder.create();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SAVED_INSTANCE_YEAR", getYear());
        outState.putInt("SAVED_INSTANCE_MONTH", getMonth());
        outState.putInt("SAVED_INSTANCE_DAY", getDay());
    }

    private void updatePickers() {

        // Calendar.equals compares the exact time and settings, so these branches apply only when
        // selectedDate sits exactly on a bound, which happens after clamping copies the bound's
        // millis.
        if (selectedDate.equals(minDate)) {
            // At the lower bound the day and month ranges start at the selected values and
            // wrapping is off, so the wheels cannot move below the bound.
            dayPicker.setMinValue(selectedDate.get(Calendar.DAY_OF_MONTH));
            dayPicker.setMaxValue(selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(false);

            // Month labels are cleared here and rebuilt below from the final min and max.
            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(selectedDate.get(Calendar.MONTH));
            monthPicker.setMaxValue(selectedDate.getActualMaximum(Calendar.MONTH));
            monthPicker.setWrapSelectorWheel(false);
        } else if (selectedDate.equals(maxDate)) {
            dayPicker.setMinValue(selectedDate.getActualMinimum(Calendar.DAY_OF_MONTH));
            dayPicker.setMaxValue(selectedDate.get(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(false);

            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(selectedDate.getActualMinimum(Calendar.MONTH));
            monthPicker.setMaxValue(selectedDate.get(Calendar.MONTH));
            monthPicker.setWrapSelectorWheel(false);
        } else {
            dayPicker.setMinValue(1);
            dayPicker.setMaxValue(selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(true);

            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(0);
            monthPicker.setMaxValue(11);
            monthPicker.setWrapSelectorWheel(true);
        }

        // Labels cover exactly min..max; with min 3 and max 11 this copies shortMonths[3] through
        // shortMonths[11], nine labels, because copyOfRange excludes its end index.
        String[] displayedValues = Arrays.copyOfRange(shortMonths, monthPicker.getMinValue(), monthPicker.getMaxValue() + 1);
        monthPicker.setDisplayedValues(displayedValues);

        yearPicker.setMinValue(minDate.get(Calendar.YEAR));
        yearPicker.setMaxValue(maxDate.get(Calendar.YEAR));
        yearPicker.setWrapSelectorWheel(false);
        // Year is set first, then month and day, each from selectedDate after the ranges above are
        // in place.
        yearPicker.setValue(selectedDate.get(Calendar.YEAR));

        monthPicker.setValue(selectedDate.get(Calendar.MONTH));
        dayPicker.setValue(selectedDate.get(Calendar.DAY_OF_MONTH));

    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // Works on a copy so selectedDate changes only through setSelectedDate, which clamps.
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(selectedDate.getTimeInMillis());

        if (picker == dayPicker) {
            int maxDayOfMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // A jump from the last day to 1, or from 1 to the last day, is the wheel wrapping and
            // counts as one step, which carries into the month; e.g. old 31, new 1 in January adds
            // one day and lands on February 1.
            if (oldVal == maxDayOfMonth && newVal == 1) {
                tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
            } else if (oldVal == 1 && newVal == maxDayOfMonth) {
                tempCalendar.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                // Any other change adds the difference, and Calendar carries overflow into month
                // and year.
                tempCalendar.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
            }
        } else if (picker == monthPicker) {
            // Same wrap rule for months: December to January adds one month and so advances the
            // year.
            if (oldVal == 11 && newVal == 0) {
                tempCalendar.add(Calendar.MONTH, 1);
            } else if (oldVal == 0 && newVal == 11) {
                tempCalendar.add(Calendar.MONTH, -1);
            } else {
                tempCalendar.add(Calendar.MONTH, newVal - oldVal);
            }
        } else if (picker == yearPicker) {
            // Year is set directly; under the default lenient calendar February 29 moved to a
            // non-leap year becomes March 1.
            tempCalendar.set(Calendar.YEAR, newVal);
        } else {
            throw new IllegalArgumentException();
        }

        // The result is clamped to the bounds, then every picker is redrawn to match it.
        setSelectedDate(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH));
        updatePickers();

    }

    private void setSelectedDate(int year, int month, int day) {
        // Only year, month and day change while the time of day stays; a date outside the bounds
        // is replaced by the bound itself, millis included, which is what lets updatePickers
        // detect the edge.
        selectedDate.set(year, month, day);
        if (selectedDate.before(minDate)) {
            selectedDate.setTimeInMillis(minDate.getTimeInMillis());
        } else if (selectedDate.after(maxDate)) {
            selectedDate.setTimeInMillis(maxDate.getTimeInMillis());
        }
    }

    public void setMinDate(long time) {

        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(time);
        // The new bound replaces the old one when its year differs or when it falls on the same
        // day of the year; a bound in the same year on another day leaves minDate unchanged.
        if (tempCalendar.get(Calendar.YEAR) != minDate.get(Calendar.YEAR) || tempCalendar.get(Calendar.DAY_OF_YEAR) == minDate.get(Calendar.DAY_OF_YEAR)) {
            minDate.setTimeInMillis(time);
            // The selection is pulled up to the new bound before the pickers are redrawn.
            if (selectedDate.before(minDate)) {
                selectedDate.setTimeInMillis(minDate.getTimeInMillis());
            }
            updatePickers();
        }

    }

    public void setMaxDate(long time) {

        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(time);
        // Same replacement rule as setMinDate, applied to maxDate.
        if (tempCalendar.get(Calendar.YEAR) != maxDate.get(Calendar.YEAR) || tempCalendar.get(Calendar.DAY_OF_YEAR) == maxDate.get(Calendar.DAY_OF_YEAR)) {
            maxDate.setTimeInMillis(time);
            if (selectedDate.after(maxDate)) {
                selectedDate.setTimeInMillis(maxDate.getTimeInMillis());
            }
            updatePickers();
        }

    }

    private void setVisibleFields(int fields) {

        // Each picker is shown only when its flag bit is set in fields.
        dayPicker.setVisibility((FLAG_DAY & fields) == FLAG_DAY ? View.VISIBLE : View.GONE);
        monthPicker.setVisibility((FLAG_MONTH & fields) == FLAG_MONTH ? View.VISIBLE : View.GONE);
        yearPicker.setVisibility((FLAG_YEAR & fields) == FLAG_YEAR ? View.VISIBLE : View.GONE);

    }

    public int getYear() {
        return selectedDate.get(Calendar.YEAR);
    }

    public int getMonth() {
        return selectedDate.get(Calendar.MONTH);
    }

    public int getDay() {
        return selectedDate.get(Calendar.DAY_OF_MONTH);
    }

    private void setupSpinnerOrder() {

        // Empties the container first so the pickers end up only in the order added below.
        spinnerContainer.removeAllViews();
        // getDateFormatOrder gives the locale's order of day, month and year; each picker is
        // re-added in that order, and any other character throws.
        char[] ordering = DateFormat.getDateFormatOrder(getActivity());

        for (char c : ordering) {
            if (c == DateFormat.DATE) {
                spinnerContainer.addView(dayPicker);
            } else if (c == DateFormat.MONTH) {
                spinnerContainer.addView(monthPicker);
            } else if (c == DateFormat.YEAR) {
                spinnerContainer.addView(yearPicker);
            } else {
                throw new IllegalArgumentException();
            }
        }

    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the application state monitor an activity started; onStop reports the matching
        // stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
