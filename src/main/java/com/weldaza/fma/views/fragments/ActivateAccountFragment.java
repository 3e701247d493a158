/*
 * Shows the account activation screen: a large warning icon sits above the description text, and a
 * button asks the presenter for the user's username. On success a dialog confirms that the
 * activation message was sent; on failure an error dialog appears. On each resume, if a user is
 * signed in but not yet verified, the presenter reloads the current user. The presenter is built
 * in onCreate and the dialog helper in onCreateView, so both exist before the click handler can
 * run.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.data.services.UserSession;

public class ActivateAccountFragment extends BaseFragment {

    private LoginPresenter activationPresenter;
    private DialogHelper dialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets the app's session manager and this fragment as its view; its third
        // argument is null.
        activationPresenter = new LoginPresenter(Application.getInstance().getSessionManager(), this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_your_account, container, false);
        view.findViewById(R.id.resend_activation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendActivation();
            }
        });

        TextView activationDescription = (TextView) view.findViewById(R.id.send_activation_description);
        IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        // The icon goes in the top slot, so it sits above the text at its intrinsic 150dp size.
        activationDescription.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        dialogHelper = new DialogHelper(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Short-circuit evaluation keeps isVerified from being called on a null user.
        if ((UserSession.getUser() != null) && !UserSession.getUser().isVerified())
            activationPresenter.loadCurrentUser();
    }

    private void resendActivation() {
        activationPresenter.requestUsername(new LoginPresenter.UsernameListener() {
            @Override
            public void onUsername(String username) {
                dialogHelper.showActivationSentDialog(username);
            }

            @Override
            public void onError(Exception e) {
                dialogHelper.showErrorDialog(e);
            }
        });
    }
}
