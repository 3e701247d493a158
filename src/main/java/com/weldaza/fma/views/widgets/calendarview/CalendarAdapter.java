/*
 * Supplies a fixed grid of 42 consecutive day cells, one month with its surrounding days, to an
 * AdapterView. populateCells fills the cells starting from the first day of the week that contains
 * the 1st of currentMonth. getView inflates or reuses a cell view whose DayViewHolder colors and
 * backgrounds it by comparing the cell against currentMonth, today and selectedDate.
 * setCurrentMonth and setSelectedDate only store values: the grid dates change only after
 * populateCells runs, and the new selection shows only when cells are next bound.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldaza.realfc.R;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {

    /**
     * Only its MONTH field is read by bind, and its year and month are read when the grid is
     * rebuilt.
     */
    private Calendar currentMonth;
    private Context context = null;
    private CalendarDay[] cells;

    // today
    private Calendar today = CalendarDates.now();
    /**
     * Null means no day is selected; bind checks for this before comparing.
     */
    private Calendar selectedDate;

    @Override
    public Object getItem(int i) {
        return getCell(i);
    }

    /**
     * Cloning keeps the caller's Calendar from being changed when the day is forced to the 1st.
     */
    protected CalendarAdapter(Context context, Calendar month) {
        currentMonth = (Calendar) month.clone();
        this.context = context;
        currentMonth.set(Calendar.DAY_OF_MONTH, 1); // set the first day
        populateCells();
    }

    public void setSelectedDate(Calendar date) {
        selectedDate = date;
    }

    /**
     * This does not call populateCells, so the cells keep their old dates while bind already
     * colors them against the new month. Call populateCells afterwards to rebuild the grid.
     */
    public final void setCurrentMonth(Calendar currentMonth) {
        Calendar shallowCopyOfCurrentMonth = (Calendar) currentMonth.clone();
        this.currentMonth = shallowCopyOfCurrentMonth;
    }

    @Override
    public int getCount() {
        return cells.length;
    }

    public CalendarDay getCell(int position) {
        return cells[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CalendarDay cell = getCell(position);
        // A new view is inflated only when there is no recycled one. Its holder, stored as the
        // tag, caches the TextView lookup for later binds.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.calendar_item, viewGroup, false);
            view.setTag(new DayViewHolder(view));
        }
        DayViewHolder tag = (DayViewHolder) view.getTag();
        tag.bind(cell);
        return view;
    }

    private class DayViewHolder {

        private View itemView;
        private TextView dayText;

        DayViewHolder(View view) {
            itemView = view;
            dayText = (TextView) view.findViewById(R.id.date);
        }

        void bind(CalendarDay cell) {
            // Comparing MONTH alone is enough because 42 consecutive days span at most three
            // adjacent months, and no two of those share a month number.
            boolean isCellInThisMonth = cell.date.get(Calendar.MONTH) == currentMonth.get(Calendar.MONTH);
            if (!isCellInThisMonth) {
                dayText.setTextColor(ContextCompat.getColor(context, R.color.calendar_secondary_font_color));
            } else {
                dayText.setTextColor(ContextCompat.getColorStateList(
                        context, R.color.calendar_item_label));
            }

            // This runs after the base color above so that weekend colors override it. Swapping
            // the two blocks would lose the weekend styling.
            if (CalendarDates.isWeekend(cell.date)) {
                if (isCellInThisMonth) {
                    dayText.setTextColor(ContextCompat.getColor(context, R.color.calendar_weekend_font_color));
                } else {
                    dayText.setTextColor(ContextCompat.getColor(context, R.color.calendar_secondary_weekend_font_color));
                }
            }

            // Today is matched by day, like the selection, since cell dates have no time of day.
            if (CalendarDates.isSameDay(today.getTime(), cell.date.getTime())) {
                itemView.setBackgroundResource(R.drawable.calendar_item_background_today);
            } else if (selectedDate != null && CalendarDates.isSameDay(selectedDate.getTime(), cell.date.getTime())) {
                itemView.setBackgroundResource(R.drawable.calendar_item_background_current);
                dayText.setTextColor(ContextCompat.getColor(context, R.color.calendar_header_font_color));
            } else if (isCellInThisMonth) {
                itemView.setBackgroundResource(R.drawable.list_item_background);
            } else {
                itemView.setBackgroundResource(R.drawable.calendar_notcurrentmonth_item_selector);
            }

            dayText.setText(cell.getLabel());
        }
    }

    public final void populateCells() {

        // sync month calendar
        Calendar tempDate = CalendarDates.toCalendar(
                CalendarDates.stripTime(((Calendar) currentMonth.clone()).getTime()));
        // Forced again here because setCurrentMonth may store any day of the month.
        tempDate.set(Calendar.DAY_OF_MONTH, 1);

        // number of leading days from the previous month
        int dayOfWeek = tempDate.get(Calendar.DAY_OF_WEEK);
        // Converts DAY_OF_WEEK (Sunday 1 … Saturday 7) into the number of leading days. For
        // example, with weeks starting on Monday, a month whose 1st is a Wednesday (4) gets 4 − 2
        // = 2 leading days, Monday and Tuesday. A 1st on Sunday gets 6. With weeks starting on
        // Sunday, the Wednesday case gives 3.
        if (CalendarDates.isMondayFirst()) { // Monday
            if (dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek = 6;
            } else {
                dayOfWeek -= 2;
            }
        } else { // Sunday
            dayOfWeek -= 1;
        }

        // start the grid at the first day of the week containing the 1st
        tempDate.add(Calendar.DATE, -(dayOfWeek));

        // At most 6 leading days plus 31 days in the month is 37, so 42 cells always hold the
        // whole month, with the rest taken by days of the next month.
        cells = new CalendarDay[42]; // 6 rows x 7 days each

        for (int cellNumber = 0; cellNumber < cells.length; cellNumber++) {
            // CalendarDay clones tempDate, so each cell keeps the date from this step even though
            // tempDate is then passed to nextDay. The label is the day of the month as text.
            cells[cellNumber] = new CalendarDay(tempDate, tempDate.get(Calendar.DATE) + "");
            CalendarDates.nextDay(tempDate);
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////////////////////////////

    /**
     * A single day cell of the calendar grid, with its label and date.
     */
    public class CalendarDay {

        private String label;
        private Calendar date;

        public CalendarDay(Calendar c, String label) {
            this.label = label;
            this.date = (Calendar) c.clone(); // shallow copy
        }

        public final String getLabel() {
            return label;
        }

        public final Calendar getDate() {
            return date;
        }

        @Override
        public final int hashCode() {
            return super.hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            // if equal by reference, they are certainly equal
            if (this == o) {
                return true;
            }
            // Any other type, including null, is unequal.
            if (!(o instanceof CalendarDay)) {
                return false;
            }
            // Two cells are equal when their dates are equal; labels are not compared.
            final CalendarDay other = (CalendarDay) o;
            if (!this.date.equals(other.date)) {
                return false;
            }
            return date == null ? other.date == null : this.date.equals(other.date);
        }
    }
}
