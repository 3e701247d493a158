/*
 * Subscribes the current client to the gym's Perkville program by email. The gym's Perkville
 * business id and credentials are read once in onCreate into fields, and the email field is
 * refreshed on every resume. The send button starts an AddClientRequest with the client's email,
 * first and last name and contact location. A success message pops the back stack when dismissed,
 * failures show an error dialog, and a request still pending is cancelled in onDestroy.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.AddClientRequest;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVAddClientResponse;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class PerkvilleSubscribeFragment extends PerkvilleFragment
{
	private TextView emailView;
	private Button sendButton;

	/**
	 * Filled in onCreate and reused by every send, so gym settings changed after creation are not
	 * seen until the fragment is created again.
	 */
	private String businessId;
	private String perkvilleUsername;
	private String perkvillePassword;

	private AddClientRequest subscribeRequest;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SessionManager session = getApp().getSessionManager();
		GymSettings settings = session.getGymInfo() != null ? session.getGymInfo().getSettings() : null;

		// fetch the main information from the Gym settings...
		businessId = settings != null ? "" + settings.getPerkvilleBusinessID() : "";
		perkvilleUsername = settings != null ? settings.getPerkvilleUsername() : null;
		perkvillePassword = settings != null ? settings.getPerkvillePassword() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_perkville_subscribe, container, false);
		emailView = (TextView) view.findViewById(R.id.email);
		int color = ContextCompat.getColor(getContext(), R.color.successAction);

		// One listener serves the buttons and routes clicks by view id in onButtonClicked.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onButtonClicked((Button) v);
			}
		};

		// make the button look like our application.
		sendButton = (Button) view.findViewById(R.id.send_email);
		ViewStyler.setButtonColor(sendButton, color);
		sendButton.setOnClickListener(listener);

		// add a custom Font-Awesome icon to the email view to highlight the email.
		IconDrawable drawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o).color(0xFF333333).sizeDp(16);
		// Places the 16dp envelope icon to the left of the email text.
		emailView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshed on each resume from getEmail, the same value subscribeClient sends.
		emailView.setText(getEmail());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A send still in flight is not answered on a fragment that is gone.
		if (subscribeRequest != null)
		{
			subscribeRequest.cancel();
		}
	}

	private void subscribeClient()
	{
		String locationId = getApp().getSessionManager().getContact().getLocationid();

		subscribeRequest = new AddClientRequest(getEmail(), getFirstName(), getLastName(), locationId, businessId,
				perkvilleUsername, perkvillePassword,
				// Response listener
				new Response.Listener() {
					@Override
					public void onResponse(Object response)
					{
						handleSubscribeResponse((PKVAddClientResponse) response);
					}

					public void handleSubscribeResponse(PKVAddClientResponse response)
					{
						// There are three outcomes. Success shows a message, a failure carrying
						// errors shows the first server message, and anything else, a null reply
						// included, shows the generic subscription failure text.
						if (response != null)
						{
							if (response.isSuccess())
							{
								String message = getString(R.string.pkv_subscription_success);
								getDialogHelper().showDialog(message, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
									}
								});
							}
							// show the first error returned by the server, if any
							else if (response.isFailure() && response.getErrors() != null &&
									response.getErrors().size() > 0)
							{
								// Only the first of the returned errors is shown.
								PKVErrorCode error = response.getErrors().get(0);
								getDialogHelper().showErrorDialog(new Throwable(error.getMessage()));
							}
							else
							{
								getDialogHelper().showErrorDialog(new Throwable(getString(R.string.pkv_subscription_failed)));
							}
						}
						else
						{
							getDialogHelper().showErrorDialog(new Throwable(getString(R.string.pkv_subscription_failed)));
						}
					}
				},
				// Error listener
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Network and HTTP errors are shown as received; no progress dialog is
						// opened in this flow, so none needs dismissing.
						getDialogHelper().showErrorDialog(error);
					}
				});
		subscribeRequest.execute();
	}

	private void onButtonClicked(Button button)
	{
		// Only send_email is handled; clicks with any other id have no effect.
		switch (button.getId())
		{
			case R.id.send_email:
				subscribeClient();
				break;
		}
	}
}
