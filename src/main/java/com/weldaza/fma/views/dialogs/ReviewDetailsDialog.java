/*
 * Serializes a Rating into the arguments and, when the dialog is created, rebuilds it to fill a
 * review layout with stars, author, staff, date and text, hiding each empty text row. Edit and
 * Delete are added only when the rating cache holds a rating for the review's visit id. Edit opens
 * the rate dialog and Delete calls the ratings API. Either result goes to the target fragment if
 * it implements Listener, looked up when the button is pressed.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.fma.views.widgets.StarBar;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.data.services.http.api.RatingCache;
import com.mindbodyonline.domain.Rating;

import java.text.DateFormat;

/**
 * Shows one review in full. For the user's own review (one held in the rating cache) it also
 * offers Edit, which opens the rate dialog, and Delete; the target fragment is told of the change.
 */
public class ReviewDetailsDialog extends DialogFragment {

    public interface Listener {
        void addReview(Rating review);

        void removeReview(long reviewId);
    }

    public static ReviewDetailsDialog newInstance(Rating rating) {
        ReviewDetailsDialog dialog = new ReviewDetailsDialog();
        Bundle args = new Bundle();
        // Stored as a string through EventSerializer so the Rating fits in a Bundle;
        // onCreateDialog deserializes it back into the same class.
        args.putString("rating", EventSerializer.serialize(rating));
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Rating rating = EventSerializer.deserialize(getArguments().getString("rating"), Rating.class);
        View view = getActivity().getLayoutInflater().inflate(R.layout.widget_review_details, null);
        ((StarBar) view.findViewById(R.id.review_details_stars)).setStarRating(rating.getRating());
        setText(view, R.id.review_details_by, getString(R.string.rating_by, rating.getUserFirstNameLastInitial()));
        // A missing staff name passes null so setText hides the row instead of showing the
        // visit-with phrase with an empty name.
        setText(view, R.id.review_details_staff, TextUtils.isEmpty(rating.getStaffName()) ? null
                : getString(R.string.visit_with, rating.getStaffName()));
        // Medium date style in the default locale; a missing date hides the row.
        setText(view, R.id.review_details_date, rating.getCreatedDate() != null
                ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(rating.getCreatedDate()) : null);
        setText(view, R.id.review_details_text, rating.getReviewText());

        android.app.a_2.a_3 builder = DialogHelper.createAlertBuilder(getActivity());
        builder.a(rating.getVisitName()).setView(view).setNegativeButton(R.string.done, null);
        // The cache is looked up by visit id, and deleteReview and removeReview use that same
        // visit id as the review's id.
        if (RatingCache.getInstance().getRating(rating.getVisitId()) != null) {
            builder.setPositiveButton(R.string.edit_review_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read when Edit is pressed, before the rate dialog is shown, so the save
                    // callback reports to whatever fragment was the target at that moment.
                    final Listener listener = getListener();
                    RateReviewDialog.newInstance(null, rating, new TaskCallback<Rating>() {
                        @Override
                        public void onTaskComplete(Rating saved) {
                            if (listener != null) {
                                listener.addReview(saved);
                            }
                        }
                    }).show(getFragmentManager(), "RateReviewDialog");
                }
            });
            builder.setNeutralButton(R.string.delete_review_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteReview(rating.getVisitId());
                }
            });
        }
        return builder.create();
    }

    private void deleteReview(final long visitId) {
        final Listener listener = getListener();
        final android.content.Context context = getActivity().getApplicationContext();
        // The listener and the application context are captured beforehand, so the callbacks don't
        // depend on this fragment once the dialog has closed.
        ApiManager.getInstance().getRatingsApi().deleteRating(visitId, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                if (listener != null) {
                    listener.removeReview(visitId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.generic_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Listener getListener() {
        // Null when no target fragment is set or it does not implement Listener; callers then skip
        // the report.
        return getTargetFragment() instanceof Listener ? (Listener) getTargetFragment() : null;
    }

    private static void setText(View root, int id, CharSequence text) {
        TextView view = (TextView) root.findViewById(id);
        view.setText(text);
        // Hides the row for null or empty text, so an absent field leaves no blank gap.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
