/*
 * Shows class schedules as rows in a sectioned RecyclerView list, each row giving the class name,
 * date range, time range, trainer and days of the week. Every view type uses the enrollment_row
 * layout. createItemHolder goes through createScheduleHolder to build a ScheduleViewHolder, and
 * bindItem then fills it for one position. A schedule's availability decides both whether it can
 * be selected and whether its row is drawn enabled. Whether the trainer line shows is read from
 * the gym settings once, when each holder is built.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.realfc.R;

import java.text.DateFormat;
import java.util.List;
import java.util.Set;

public class ClassScheduleAdapter extends SectionedAdapter<ClassSchedule> {
    /**
     * Start and end times use the app's shared time format; start and end dates use the locale's
     * short date style.
     */
    private final DateFormat timeFormat = DateFormats.getDateFormat();
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    @Override
    protected RecyclerView.ViewHolder createItemHolder(int type, View view) {
        return createScheduleHolder(type, view);
    }

    /**
     * The null passed to the superclass is the third constructor argument; this adapter gives no
     * value for it.
     */
    public ClassScheduleAdapter(Context context, List<ClassSchedule> items) {
        super(context, items, null);
    }

    @Override
    public boolean isSelectable(int position) {
        // Only an explicit TRUE counts as available, so a null availability makes the row
        // unselectable, and comparing through Boolean.TRUE avoids unboxing a null.
        ClassSchedule item = getItem(position);
        return Boolean.TRUE.equals(item.getIsAvailable());
    }

    @Override
    protected CharSequence getEmptyText() {
        return null;
    }

    @Override
    protected int getLayoutForType(int type) {
        return R.layout.enrollment_row;
    }

    /**
     * Subclasses can override this to return their own ScheduleViewHolder, since createItemHolder
     * always delegates here.
     */
    protected ScheduleViewHolder createScheduleHolder(int type, View view) {
        return new ScheduleViewHolder(view);
    }

    @Override
    protected void bindItem(int position, RecyclerView.ViewHolder holderBase, int type) {
        ClassSchedule schedule = getItem(position);
        ScheduleViewHolder holder = (ScheduleViewHolder) holderBase;
        // The row's enabled state follows the same availability rule as isSelectable, so rows that
        // can't be chosen are drawn disabled.
        holder.rowView.setEnabled(isSelectable(position));
        // A missing start time shows the "time TBD" string and a missing end time becomes empty,
        // so a schedule with neither shows "TBD - ".
        String startTime = (schedule.getStartTime() != null) ? timeFormat.format(schedule.getStartTime()) :
                getContext().getString(R.string.enrollment_time_tbd);
        String endTime = (schedule.getEndTime() != null) ? timeFormat.format(schedule.getEndTime()) : "";
        // Start and end dates are formatted without null checks, so every schedule bound here must
        // have both set.
        String dateRange = String.format("%s - %s", dateFormat.format(schedule.getStartDate()), dateFormat.format(schedule.getEndDate()));
        String timeRange = String.format("%s - %s", startTime, endTime);
        Staff staff = schedule.getStaff();
        // Staff names may hold HTML markup or entities, which fromHtml turns into plain text, e.g.
        // "&amp;" becomes "&".
        String staffText = (staff != null) ? Html.fromHtml(staff.getName()).toString() : "";

        holder.nameText.setText(schedule.getClassDescription().getName());
        holder.dateRangeText.setText(dateRange);
        holder.timeText.setText(timeRange);
        holder.trainerText.setText(staffText);
        // The day names are the map's keys, joined in the map's iteration order with " - "; keys
        // Mon and Wed give "Mon - Wed".
        Set<String> days = schedule.getDaysOfWeekString().keySet();
        String[] dayStrings = days.toArray(new String[days.size()]);
        holder.daysText.setText(StringUtils.join(dayStrings, " - "));
    }

    public class ScheduleViewHolder extends ItemViewHolder {
        TextView nameText;
        TextView trainerText;
        TextView dateRangeText;
        TextView timeText;
        TextView daysText;
        View rowView;

        public ScheduleViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.enrollment_name);
            trainerText = (TextView) view.findViewById(R.id.enrollment_trainer);
            dateRangeText = (TextView) view.findViewById(R.id.enrollment_date_range);
            timeText = (TextView) view.findViewById(R.id.enrollment_time);
            daysText = (TextView) view.findViewById(R.id.enrollment_days_of_week);
            rowView = view.findViewById(R.id.class_row);

            // A null settings object hides the trainer. INVISIBLE keeps the trainer line's space
            // in the row, so row heights don't change with this setting. Because this is checked
            // only in the constructor, holders that already exist keep their visibility if the
            // settings change later.
            GymSettings gymSettings = Application.getInstance().getSessionManager().getGymSettings();
            boolean isInstructorNameAvailable = (gymSettings != null && gymSettings.isInstructorNameAvailable());
            if (isInstructorNameAvailable) {
                trainerText.setVisibility(View.VISIBLE);
            } else {
                trainerText.setVisibility(View.INVISIBLE);
            }

        }
    }
}
