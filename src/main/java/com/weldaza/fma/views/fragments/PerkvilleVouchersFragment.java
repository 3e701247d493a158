/*
 * Lists the current client's Perkville vouchers, soonest to expire first. Every resume starts a
 * VouchersRequest with the gym's Perkville settings and the client's email, and every pause
 * cancels it and clears the field. A successful, non-empty reply replaces the adapter. Any reply
 * or error dismisses the loading dialog and stops the swipe refresh.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.VouchersRequest;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.model.enums.PKVVoucherSortOrder;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.views.adapters.VoucherAdapter;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;

import java.util.Collections;
import java.util.List;

public class PerkvilleVouchersFragment extends RecyclerListFragment
{
	private VouchersRequest vouchersRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_perkville_vouchers, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		loadVouchers();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Cancelling here and clearing the field means a reply arriving after the pause is not
		// handled, and the next resume starts a new request.
		if (vouchersRequest != null)
		{
			vouchersRequest.cancel();
			vouchersRequest = null;
		}
	}

	/**
	 * Empty body: this method adds no item decoration to the voucher list.
	 */
	@Override
	public void addDecoration(RecyclerView rv)
	{
	}

	private void loadVouchers()
	{
		// show the progress unless a swipe refresh is already running
		if (!isRefreshing())
		{
			getDialogHelper().showLoadingDialog();
		}

		SessionManager session = getApp().getSessionManager();
		GymSettings settings = session.getGymInfo() != null ? session.getGymInfo().getSettings() : null;

		// fetch the main information from the Gym settings...
		String businessId = settings != null ? "" + settings.getPerkvilleBusinessID() : "";
		String perkvilleUsername = settings != null ? settings.getPerkvilleUsername() : null;
		String perkvillePassword = settings != null ? settings.getPerkvillePassword() : null;

		// take the email from the fma client if available, otherwise from the UserSession.
		String email = session.getClient() != null ? session.getClient().getEmail() : UserSession.getUser().getUsername();

		// A request still pending from an earlier call is cancelled before it is replaced.
		if (vouchersRequest != null)
		{
			vouchersRequest.cancel();
		}

		if (!isRefreshing())
		{
			getDialogHelper().showLoadingDialog();
		}

		vouchersRequest = new VouchersRequest(businessId, email, perkvilleUsername, perkvillePassword,
				// Response listener
				new Response.Listener() {
					@Override
					public void onResponse(Object response)
					{
						handleVouchersResponse((PKVGetVouchersResponse) response);
					}

					public void handleVouchersResponse(PKVGetVouchersResponse response)
					{
						// An empty or failed reply leaves the current adapter in place, so the
						// list keeps what it showed before.
						if (response != null && response.isSuccess() && response.getExpanded().size() > 0)
						{
							// Sorted in place on the reply's own list; for example, vouchers
							// expiring in 30, 5 and 12 days are shown in the order 5, 12, 30.
							List vouchers = response.getExpanded();

							// before setting the vouchers sort them by expiration date in ascending order
							Collections.sort(vouchers, PKVVoucherSortOrder.EXP_DATE_ASC.getComparator());
							setAdapter(new VoucherAdapter(getActivity(), vouchers));

						}
						getDialogHelper().dismissProgressDialog();
						PerkvilleVouchersFragment.this.setRefreshing(false);
					}
				},
				// Error listener
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Errors clear both progress indicators before the error dialog appears.
						getDialogHelper().dismissProgressDialog();
						PerkvilleVouchersFragment.this.setRefreshing(false);
						getDialogHelper().showErrorDialog(error);
					}
				});
		vouchersRequest.execute();
	}
}
