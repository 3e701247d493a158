/*
 * Feeds a RecyclerView with review rows built from Rating objects and, while more data loads, a
 * progress row at the end. The ratings list is the single source for count, view type and binding:
 * a null entry stands for the progress row, so getItemViewType, onCreateViewHolder and
 * onBindViewHolder pick ProgressViewHolder for it and RatingViewHolder otherwise. Callers replace
 * or append data with setRatings and appendRatings, toggle the progress row with setLoadingMore,
 * and edit single rows by visit id. Each change sends the matching notify call, so only the
 * affected rows are redrawn.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CircleImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.views.widgets.StarBar;
import com.weldaza.realfc.R;
import com.mindbodyonline.connect.utils.time.TimeUtils;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.Rating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for a list of user reviews.
 */
public class RatingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing data in display order; it holds a null entry for the progress row while loading
     * more, so any code reading entries must allow null.
     */
    private List<Rating> ratings;
    /**
     * Starts true and is overridden only by non-null GymSettings; passed to each bind to decide
     * whether the staff line is filled.
     */
    private boolean instructorNameAvailable;
    private Context context;
    /**
     * Guards setLoadingMore so that repeated calls with the same value add or remove at most one
     * placeholder.
     */
    private boolean loadingMore = false;
    /**
     * Read only in onCreateViewHolder, where it is handed to each new RatingViewHolder.
     */
    private TaskCallback<Rating> ratingClickListener;

    /**
     * Construct a new adapter. When {@link GymSettings} are given, they decide whether
     * the staff name of a visit is shown.
     */
    public RatingAdapter(Context context, GymSettings gymSettings) {
        instructorNameAvailable = true;
        ratings = new ArrayList<>();

        this.context = context;
        if (gymSettings != null) {
            instructorNameAvailable = gymSettings.isInstructorNameAvailable();
        }
    }

    /**
     * Add these ratings to the existing data set, and notify the adapter to reload these views.
     * @param moreRatings list of {@link Rating}
     */
    public void appendRatings(List<Rating> moreRatings) {
        // The old size is the first inserted position: with 10 rows and 5 new ones, rows 10 to 14
        // are reported as inserted.
        int index = ratings.size();
        ratings.addAll(moreRatings);

        notifyItemRangeInserted(index, moreRatings.size());
    }

    /**
     * Wraps the array as a list; addAll then copies the references into ratings, so later writes
     * to the array slots do not reach the adapter.
     */
    public void appendRatings(Rating[] moreRatings) {
        appendRatings(Arrays.asList(moreRatings));
    }

    /**
     * Notify the adapter of the new data.
     * @param newRatings - array of {@link Rating} instances
     */
    public void setRatings(Rating[] newRatings) {
        setRatings(Arrays.asList(newRatings));
    }

    /**
     * Update the list of {@link Rating} to be rendered by this adapter.
     *
     * @param newRatings list of {@link Rating}
     */
    public void setRatings(List<Rating> newRatings) {
        // Keeps the same list object and redraws everything, since any position may have changed.
        ratings.clear();
        ratings.addAll(newRatings);
        notifyDataSetChanged();
    }

    private static final int PROGRESS_VIEW = 0;
    private static final int ITEM_VIEW = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case ITEM_VIEW:
                // Review rows get the click listener current at creation time; setting a listener
                // later does not reach holders that already exist.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_review_row, parent, false);
                vh = new RatingViewHolder(v, ratingClickListener);
                break;
            case PROGRESS_VIEW:
            // Any type other than ITEM_VIEW falls back to the progress layout.
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progress_item, parent, false);
                vh = new ProgressViewHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder type decides the branch; it was created from getItemViewType, so a
        // RatingViewHolder here matches a non-null rating.
        if (holder instanceof RatingViewHolder) {
            Rating rating = ratings.get(position);
            ((RatingViewHolder)holder).bind(context, rating, instructorNameAvailable);
        } else {
            ((ProgressViewHolder)holder).setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return ratings.size();
    }

    @Override
    public int getItemViewType(int position) {
        // a null entry is the loading placeholder
        return ratings.get(position) == null ? 0 : 1;
    }

    public void setLoadingMore(boolean isLoading) {

        // Only the false-to-true transition appends a null, which getItemViewType reports as the
        // progress row at the new last position.
        if (isLoading && !loadingMore) {
            loadingMore = true;
            ratings.add(null);
            notifyItemInserted(ratings.size() - 1);

        } else if (!isLoading && loadingMore) {
            loadingMore = false;
            // The placeholder is removed only if it is still the last entry; the notify uses the
            // size after removal, which equals the removed index.
            if (!ratings.isEmpty() && ratings.get(ratings.size() - 1) == null) {
                ratings.remove(ratings.size() - 1);
                notifyItemRemoved(ratings.size());
            }
        }
    }

    public int indexOfVisit(long visitId) {

        // Linear scan that skips the null placeholder and returns the first match, or -1 when no
        // rating has this visit id.
        for (int i = 0; i < ratings.size(); i++) {
            Rating rating = ratings.get(i);
            if (rating != null && rating.getVisitId() == visitId) {
                return i;
            }
        }

        return -1;
    }

    public void removeRating(long visitId) {

        // Unknown visit ids are ignored.
        int index = indexOfVisit(visitId);
        if (index >= 0) {
            ratings.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void updateRating(Rating rating) {
        // Replaces the row with the same visit id in place and redraws only that row; a rating
        // whose visit is not listed is dropped, not appended.
        int index = indexOfVisit(rating.getVisitId());
        if (index >= 0) {
            ratings.set(index, rating);
            notifyItemChanged(index);
        }
    }

    /**
     * A listener to be called when a rating row is clicked.
     */
    public void setRatingClickListener(TaskCallback<Rating> listener) {
        this.ratingClickListener = listener;
    }

    public static class RatingViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView userImage;
        private StarBar ratingBar;
        private TextView raterName, visitName, staffName, reviewText, visitDate;

        /**
         * The rating last bound to this holder; the click handler reads it at click time, so a
         * recycled row reports its current rating.
         */
        private Rating rating;

        public RatingViewHolder(View itemView, final TaskCallback<Rating> ratingClickListener) {
            super(itemView);

            userImage = itemView.findViewById(R.id.rating_row_user_image);
            ratingBar = itemView.findViewById(R.id.rating_row_rating_bar);
            raterName = itemView.findViewById(R.id.rating_row_rater_name);
            visitName = itemView.findViewById(R.id.rating_row_visit_name);
            staffName = itemView.findViewById(R.id.rating_row_visit_staff);
            reviewText = itemView.findViewById(R.id.rating_row_review_text);
            visitDate = itemView.findViewById(R.id.rating_row_visit_date);

            // Set once per holder, since these do not depend on the bound rating.
            userImage.setFillColorResource(R.color.menuPrimaryText);
            userImage.setBorderColorResource(R.color.menuPrimaryText);
            userImage.setDefaultImageResId(R.drawable.staff_profile);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ratingClickListener.onTaskComplete(rating);
                }
            });
        }

        public void bind(Context context, Rating review, boolean instructorNameAvailable) {

            rating = review;

            ratingBar.setStarRating(rating.getRating());
            raterName.setText(context.getString(R.string.rating_by, rating.getUserFirstNameLastInitial()));
            visitName.setText(rating.getVisitName());

            // The staff line is filled only when a staff name exists and instructor names are
            // allowed.
            if (!TextUtils.isEmpty(rating.getStaffName()) && instructorNameAvailable) {
                staffName.setText(context.getString(R.string.visit_with, rating.getStaffName()));
            }

            if (!TextUtils.isEmpty(rating.getReviewText())){
                // Leading and trailing whitespace is trimmed from the review text before display.
                reviewText.setText(rating.getReviewText().trim());
            }

            userImage.setImageUrl(rating.getUserImageUrl(), ApiManager.getInstance().getImageLoader());
            visitDate.setText(TimeUtils.formatDate(rating.getCreatedDate()));
        }
    }
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressbar);
        }

        public void setIndeterminate(boolean indeterminate) {
            progressBar.setIndeterminate(indeterminate);
        }
    }
}
