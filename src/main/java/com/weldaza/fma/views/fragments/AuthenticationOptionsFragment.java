/*
 * Shows two buttons, sign in and create account, colored with the primary and success action
 * colors, and on a tap asks the host FMAActivity to show the matching fragment. Both buttons share
 * this fragment as their click listener, and onClick tells them apart by comparing the clicked
 * view with the stored references.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.realfc.R;

/**
 * First screen of authentication when the gym lets members create accounts: sign in, or create an
 * account.
 */
public class AuthenticationOptionsFragment extends BaseFragment implements View.OnClickListener {

    private Button signInButton;
    private Button createAccountButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication_options, container, false);
        signInButton = (Button) view.findViewById(R.id.sign_in);
        createAccountButton = (Button) view.findViewById(R.id.create_account);
        ViewStyler.setButtonColor(signInButton, ContextCompat.getColor(getContext(), R.color.primaryAction));
        ViewStyler.setButtonColor(createAccountButton, ContextCompat.getColor(getContext(), R.color.successAction));
        signInButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the host is an FMAActivity; any other host fails here with a
        // ClassCastException.
        FMAActivity activity = (FMAActivity) getActivity();
        // Views are compared by identity, so a click from any view other than these two buttons
        // does nothing.
        if (v == signInButton) {
            activity.showFragment(AppNavigator.createSignInFragment(null));
        } else if (v == createAccountButton) {
            activity.showFragment(new CreateAccountFragment2());
        }
    }
}
