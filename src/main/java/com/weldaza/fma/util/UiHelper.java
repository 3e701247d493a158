/*
 * Static helpers that build small UI pieces: a one-pixel divider view, a two-line spannable whose
 * second line is resized and recolored, error styling for text input fields, and several dialogs.
 * Each getOrCreate method first looks up a dialog fragment by tag in the given FragmentManager and
 * builds a newly configured one only when none is found, so a dialog restored by the manager is
 * reused rather than duplicated. Listeners are set on found and new dialogs alike. None of the
 * methods shows the dialog; callers do that with the returned object.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldaza.fma.views.dialogs.BaseDialogFragment;
import com.weldaza.fma.views.dialogs.SelfDismissDialog;
import com.weldaza.realfc.R;

import java.util.concurrent.TimeUnit;

/**
 * Holds no state; every member is a static method.
 */
public class UiHelper {

    /**
     * Spans the parent's width and is one raw pixel tall (not dp), filled with the grey_5 color
     * resource.
     */
    public static View createDividerView(Context context) {
        View divider = new View(context);
        ViewGroup.LayoutParams divParms =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(divParms);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_5));
        return divider;
    }

    /**
     * The spans start at line1.length(), which is the newline's index, so the newline and all of
     * line2 get the size and color while line1 keeps the default style. For example, "Hi" and
     * "There" give "Hi\nThere" with both spans covering indices 2 to 8. fontSize is read as dip
     * when dip is true and as pixels otherwise.
     */
    public static Spannable buildTwoLineSpannable(Context context, String line1, String line2,
                                                  int fontSize, boolean dip, @ColorRes int color2) {
        int color = ContextCompat.getColor(context, color2);
        String raw = String.format("%s\n%s", line1, line2);
        Spannable titleText = new SpannableString(raw);
        titleText.setSpan(new AbsoluteSizeSpan(fontSize, dip), line1.length(), titleText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new ForegroundColorSpan(color), line1.length(), titleText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return titleText;
    }

    /**
     * Reverses showFieldError by clearing the layout error, the background tint and all four
     * compound drawables, including any that showFieldError did not set.
     */
    public static void clearFieldError(TextInputLayout layout, EditText field) {
        layout.setError(null);
        field.getBackground().clearColorFilter();
        field.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    public static void showFieldError(Context context, TextInputLayout layout,
                                       EditText field, String error, Drawable errorIcon) {
        layout.setError(error);
        // SRC_IN replaces the background's colors with red while keeping its shape. The error icon
        // goes in the right-hand compound drawable slot, and the other slots are cleared.
        field.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        field.setCompoundDrawablesWithIntrinsicBounds(null, null, errorIcon, null);
    }

    /**
     * A dialog found under the tag gets the new message, and a new one is built with OK and Cancel
     * buttons and cancels on an outside touch. In both cases the callback is attached to the
     * positive button.
     */
    public static BaseDialogFragment getOrCreateMessageDialog(FragmentManager fm, String tag,
                                                              @StringRes int message,
                                                              BaseDialogFragment.OnButtonClickListener
                                                                         callback) {
        BaseDialogFragment dlg = (BaseDialogFragment) fm.findFragmentByTag(tag);

        if (dlg == null) {
            dlg = new BaseDialogFragment()
                    .setTag(tag)
                    .setMessageRes(message)
                    .setCancelOnTouchOutside(true)
                    .setPositiveButtonTextRes(android.R.string.ok)
                    .setNegativeButtonTextRes(android.R.string.cancel);
        } else {
            dlg.setMessageRes(message);
        }

        dlg.setPositiveListener(callback);
        return dlg;
    }

    /**
     * A found dialog is returned unchanged, so isRecurring chooses between the recurring and
     * one-off message only when the dialog is newly built. No listener is set here.
     */
    public static BaseDialogFragment getOrCreatePaymentMethodDialog(FragmentManager fm,
                                                              boolean isRecurring,
                                                              String tag) {
        BaseDialogFragment dlg = (BaseDialogFragment) fm.findFragmentByTag(tag);

        if (dlg == null) {
            dlg = new BaseDialogFragment()
                    .setTitleRes(R.string.please_add_payment_method)
                    .setMessageRes(isRecurring ? R.string.add_payment_method_recurring_message : R.string.add_payment_method_message)
                    .setCancelOnTouchOutside(true)
                    .setPositiveButtonTextRes(R.string.button_continue)
                    .setNegativeButtonTextRes(android.R.string.cancel)
                    .setTag(tag);
        }
        return dlg;
    }


    /**
     * Builds an OK-only dialog with no listener; a dialog already registered under the tag is
     * returned as it is.
     */
    public static BaseDialogFragment getOrCreateAddCardDialog(FragmentManager fm, String tag) {
        BaseDialogFragment dlg = (BaseDialogFragment) fm.findFragmentByTag(tag);

        if (dlg == null) {
            dlg = new BaseDialogFragment()
                    .setTitleRes(R.string.add_card_info_title)
                    .setMessageRes(R.string.add_card_info_message)
                    .setCancelOnTouchOutside(true)
                    .setPositiveButtonTextRes(android.R.string.ok)
                    .setTitle(null)
                    .setTag(tag);
        }
        return dlg;
    }

    public static BaseDialogFragment getOrCreateDeleteCardDialog(FragmentManager fm, String tag,
                                                              boolean forSubscriber,
                                                              Resources r,
                                                              BaseDialogFragment.OnButtonClickListener
                                                                         callback) {
        BaseDialogFragment dlg = (BaseDialogFragment) fm.findFragmentByTag(tag);

        // The message and button text are chosen only for new dialogs. The subscriber variant
        // formats the app name into its message and uses OK, while the other variant uses the POS
        // message and a Delete button.
        if (dlg == null) {
            String message = forSubscriber ? r.getString(R.string.delete_subscriber_card_message, r.getString(R.string.app_name)) :
                    r.getString(R.string.pos_delete_card_message);

            dlg = new BaseDialogFragment()
                    .setMessage(message)
                    .setPositiveButtonTextRes(forSubscriber ? android.R.string.ok : R.string.delete_button)
                    .setTag(tag);
        }

        // Non-subscriber dialogs get their title, outside-touch cancel, Cancel button and callback
        // on every call, whether found or new. Subscriber dialogs never receive the callback.
        if (!forSubscriber) {
            dlg.setTitleRes(R.string.pos_delete_card_title)
                    .setCancelOnTouchOutside(true)
                    .setNegativeButtonTextRes(android.R.string.cancel);
            dlg.setPositiveListener(callback);
        }
        return dlg;
    }

    /**
     * When new, the dialog shows a check icon tinted primaryAction and dismisses itself after 3
     * seconds. The dismiss listener is set only when a callback is given, on found and new dialogs
     * alike.
     */
    public static SelfDismissDialog getOrCreateCheckoutSuccessDialog(@NonNull FragmentManager fm,
                                                          @NonNull String tag,
                                                          @Nullable DialogInterface.OnDismissListener callback) {
        SelfDismissDialog dlg = (SelfDismissDialog) fm.findFragmentByTag(tag);

        if (dlg == null) {
            dlg = new SelfDismissDialog()
                    .setMessageRes(R.string.checkout_success_message)
                    .setIcon(R.drawable.ic_mb_check_72dp_black, R.color.primaryAction)
                    .setAutoDismiss(3, TimeUnit.SECONDS);
        }

        if (callback != null) {
            dlg.setDismissListener(callback);
        }

        return dlg;
    }

    /**
     * Follows the checkout-success pattern, with the card-added message, a credit-card icon and
     * the same 3-second auto-dismiss.
     */
    public static SelfDismissDialog getOrCreateCardAddedDialog(@NonNull FragmentManager fm,
                                                          @NonNull String tag,
                                                          @Nullable DialogInterface.OnDismissListener callback) {
        SelfDismissDialog dlg = (SelfDismissDialog) fm.findFragmentByTag(tag);

        if (dlg == null) {
            dlg = new SelfDismissDialog()
                    .setMessageRes(R.string.card_added_message)
                    .setIcon(R.drawable.ic_mb_generic_credit_card_green, R.color.primaryAction)
                    .setAutoDismiss(3, TimeUnit.SECONDS);
        }

        if (callback != null) {
            dlg.setDismissListener(callback);
        }

        return dlg;
    }
}
