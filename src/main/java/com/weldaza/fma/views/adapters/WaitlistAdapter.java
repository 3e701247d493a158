/*
 * Lists waitlist entries in sections named by the uppercase month and year of the start time,
 * reusing the class-row layout. The staff line is repurposed to show the class length in minutes
 * when showDuration is set. The status label shows the entry's waitlist position on a tinted
 * background. A missing start time, or a start equal to the end, is shown as TBD. Each holder also
 * tints its date box and builds its position label drawable once at creation.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.views.widgets.ColorLayerDrawable;
import com.weldaza.realfc.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WaitlistAdapter extends SectionedAdapter<WaitlistEntry> {
	private final DateFormat timeFormat = DateFormats.getDateFormat();
	private final DateFormat dayFormat = new SimpleDateFormat("EEE dd");
	/**
	 * Enables the minutes line. A non-positive duration still hides it.
	 */
	private boolean showDuration;

	@Override
	protected RecyclerView.ViewHolder createItemHolder(int type, View v) {
		return newViewHolder(type, v);
	}

	public WaitlistAdapter(Context context, List<WaitlistEntry> list, boolean showDuration) {
		super(context, R.layout.collapsible_header_row, android.R.id.text1, list, new SectionedAdapter.SectionNamer<WaitlistEntry>() {
			private DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

			@Override
			public String getSectionName(WaitlistEntry item) {
				return item.getStartDateTime() != null ? monthFormat.format(item.getStartDateTime()).toUpperCase() : "";

			}
		});

		this.showDuration = showDuration;
	}

	@Override
	protected int getLayoutForType(int type) {
		return R.layout.profile_myclasses_row;
	}

	protected WaitlistViewHolder newViewHolder(int type, View v) {
		WaitlistViewHolder h = new WaitlistViewHolder(v);
		return h;
	}

	@Override
	protected void bindItem(int cursorPosition, RecyclerView.ViewHolder holder, int viewType) {
		WaitlistEntry waitlistEntry = getItem(cursorPosition);
		WaitlistViewHolder h = (WaitlistViewHolder) holder;

		h.nameView.setText(Html.fromHtml(waitlistEntry.getClassName()));
		// Both times stay 0 when there is no start, so the duration is 0 and the minutes line is
		// hidden.
		long visitDuration = 0, startTime = 0, endTime = 0;

		if (waitlistEntry.getStartDateTime() != null) {
			startTime = waitlistEntry.getStartDateTime().getTime();
			// The end time is read whenever a start exists, so such entries need a non-null end.
			endTime = waitlistEntry.getEndDateTime().getTime();
		}

		visitDuration = endTime - startTime;
		if (showDuration && visitDuration > 0) {
			h.staffView.setVisibility(View.VISIBLE);
			// Integer division truncates to whole minutes. For example, 4,500,000 ms gives 75 and
			// a 90-second span gives 1.
			long classDuration = visitDuration / (60 * 1000); //minutes
			h.staffView.setText(getContext().getString(R.string.classDuration, classDuration));
		} else {
			h.staffView.setVisibility(View.GONE);
		}

		if (waitlistEntry.getLocationName() != null)
			h.locationView.setText(waitlistEntry.getLocationName());
		else
			h.locationView.setText(null);


		// Waitlist rows never show the confirmed icon.
		h.confirmedIconView.setVisibility(View.GONE);
		h.statusIcon.setVisibility(View.VISIBLE);
		// Formats the position with a leading hash, so position 3 shows "#3".
		h.statusIcon.setText(String.format("#%1$s", waitlistEntry.getPosition()));

		if (waitlistEntry.getStartDateTime() != null) {
			// The size is reset to 14sp because holders are recycled and the TBD branches shrink
			// it to 8sp.
			h.hourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			h.dayView.setVisibility(View.VISIBLE);
			Date date = waitlistEntry.getStartDateTime();
			h.dayView.setText(dayFormat.format(date));

			String[] ampm = timeFormat.format(waitlistEntry.getStartDateTime()).split(" ");
			boolean showAMPM = ampm.length > 1;
			// A start equal to the end is treated as an unknown time and shows enrollment_time_tbd
			// instead of a clock time.
			if (waitlistEntry.getStartDateTime().equals(waitlistEntry.getEndDateTime())) {
				h.hourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
				ampm[0] = getContext().getString(R.string.enrollment_time_tbd);
				showAMPM = false;
			}
			h.ampmView.setVisibility(showAMPM ? View.VISIBLE : View.GONE);
			h.ampmView.setText(showAMPM ? ampm[1] : "");
			h.hourView.setText(ampm[0]);
		} else {
			// With no start time, the hour shows TBD at 8sp and the AM/PM view is hidden.
			h.hourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			h.dayView.setVisibility(View.VISIBLE);
			h.ampmView.setVisibility(View.GONE);
			h.hourView.setText(R.string.enrollment_time_tbd);
		}
	}

	@Override
	protected CharSequence getEmptyText() {
		return null;
	}

	private class WaitlistViewHolder extends ItemViewHolder {
		TextView staffView;
		TextView nameView;
		TextView dayView;
		TextView hourView;
		TextView ampmView;
		TextView locationView;
		TextView statusIcon;
		View confirmedIconView;

		public WaitlistViewHolder(View vw) {
			super(vw);
			staffView = (TextView) vw.findViewById(R.id.class_staff);
			nameView = (TextView) vw.findViewById(R.id.class_name);
			dayView = (TextView) vw.findViewById(R.id.class_day);
			hourView = (TextView) vw.findViewById(R.id.class_hour);
			ampmView = (TextView) vw.findViewById(R.id.class_ampm);
			locationView = (TextView) vw.findViewById(R.id.class_location);
			// Unlike the visit row, the status label here is a plain TextView found by
			// user_status_icon.
			statusIcon = (TextView) vw.findViewById(R.id.user_status_icon);
			confirmedIconView = vw.findViewById(R.id.class_confirmed_icon);


			Context context = getContext();
			Resources resources = context.getResources();
			View v = vw.findViewById(R.id.class_row_ampm);
			StateListDrawable drawableItem = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.row_left_bg);
			v.setBackgroundDrawable(drawableItem);

			// Tint the layers of the enabled state, then restore the original state
			int[] states = drawableItem.getState();
			drawableItem.setState(new int[]{android.R.attr.state_enabled});
			LayerDrawable layer = (LayerDrawable) drawableItem.getCurrent().mutate();

			// Both layers must be GradientDrawables with the border and background ids. Each is
			// mutated so recoloring stays local to this holder.
			GradientDrawable borderGradient = (GradientDrawable) layer.findDrawableByLayerId(R.id.border).mutate();
			GradientDrawable backgroundGradient = (GradientDrawable) layer.findDrawableByLayerId(R.id.background).mutate();

			int baseColor = ContextCompat.getColor(context, android.R.color.black);
			// The border factor is 1 - colorScale*0.8 and the background factor is 1 - colorScale.
			// With a colorScale of 0.5, these are 0.6 and 0.5.
			int borderColor = ColorUtils.shade(baseColor, 1 - AppFlags.colorScale * 0.8f);
			int backgroundColor = ColorUtils.shade(baseColor, 1 - AppFlags.colorScale);
			borderGradient.setStroke((int) resources.getDimension(R.dimen.schedule_time_border_width), borderColor,
					resources.getDimension(R.dimen.schedule_time_border_dash_width),
					resources.getDimension(R.dimen.schedule_time_border_dash_gap)
			);
			backgroundGradient.setColor(backgroundColor);

			// Puts back the state saved before the forced enabled state, so the view shows its
			// real state.
			drawableItem.setState(states);

			// The position label's background wraps the cell_waitlist drawable in a
			// ColorLayerDrawable with separate colors for the normal, selected and disabled
			// states.
			ColorLayerDrawable label = new ColorLayerDrawable(new Drawable[]{ContextCompat.getDrawable(context, R.drawable.cell_waitlist)});
			label.setNormalColor(ContextCompat.getColor(context, R.color.scheduleLabelNormal));
			label.setSelectedColor(ContextCompat.getColor(context, R.color.scheduleLabelSelected));
			label.setDisabledColor(ContextCompat.getColor(context, R.color.scheduleLabelUnavailable));

			statusIcon.setBackgroundDrawable(label);
		}
	}
}
