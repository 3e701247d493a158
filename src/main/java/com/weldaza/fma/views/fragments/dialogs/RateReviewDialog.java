/*
 * Rating dialog. newInstance copies the visit id and name and any earlier stars and review into
 * the arguments, onCreateDialog builds the view from them, onStart wires the rule that enables
 * Save, and Save sends a new Rating through the ratings API. A successful response goes to the
 * callback with the saved rating, and a failure shows a toast. The callback and dismiss listener
 * are fields, so they exist only on the instance built by newInstance.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.Rating;

/**
 * Rates and reviews a past visit, starting from the user's earlier rating when there is one. Save
 * (enabled once at least one star is set) stores the rating and hands the saved one to the
 * callback. Opened from a review reminder, the title asks how the visit was.
 */
public class RateReviewDialog extends DialogFragment {

    private TaskCallback<Rating> callback;
    private DialogInterface.OnDismissListener dismissListener;
    private RatingBar ratingBar;
    private EditText reviewField;

    public static RateReviewDialog newInstance(Visit visit, Rating rating, TaskCallback<Rating> callback) {
        return newInstance(visit, rating, callback, null, false);
    }

    public static RateReviewDialog newInstance(Visit visit, Rating rating, TaskCallback<Rating> callback,
            DialogInterface.OnDismissListener dismissListener, boolean fromReminder) {
        RateReviewDialog dialog = new RateReviewDialog();
        Bundle args = new Bundle();
        // With no visit, the id and name come from the earlier rating, so one of the two must be
        // non-null.
        args.putLong("visitId", visit != null ? visit.getId() : rating.getVisitId());
        args.putString("visitName", visit != null ? visit.getName() : rating.getVisitName());
        // No earlier rating gives zero stars, so Save starts disabled.
        args.putInt("stars", rating != null ? rating.getRating() : 0);
        args.putString("review", rating != null ? rating.getReviewText() : null);
        args.putBoolean("fromReminder", fromReminder);
        dialog.setArguments(args);
        dialog.callback = callback;
        dialog.dismissListener = dismissListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = getActivity().getLayoutInflater().inflate(R.layout.widget_rate_review, null);
        ratingBar = (RatingBar) view.findViewById(R.id.rate_review_rating);
        reviewField = (EditText) view.findViewById(R.id.rate_review_text);
        // This runs only on first creation. On re-creation the restored dialog state keeps the
        // user's edits, which these calls would overwrite.
        if (savedInstanceState == null) {
            ratingBar.setRating(args.getInt("stars"));
            reviewField.setText(args.getString("review"));
        }
        String visitName = args.getString("visitName");
        return DialogHelper.createAlertBuilder(getActivity())
                .a(args.getBoolean("fromReminder") ? getString(R.string.rate_review_prompt, visitName) : visitName)
                .setView(view)
                .setPositiveButton(R.string.save_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button exists only once the dialog is shown, which super.onStart() does, so this
        // must run after it.
        final Button save = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        save.setEnabled(ratingBar.getRating() >= 1);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // For example, 0.5 stars keeps Save disabled, while 1 or more enables it.
                save.setEnabled(rating >= 1);
            }
        });
    }

    private void save() {
        // The context and callback are captured now because the response may arrive after the
        // fragment has left its activity, when getActivity() would return null.
        final Context context = getActivity().getApplicationContext();
        final TaskCallback<Rating> done = callback;
        Rating rating = new Rating(getArguments().getLong("visitId"));
        // The bar's float value is rounded, so 3.5 stars is saved as 4.
        rating.setRating(Math.round(ratingBar.getRating()));
        // Leading and trailing whitespace is dropped, so a blank review is saved as an empty
        // string.
        rating.setReviewText(reviewField.getText().toString().trim());
        ApiManager.getInstance().getRatingsApi().saveRating(rating, new Response.Listener<Rating>() {
            @Override
            public void onResponse(Rating saved) {
                if (done != null) {
                    done.onTaskComplete(saved);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The application context stays valid even if the dialog's activity is gone.
                Toast.makeText(context, R.string.generic_error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
