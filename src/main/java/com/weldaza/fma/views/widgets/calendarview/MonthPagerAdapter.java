/*
 * Pages through months with a ViewPager that reports 998 pages but is backed by three reused
 * CalendarMonthView instances: page p always shows months.get(p % 3). The constructor loads them
 * with the previous, current and next month. instantiateItem reassigns the neighbouring views'
 * months as pages are created, and updateMonths and updateCurrentDay push changes to the three
 * views around the current item. The adapter is also each view's buttons listener, turning
 * previous and next taps into pager moves. The pager field comes from the constructor and is
 * replaced on every instantiateItem call.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.weldaza.realfc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class MonthPagerAdapter extends PagerAdapter implements CalendarMonthViewButtonsListener {

    /**
     * Fixed at three entries once the constructor finishes; every page index is reduced modulo its
     * size.
     */
    private List<CalendarMonthView> months = null;
    private ViewPager pager;

    /**
     * The only constructor
     */
    public MonthPagerAdapter(LayoutInflater inflater, ViewPager pager) {
        months = new ArrayList<CalendarMonthView>();
        this.pager = pager;

        // Three separate instances are needed because add mutates a Calendar in place.
        Calendar before = CalendarDates.now();
        Calendar now = CalendarDates.now();
        Calendar after = CalendarDates.now();

        CalendarMonthView monthView1 = createMonthView(inflater);
        CalendarMonthView monthView2 = createMonthView(inflater);
        CalendarMonthView monthView3 = createMonthView(inflater);

        before.add(Calendar.MONTH, -1);
        now.add(Calendar.MONTH, 0);
        after.add(Calendar.MONTH, 1);

        // Indices 0, 1 and 2 end up holding the previous, current and next month.
        monthView1.setMonth(before);
        monthView2.setMonth(now);
        monthView3.setMonth(after);

        months.add(monthView1);
        months.add(monthView2);
        months.add(monthView3);
    }

    public void updateCurrentDay(Calendar day) {
        if (pager != null) {
            int currentItem = pager.getCurrentItem();
            // Adding the size before taking the modulus keeps the index non-negative. For example,
            // at currentItem 0 the views used are index 2 for before, 0 for current and 1 for
            // after.
            CalendarMonthView monthView1 = months.get((currentItem - 1 + months.size()) % months.size());
            CalendarMonthView monthView2 = months.get(currentItem % months.size());
            CalendarMonthView monthView3 = months.get((currentItem + 1) % months.size());

            monthView1.setCurrentDay(day);
            monthView2.setCurrentDay(day);
            monthView3.setCurrentDay(day);
        }
    }

    /**
     * Does nothing while pager is null; newMonth itself is never changed because only clones are
     * shifted. For example, at currentItem 5 the views at indices 1, 2 and 0 receive the month
     * before newMonth, newMonth and the month after.
     */
    public final void updateMonths(Calendar newMonth) {
        if (pager != null) {
            Calendar before = (Calendar) newMonth.clone();
            Calendar now = (Calendar) newMonth.clone();
            Calendar after = (Calendar) newMonth.clone();

            int currentItem = pager.getCurrentItem();
            CalendarMonthView monthView1 = months.get((currentItem - 1 + months.size()) % months.size());
            CalendarMonthView monthView2 = months.get(currentItem % months.size());
            CalendarMonthView monthView3 = months.get((currentItem + 1) % months.size());

            before.add(Calendar.MONTH, -1);
            now.add(Calendar.MONTH, 0);
            after.add(Calendar.MONTH, 1);

            monthView1.setMonth(before);
            monthView2.setMonth(now);
            monthView3.setMonth(after);
        }
    }

    /**
     * Requires pager to be set, either by a non-null constructor argument or by a previous
     * instantiateItem call.
     */
    public final Calendar getCurrentMonth() {
        int currentItem = pager.getCurrentItem();
        return months.get(currentItem % months.size()).getMonth();
    }

    /**
     * The observer is registered on all three views, so it is reached whichever page is showing.
     */
    public final void registerDatePickObserver(CalendarDatePick datePick) {
        for (CalendarMonthView month : months) {
            month.registerCalendarDatePickObserver(datePick);
        }
    }

    private CalendarMonthView createMonthView(LayoutInflater inflater) {
        // Inflated without a parent; instantiateItem attaches it to the pager later.
        CalendarMonthView monthView = (CalendarMonthView) inflater.inflate(
                R.layout.calendar_month, null, false);
        monthView.setButtonsListener(this);
        return monthView;
    }

    @Override
    public final int getCount() {
        // Page 500, for example, shows months.get(500 % 3), which is months.get(2).
        return 998;
    }

    @Override
    public final boolean isViewFromObject(View view, Object objectView) {
        // Each page object is the month view itself.
        return view.equals(objectView);
    }

    @Override
    public final Object instantiateItem(View pagerView, int position) {
        pager = (ViewPager) pagerView;
        int currentItem = pager.getCurrentItem();
        CalendarMonthView monthView = months.get(position % months.size());
        // When the current page is instantiated, its two neighbours are realigned to one month
        // before and after whatever this view already shows.
        if (position == currentItem) {
            Calendar month = monthView.getMonth();
            Calendar before = (Calendar) month.clone();
            Calendar after = (Calendar) month.clone();
            before.add(Calendar.MONTH, -1);
            after.add(Calendar.MONTH, 1);
            CalendarMonthView monthViewBefore = months.get((position - 1 + months.size()) % months.size());
            CalendarMonthView monthViewAfter = months.get((position + 1) % months.size());
            monthViewAfter.setMonth(after);
            monthViewBefore.setMonth(before);
        }

        // Once all month views are attached, set the new page's month relative to the current one
        if (pager.getChildCount() == months.size()) {
            CalendarMonthView baseMonth = months.get(currentItem % months.size());
            Calendar baseMonthDate = baseMonth.getMonth();

            // For example, if currentItem 4 (index 1) shows March, instantiating position 5 sets
            // index 2 to April, and position 3 sets index 0 to February.
            if (position > currentItem) {
                Calendar nextMonthDate = (Calendar) baseMonthDate.clone();
                nextMonthDate.add(Calendar.MONTH, 1);
                CalendarMonthView nextMonthView = months.get(position % months.size());
                nextMonthView.setMonth(nextMonthDate);
            } else if (position < currentItem) {
                Calendar beforeMonthDate = (Calendar) baseMonthDate.clone();
                beforeMonthDate.add(Calendar.MONTH, -1);
                CalendarMonthView beforeMonthView = months.get(position % months.size());
                beforeMonthView.setMonth(beforeMonthDate);
            }
        }

        // Views are added only until all three are children, and they are never removed, so later
        // pages reuse views already attached. Adding at index 0 prepends each new one.
        if (pager.getChildCount() < months.size()) {
            pager.addView(monthView, 0);
        }
        return monthView;
    }

    /**
     * Pages are not removed, because the same three views serve every position.
     */
    @Override
    public void destroyItem(View pagerView, int position, Object view) {
        // do nothing here on purpose
    }

    @Override
    public void finishUpdate(View pagerView) {
        // do nothing here on purpose
    }

    @Override
    public void restoreState(Parcelable parcel, ClassLoader classLoader) {
        // do nothing here on purpose
    }

    /**
     * No state is saved; the page position lives in the pager, and restoreState ignores its input.
     */
    @Override
    public final Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View pagerView) {
        // do nothing here on purpose
    }

    @Override
    public void onPreviousMonth() {
        // Only the page changes here; the month shown comes from the view at the new position as
        // set by instantiateItem or updateMonths.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    public void onNextMonth() {
        // Same as onPreviousMonth, one page forward.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }
}
