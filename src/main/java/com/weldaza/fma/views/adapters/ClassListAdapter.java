/*
 * Feeds a sectioned RecyclerView schedule of classes, with items grouped under headers built from
 * each class's start date and each class drawn as a row whose colours, icons and texts depend on a
 * view type taken from its status. getItemViewType picks that type, and bindItem hands it to
 * bindRow, which first calls bindStatusColors and then fills in the time, name, subtitle and
 * booking count. The GymSettings field, which setSettings can replace, is read during type
 * selection, holder creation and binding. An optional instructor filter is kept in staffList and
 * read by filterItems, and setStaffFilter starts a Filter whose results step calls rebuildDisplay.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.widgets.ColorLayerDrawable;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Staff;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClassListAdapter extends SectionedAdapter<ClassTypeObject> {
	
    /**
     * Produces the start-time text that bindRow splits on a space into an hour part and an AM/PM
     * part.
     */
    private final DateFormat dateFormat;
	private GymSettings settings;
	private boolean classRowsEnabled;
	/**
	 * Null or empty means no instructor filter; otherwise only classes whose staff id matches an
	 * entry are kept.
	 */
	private List<Staff> staffList;//for filtering
	/**
	 * Holds the latest Filter built by getFilter; clearFilters drops it.
	 */
	private Filter filter;
	
	/**
	 * Keeps the row's views and its mutated background drawables, so a bind only recolours and
	 * refills them without new lookups or drawable loads.
	 */
	private class ClassRowHolder extends ItemViewHolder {
		TextView hourView;
		TextView ampmView;
		TextView nameView;
		TextView instructorView;
		TextView bookedView;
		IconTextView arrowView;
		TextView statusIconView;
		View rowView;
		/**
		 * The enabled-state colour drawable of this row's own background selector, recoloured per
		 * status by setRowBackgroundColor.
		 */
		ColorDrawable rowBackground;
		GradientDrawable borderDrawable;
		GradientDrawable fillDrawable;
		
		public ClassRowHolder(View itemView) {
			super(itemView);
			Context context = getContext();
			Resources resources = context.getResources();

			hourView = (TextView)itemView.findViewById(R.id.class_hour);
			ampmView = (TextView)itemView.findViewById(R.id.class_ampm);
			nameView = (TextView)itemView.findViewById(R.id.class_name);
			instructorView = (TextView)itemView.findViewById(R.id.class_instructor);
			bookedView = (TextView)itemView.findViewById(R.id.class_total_booked);
			statusIconView = (TextView)itemView.findViewById(R.id.user_status_icon);
			arrowView = (IconTextView)itemView.findViewById(R.id.row_arrow);
			rowView = itemView.findViewById(R.id.class_row);
			View leftView = itemView.findViewById(R.id.class_row_ampm);

			// Switches to the enabled state, mutates that child so colour changes stay on this row
			// and not on drawables shared through resources, then restores the selector's previous
			// state.
			StateListDrawable rowBackgroundSelector = (StateListDrawable) ContextCompat.getDrawable(getContext(), R.drawable.class_row_bg);
			rowView.setBackgroundDrawable(rowBackgroundSelector);
			int[] state = rowBackgroundSelector.getState();
			rowBackgroundSelector.setState(new int[]{android.R.attr.state_enabled});
			rowBackground = (ColorDrawable)rowBackgroundSelector.getCurrent().mutate();
			rowBackgroundSelector.setState(state);

			// Use the Drawable mutate() to allow changing specific Drawables
			StateListDrawable ampmBackgroundSelector = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.row_left_bg);
			leftView.setBackgroundDrawable(ampmBackgroundSelector);
			// Save the state
			state = ampmBackgroundSelector.getState();
			ampmBackgroundSelector.setState(new int[]{android.R.attr.state_enabled});
			LayerDrawable leftDrawable = (LayerDrawable)ampmBackgroundSelector.getCurrent().mutate();
			GradientDrawable border = (GradientDrawable)leftDrawable.findDrawableByLayerId(R.id.border).mutate();
			GradientDrawable background = (GradientDrawable)leftDrawable.findDrawableByLayerId(R.id.background).mutate();
			int color = ContextCompat.getColor(context, android.R.color.black);
			// Border and background shades of black derived from the time column alpha
			int borderColor = ColorUtils.shade(color, 1 - AppFlags.timeColumnAlpha * .8f);
			// With timeColumnAlpha 0.5, the border factor above is 1 - 0.4 = 0.6 while this fill
			// factor is 0.5.
			int backgroundColor = ColorUtils.shade(color, 1 - AppFlags.timeColumnAlpha);
			border.setStroke((int)resources.getDimension(R.dimen.schedule_time_border_width), 
					borderColor, 
					resources.getDimension(R.dimen.schedule_time_border_dash_width), 
					resources.getDimension(R.dimen.schedule_time_border_dash_gap));
			background.setColor(backgroundColor);
			ampmBackgroundSelector.setState(state);
			
			// These are read after the state is restored, so they point at whichever layer
			// drawable the selector shows for its current state.
			LayerDrawable all = (LayerDrawable)ampmBackgroundSelector.getCurrent().mutate();
	        borderDrawable = (GradientDrawable)all.findDrawableByLayerId(R.id.border);
	        fillDrawable = (GradientDrawable)all.findDrawableByLayerId(R.id.background);
		
			// Decided once per holder from the settings at creation; bindRow never changes this
			// visibility, so a later setSettings affects it only for holders created afterwards.
			if (!settings.isInstructorNameAvailable() && !AppFlags.alwaysShowInstructor) {
				instructorView.setVisibility(View.INVISIBLE);
            } else {
                instructorView.setVisibility(View.VISIBLE);
            }
		}
	}

	public ClassListAdapter(Context context, List<ClassTypeObject> items, GymSettings settings, boolean displayClassRows) {
		// Headers use the day name, a slash, the month name and the day number, in upper case; a
		// class without a start date gets an empty section name.
		super(context, R.layout.collapsible_header_row, android.R.id.text1, items, new SectionNamer<ClassTypeObject>() {
		    private DateFormat sectionFormat = new SimpleDateFormat("EEEE / MMMM dd");
            @Override
            public String getSectionName(ClassTypeObject item) {
                return item.getStartDate() != null ? sectionFormat.format(item.getStartDate()).toUpperCase() : "";
            }
		});
		this.dateFormat = DateFormats.getDateFormat();
		this.settings = settings;
		this.classRowsEnabled = displayClassRows;
	}

	@Override
	public int getItemViewType(int position) {
		// Types -55 and -56 from the superclass are passed through unchanged; every other row gets
		// its class status id.
		int defaultType = super.getItemViewType(position);
		if (defaultType == -55 || defaultType == -56) {
			return defaultType;
		}
		
		ClassTypeObject classType = getItem(position);
		// A missing item maps to type 0, which firstAvailableIndex skips.
		if (classType == null) {
			return 0;
		}
		
		int type = classType.getStatus().getId();
		// Null settings or a null signup flag count as signup not allowed. Example: status id 9
		// with signup off, for a class that is available, not full and not waitlisted, becomes
		// type 11, which bindStatusColors draws in the normal colours.
		boolean classesEnabled = settings != null && settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup();
		if (!classesEnabled && (classType.isAvailable() && !classType.isFull() && !classType.onTheWaitlist())) {
			type = 11;
		}
		return type;
	}

	private void setRowBackgroundColor(ClassRowHolder viewHolder, @ColorInt int color) {
		viewHolder.rowBackground.setColor(color);
	}
	
	/**
	 * Scans positions in order, skipping types -55 and 0, and stops at the first class that is
	 * available; if there is none, the result is getItemCount(), one past the last position.
	 */
	public int firstAvailableIndex() {
		int i = 0;
		for (; i < getItemCount(); ++i) {
			int type = getItemViewType(i);
			if (type != -55 && type != 0) {
				ClassTypeObject classType = getItem(i);
				if (classType.isAvailable()) {
					break;
				}
			}
		}
		return i;
	}
	
	/**
	 * Bookable means only not cancelled and not already passed; fullness and waitlist state are
	 * not checked here.
	 */
	private boolean isBookable(ClassTypeObject classTypeObject) {
		boolean isCancelled = classTypeObject.isCancelled();
		boolean classHasPassed = classTypeObject.hasClassPassed();
		boolean bookable = !isCancelled && !classHasPassed; 
		return bookable;
	}
	
	/**
	 * The Filter ignores its constraint, so the empty string only starts a rebuild that reads the
	 * new staffList.
	 */
	public void setStaffFilter(List<Staff> filterStaffList) {
		staffList = filterStaffList;
		getFilter().filter("");
	}
	
	@Override
	public Filter getFilter(){
	    // A new Filter is built on every call. Filter runs performFiltering on a worker thread, so
	    // the display list is rebuilt in publishResults, on the UI thread that reads it.
	    filter = new Filter(){
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // No work runs on the worker thread; the results object stays empty.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                rebuildDisplay();
                notifyDataSetChanged();
            }};
	    return filter;
	}
	
	/**
	 * Only resets state; nothing is rebuilt or redrawn until a later filter run.
	 */
	public void clearFilters(){
	    filter = null;
	    staffList = null;
	}
	
	@Override
	protected ArrayList<ClassTypeObject> filterItems(ArrayList<ClassTypeObject> items){
	    ArrayList<ClassTypeObject> filteredItems = new ArrayList<>();
        for(ClassTypeObject classType : items){
            // With staffList ids 3 and 7, a class taught by staff 7 is kept, while one taught by 5
            // or one with no staff is dropped; with a null or empty list every class is kept.
            boolean hasStaffFilter = (staffList != null)&& (staffList.size() > 0);
            boolean staffMatch = !hasStaffFilter;
            if(hasStaffFilter){
                Staff instructor = classType.getStaff();
                if (instructor != null){
                    for (Staff filteredStaff : staffList){
                        if (instructor.getId() == filteredStaff.getId()) {
                            staffMatch = true;
                            break;
                        }
                    }
                }                
            }
            boolean addClass = !hasStaffFilter || staffMatch;  
            if(addClass)
                filteredItems.add(classType);
        }
	    return filteredItems;
	}

	@Override
	protected int getLayoutForType(int type) {
		// Every type uses the same row layout; only binding tells them apart.
		return R.layout.class_row;
	}

	@Override
	protected ClassRowHolder createItemHolder(int type, View itemView) {
		return new ClassRowHolder(itemView);
	}
	
	@Override
	protected void bindItem(int pos, RecyclerView.ViewHolder viewHolder, int type) {
		ClassTypeObject classType = getItem(pos);
		ClassRowHolder classViewHolder = (ClassRowHolder) viewHolder;
		
		bindRow(classViewHolder, classType, type);
	}

	@Override
	protected CharSequence getEmptyText() {
		return getContext().getString(R.string.no_classes);
	}
	
	public void setSettings(GymSettings settings) {
		this.settings = settings;
	}
	
	@SuppressWarnings("deprecation")
	private void bindStatusColors(ClassRowHolder viewHolder, ClassTypeObject classType, int type) {
        final Context context = getContext();
		int bgColorRes = R.color.scheduleBackgroundNormal;
		int labelColorRes = R.color.scheduleLabelNormal;
		viewHolder.statusIconView.setVisibility(View.GONE);
		switch(type) {
		    case 1:
		    case 6:
		    case 19:
                // Replace the people drawable on the top with a ColorLayerDrawable.
                ColorLayerDrawable iconResources =
                        new ColorLayerDrawable(new Drawable[] { ContextCompat.getDrawable(context, R.drawable.cell_people) });
                iconResources.setNormalColor(ContextCompat.getColor(context, R.color.scheduleLabelNormal));
                iconResources.setPressedColor(ContextCompat.getColor(context, R.color.scheduleLabelSelected));
                iconResources.setDisabledColor(ContextCompat.getColor(context, R.color.scheduleLabelUnavailable));
                viewHolder.bookedView.setCompoundDrawablesWithIntrinsicBounds(null, iconResources, null, null);
                break;
            case 9:
		    case 11:
                // Leave these colors unchanged
                bgColorRes = R.color.scheduleBackgroundNormal;
                labelColorRes = R.color.scheduleLabelNormal;
                viewHolder.bookedView.setVisibility(View.GONE);
                break;
			case 2:	// Booked
			case 12:
            case 14:
            case 16:
                viewHolder.bookedView.setVisibility(View.GONE);
				bgColorRes = R.color.scheduleBackgroundBooked;
				labelColorRes = R.color.scheduleLabelBooked;
				// The check icon shows only for a bookable class, so it is hidden for a booked
				// class that is cancelled or already passed.
				boolean isBookable = isBookable(classType);
                viewHolder.statusIconView.setVisibility(isBookable ? View.VISIBLE : View.GONE);
                Drawable icon = new IconDrawable(context, FontAwesomeIcons.fa_check_circle_o)
                        .colorRes(R.color.scheduleLabelBooked)
                        .sizeDp(25);
                viewHolder.statusIconView.setBackgroundDrawable(icon);
				break;
		    case 13: // Wait listed
		        viewHolder.bookedView.setVisibility(View.GONE);
                isBookable = isBookable(classType);
                viewHolder.statusIconView.setVisibility(isBookable ? View.VISIBLE : View.GONE);
                ColorLayerDrawable waitlistIcon =
                        new ColorLayerDrawable(new Drawable[] { ContextCompat.getDrawable(context, R.drawable.cell_waitlist) });
                waitlistIcon.setNormalColor(ContextCompat.getColor(context, R.color.scheduleLabelWaitlisted));
                waitlistIcon.setPressedColor(ContextCompat.getColor(context, R.color.scheduleLabelSelected));
                waitlistIcon.setDisabledColor(ContextCompat.getColor(context, R.color.scheduleLabelUnavailable));
                viewHolder.statusIconView.setBackgroundDrawable(waitlistIcon);
                bgColorRes = R.color.scheduleBackgroundWaitlisted;
                labelColorRes = R.color.scheduleLabelWaitlisted;
		        break;
		}

		// Applied to the mutated enabled-state drawable held by the row.
		int bgColor = ContextCompat.getColor(context, bgColorRes);
		setRowBackgroundColor(viewHolder, bgColor);
		
		// ColorStateList takes the first matching entry, so disabled comes first and wins over
		// pressed, and enabled comes last with the per-type label colour.
		int[][] colorStates = new int[][] {
				new int[] { -android.R.attr.state_enabled }, // disabled
				new int[] { android.R.attr.state_pressed }, // pressed
				new int[] { android.R.attr.state_enabled } // enabled
		};

		int[] textColors = new int[] {
				ContextCompat.getColor(context, R.color.scheduleLabelUnavailable), // Unavailable
				ContextCompat.getColor(context, R.color.scheduleLabelSelected),
				ContextCompat.getColor(context, labelColorRes)
		};

		ColorStateList labelsColorStateList = new ColorStateList(colorStates, textColors);

		viewHolder.bookedView.setTextColor(labelsColorStateList);
		viewHolder.instructorView.setTextColor(labelsColorStateList);
		viewHolder.nameView.setTextColor(labelsColorStateList);
		viewHolder.hourView.setTextColor(labelsColorStateList);
		viewHolder.ampmView.setTextColor(labelsColorStateList);
		viewHolder.arrowView.setTextColor(labelsColorStateList);
        viewHolder.statusIconView.setTextColor(labelsColorStateList);
	}
	
	public void bindRow(ClassRowHolder viewHolder, ClassTypeObject classType, int type) {
		// Colours are bound first because the code below overrides the bookedView visibility and
		// the status icon text that bindStatusColors may set.
		bindStatusColors(viewHolder, classType, type);
		Context context = getContext();

		viewHolder.statusIconView.setText("");
		boolean isCancelled = classType.isCancelled();
		boolean isBookable = isBookable(classType);
		
		// A row that is not bookable is disabled, which selects the disabled state of its
		// background selector.
		viewHolder.rowView.setEnabled(isBookable);
		viewHolder.arrowView.setVisibility(isBookable ? View.VISIBLE : View.GONE);
				
		// True means the booked count is hidden: booked or waitlisted classes, capacity 0, or a
		// settings flag of false all hide it, while a null flag does not.
		boolean isSpaceInClassAvailable = classType.isBooked() 
				|| classType.onTheWaitlist() 
				|| classType.getCapacity() == 0 
				|| Boolean.FALSE.equals(settings.isSpaceInClassAvailable());
	
		viewHolder.bookedView.setVisibility(isSpaceInClassAvailable ? View.GONE : View.VISIBLE);

		// The chevron points left in right-to-left locales; the braces are the Iconify icon syntax
		// that IconTextView renders.
		String arrow = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL ?
                FontAwesomeIcons.fa_chevron_left.key() : FontAwesomeIcons.fa_chevron_right.key();
		viewHolder.arrowView.setText("{" + arrow + "}");
		
		String dateString = dateFormat.format(classType.getStartDate());
		// If the format yields 7:30 PM, the parts are 7:30 and PM; a one-part result such as 19:30
		// hides the AM/PM view.
		String[] timeParts = dateString.split(" ");
		boolean hasAmPm = timeParts.length > 1;
		
		// A class with a TBD time shows the enrollment text in the hour view and never an AM/PM
		// part.
		if (classType.isClassTimeTBD()) {
			timeParts[0] = context.getString(R.string.enrollment_time_tbd);
			hasAmPm = false;
		}

		viewHolder.ampmView.setVisibility(hasAmPm ? View.VISIBLE : View.GONE);
		viewHolder.ampmView.setText(hasAmPm ? timeParts[1] : "");
		viewHolder.hourView.setText(timeParts[0]);

		// The name is passed through Html.fromHtml, so HTML entities and tags in it are rendered
		// rather than shown literally.
		viewHolder.nameView.setText(Html.fromHtml(classType.getName()));
		String subtitle = "";		    
		final List<String> additionalLines = new ArrayList<>();
		
		// Only one subtitle source is used, by priority: cancelled, then full, then the instructor
		// name when the settings allow it; if none applies, the instructor text is not set here.
		if(isCancelled){
			String cancelledText = context.getString(R.string.class_cancelled);
			additionalLines.add(cancelledText);
		} else if(classType.isFull()){
			String fullText = context.getString(R.string.class_full);
			additionalLines.add(fullText);				
		} else {
				if(settings.isInstructorNameAvailable()) {
		    		Staff instructor = classType.getStaff();				        
		    		if (instructor != null) {
		    			subtitle = Html.fromHtml(instructor.getFullName()).toString();
		    		}
		    		// Copies the hour view's colour state list, so the instructor line follows the
		    		// same disabled, pressed and enabled colours.
		    		viewHolder.instructorView.setTextColor(viewHolder.hourView.getTextColors());
					additionalLines.add(subtitle);
				}
		}
		
		if (additionalLines.size() > 1) {
	        String[] extraSubtitles = new String[additionalLines.size()];
	        String joinedSubtitles = StringUtils.join(additionalLines.toArray(extraSubtitles), " | ");
	        subtitle = joinedSubtitles;
	        viewHolder.instructorView.setText(subtitle);
		} else if (additionalLines.size() == 1) {
			String singleSubtitle = additionalLines.get(0); 
			viewHolder.instructorView.setText(singleSubtitle);
		}
		
		// The status icon shows the waitlist position, such as #2, only when the class has a
		// waitlist id; otherwise it stays empty from the reset above.
		if(classType.getWaitlistID() > 0) {
			viewHolder.statusIconView.setText(String.format("#%1$d", classType.getWaitlistPosition()));
		}
		
		// Example: capacity 10 with 7 registered leaves 3 spots, so the space-left text is built
		// from 7 and 10; with 10 registered the text is the wait-list string if the class is
		// waitlistable, else the full string.
		if (viewHolder.bookedView.getVisibility() == View.VISIBLE && classType.getCapacity() > 0) {
			int totalSpots = classType.getCapacity();
			int totalBooked = classType.getNumberRegistered();
			boolean allowWaitlist = classType.isWaitlistable();
			String btnText;
			int spotsLeft = totalSpots - totalBooked;
			
			if (spotsLeft > 0) {
				btnText = context.getString(R.string.class_space_left, totalBooked, totalSpots);													
			} else {
				btnText = allowWaitlist ? context.getString(R.string.class_wait_list) : context.getString(R.string.class_full);
			}	
			
			viewHolder.bookedView.setText(btnText);
		}
	}
}
