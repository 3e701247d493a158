/*
 * Sends a refer-a-friend invite by email through Perkville. onCreate reads the business ID and
 * login from the session's gym settings. It also keeps the first perk in the arguments that passes
 * the refer-a-friend title filter. onCreateView builds the form and shows that perk's points or a
 * default line. Typing enables the send button, and pressing it hides the keyboard, shows a
 * loading dialog and starts an InviteRequest whose callbacks swap the dialog for a result. The
 * request is held in a field so onDestroy can cancel it.
 */
package com.weldaza.fma.views.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.api.perkville.InviteRequest;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVGenericResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Locale;

public class PerkvilleInviteFragment extends PerkvilleFragment {
    private EditText emailInput;
    private TextView pointsText;
    /**
     * Last invite request started. Each send overwrites it, and onDestroy cancels whatever it
     * holds.
     */
    private InviteRequest inviteRequest;
    private String businessId;
    private String username;
    private String password;
    private Button sendButton;
    /**
     * Perk whose point value appears in the invite text. It stays null when the arguments carry no
     * perk list or no perk matches the filter.
     */
    private Perk referPerk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = getApp().getSessionManager();
        GymSettings settings = null;
        if (sessionManager.getGymInfo() != null) {
            settings = sessionManager.getGymInfo().getSettings();
        }

        // Concatenating with "" turns the business ID into a string. With no gym info or settings
        // it is the empty string, while username and password stay null.
        businessId = settings != null ? ("" + settings.getPerkvilleBusinessID()) : "";
        username = settings != null ? settings.getPerkvilleUsername() : null;
        password = settings != null ? settings.getPerkvillePassword() : null;
        Bundle arguments = getArguments();
        referPerk = null;
        // The key string must match the one under which the caller stored the perk list in the
        // arguments bundle.
        if (arguments != null && arguments.containsKey("PerkvillePerksFragment.ARGS_PERKS")) {
            ArrayList<Perk> perks = arguments.getParcelableArrayList("PerkvillePerksFragment.ARGS_PERKS");
            // The loop stops at the first match, so when several perks pass the filter only the
            // earliest in list order is used.
            for (Perk perk : perks) {
                if (PerkFilters.filterByTitleReferAFriend(perk)) {
                    referPerk = perk;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_perkville_invite, container, false);
        emailInput = (EditText) view.findViewById(R.id.invite_email);
        pointsText = (TextView) view.findViewById(R.id.pkv_points_to_earn);

        int color = ContextCompat.getColor(getContext(), R.color.successAction);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick((Button) view);
            }
        };

        sendButton = (Button) view.findViewById(R.id.send_email);
        ViewStyler.setButtonColor(sendButton, color);
        sendButton.setOnClickListener(onClickListener);
        // Starts disabled because the field starts empty. The text watcher below enables it.
        sendButton.setEnabled(false);

        // The envelope icon takes the field's default text colour, is sized to 16dp and sits at
        // the start of the field.
        IconDrawable mailIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o).color(emailInput.getTextColors().getDefaultColor()).sizeDp(16);
        emailInput.setCompoundDrawablesWithIntrinsicBounds(mailIcon, null, null, null);

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The button is enabled while the field holds any text.
                sendButton.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The gym name fills the invite text in both branches. With a refer perk the format
        // receives its points first and the gym name second.
        String gymName = getApp().getSelectedGym().getName();
        if (referPerk != null) {
            pointsText.setText(getString(R.string.pkv_invite_you_earn, referPerk.getPoints(), gymName));
        } else {
            pointsText.setText(getString(R.string.pkv_invite_you_earn_default, gymName));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // An invite still in flight is not answered on a fragment that is gone.
        if (inviteRequest != null) {
            inviteRequest.cancel();
        }
    }

    private void sendInvite() {
        // Hide soft input
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the loading dialog appears over the form.
        inputManager.hideSoftInputFromWindow(emailInput.getWindowToken(),
                0);

        SessionManager sessionManager = getApp().getSessionManager();
        String firstname = getFirstName();
        String email = emailInput.getText().toString();
        // The location ID is the site ID followed directly by the location ID with no separator,
        // so site 12 and location 3 give "123".
        String locationId = String.format(Locale.US, "%1$s%2$s", sessionManager.getContact().getSiteid(), sessionManager.getContact().getLocationid());

        // Show loading
        getDialogHelper().showLoadingDialog();

        // Make request
        inviteRequest = new InviteRequest(firstname, email, locationId, businessId,
                username, password, new Response.Listener<PKVGenericResponse>() {
            @Override
            public void onResponse(PKVGenericResponse response) {
                // A non-null response has three outcomes. Success shows a confirmation, a failure
                // with errors shows the first error's message, and anything else shows the generic
                // invite-failed text.
                if (response != null) {
                    getDialogHelper().dismissProgressDialog();
                    // Confirming the success dialog pops this screen off the back stack and
                    // refreshes the one beneath it.
                    if (response.isSuccess()) {
                        // Show success dialog
                        getDialogHelper().showDialog(getString(R.string.pkv_invite_success),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
                                    }
                                });
                    } else if (response.isFailure() && response.getErrors() != null && response.getErrors().size() > 0) {
                        // Show Perkville error message
                        PKVErrorCode errorCode = response.getErrors().get(0);
                        // Only the first error's message is shown, and any later errors in the
                        // list are ignored.
                        getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title),
                                new Throwable(errorCode.getMessage()));
                    } else {
                        // Show generic failure dialog
                        getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), new Throwable(getString(R.string.pkv_invite_failed)));
                    }
                } else {
                    // Show server data error dialog
                    getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), new Throwable(
                            getString(R.string.server_data_error)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports transport and parse failures here. The loading dialog is
                // dismissed before the error dialog built from the VolleyError is shown.
                getDialogHelper().dismissProgressDialog();
                getDialogHelper().showErrorDialog(error);
            }
        });
        // The callbacks above run later, unless onDestroy cancels the request first.
        inviteRequest.execute();
    }

    /**
     * All buttons share one listener and are told apart by view ID. Only the send button has a
     * case, and any other ID does nothing.
     */
    private void onButtonClick(Button button) {
        switch (button.getId()) {
            case R.id.send_email:
                sendInvite();
                break;
        }
    }
}
