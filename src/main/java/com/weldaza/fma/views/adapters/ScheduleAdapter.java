/*
 * Displays schedule items in a sectioned list, grouping them under upper-cased day headings and
 * showing each item's time range with an optional staff name. The superclass receives the header
 * row layout and a namer that turns an item's start date into its section name. This class
 * supplies the row layout, creates the view holder and binds each row. The settings object passed
 * in decides whether staff names may appear at all.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Staff;
import com.weldaza.realfc.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ScheduleAdapter extends SectionedAdapter<ScheduleItem> {
	/**
	 * Short time style of the default locale, used for both ends of the range shown in each row.
	 */
	private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	private GymSettings settings;

	public ScheduleAdapter(Context context, List<ScheduleItem> data, GymSettings settings) {
		super(context, R.layout.collapsible_header_row, android.R.id.text1, data, new SectionedAdapter.SectionNamer<ScheduleItem>() {

			// Gives the full weekday and month names, e.g. "Monday / March 04", which the namer
			// then upper-cases to "MONDAY / MARCH 04".
			private DateFormat dayFormat = new SimpleDateFormat("EEEE / MMMM dd");

			@Override
			public String getSectionName(ScheduleItem data) {
				// Every item without a start date gets the same empty section name.
				return data.getStartDateTime() != null ? dayFormat.format(data.getStartDateTime()).toUpperCase() : "";
			}
		});
		this.settings = settings;
	}

	@Override
	protected int getLayoutForType(int viewType) {
		// Every view type gets the same row layout.
		return R.layout.appointment_bookable_items_row;
	}

	/**
	 * A protected hook, so a subclass can return its own holder; createItemHolder goes through it.
	 */
	protected ScheduleViewHolder createScheduleHolder(int layout, View view) {
		return new ScheduleViewHolder(view);
	}

	@Override
	protected RecyclerView.ViewHolder createItemHolder(int layout, View view) {
		return createScheduleHolder(layout, view);
	}

	@Override
	protected void bindItem(int position, RecyclerView.ViewHolder holder, int type) {
		ScheduleItem item = getItem(position);

		ScheduleViewHolder scheduleHolder = (ScheduleViewHolder) holder;
		String startTime = timeFormat.format(item.getStartDateTime());
		String endTime = timeFormat.format(item.getEndDateTime());

		Staff staff = item.getStaff();

		// The staff name is left out when there is no staff, when the name is null or only
		// whitespace, or when the settings disable instructor names.
		if (staff == null || staff.getName() == null
				|| "".equals(staff.getName().trim())
				|| !settings.isInstructorNameAvailable()) {
			scheduleHolder.timeView.setVisibility(View.VISIBLE);
			scheduleHolder.timeView.setText(String.format("%s - %s", startTime, endTime));

			// INVISIBLE rather than GONE keeps the space the name would take, so rows with and
			// without a name lay out alike.
			scheduleHolder.staffView.setVisibility(View.INVISIBLE);
		} else {
			scheduleHolder.timeView.setVisibility(View.VISIBLE);
			scheduleHolder.timeView.setText(String.format("%s - %s", startTime, endTime));

			scheduleHolder.staffView.setVisibility(View.VISIBLE);
			// The name is parsed as HTML, so markup and entities in it are rendered rather than
			// shown literally.
			scheduleHolder.staffView.setText(Html.fromHtml(staff.getName()));
		}
	}

	@Override
	protected CharSequence getEmptyText() {
		return getContext().getResources().getString(R.string.no_slots_available);
	}

	private class ScheduleViewHolder extends ItemViewHolder {
		TextView timeView;
		TextView staffView;

		public ScheduleViewHolder(View view) {
			super(view);
			// Both views use the framework ids text1 and text2, so the row layout must declare
			// those ids.
			timeView = (TextView) view.findViewById(android.R.id.text1);
			staffView = (TextView) view.findViewById(android.R.id.text2);
		}
	}
}
