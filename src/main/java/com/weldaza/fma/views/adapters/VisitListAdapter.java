/*
 * Lists visits in sections titled with the uppercase month and year of the start time. Each row
 * shows the visit name, optional staff, location, day and a time split into hour and AM/PM parts.
 * Status visuals depend on whether the visit has not started yet, whether it has an appointment
 * id, and whether it is confirmed. Each holder tints its date box once at creation by recoloring
 * the enabled-state layers of its own drawable.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.Resources;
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
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VisitListAdapter extends SectionedAdapter<Visit> {
	/**
	 * bindItem splits this formatter's output on a space to separate the hour from an AM/PM
	 * suffix.
	 */
	private final DateFormat timeFormat = DateFormats.getDateFormat();
	private final DateFormat dayFormat = new SimpleDateFormat("EEE dd");
	/**
	 * When false, the staff line is hidden on every row.
	 */
	private boolean showStaff;
	/**
	 * When true, the confirmation icon is hidden on every row.
	 */
	private boolean hideConfirmation;

	public VisitListAdapter(Context context, List<Visit> data, boolean showStaff, boolean hideConfirmation) {
		super(context, R.layout.collapsible_header_row, android.R.id.text1, data, new SectionNamer<Visit>() {
			private DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

			@Override
			public String getSectionName(Visit item) {
				// Visits without a start time fall into a section with an empty name.
				return item.getStartDateTime() != null ? monthFormat.format(item.getStartDateTime()).toUpperCase() : "";

			}
		});
		this.showStaff = showStaff;
		this.hideConfirmation = hideConfirmation;
	}

	@Override
	protected int getLayoutForType(int type) {
		return R.layout.profile_myclasses_row;
	}

	@Override
	protected CharSequence getEmptyText() {
		return null;
	}

	@Override
	protected RecyclerView.ViewHolder createItemHolder(int type, View v) {
		VisitViewHolder holder = new VisitViewHolder(v);
		return holder;
	}

	@Override
	protected void bindItem(int cursorPosition, RecyclerView.ViewHolder holder, int viewType) {
		Visit visit = getItem(cursorPosition);
		Integer appointment = visit.getAppointmentID();
		// An appointment id of 0 counts as no appointment, the same as null.
		boolean hasAppointment = appointment != null && appointment != 0;
		VisitViewHolder h = (VisitViewHolder) holder;
		// A visit counts as upcoming unless it started before now, so one starting this instant is
		// upcoming. The start time is read without a null check here, so every bound visit needs
		// one.
		final boolean upcoming = visit.getStartDateTime().before(Calendar.getInstance().getTime()) == false;

		// Html.fromHtml renders markup and entities inside the visit name.
		h.nameView.setText(Html.fromHtml(visit.getName()));

		if (showStaff) {
			h.staffView.setVisibility(View.VISIBLE);
			if (visit.getStaff() != null)
				h.staffView.setText(visit.getStaff().getName());
			else {
				// With staff shown but no staff set, the row shows the empty_message string
				// instead of blank text.
				h.staffView.setText(R.string.empty_message);
			}
		}else{
			h.staffView.setVisibility(View.GONE);
		}

		// Both branches set the text, so a recycled row never keeps the previous visit's location.
		if (visit.getLocation() != null)
			h.locationView.setText(visit.getLocation().getName());
		else
			h.locationView.setText(null);

		h.arrowView.setVisibility(upcoming ? View.VISIBLE : View.GONE);
		// The status icon shows only for upcoming visits that are not appointments. The arrow
		// depends on upcoming alone.
		h.statusIcon.setVisibility(upcoming && !hasAppointment ? View.VISIBLE : View.GONE);
		FontAwesomeIcons icon = (visit.isConfirmed()) ? FontAwesomeIcons.fa_check_circle_o : FontAwesomeIcons.fa_exclamation_triangle;
		// Iconify renders "{key}" text as the glyph, so a confirmed visit shows a check circle in
		// successAction color. An unconfirmed one shows a warning triangle in neutralAction color.
		h.statusIcon.setText("{" + icon.key() + "}");
		h.statusIcon.setTextColor(ContextCompat.getColor(getContext(), visit.isConfirmed() ? R.color.successAction : R.color.neutralAction));
		// The waitlist/unconfirmed label is the inverse of the confirmed flag.
		h.waitlistView.setVisibility(visit.isConfirmed() ? View.GONE : View.VISIBLE);
		h.confirmedIconView.setVisibility(hideConfirmation ? View.GONE : View.VISIBLE);

		Date date = visit.getStartDateTime();
		h.dayView.setText(dayFormat.format(date));

		// If the formatter yields "9:30 PM", this gives ["9:30", "PM"] and the AM/PM view is
		// shown. A single token, such as "21:30", hides it.
		String[] ampm = timeFormat.format(visit.getStartDateTime()).split(" ");
		boolean showAMPM = ampm.length > 1;
		// The size is reset to 14sp on every bind because the TBD branch shrinks it to 8sp and
		// holders are recycled.
		h.hourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// For a TBD time, the hour text is replaced with enrollment_time_tbd and the AM/PM view is
		// hidden, whatever the formatter produced.
		if (visit.isVisitTimeTBD()) {
			h.hourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			ampm[0] = getContext().getString(R.string.enrollment_time_tbd);
			showAMPM = false;
		}
		h.ampmView.setVisibility(showAMPM ? View.VISIBLE : View.GONE);
		// ampm[1] is read only when showAMPM is true, which requires at least two tokens.
		h.ampmView.setText(showAMPM ? ampm[1] : "");
		h.hourView.setText(ampm[0]);
	}

	private class VisitViewHolder extends ItemViewHolder {
		View rowView;
		TextView staffView;
		TextView nameView;
		TextView dayView;
		TextView hourView;
		TextView ampmView;
		TextView locationView;
		TextView waitlistView;
		View confirmedIconView;
		IconTextView arrowView;
		IconTextView statusIcon;

		public VisitViewHolder(View vw) {
			super(vw);

			staffView = (TextView) vw.findViewById(R.id.class_staff);
			nameView = (TextView) vw.findViewById(R.id.class_name);
			dayView = (TextView) vw.findViewById(R.id.class_day);
			hourView = (TextView) vw.findViewById(R.id.class_hour);
			ampmView = (TextView) vw.findViewById(R.id.class_ampm);
			locationView = (TextView) vw.findViewById(R.id.class_location);
			statusIcon = (IconTextView) vw.findViewById(R.id.confirmed);
			waitlistView = (TextView) vw.findViewById(R.id.waitlist_unconfirmed);
			confirmedIconView = vw.findViewById(R.id.class_confirmed_icon);
			arrowView = (IconTextView) vw.findViewById(R.id.row_arrow);
			rowView = vw.findViewById(R.id.class_row);

			Context context = getContext();
			Resources resources = context.getResources();
			View v = vw.findViewById(R.id.class_row_ampm);
			// A fresh drawable is loaded for each holder. The enabled-state layers are then
			// mutated and recolored, and the saved state is put back at the end.
			StateListDrawable drawableItem = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.row_left_bg);
			v.setBackgroundDrawable(drawableItem);

			// Tint the layers of the enabled state, then restore the original state
			int[] states = drawableItem.getState();
			drawableItem.setState(new int[]{android.R.attr.state_enabled});
			LayerDrawable layer = (LayerDrawable) drawableItem.getCurrent().mutate();

			GradientDrawable borderGradient = (GradientDrawable) layer.findDrawableByLayerId(R.id.border).mutate();
			GradientDrawable backgroundGradient = (GradientDrawable) layer.findDrawableByLayerId(R.id.background).mutate();

			int baseColor = ContextCompat.getColor(context, android.R.color.black);
			// With a colorScale of 0.25, the border factor is 0.8 and the background factor is
			// 0.75, so the border shading stays nearer the base black value.
			int borderColor = ColorUtils.shade(baseColor, 1 - AppFlags.colorScale * 0.8f);
			int backgroundColor = ColorUtils.shade(baseColor, 1 - AppFlags.colorScale);
			borderGradient.setStroke((int) resources.getDimension(R.dimen.schedule_time_border_width), borderColor,
					resources.getDimension(R.dimen.schedule_time_border_dash_width),
					resources.getDimension(R.dimen.schedule_time_border_dash_gap)
			);
			backgroundGradient.setColor(backgroundColor);

			drawableItem.setState(states);
		}
	}
}
