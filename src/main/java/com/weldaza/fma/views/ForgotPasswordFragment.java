/*
 * Lets the user request a password reset by email. A tap on the next button checks that the input
 * is not blank, then passes it to a LoginPresenter. The presenter is created on the first resume
 * and reused after that: it is restarted in onResume and stopped in onPause. This fragment
 * registers itself as the presenter's reset listener, so the result comes back through onSuccess
 * or onError. A loading dialog covers the request, and each callback dismisses it, as does
 * onPause.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.fragments.BaseFragment;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class ForgotPasswordFragment extends BaseFragment implements LoginPresenter.ForgotPasswordListener {

	private EditText emailField;
	/**
	 * Null until the first onResume creates it. onPause dereferences it and relies on the
	 * lifecycle always running onResume first.
	 */
	private LoginPresenter forgotPasswordPresenter;
	private Button nextButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		nextButton = (Button) view.findViewById(R.id.next);
		// The view is cast to TextInputEditText but kept only as a plain EditText.
		emailField = (TextInputEditText) view.findViewById(R.id.user_email);

		// Get the icon for the edit text
		IconDrawable emailIcon = new IconDrawable(getContext(),
				FontAwesomeIcons.fa_envelope_o).colorRes(R.color.menuPrimaryText).sizeDp(24);

		// The relative (start-edge) slot puts the icon on the right in right-to-left layouts.
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
				emailField, emailIcon, null, null, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewStyler.setButtonColor(nextButton, ContextCompat.getColor(getContext(), R.color.successAction));

		// The hint color comes from the field's own default text color passed through withAlpha
		// with 0.7, so it follows the theme instead of using a fixed color.
		emailField.setHintTextColor(
				ColorUtils.withAlpha(emailField.getTextColors().getDefaultColor(), .7f));

		setupNextButton();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Create a presenter or reuse the existing one.
		if(forgotPasswordPresenter != null) {
			forgotPasswordPresenter.onStart();
		} else {
			forgotPasswordPresenter = new LoginPresenter(SessionManager.getInstance(getContext()),
														 this, null);
		}

		forgotPasswordPresenter.setResetListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with onStart in onResume. Dismissing the progress dialog keeps it from outliving
		// the screen when a request is still running.
		forgotPasswordPresenter.onDestroy();

		getDialogHelper().dismissProgressDialog();
	}

	// ------------------------------------------------------------------------------------
	// private
	// ------------------------------------------------------------------------------------

	private void setupNextButton() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is attached only to nextButton, so the check just makes sure other
				// views never trigger a submit.
				if (view == nextButton) submitEmail();
			}
		};

		nextButton.setOnClickListener(onClickListener);
	}

	protected void submitEmail() {
		String emailString =  emailField.getText().toString();

		// The check handles null and trims the input, so empty or whitespace-only text such as "
		// " shows the invalid-email error and never reaches the presenter. No email format check
		// is done here.
		if (!isNotBlank(emailString)) {
			getDialogHelper().showErrorDialog(
					new MessageDialog(getString(R.string.forgot_password_invalid_email)));

		} else {
			// The loading dialog is shown before the request so that onSuccess or onError has one
			// to dismiss.
			getDialogHelper().showLoadingDialog();
			forgotPasswordPresenter.requestPasswordReset(emailString, true);
		}
	}

	// ------------------------------------------------------------------------------------
	// ForgotPasswordListener methods
	// ------------------------------------------------------------------------------------

	@Override
	public void onSuccess() {
		getDialogHelper().dismissProgressDialog();

		final String message = getString(R.string.forgot_password_success);
		// When the success message is acknowledged, the user returns to the previous screen. The
		// cast assumes the host activity is an FMAActivity.
		getDialogHelper().showDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((FMAActivity) getActivity()).goBack();
			}
		});

	}

	@Override
	public void onError(Exception error) {
		getDialogHelper().dismissProgressDialog();

		// A MessageDialog error carries its own text and is shown as is. Any other exception type
		// is shown as a generic network error.
		if (error instanceof MessageDialog) {
			getDialogHelper().showErrorDialog(error);

		} else {
			getDialogHelper().showNetworkErrorDialog();
		}
	}

	// ------------------------------------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------------------------------------

	private static boolean isBlank(String str) {
		// Null, "" and whitespace-only strings all count as blank, because the string is trimmed
		// before the comparison.
		return str == null || "".equals(str.trim());
	}

	private static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

}
