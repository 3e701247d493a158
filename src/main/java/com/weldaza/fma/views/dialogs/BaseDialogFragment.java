/*
 * Builds a generic dialog fragment whose title, message, button texts, optional custom content and
 * button listeners are stored in fields through chained setters and applied to one shared layout
 * once the view exists. onViewCreated binds the views and then runs restoreState, applyTexts,
 * bindButtonListeners, setupCustomView, applyButtonLayout and finishSetup in that order, so
 * anything set before the dialog is shown takes effect at that point. The type parameter T lets
 * every setter return the concrete subclass through self(). The tag, the strings and the flags are
 * written to the saved-state bundle and read back in restoreState, while resource ids, listeners
 * and the custom view live only in fields.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldaza.realfc.R;
import com.mindbodyonline.android.views.ViewUtils;
import com.mindbodyonline.android.views.dialogs.fragments.CustomDialogFragment;

/**
 * T is the concrete subclass, so a subclass declared as X extends BaseDialogFragment<X> gets X
 * back from setTitle, setMessage and the other chained setters.
 */
public class BaseDialogFragment<T extends BaseDialogFragment> extends CustomDialogFragment {

    /**
     * Used as the prefix of every saved-state key below, which keeps these keys apart from other
     * entries in the same bundle.
     */
    protected static final String TAG = InputDialog.class.getSimpleName();

    private static final String KEY_TAG = TAG + ".SIS_TAG";
    private static final String KEY_TITLE = TAG + ".SIS_TITLE";
    private static final String KEY_MESSAGE = TAG + ".SIS_MESSAGE";
    private static final String KEY_POSITIVE_BUTTON_TEXT = TAG + ".SIS_POSITIVE_BUTTON_TEXT";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = TAG + ".SIS_NEGATIVE_BUTTON_TEXT";
    private static final String KEY_HORIZONTAL_STYLE = TAG + ".SIS_HORIZONTAL_STYLE";
    private static final String KEY_CANCEL_ON_TOUCH_OUTSIDE = TAG + ".SIS_CANCEL_ON_TOUCH_OUTSIDE";
    private static final String KEY_VISIBILITY = TAG + ".SIS_VISIBILITY";

    /**
     * Receives the dialog typed as T together with the clicked button view; when no listener is
     * set for a button, clicking it just dismisses the dialog.
     */
    public interface OnButtonClickListener<T extends BaseDialogFragment> {
        void onButtonClick(T dialog, View button);
    }

    @Nullable
    private OnButtonClickListener positiveListener;
    @Nullable
    private OnButtonClickListener negativeListener;

    private boolean horizontalStyle;
    private boolean cancelOnTouchOutside;
    /**
     * Visibility given to the content container when a custom view exists; no setter in this class
     * assigns it, so it starts at 0, the value of View.VISIBLE, unless a subclass or restoreState
     * changes it.
     */
    protected int visibility;

    protected TextView messageView;
    protected TextView headerView;
    protected FrameLayout contentContainer;
    /**
     * Either handed in through setCustomView or inflated from customLayoutRes in setupCustomView;
     * when a layout resource is set, the inflated view replaces any view handed in.
     */
    protected View customView;
    protected TextView positiveButton;
    protected TextView negativeButton;

    /**
     * Passed as the fragment manager tag by showDialog, so it can be null when setTag was never
     * called.
     */
    private String tag;

    /**
     * Each text has a literal string and a resource id: applyTexts uses the literal when it is
     * non-empty and falls back to the resource otherwise.
     */
    @Nullable
    private String title;
    @StringRes
    private int titleRes;
    @Nullable
    private String message;
    @StringRes
    private int messageRes;
    @LayoutRes
    private int customLayoutRes;
    @Nullable
    private String positiveButtonText;
    @StringRes
    private int positiveButtonTextRes;
    @Nullable
    private String negativeButtonText;
    @StringRes
    private int negativeButtonTextRes;

    /**
     * Unchecked cast that is correct only when T is the runtime class of this instance, as the
     * generic declaration expects.
     */
    @SuppressWarnings("unchecked")
    public T self() {
        return (T) this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onViewCreated looks up text_message, text_header, content, button_positive and
        // button_negative in this layout, so a subclass that inflates something else must still
        // provide those ids.
        return inflater.inflate(R.layout.fragment_dialog_material, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bind views
        messageView = (TextView) view.findViewById(R.id.text_message);
        headerView = (TextView) view.findViewById(R.id.text_header);
        contentContainer = (FrameLayout) view.findViewById(R.id.content);
        positiveButton = (TextView) view.findViewById(R.id.button_positive);
        negativeButton = (TextView) view.findViewById(R.id.button_negative);

        // State is restored before the texts are applied so that saved strings win over the
        // defaults of a fresh instance; setupCustomView needs contentContainer, and
        // applyButtonLayout needs both buttons, which is why the binding above comes first.
        restoreState(savedInstanceState);
        applyTexts();
        bindButtonListeners();
        setupCustomView();
        applyButtonLayout();
        finishSetup();
    }

    /**
     * Hook for subclasses, run once the views are bound and set up.
     */
    protected void finishSetup() {
    }

    public String getDialogTag() {
        return tag;
    }

    /**
     * Stores the tag later handed to the fragment manager by showDialog; it is saved with the rest
     * of the state, so it survives recreation.
     */
    public T setTag(String tag) {
        this.tag = tag;
        return self();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the string fields are saved, but applyTexts writes each resolved resource text into
        // its string field, so a text given by resource id is saved as well once the view has been
        // built.
        outState.putString(KEY_TAG, tag);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_MESSAGE, message);
        outState.putString(KEY_POSITIVE_BUTTON_TEXT, positiveButtonText);
        outState.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        outState.putBoolean(KEY_HORIZONTAL_STYLE, horizontalStyle);
        outState.putInt(KEY_VISIBILITY, visibility);
        outState.putBoolean(KEY_CANCEL_ON_TOUCH_OUTSIDE, cancelOnTouchOutside);
    }

    @CallSuper
    protected void restoreState(@Nullable Bundle savedInstanceState) {
        // A null bundle means first creation, and the values from the setters stay as they are.
        if (savedInstanceState != null) {
            // restore tag
            tag = savedInstanceState.getString(KEY_TAG);

            // restore texts
            title = savedInstanceState.getString(KEY_TITLE);
            message = savedInstanceState.getString(KEY_MESSAGE);
            positiveButtonText = savedInstanceState.getString(KEY_POSITIVE_BUTTON_TEXT);
            negativeButtonText = savedInstanceState.getString(KEY_NEGATIVE_BUTTON_TEXT);

            horizontalStyle = savedInstanceState.getBoolean(KEY_HORIZONTAL_STYLE);
            visibility = savedInstanceState.getInt(KEY_VISIBILITY);
            cancelOnTouchOutside = savedInstanceState.getBoolean(KEY_CANCEL_ON_TOUCH_OUTSIDE);
        }
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The framework dialog comes from the superclass; cancelOnTouchOutside defaults to false,
        // so a touch outside does not cancel unless the setter enabled it.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    public void showDialog(FragmentManager fragmentManager) {
        // Shows under getDialogTag(), so callers can find this dialog again by that tag.
        super.show(fragmentManager, getDialogTag());
    }

    private void applyTexts() {
        // The resource is used only when the string is null or empty; a view is hidden only when
        // its string is still null, so setTitle("") with no titleRes leaves the header visible but
        // blank, while setTitle("") with titleRes set shows the resource text.
        if (TextUtils.isEmpty(title) && titleRes != 0)
            title = getString(titleRes);
        headerView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        headerView.setText(title);

        if (TextUtils.isEmpty(message) && messageRes != 0)
            message = getString(messageRes);
        messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
        messageView.setText(message);

        if (TextUtils.isEmpty(positiveButtonText) && positiveButtonTextRes != 0)
            positiveButtonText = getString(positiveButtonTextRes);
        positiveButton.setVisibility(positiveButtonText != null ? View.VISIBLE : View.GONE);
        positiveButton.setText(positiveButtonText);

        if (TextUtils.isEmpty(negativeButtonText) && negativeButtonTextRes != 0)
            negativeButtonText = getString(negativeButtonTextRes);
        negativeButton.setVisibility(negativeButtonText != null ? View.VISIBLE : View.GONE);
        negativeButton.setText(negativeButtonText);
    }

    private void bindButtonListeners() {
        // Both buttons are null until onViewCreated binds them, which lets setPositiveListener and
        // setNegativeListener call this early without effect.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener field is read at click time, so the current listener is always
                    // the one used; with none set the click only dismisses.
                    if (positiveListener != null) {
                        positiveListener.onButtonClick(self(), view);
                    } else {
                        dismiss();
                    }
                }
            });
        }
        if (negativeButton != null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (negativeListener != null) {
                        negativeListener.onButtonClick(self(), view);
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    private void setupCustomView() {
        // Needs a context, so this runs only while the fragment is attached, as it is during
        // onViewCreated.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated with contentContainer as parent only for layout params; false keeps it
        // unattached so the code below adds it once.
        if (customLayoutRes != 0) {
            customView = inflater.inflate(customLayoutRes, contentContainer, false);
        }
        // The container is hidden when there is no custom view; otherwise it takes the visibility
        // field.
        contentContainer.setVisibility(customView != null ? visibility : View.GONE);

        if (customView != null) {
            // The view is added only when it is not already inside contentContainer; one still
            // attached to another parent is detached first, because a view can have only one
            // parent.
            if (customView.getParent() == null || contentContainer != customView.getParent()) {
                if (customView.getParent() != null)
                    ((ViewGroup) customView.getParent()).removeView(customView);

                // Existing layout params are kept; a view without any gets full width and
                // wrap-content height.
                ViewGroup.LayoutParams lp = customView.getLayoutParams();
                if (lp == null)
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                customView.setLayoutParams(lp);
                contentContainer.addView(customView);
            }
        }
    }

    public T setTitle(@Nullable String title) {
        this.title = title;
        return self();
    }

    public T setTitleRes(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return self();
    }

    public T setMessage(String message) {
        this.message = message;
        return self();
    }

    public T setMessageRes(@StringRes int messageRes) {
        this.messageRes = messageRes;
        return self();
    }

    public T setCustomLayoutRes(@LayoutRes int customLayoutRes) {
        this.customLayoutRes = customLayoutRes;
        return self();
    }

    protected T setCustomView(View customView) {
        this.customView = customView;
        return self();
    }

    public T setPositiveButtonTextRes(@StringRes int positiveButtonTextRes) {
        this.positiveButtonTextRes = positiveButtonTextRes;
        return self();
    }

    public T setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
        return self();
    }

    public T setNegativeButtonTextRes(@StringRes int negativeButtonTextRes) {
        this.negativeButtonTextRes = negativeButtonTextRes;
        return self();
    }

    /**
     * Rebinding before the view exists does nothing because bindButtonListeners skips null
     * buttons; the stored listener is then bound in onViewCreated.
     */
    public void setPositiveListener(@Nullable OnButtonClickListener onButtonClickListener) {
        this.positiveListener = onButtonClickListener;
        bindButtonListeners();
    }

    public void setNegativeListener(@Nullable OnButtonClickListener onButtonClickListener) {
        this.negativeListener = onButtonClickListener;
        bindButtonListeners();
    }

    public T setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        return self();
    }

    public T setHorizontalStyle(boolean horizontalStyle) {
        this.horizontalStyle = horizontalStyle;
        return self();
    }

    /**
     * Vertical style, the default, stacks full-width buttons with the positive one below the
     * spacer and the negative one 8dp below it; horizontal style lets both wrap their text and
     * puts the negative button to the left of the positive one with 8dp between them,
     * bottom-aligned with it.
     */
    private T applyButtonLayout() {
        if (positiveButton != null) {
            // The 8dp gap, converted to pixels for the current screen, used as the margin between
            // the two buttons in either style.
            final int buttonSpacing = ViewUtils.dpToPx(getContext(), 8);

            RelativeLayout.LayoutParams lp;

            // positive button layout
            lp = new RelativeLayout.LayoutParams(horizontalStyle ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.space);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // START and END rules exist only from API 17, so older versions get just the left and
            // right rules.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);

            positiveButton.setLayoutParams(lp);
            // END gravity keeps the label right-aligned in the full-width buttons of vertical
            // style.
            positiveButton.setGravity(Gravity.END);

            // negative button layout
            lp = new RelativeLayout.LayoutParams(horizontalStyle ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (horizontalStyle) {
                lp.setMargins(0, 0, buttonSpacing, 0);
                // position next to positive button
                lp.addRule(RelativeLayout.LEFT_OF, R.id.button_positive);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    lp.addRule(RelativeLayout.START_OF, R.id.button_positive);

                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.button_positive);
                // position below spacer
                lp.addRule(RelativeLayout.BELOW, R.id.space);
            } else {
                lp.setMargins(0, buttonSpacing, 0, 0);
                // position below positive button
                lp.addRule(RelativeLayout.BELOW, R.id.button_positive);
            }
            negativeButton.setLayoutParams(lp);
            negativeButton.setGravity(Gravity.END);
        }
        return self();
    }
}
