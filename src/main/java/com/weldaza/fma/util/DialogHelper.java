/*
 * Wraps one Activity to show progress, error, success, confirmation, icon and date-picker dialogs
 * for it. Most message dialogs go through buildDialog, which turns a SparseArray of labels keyed
 * by DialogInterface button constants into builder buttons that share one click listener. Instance
 * methods pass the held activity to static helpers, and many of those return early when the
 * activity is finishing. Fragment dialogs are shown under the fixed tags "dialogFragment" and
 * "dialogExpDate", and any fragment already under that tag is removed first, so only one of each
 * stays attached. Apart from the activity, the current progress dialog is the only state kept
 * between calls.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.weldaza.fma.Application;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.DatePickerDialogFragment2;
import com.weldaza.fma.views.fragments.dialogs.OptionDialogFragment;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Calendar;

public class DialogHelper {

    /**
     * Supplies strings, preferences and the window for every dialog. The date-picker methods cast
     * it to FragmentActivity, so they throw ClassCastException for any other Activity.
     */
    private Activity activity;
    /**
     * Holds the last dialog from showProgressDialog, or null if the activity was finishing when it
     * was created. Dismissing does not clear it, so isProgressDialogShowing also checks isShowing.
     */
    private Dialog progressDialog;

    public DialogHelper(Activity a) {
        activity = a;
    }

    public void showLoadingDialog() {
        showProgressDialog(R.string.progress_dialog_loading_message);
    }

    public void showProgressDialog(int messageResId) {
        // Dismisses the previous spinner before replacing the reference, so two spinners never
        // stack and none is left showing without a handle.
        dismissProgressDialog();
        progressDialog = createProgressDialog(activity, messageResId, false);
        // createProgressDialog returns null for a finishing activity; then nothing is shown and
        // the field stays null until the next call.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // When the activity is finishing this is a no-op, even if the dialog is still showing.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void showErrorDialog(Throwable error) {
        // Uses the generic error title with no custom buttons, so buildDialog falls back to a
        // single OK button.
        showErrorDialog(activity.getString(R.string.dialog_error_title), error);
    }

    public void showErrorDialog(CharSequence title, Throwable error) {
        showErrorDialog(title, error, null, null);
    }

    public void showErrorDialog(Throwable error, DialogInterface.OnClickListener listener) {
        // The listener receives BUTTON_NEUTRAL from the default OK button, because the buttons
        // argument is null.
        showErrorDialog(activity.getString(R.string.dialog_error_title), error, null, listener);
    }

    public void showErrorDialog(CharSequence title, Throwable error, SparseArray<CharSequence> buttons, DialogInterface.OnClickListener listener) {
        // buildErrorDialog returns null when the activity is finishing, so the null check skips
        // showing.
        android.app.a_2.a_3 builder = buildErrorDialog(activity, title, error, buttons, listener);
        if (builder != null) {
            builder.show();
        }
    }

    public void showNetworkErrorDialog() {
        showNetworkErrorDialog(null);
    }

    public void showNetworkErrorDialog(DialogInterface.OnClickListener yesListener) {
        // The error passed in is a MessageDialog built from the network_operation_error text, so
        // buildErrorDialog takes its message from that object and never reaches the fallback
        // strings.
        android.app.a_2.a_3 builder = buildErrorDialog(activity, activity.getString(R.string.dialog_error_title), new MessageDialog(activity.getString(R.string.network_operation_error)), null, yesListener);
        if (builder != null) {
            builder.a(FontAwesomeIcons.fa_wifi);
            builder.show();
        }
    }

    public void showIconDialog(CharSequence title, CharSequence detailMessage, FontAwesomeIcons icon, @ColorRes int color, DialogInterface.OnDismissListener dismissListener) {
        showIconDialog(activity, title, detailMessage, icon, color, dismissListener);
    }

    public void showDialog(int titleResId, int messageResId, DialogInterface.OnClickListener listener) {
        showDialog(activity.getString(titleResId), activity.getString(messageResId), listener);
    }

    public void showDialog(CharSequence message, DialogInterface.OnClickListener listener) {
        // Despite the plain name, this uses the success title and success type through
        // showSuccessDialog, with the default OK button.
        showSuccessDialog(message, null, listener, null);
    }

    public void showSuccessDialog(CharSequence message, SparseArray<CharSequence> buttons,
            DialogInterface.OnClickListener listener, android.app.a_2.c_2 dismissListener) {
        showDialog(activity.getString(R.string.dialog_success_title), message, buttons, listener, dismissListener);
    }

    public void showDialog(CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        showDialog(title, message, null, listener);
    }

    public void showDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttons, DialogInterface.OnClickListener listener) {
        showDialog(title, message, buttons, listener, null);
    }

    public void showDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttons,
            DialogInterface.OnClickListener listener, android.app.a_2.c_2 dismissListener) {
        // All showDialog overloads that take CharSequence text end here with the SUCCESS_DIALOG
        // type; the int-resource overloads go to the private static versions instead.
        showDialogOfType(android.app.a_2.b_2.SUCCESS_DIALOG, activity, title, message, buttons, listener, dismissListener);
    }

    public void showDialog(int titleResId, int messageResId) {
        showDialog(activity, titleResId, messageResId);
    }

    public void showDialog(int titleResId, int messageResId, DialogInterface.OnDismissListener dismissListener) {
        showDialog(activity, titleResId, messageResId, dismissListener);
    }

    public void showConfirmDialog(CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        // With null buttons this shows only an OK button under the DEFAULT type, so the listener
        // only ever sees BUTTON_NEUTRAL.
        showDefaultDialog(title, message, null, listener);
    }

    public void showYesNoDialog(CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
        String yesLabel = activity.getString(android.R.string.yes);
        String noLabel = activity.getString(android.R.string.no);

        // Arguments are neutral, positive, negative: Yes becomes BUTTON_POSITIVE and No becomes
        // BUTTON_NEGATIVE in the listener's which argument.
        SparseArray<CharSequence> buttons = buildButtonArray(null, yesLabel, noLabel);
        showConfirmDialog(title, message, buttons, listener);
    }

    public void showConfirmDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttons, DialogInterface.OnClickListener listener) {
        showDefaultDialog(title, message, buttons, listener);
    }

    public void showDefaultDialog(CharSequence title, CharSequence message, SparseArray<CharSequence> buttons, DialogInterface.OnClickListener listener) {
        showDialogOfType(android.app.a_2.b_2.DEFAULT, activity, title, message, buttons, listener);
    }

    public void showDatePicker(int titleStringId, DatePickerDialog.OnDateSetListener listener) {
        showDatePicker(titleStringId, Calendar.getInstance(), listener);
    }

    public void showDatePicker(int titleStringId, Calendar date, DatePickerDialog.OnDateSetListener listener) {
        // Passes 0 and 15 as the start and end years and shows the month and year fields. The cast
        // needs a FragmentActivity.
        showExpirationDatePicker((FragmentActivity) activity, titleStringId, 0, 15, date, DatePickerDialogFragment2.FLAG_MONTH | DatePickerDialogFragment2.FLAG_YEAR, listener);
    }

    public void showExpirationDatePicker(int titleStringId, int startYear, int endYear, Calendar date, int flag, DatePickerDialog.OnDateSetListener listener) {
        showExpirationDatePicker((FragmentActivity) activity, titleStringId, startYear, endYear, date, flag, listener);
    }

    public DialogFragment getExpirationDateDialog() {
        // Returns the picker attached under "dialogExpDate", or null if none is attached.
        return findExpirationDateFragment((FragmentActivity) activity);
    }

    public void showMissingProfileFieldsDialog() {
        createAlertBuilder(activity)
                .a(FontAwesomeIcons.fa_user)
                .b(ContextCompat.getColor(activity, R.color.neutralAction))
                .a(R.string.dialog_error_title)
                .setMessage(R.string.profile_missing_required_fields)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The content can only be swapped inside MainNavigationActivity; in any
                        // other activity, Proceed just closes the dialog.
                        if (activity instanceof MainNavigationActivity) {
                            ((MainNavigationActivity) activity).replaceContent(AppNavigator.clientEdit());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showActivationSentDialog(String email) {
        createAlertBuilder(activity)
                .a(android.app.a_2.b_2.CUSTOM_DIALOG)
                .a(FontAwesomeIcons.fa_envelope_o)
                .b(ContextCompat.getColor(activity, R.color.successAction))
                .setMessage(activity.getString(R.string.send_activation_sent, email))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showMissingBillingInfoDialog() {
        createAlertBuilder(activity)
                .a(FontAwesomeIcons.fa_credit_card)
                .b(ContextCompat.getColor(activity, R.color.neutralAction))
                .a(R.string.dialog_error_title)
                .setMessage(R.string.profile_missing_billing_info)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity instanceof MainNavigationActivity) {
                            ((MainNavigationActivity) activity).replaceContent(AppNavigator.openBilling());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showNotificationPermissionDialog(DialogInterface.OnClickListener listener) {
        createAlertBuilder(activity)
                .a(android.app.a_2.b_2.CUSTOM_DIALOG)
                .a(FontAwesomeIcons.fa_bullhorn)
                .b(ContextCompat.getColor(activity, R.color.successAction))
                .setMessage(R.string.permission_dialog_notifications)
                .setPositiveButton(R.string.permission_dialog_notifications_cta_allow, listener)
                .setNegativeButton(R.string.permission_dialog_notifications_cta_cancel, listener)
                .setCancelable(false)
                .show();
    }

    public void showDoNotShowAgainDialog(int titleResId, int messageResId, final String prefKey, final DialogInterface.OnDismissListener dismissListener) {
        // The flag is stored under prefKey in the private "FMAPref" preferences file, so each
        // prefKey controls one dialog on its own.
        final SharedPreferences prefs = activity.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);

        if (prefs.getBoolean(prefKey, false)) {
            // skip the dialog if we were told not to ask again
            if (dismissListener != null) {
                // On this path the listener gets a null dialog, so dismiss listeners passed here
                // must accept null.
                dismissListener.onDismiss(null);
            }

            return;
        }

        // The checkbox is built in code and attached below with setView; its state is read only
        // when OK is tapped.
        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setText(R.string.do_not_show_again);
        checkBox.setTextColor(ContextCompat.getColor(activity, R.color.menuPrimaryText));

        createAlertBuilder(activity)
                .a(titleResId)
                .setMessage(messageResId)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // save the value of the checkbox
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stores the current checkbox state on every OK tap, so leaving it
                        // unchecked writes false. apply() persists asynchronously.
                        editor.putBoolean(prefKey, checkBox.isChecked());
                        editor.apply();
                        // callback
                        if (dismissListener != null) {
                            // Only the OK button saves the choice and calls the listener; this
                            // builder sets no separate cancel or dismiss handler.
                            dismissListener.onDismiss(dialog);
                        }
                    }
                })
                .setView(checkBox)
                .create()
                .show();
    }

    public static void showFragmentDialog(FragmentActivity activity, DialogInterface.OnClickListener listener) {
        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        dialogFragment.setListener(listener);
        // Goes through showFragment, which replaces any fragment already shown under
        // "dialogFragment".
        showFragment(activity, dialogFragment);
    }

    public static void showFragmentDialog(FragmentActivity activity, DialogInterface.OnClickListener listener, boolean flag) {
        OptionDialogFragment dialogFragment = new OptionDialogFragment();
        // The flag is set before the listener and before the fragment is shown, so it is in place
        // when the fragment is attached.
        dialogFragment.setFlag(flag);
        dialogFragment.setListener(listener);
        showFragment(activity, dialogFragment);
    }

    public void showFacebookLinkDialog(DialogInterface.OnClickListener listener) {
        createAlertBuilder(activity)
                .a(android.app.a_2.b_2.CUSTOM_DIALOG)
                .a(FontAwesomeIcons.fa_facebook_square)
                .b(ContextCompat.getColor(activity, R.color.facebook))
                .setMessage(R.string.profile_link_facebook_message)
                .setPositiveButton(R.string.profile_link_facebook_link, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    public void showResendActivationDialog(final DialogInterface.OnClickListener listener) {
        createAlertBuilder(activity)
                .a(FontAwesomeIcons.fa_ban)
                .a(android.app.a_2.b_2.WARNING_DIALOG)
                .a(R.string.dialog_attention_title)
                .setMessage(R.string.send_activation_description)
                .setPositiveButton(R.string.resend_activation_button, listener)
                .setNeutralButton(android.R.string.ok, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            // Cancelling, for example with back, is reported as BUTTON_NEUTRAL,
                            // the same as tapping OK, so the caller cannot tell the two apart.
                            listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    }
                })
                .show();
    }

    // static methods should go bellow this line

    /**
     * Offers the one-login upgrade: Upgrade is the positive button, Not now the negative one.
     */
    public static void showAccountUpgradeDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Accept is BUTTON_POSITIVE and decline is BUTTON_NEGATIVE, with no neutral button.
        // Nothing is shown if the activity is finishing.
        showDialogOfType(android.app.a_2.b_2.DEFAULT, activity, activity.getString(R.string.account_upgrade_title), activity.getString(R.string.account_upgrade_prompt),
                buildButtonArray(null, activity.getString(R.string.account_upgrade_accept_title), activity.getString(R.string.account_upgrade_decline_title)), listener);
    }

    private static android.app.a_2.a_3 buildErrorDialog(Activity activity, CharSequence title, Throwable error,
            SparseArray<CharSequence> buttons, DialogInterface.OnClickListener listener) {
        android.app.a_2.a_3 builder = null;

        // A null return tells callers to show nothing; both public callers check for it.
        if (activity.isFinishing()) return null;

        String message = null;
        // Message precedence: the MessageDialog user message first, then getMessage, then a
        // fallback chosen by error type.
        if (error instanceof MessageDialog) {
            message = ((MessageDialog) error).getUserMessage();
        }

        if (message == null) {
            message = error.getMessage();
        }

        // Example: a TimeoutError whose getMessage is null ends up showing
        // network_operation_error; any other type with no message shows generic_error_message.
        if (message == null) {
            if (error instanceof ServerError) {
                // Fallback strings come from the Application instance rather than the activity, so
                // they do not depend on the activity's resources.
                message = Application.getInstance().getString(R.string.server_data_error);
            } else if (error instanceof TimeoutError) {
                message = Application.getInstance().getString(R.string.network_operation_error);
            } else {
                message = Application.getInstance().getString(R.string.generic_error_message);
            }
        }

        // The ERROR_DIALOG type is applied after the buttons and title, on the same builder
        // buildDialog returned.
        builder = buildDialog(activity, title, message, buttons, listener).a(android.app.a_2.b_2.ERROR_DIALOG);
        return builder;
    }

    private static void showIconDialog(Activity activity, CharSequence title, CharSequence detailMessage, FontAwesomeIcons icon, @ColorRes int color, DialogInterface.OnDismissListener dismissListener) {
        if (activity.isFinishing()) return;

        // The dialog has a single neutral OK button, and color is a colour resource id resolved in
        // buildIconDialog.
        Dialog dialog = buildIconDialog(activity, title, detailMessage, icon, color);
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }

    private static void showDialogOfType(android.app.a_2.b_2 type, Activity activity, CharSequence title, CharSequence message, SparseArray<CharSequence> buttons, DialogInterface.OnClickListener listener) {
        showDialogOfType(type, activity, title, message, buttons, listener, null);
    }

    private static void showDialogOfType(android.app.a_2.b_2 type, Activity activity, CharSequence title, CharSequence message, SparseArray<CharSequence> buttons,
            DialogInterface.OnClickListener listener, android.app.a_2.c_2 dismissListener) {
        if (activity.isFinishing()) return;

        // dismissListener may be null here and is passed to the builder as is.
        buildDialog(activity, title, message, buttons, listener).a(type).a(dismissListener).show();
    }

    private static void showDialog(Activity activity, int titleResId, int messageResId) {
        if (activity.isFinishing()) return;

        buildDialog(activity, titleResId, messageResId).create().show();
    }

    private static void showDialog(Activity activity, int titleResId, int messageResId, DialogInterface.OnDismissListener dismissListener) {
        if (activity.isFinishing()) return;

        // The dialog is created before the listener is attached because the listener is set on the
        // Dialog, not on the builder.
        Dialog dialog = buildDialog(activity, titleResId, messageResId).create();
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }

    public static void showFragment(FragmentActivity activity, DialogFragment dialogFragment) {
        showFragment(activity, dialogFragment, "dialogFragment");
    }

    private static void showFragment(FragmentActivity activity, DialogFragment dialogFragment, String tag) {
        if (activity.isFinishing()) return;

        // Removes the old fragment in its own committed transaction before opening a new one for
        // the replacement under the same tag.
        removeFragmentByTag(activity, tag);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // DialogFragment.show adds the fragment under the tag and commits the transaction, so
        // findDialogFragment can locate it afterwards.
        dialogFragment.show(ft, tag);
    }

    public static DialogFragment findDialogFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Returns null if nothing is attached under the tag; a fragment of another type there
        // would throw ClassCastException on this cast.
        return (DialogFragment) fm.findFragmentByTag("dialogFragment");
    }

    private static void removeFragmentByTag(FragmentActivity activity, String tag) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            // The fragment is both removed in the pending transaction and dismissed, so its dialog
            // window closes along with it.
            ft.remove(prev);
            ((DialogFragment) prev).dismiss();
        }
        // Commits even when nothing was found, which then makes an empty transaction.
        ft.commit();
    }

    private static void showExpirationDatePicker(FragmentActivity activity, int titleStringId, int startYear, int endYear,
            Calendar date, int flag, DatePickerDialog.OnDateSetListener listener) {
        if (activity.isFinishing()) return;

        removeExpirationDateFragment(activity);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // newInstance takes the listener before the flag, which is the reverse of this method's
        // parameter order.
        DatePickerDialogFragment2.newInstance(titleStringId, startYear, endYear, date, listener, flag).show(ft, "dialogExpDate");
    }

    private static DialogFragment findExpirationDateFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialogExpDate");
        // The instanceof test turns a non-dialog fragment under this tag into null instead of a
        // cast failure.
        if (fragment instanceof DialogFragment) {
            return (DialogFragment) fragment;
        }

        return null;
    }

    private static void removeExpirationDateFragment(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        DialogFragment fragment = findExpirationDateFragment(activity);
        if (fragment != null) {
            // The fragment is removed and dismissed the same way as in removeFragmentByTag, but
            // under the fixed date-picker tag.
            ft.remove(fragment);
            ((DialogFragment) fragment).dismiss();
        }
        ft.commit();
    }

    private static Dialog buildIconDialog(Context context, CharSequence title, CharSequence message, FontAwesomeIcons icon, @ColorRes int color) {
        android.app.a_2.a_3 builder = createAlertBuilder(context);
        // color is a resource id, and ContextCompat.getColor turns it into a packed colour value
        // before it reaches the builder.
        builder.a(icon)
                .b(ContextCompat.getColor(context, color))
                .a(android.app.a_2.b_2.CUSTOM_DIALOG)
                .a(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null);

        return builder.create();
    }

    private static android.app.a_2.a_3 buildDialog(Context context, CharSequence title, CharSequence message) {
        // With null buttons and a null listener, the dialog gets one OK button that only closes
        // it.
        return buildDialog(context, title, message, null, null);
    }

    public static android.app.a_2.a_3 buildDialog(Context context, CharSequence title, CharSequence message,
            SparseArray<CharSequence> buttons, DialogInterface.OnClickListener listener) {
        // Every dialog built here uses the same theme as the other dialogs, through
        // createAlertBuilder.
        android.app.a_2.a_3 builder = createAlertBuilder(context);
        builder.setMessage(message);

        // Only a null array gets the default OK button; an empty array from buildButtonArray
        // leaves the dialog with no buttons.
        if (buttons == null) {
            // add a default OK button set
            buttons = buildButtonArray(context.getString(android.R.string.ok), null, null);
        }

        // Each label present gets the same listener, which must tell buttons apart by its which
        // argument. Example: buildButtonArray(null, "Yes", "No") sets positive Yes and negative
        // No, with no neutral button.
        CharSequence negative = buttons.get(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }

        CharSequence positive = buttons.get(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            builder.setPositiveButton(positive, listener);
        }

        CharSequence neutral = buttons.get(DialogInterface.BUTTON_NEUTRAL);
        if (neutral != null) {
            builder.setNeutralButton(neutral, listener);
        }

        // A null title leaves the builder untitled rather than setting empty text.
        if (title != null) {
            builder.a(title);
        }

        return builder;
    }

    private static android.app.a_2.a_3 buildDialog(Context context, int titleResId, int messageResId) {
        // Both ids are resolved with getString, so an invalid id throws
        // Resources.NotFoundException before any dialog is built.
        return buildDialog(context, context.getString(titleResId), context.getString(messageResId));
    }

    private static ProgressDialog createProgressDialog(final Activity activity, int messageId, boolean cancelable) {
        if (activity.isFinishing()) {
            return null;
        }

        // The spinner uses the same FMAAlertDialogTheme as the alert builders.
        ProgressDialog dialog = new ProgressDialog(activity, R.style.FMAAlertDialogTheme);

        // On API level 19 and below, the platform's own panels inside the dialog are restyled once
        // it is shown. Each view is looked up by its framework id name.
        if (Build.VERSION.SDK_INT <= 19) {
            final Resources resources = activity.getResources();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ProgressDialog progressDialog = (ProgressDialog) dialog;

                    // getIdentifier returns 0 for a name the platform does not define, and
                    // findViewById then yields null, which the checks below skip.
                    int divierId = resources.getIdentifier("titleDivider", "id", "android");
                    int mainPanelId = resources.getIdentifier("parentPanel", "id", "android");
                    int contentPanelId = resources.getIdentifier("contentPanel", "id", "android");
                    int customPanelId = resources.getIdentifier("customPanel", "id", "android");
                    int topPanelId = resources.getIdentifier("topPanel", "id", "android");
                    int buttonsPanelId = resources.getIdentifier("buttonPanel", "id", "android");

                    View topPanel = progressDialog.findViewById(topPanelId);
                    View divider = progressDialog.findViewById(divierId);
                    View mainPanel = progressDialog.findViewById(mainPanelId);
                    View contentPanel = progressDialog.findViewById(contentPanelId);
                    View customPanel = progressDialog.findViewById(customPanelId);
                    View buttonsPanel = progressDialog.findViewById(buttonsPanelId);

                    // remove title divider
                    if (divider != null) divider.setVisibility(View.GONE);

                    // remove padding and set the dialog background on the parent panel
                    if (mainPanel != null) {
                        mainPanel.setPadding(0, 0, 0, 0);
                        // The dialog background is moved onto the parent panel, and the inner
                        // panels are made transparent so only that background shows.
                        mainPanel.setBackgroundResource(R.drawable.dialog_bg);
                    }

                    // remove padding and background from top panel
                    if (topPanel != null) {
                        topPanel.setPadding(0, 0, 0, 0);
                        topPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }

                    // remove padding and background from content panel
                    if (contentPanel != null) {
                        contentPanel.setPadding(0, 0, 0, 0);
                        contentPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }

                    // remove padding and background from custom panel
                    if (customPanel != null) {
                        customPanel.setPadding(0, 0, 0, 0);
                        customPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }

                    // set padding and remove background from buttons panel
                    if (buttonsPanel != null) {
                        // Example: if dialog_button_margin resolves to 8 px, the buttons panel
                        // gets padding 8 left, 0 top, 8 right and 16 bottom.
                        int padding = (int) resources.getDimension(R.dimen.dialog_button_margin);
                        buttonsPanel.setPadding(padding, 0, padding, 2 * padding);
                        buttonsPanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                    }
                }
            });
        }

        dialog.setMessage(activity.getString(messageId));
        // Shows an indeterminate spinner with no progress value. showProgressDialog passes
        // cancelable false, so back does not close it.
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static SparseArray<CharSequence> buildButtonArray(CharSequence neutralText,
            CharSequence positiveText,
            CharSequence negativeText) {
        // Only non-null labels are stored, so calling this with all nulls returns an empty array,
        // and buildDialog then adds no buttons.
        SparseArray<CharSequence> buttons = new SparseArray<>();

        if (neutralText != null) buttons.put(DialogInterface.BUTTON_NEUTRAL, neutralText);
        if (positiveText != null) buttons.put(DialogInterface.BUTTON_POSITIVE, positiveText);
        if (negativeText != null) buttons.put(DialogInterface.BUTTON_NEGATIVE, negativeText);
        return buttons;
    }

    public static android.app.a_2.a_3 createAlertBuilder(Context context) {
        // Every builder in this class comes from here, so they all share FMAAlertDialogTheme.
        return new android.app.a_2.a_3(context, R.style.FMAAlertDialogTheme);
    }
}
