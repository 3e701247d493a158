/*
 * Shows Perkville perks in a list, with redeemable perks first, cheapest first, followed by
 * earning perks. Perks come either from the fragment arguments, read once in onCreateView and
 * shown on each resume, or from a PerksRequest started by a swipe refresh, whose success replaces
 * the perks field and redraws the list. Both paths run through displayPerks, which filters, splits
 * and sorts before building a new adapter.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.PerksRequest;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.views.adapters.PerkAdapter;
import com.weldaza.realfc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvillePerksFragment extends RecyclerListFragment
{
	/**
	 * Held across resumes; displayPerks removes filtered perks from this same list, so a later
	 * resume shows the already trimmed list.
	 */
	private ArrayList<Perk> perks;

	private PerksRequest request;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_perkville_perks, container, false);

		// read the perks passed in by the other Perkville fragments, if any
		Bundle bundle = getArguments();
		// Without this argument the field stays null and nothing is shown until a refresh
		// succeeds.
		if (bundle != null && bundle.containsKey("PerkvillePerksFragment.ARGS_PERKS"))
		{
			perks = bundle.getParcelableArrayList("PerkvillePerksFragment.ARGS_PERKS");
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (perks != null)
		{
			displayPerks(perks);
		}
	}

	@Override
	public void onRefresh()
	{
		fetchPerks();
	}

	private void displayPerks(List<Perk> perks)
	{
		List<Perk> earnPerks = new ArrayList<>();
		List<Perk> redeemPerks = new ArrayList<>();

		// first sort the perks by points in descending order
		Collections.sort(perks, PerkSortOrder.POINT_DESC.getComparator());

		// then drop the filtered perks and split the rest into earn/redeem lists
		Iterator<Perk> iterator = perks.iterator();
		while (iterator.hasNext())
		{
			Perk perk = iterator.next();
			// Filtered perks are removed from the caller's list itself; perks that are neither
			// earn nor redeem stay in that list but appear in neither adapter section.
			if (PerkFilters.filterValues(perk))
			{
				iterator.remove();
			}
			else if (perk.isEarn())
			{
				earnPerks.add(perk);
			}
			else if (perk.isRedeem())
			{
				redeemPerks.add(perk);
			}
		}

		// sort the reward points in ascending order
		Collections.sort(redeemPerks, PerkSortOrder.POINT_ASC.getComparator());

		// Redeem perks are added before earn perks, and each group keeps its own point order. For
		// example, redeem perks of 200, 50 and 100 points leave the descending pass as 200, 100,
		// 50 and are re-sorted to 50, 100, 200, while earn perks stay highest first.
		PerkAdapter adapter = new PerkAdapter(getActivity(), null);
		adapter.addAll(redeemPerks, true);
		adapter.addAll(earnPerks, true);
		setAdapter(adapter);
	}

	private void fetchPerks()
	{
		SessionManager session = getApp().getSessionManager();
		GymSettings settings = session.getGymInfo() != null ? session.getGymInfo().getSettings() : null;

		// Fetch the main information from the Gym settings...
		String businessId = settings != null ? "" + settings.getPerkvilleBusinessID() : "";
		String perkvilleUsername = settings != null ? settings.getPerkvilleUsername() : null;
		String perkvillePassword = settings != null ? settings.getPerkvillePassword() : null;

		// A swipe refresh shows its own indicator, so the loading dialog is shown only when no
		// refresh is running.
		if (!isRefreshing())
		{
			getDialogHelper().showLoadingDialog();
		}

		request = new PerksRequest(businessId, perkvilleUsername, perkvillePassword,
				// Response listener
				new Response.Listener() {
					@Override
					public void onResponse(Object response)
					{
						handlePerksResponse((PKVGetPerksResponse) response);
					}

					public void handlePerksResponse(PKVGetPerksResponse response)
					{
						// On a null or failed reply the current list is left as it is; the dialog
						// and the refresh indicator are cleared in either case.
						if (response != null && response.isSuccess())
						{
							// A new ArrayList gives displayPerks a list it can sort and remove
							// from.
							perks = new ArrayList<>(response.getPerks());
							PerkvillePerksFragment.this.displayPerks(perks);
						}

						getDialogHelper().dismissProgressDialog();
						PerkvillePerksFragment.this.setRefreshing(false);
					}
				},
				// Error listener
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error)
					{
						getDialogHelper().dismissProgressDialog();
						PerkvillePerksFragment.this.setRefreshing(false);
						getDialogHelper().showErrorDialog(error);
					}
				});
		request.execute();
	}
}
