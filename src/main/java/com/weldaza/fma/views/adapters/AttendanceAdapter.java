/*
 * Shows a list of visits in a sectioned RecyclerView, grouping each visit under an uppercase day
 * heading built from its start time and drawing every row with one layout. The constructor gives
 * the base adapter a section namer and keeps the display flags. createItemHolder builds an
 * AttendanceViewHolder, and bindItem passes the visit to that holder's bind method. bind fills in
 * the staff, location, name and time, then decides whether the rate-and-review controls appear.
 * Tapping those controls opens a dialog whose completion callback rebinds the button and refreshes
 * the whole list, so a newly cached rating shows.
 */
package com.weldaza.fma.views.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.fma.views.widgets.StarBar;
import com.weldaza.realfc.R;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.http.api.RatingCache;
import com.mindbodyonline.domain.Rating;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class AttendanceAdapter extends SectionedAdapter<Visit> {

    /**
     * Formatter shared by every row for start and end times, taken from DateFormats once at
     * construction.
     */
    private final DateFormat dateFormat;
    /**
     * When false, the staff line is hidden on every row even if the visit names a staff member.
     */
    private boolean showStaffName;
    /**
     * When true, the rate-and-review controls are never shown, however old the visit is.
     */
    private final boolean readOnly;
    /**
     * Kept so the review dialog can be shown through this activity's support fragment manager.
     */
    private FragmentActivity activity;

    @Override
    protected RecyclerView.ViewHolder createItemHolder(int viewType, View view) {
        return newViewHolder(viewType, view);
    }

    public AttendanceAdapter(FragmentActivity activity, List<Visit> initialItems,
                             boolean showStaffName, boolean readOnly) {
        super(activity, R.layout.collapsible_header_row, android.R.id.text1, initialItems,
                new SectionedAdapter.SectionNamer<Visit>() {
                    // Full weekday name, a slash, then full month name and day of month; no Locale
                    // is passed, so SimpleDateFormat uses the default locale.
                    private DateFormat dayFormat = new SimpleDateFormat("EEEE / MMMM d");

                    @Override
                    public String getSectionName(Visit item) {
                        String sectionName = "";

                        // A visit without a start time gets the empty string as its section name.
                        if (item.getStartDateTime() != null) {
                            sectionName = dayFormat.format(item.getStartDateTime()).toUpperCase();
                        }

                        return sectionName;
                    }
                });

        this.dateFormat = DateFormats.getDateFormat();

        this.showStaffName = showStaffName;
        this.readOnly = readOnly;
        this.activity = activity;
    }

    @Override
    protected int getLayoutForType(int section) {
        // Every row uses the same layout, so the argument is ignored.
        return R.layout.profile_myattendance_row;
    }

    protected AttendanceViewHolder newViewHolder(int type, View view) {
        return new AttendanceViewHolder(view);
    }

    @Override
    protected void bindItem(int section, final RecyclerView.ViewHolder viewHolder, int position) {

        // The visit is looked up by the section argument; position is not used here.
        Visit visit = getItem(section);

        ((AttendanceViewHolder) viewHolder).bind(visit);
    }

    @Override
    protected CharSequence getEmptyText() {
        // This list supplies no empty-state text.
        return null;
    }

    private class AttendanceViewHolder extends RecyclerView.ViewHolder {

        private TextView staffView;
        private TextView nameView;
        private TextView timeView;
        private TextView locationView;
        private Button rateReviewButton;
        private StarBar starBar;

        public AttendanceViewHolder(View view) {
            super(view);

            this.staffView = (TextView) view.findViewById(R.id.visit_staff);
            this.nameView = (TextView) view.findViewById(R.id.visit_name);
            this.timeView = (TextView) view.findViewById(R.id.visit_time);
            this.locationView = (TextView) view.findViewById(R.id.visit_location);
            this.rateReviewButton = (Button) view.findViewById(R.id.rate_review_button);
            this.starBar = (StarBar) view.findViewById(R.id.rate_review_starbar);

            // The button is tinted once per holder; holders are reused across rows, so binding
            // never has to repeat it.
            ViewStyler.setButtonColor(this.rateReviewButton, ContextCompat.getColor(getContext(), R.color.successAction));
        }

        void bind(final Visit visit) {
            // The staff line needs the flag, a staff object and a non-empty name; otherwise it is
            // set to GONE so it takes no space.
            if (showStaffName && visit.getStaff() != null && !TextUtils.isEmpty(visit.getStaff().getName())) {
                this.staffView.setVisibility(View.VISIBLE);
                this.staffView.setText(visit.getStaff().getName());
            } else {
                this.staffView.setVisibility(View.GONE);
            }

            if (visit.getLocation() != null) {
                this.locationView.setText(visit.getLocation().getName());
            } else {
                // Clearing to null matters because holders are recycled: without it, a previous
                // visit's location would stay on screen.
                this.locationView.setText(null);
            }

            // Visit names are parsed as HTML, so markup in the name becomes styled text.
            nameView.setText(Html.fromHtml(visit.getName()));

            String time = "";
            // TBD visits and visits without a start show the TBD string; with both times the text
            // is "start - end", and with only a start it is the start alone.
            if (!visit.isVisitTimeTBD() && visit.getStartDateTime() != null) {
                if (visit.getEndDateTime() == null) {
                    time = dateFormat.format(visit.getStartDateTime());
                } else {
                    time = String.format("%s - %s", dateFormat.format(visit.getStartDateTime()),
                            dateFormat.format(visit.getEndDateTime()));
                }
                timeView.setText(time);
            } else {
                timeView.setText(R.string.enrollment_time_tbd);
            }

            // A visit counts as a class when its id is non-zero and as past when its end is before
            // now; a visit with no end time is never past, so it never gets the rate button.
            boolean isClass = visit.getId() != 0L;
            boolean isOld = (visit.getEndDateTime() != null &&
                    visit.getEndDateTime().getTime() < System.currentTimeMillis());

            if (!readOnly && isClass && isOld) {
                bindRateButton(visit);
            } else {
                hideRateButton();
            }
        }

        /**
         * With no cached rating, the button reads "rate" and the stars are hidden; with a cached
         * rating, the button reads "edit" and the star bar shows the rating and opens the same
         * dialog when tapped.
         */
        void bindRateButton(final Visit visit) {
            View.OnClickListener rateReviewClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets the cached rating, which may be null; when it completes,
                    // this row's button is rebound and the whole adapter is refreshed.
                    RateReviewDialog.newInstance(visit,
                            RatingCache.getInstance().getRating(visit.getId()),
                            new TaskCallback<Rating>() {
                                @Override
                                public void onTaskComplete(Rating result) {
                                    bindRateButton(visit);
                                    notifyDataSetChanged();
                                }
                            }
                    ).show(activity.getSupportFragmentManager(), "RateReviewDialog");
                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Attendance) | Rate and review tapped");
                }
            };
            rateReviewButton.setVisibility(View.VISIBLE);
            rateReviewButton.setOnClickListener(rateReviewClickListener);
            rateReviewButton.setEnabled(true);
            rateReviewButton.setOnClickListener(rateReviewClickListener);
            rateReviewButton.setVisibility(View.VISIBLE);
            Rating rating = RatingCache.getInstance().getRating(visit.getId());

            if (rating == null) {
                starBar.setVisibility(View.GONE);

                rateReviewButton.setText(R.string.rate_review_button);
            } else {
                rateReviewButton.setText(R.string.edit_review_button);

                starBar.setVisibility(View.VISIBLE);
                starBar.setStarRating(rating.getRating());
                starBar.setOnClickListener(rateReviewClickListener);
            }
        }

        /**
         * Removing the listener as well stops a recycled holder from opening a dialog for the
         * visit it showed before.
         */
        void hideRateButton() {
            rateReviewButton.setVisibility(View.GONE);
            rateReviewButton.setOnClickListener(null);

            starBar.setVisibility(View.GONE);
        }
    }
}
