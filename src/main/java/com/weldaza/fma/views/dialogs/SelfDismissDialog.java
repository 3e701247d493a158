/*
 * Shows a small dialog with an optional tinted icon and a message that can close itself after a
 * set delay. Setters store resource ids, the message and the delay; onViewCreated binds the image
 * and text views, and updateViews resolves the resources into them. onStart posts a dismiss task
 * on the view with the delay and onStop removes it, so the countdown starts over each time the
 * dialog becomes visible again. Icon ids, tint, delay and message string are saved and read back
 * in onCreate.
 */
package com.weldaza.fma.views.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.realfc.R;
import com.mindbodyonline.android.views.dialogs.fragments.TypedDialogFragment;

import java.util.concurrent.TimeUnit;

public class SelfDismissDialog extends TypedDialogFragment<SelfDismissDialog> {
    private static final String TAG = SelfDismissDialog.class.getSimpleName();

    private static final String KEY_MESSAGE = TAG + ".SAVED_INSTANCE_MESSAGE";
    private static final String KEY_DRAWABLE_RES = TAG + ".SAVED_INSTANCE_DRAWABLE_RES";
    private static final String KEY_TINT_RES = TAG + ".SAVED_INSTANCE_TINT_RES";
    private static final String KEY_AUTO_DISMISS = TAG + ".SAVED_INSTANCE_AUTO_DISMISS";

    @DrawableRes
    private int drawableRes;
    @ColorRes
    private int tintRes;
    private Drawable drawable;
    @StringRes
    private int messageRes;
    private String message;
    private long autoDismissMillis;
    @Nullable
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * The isAdded check makes a task that fires after the fragment was removed do nothing;
     * allowing state loss lets the dismiss go through even after the state has been saved.
     */
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    private ImageView imageView;
    private TextView messageView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored in onCreate so the fields are ready before onViewCreated calls updateViews.
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_self_dismiss_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView) view.findViewById(R.id.image);
        messageView = (TextView) view.findViewById(R.id.message);

        updateViews();
    }

    public SelfDismissDialog setIcon(@DrawableRes int drawableRes, @ColorRes int tintRes) {
        this.drawableRes = drawableRes;
        this.tintRes = tintRes;
        return this;
    }

    public SelfDismissDialog setMessageRes(@StringRes int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    /**
     * The dialog closes itself this long after it is shown; 0 keeps it open.
     */
    public SelfDismissDialog setAutoDismiss(long delay, TimeUnit unit) {
        // Converted to milliseconds once, e.g. setAutoDismiss(3, TimeUnit.SECONDS) stores 3000.
        this.autoDismissMillis = unit.toMillis(delay);
        return this;
    }

    public SelfDismissDialog setDismissListener(@Nullable DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A delay of 0 or less never posts, so such a dialog stays open until dismissed another
        // way; the task needs the view to post on.
        if (autoDismissMillis > 0 && getView() != null) {
            getView().postDelayed(dismissTask, autoDismissMillis);
        }
    }

    @Override
    public void onStop() {
        if (getView() != null) {
            // Removing the task on stop keeps a hidden dialog from closing itself; onStart posts
            // it again with the full delay.
            getView().removeCallbacks(dismissTask);
        }
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // The optional listener is called after the base dismiss handling.
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_DRAWABLE_RES, drawableRes);
        outState.putInt(KEY_TINT_RES, tintRes);
        outState.putLong(KEY_AUTO_DISMISS, autoDismissMillis);
        // Saves the message string; updateViews writes a resource message into this field, so a
        // message given by resource id survives too once the view was built.
        outState.putString(KEY_MESSAGE, message);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            drawableRes = savedInstanceState.getInt(KEY_DRAWABLE_RES, 0);
            tintRes = savedInstanceState.getInt(KEY_TINT_RES, 0);
            autoDismissMillis = savedInstanceState.getLong(KEY_AUTO_DISMISS);
            message = savedInstanceState.getString(KEY_MESSAGE);
        }
    }

    private void updateViews() {
        // The resolved drawable is kept and reused, and an id of 0 means no icon; mutate keeps the
        // tint from changing other users of the same drawable resource.
        if (drawable == null && drawableRes > 0) {
            drawable = AppCompatResources.getDrawable(getContext(), drawableRes);
        }
        if (drawable != null && tintRes > 0) {
            DrawableCompat.setTint(drawable.mutate(), ContextCompat.getColor(getContext(), tintRes));
        }
        imageView.setImageDrawable(drawable);

        // The resource is used only when no message string is present, and the result is stored in
        // message so it is saved with the state.
        if (message == null && messageRes > 0) {
            message = getString(messageRes);
        }
        messageView.setText(message);
    }
}
