/*
 * Lets a user pick one redeemable Perkville perk and spend points on it. Perks and the Perkville
 * entity arrive as fragment arguments, and each resume rebuilds the list from the redeem perks
 * only, sorted by points ascending. Selecting a row enables the redeem button, whose click opens a
 * confirmation dialog. Its positive button sends a RedeemPointsRequest, and a successful reply
 * leads to the start screen once the user dismisses the message. The request is kept in a field so
 * onDestroy can cancel it.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.requests.perkville.RedeemPointsRequest;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVRedeemPointsResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.PerkAdapter;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.dialogs.RedeemPointsDialog;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PerkvilleRedeemFragment extends RecyclerListFragment
        implements SectionedAdapter.ItemClickListener
{
    /**
     * Set only when both arguments are present; otherwise both fields stay null and the list is
     * shown with no perks.
     */
    private ArrayList<Perk> perks;
    /**
     * Passed to the confirmation dialog together with the chosen perk.
     */
    private PKVEntity entity;

    private Button redeemButton;

    private RedeemPointsRequest redeemRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_perkville_redeem, container, false);
        redeemButton = (Button) view.findViewById(R.id.pkv_redeem_points);

        // read the perks and the entity passed in by the other Perkville fragments, if any
        Bundle bundle = getArguments();
        // Both keys must be present; with only one of them neither field is read.
        if (bundle != null && bundle.containsKey("PerkvillePerksFragment.ARGS_PERKS")
                && bundle.containsKey("PerkvillePerksFragment.ARGS_PKV_ENTITY"))
        {
            perks = bundle.getParcelableArrayList("PerkvillePerksFragment.ARGS_PERKS");
            entity = bundle.getParcelable("PerkvillePerksFragment.ARGS_PKV_ENTITY");
        }

        int color = ContextCompat.getColor(getContext(),R.color.successAction);
        ViewStyler.setButtonColor(redeemButton, color);

        redeemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The adapter tracks the selection; with no selected perk the click does nothing.
                Perk perk = ((PerkAdapter)getAdapter2()).getSelectedPerk();
                if (perk != null)
                {
                    confirmRedeem(perk);
                }
            }
        });

        // Stays disabled until onItemClick enables it. Nothing here disables it again.
        redeemButton.setEnabled(false);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An empty list is used when no perks were passed, so an adapter is still set on every
        // resume.
        displayRedeemablePerks(perks != null ? perks : new ArrayList<Perk>());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A redeem still in flight is not answered on a fragment that is gone.
        if (redeemRequest != null)
        {
            redeemRequest.cancel();
        }
    }

    private void displayRedeemablePerks(List<Perk> perks)
    {
        List<Perk> perkList = new ArrayList<>();

        // Each resume filters again from the full argument list, which this method does not
        // change.
        for (Perk perk : perks)
        {
            if (perk.isRedeem())
            {
                perkList.add(perk);
            }
        }

        // sort the perks by points in ascending order
        Collections.sort(perkList, PerkSortOrder.POINT_ASC.getComparator());

        // Registering this fragment as the click listener is what lets onItemClick enable the
        // redeem button.
        PerkAdapter adapter = new PerkAdapter(getActivity(), perkList);
        adapter.addAll(perkList, true);
        adapter.setItemClickListener(this);
        setAdapter(adapter);
    }

    private void redeemPerk(Perk perk)
    {
        // The loading dialog is dismissed by whichever listener below runs.
        getDialogHelper().showLoadingDialog();

        SessionManager session = getApp().getSessionManager();
        GymSettings settings = session.getGymInfo() != null ? session.getGymInfo().getSettings() : null;

        // Prefers the fitness client's email and falls back to the UserSession user name.
        String email = session.getClient() != null ? session.getClient().getEmail() : UserSession.getUser().getUsername();
        // Site and location ids are joined with no separator; for example, site 12 and location 3
        // give "123". Locale.US keeps the formatting independent of the device locale.
        String userHomeSite = String.format(Locale.US, "%1$s%2$s", session.getContact().getSiteid(), session.getContact().getLocationid());
        String perkId = String.valueOf(perk.getId());
        // With no gym settings the business id is left blank and both credentials are null.
        String businessId = settings != null ? "" + settings.getPerkvilleBusinessID() : "";
        String perkvilleUsername = settings != null ? settings.getPerkvilleUsername() : null;
        String perkvillePassword = settings != null ? settings.getPerkvillePassword() : null;

        redeemRequest = new RedeemPointsRequest(email, perkId, userHomeSite, businessId, perkvilleUsername, perkvillePassword,
                // Response listener
                new Response.Listener()
                {
                    @Override
                    public void onResponse(Object response)
                    {
                        handleRedeemResponse((PKVRedeemPointsResponse) response);
                    }

                    public void handleRedeemResponse(PKVRedeemPointsResponse response)
                    {
                        getDialogHelper().dismissProgressDialog();
                        if (response != null)
                        {
                            if (response.isSuccess())
                            {
                                String message = getString(R.string.pkv_voucher_created);
                                getDialogHelper().showDialog(message, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Runs when the user dismisses the success message; the
                                        // back stack is popped before the start screen replaces
                                        // the content, so the start screen is what stays shown.
                                        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                                        // Pop the back stack and then show the start screen
                                        activity.popBackStackAndRefresh();
                                        activity.replaceContent(AppNavigator.createStartScreen());
                                    }
                                });
                            }
                            else
                            {
                                // Only the first error is shown; its server message is replaced by
                                // the local not-enough-points text when its code type reports too
                                // few points.
                                PKVErrorCode error = response.getErrors().get(0);
                                String errorMessage = error.getMessage();

                                if (error.getCodeType() == PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError)
                                {
                                    errorMessage = getString(R.string.pkv_voucher_message_not_enough);
                                }

                                getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), new Throwable(errorMessage));
                            }
                        }
                        else
                        {
                            // A null reply gets a generic server data error.
                            getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), new Throwable(getString(R.string.server_data_error)));
                        }
                    }
                },
                // Error listener
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        getDialogHelper().dismissProgressDialog();
                        getDialogHelper().showErrorDialog(error);
                    }
                });
        redeemRequest.execute();
    }

    @Override
    public void onItemClick(Object item)
    {
        // Any item click enables the button; the selected perk itself is read from the adapter
        // when the button is clicked.
        redeemButton.setEnabled(true);
    }

    @Override
    public boolean isSectionLocked(String section)
    {
        // No section of this list is locked.
        return false;
    }

    private void confirmRedeem(final Perk perk)
    {
        // The redeem request is sent only for the positive button; any other button leads to no
        // request.
        RedeemPointsDialog instance = RedeemPointsDialog.newInstance(R.string.pkv_redeem_points, entity, perk, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        redeemPerk(perk);
                        break;
                    default:
                        break;
                }
            }
        });

        getDialogHelper();
        // The confirmation dialog is shown as a fragment on the hosting activity.
        DialogHelper.showFragment(getActivity(), instance);
    }
}
