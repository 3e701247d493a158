/*
 * Shows a member's Perkville balance and progress toward the cheapest redeemable perk, with
 * buttons to the earning, referral, voucher and redeem screens. Each onResume hides the content
 * behind a loading view and chains two requests. The perks list comes first, then the balance, so
 * nextPerk is set before showRewards reads it. A failed or inactive balance sends the user to the
 * subscribe tab instead. onPause cancels any pending request, and the perk list and balance entity
 * are kept in fields and handed to the screens the buttons open.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.remote.api.perkville.BalanceRequest;
import com.weldaza.fma.data.remote.requests.perkville.PerksRequest;
import com.weldaza.fma.model.GetBalanceResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvilleMainFragment extends PerkvilleFragment {
    private ViewGroup loadingView;

    private ViewGroup contentView;

    private ProgressBar progressBar;

    private TextView progressPoints;

    private TextView pointsText;

    private TextView nameText;

    private TextView emailText;

    private TextView availablePerkText;

    private ImageView arrowView;

    private IconTextView successIcon;

    private String businessId;

    private String username;

    private String password;

    /**
     * Balance record from the last successful balance response. showRewards reads it, and the
     * redeem button passes it on.
     */
    private PKVEntity balanceEntity;

    /**
     * Perks left after filtering, in server order. It is null until the first successful perks
     * response, and the buttons pass it on as it stands.
     */
    private ArrayList<Perk> perks;

    /**
     * Pending perks request. requestPerks cancels any earlier one before replacing it, and onPause
     * cancels and clears it.
     */
    private PerksRequest perksRequest;

    /**
     * Pending balance request. It is cleared when its response arrives or in onPause, so it is
     * non-null only while a call is outstanding.
     */
    private BalanceRequest balanceRequest;

    private Button redeemButton;

    /**
     * Redeemable perk with the lowest point cost, or null when none survive filtering. Its points
     * are the progress target.
     */
    private Perk nextPerk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = getApp().getSessionManager();
        GymSettings settings = null;
        if (sessionManager.getGymInfo() != null) {
            settings = sessionManager.getGymInfo().getSettings();
        }

        // The business ID is turned into a string here. Without gym settings it is the empty
        // string, and the login fields stay null.
        businessId = settings != null ? ("" + settings.getPerkvilleBusinessID()) : "";
        username = settings != null ? settings.getPerkvilleUsername() : null;
        password = settings != null ? settings.getPerkvillePassword() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_perkville_main, container, false);
        loadingView = (ViewGroup) view.findViewById(R.id.perkville_loading);
        contentView = (ViewGroup) view.findViewById(R.id.perkville_main);
        progressBar = (ProgressBar) view.findViewById(R.id.pkv_progress);
        progressPoints = (TextView) view.findViewById(R.id.pkv_progress_points);
        pointsText = (TextView) view.findViewById(R.id.pkv_points);
        nameText = (TextView) view.findViewById(R.id.pkv_name);
        emailText = (TextView) view.findViewById(R.id.pkv_email);
        availablePerkText = (TextView) view.findViewById(R.id.pkv_available_perk);
        arrowView = (ImageView) view.findViewById(R.id.pkv_arrow);
        successIcon = (IconTextView) view.findViewById(R.id.pkv_success);

        int color = ContextCompat.getColor(getContext(), R.color.successAction);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick((Button) view);
            }
        };

        Button earningPerk = (Button) view.findViewById(R.id.earning);
        ViewStyler.setButtonColor(earningPerk, color);
        earningPerk.setOnClickListener(onClickListener);

        Button referFriends = (Button) view.findViewById(R.id.refer_friends);
        ViewStyler.setButtonColor(referFriends, color);
        referFriends.setOnClickListener(onClickListener);

        Button vouchers = (Button) view.findViewById(R.id.vouchers);
        ViewStyler.setButtonColor(vouchers, color);
        vouchers.setOnClickListener(onClickListener);

        redeemButton = (Button) view.findViewById(R.id.redeem);
        ViewStyler.setButtonColor(redeemButton, color);
        redeemButton.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling on pause stops both callbacks from reaching this fragment's views while it is
        // in the background. onResume starts the whole load again.
        if (balanceRequest != null) {
            balanceRequest.cancel();
            balanceRequest = null;
        }

        if (perksRequest != null) {
            perksRequest.cancel();
            perksRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads from scratch, so content stays hidden until a balance response
        // reaches showRewards.
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        requestPerks();
    }

    private void requestBalance() {

        // Any earlier balance request is cancelled so only the newest answer is acted on.
        if (balanceRequest != null) {
            balanceRequest.cancel();
        }

        balanceRequest = new BalanceRequest(businessId,
                getEmail(), username, password,
                new Response.Listener<GetBalanceResponse>() {
                    @Override
                    public void onResponse(GetBalanceResponse response) {
                        // Cleared first so a later onPause does not cancel a request that has
                        // already finished.
                        balanceRequest = null;
                        // The flag stays false for a null response, a failed response or an
                        // inactive entity, and each of these leads to the subscribe tab.
                        boolean isActivePKV = false;
                        if (response != null && response.isSuccess()) {
                            // Member subscribed to PKV.
                            balanceEntity = response.getEntity();

                            // A successful response whose entity is not active is treated the same
                            // as no subscription.
                            if (balanceEntity.isActive()) {
                                isActivePKV = true;
                                showRewards();
                            }
                        }

                        // member is not using PKV
                        if (!isActivePKV) {
                            ((MainNavigationActivity) getActivity()).navigateToTabClass(
                                    PerkvilleSubscribeFragment.class.getName());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a balance error a dialog is shown, and the loading view is left as it was.
                getDialogHelper().showErrorDialog(error);
            }
        });
        balanceRequest.execute();
    }

    private void requestPerks() {

        if (perksRequest != null) {
            perksRequest.cancel();
        }

        perksRequest = new PerksRequest(businessId, username, password,
                new Response.Listener<PKVGetPerksResponse>() {
                    @Override
                    public void onResponse(PKVGetPerksResponse response) {
                        if (response != null) {
                            if (response.isSuccess() && response.getPerks() != null) {
                                // Works on a copy, so removing filtered perks does not change the
                                // response's own list.
                                perks = new ArrayList<>(response.getPerks());

                                List<Perk> sortedPerks = new ArrayList<>();
                                Iterator<Perk> iterator = perks.iterator();
                                while (iterator.hasNext()) {
                                    Perk perk = iterator.next();
                                    // Perks matched by filterValues are dropped from the kept list
                                    // entirely. Of the rest, only redeemable ones compete to
                                    // become nextPerk.
                                    if (PerkFilters.filterValues(perk)) {
                                        iterator.remove();
                                    } else {
                                        if (perk.isRedeem()) {
                                            sortedPerks.add(perk);
                                        }
                                    }
                                }
                                // Ascending by points, so index 0 is the cheapest redeemable perk;
                                // costs 500, 200 and 800 pick the 200 perk.
                                Collections.sort(sortedPerks, PerkSortOrder.POINT_ASC.getComparator());
                                if (sortedPerks.size() > 0) {
                                    nextPerk = sortedPerks.get(0);
                                } else {
                                    nextPerk = null;
                                }
                            }
                            // The balance is requested after any non-null response, even an
                            // unsuccessful one. In that case perks and nextPerk keep their values
                            // from the previous load, or null on the first.
                            requestBalance();
                        } else {
                            getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title),
                                    new Throwable(getString(R.string.server_data_error)));
                            // With a null response the balance is never requested. The loading
                            // view is hidden here, but the content view stays hidden as well.
                            successIcon.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getDialogHelper().showErrorDialog(error);
            }
        });
        perksRequest.execute();
    }

    /**
     * Each screen gets the current perk list, and the redeem screen also gets the balance entity.
     * Either can still be null if loading has not finished.
     */
    private void onButtonClick(Button button) {
        MainNavigationActivity mainNavigationActivity = (MainNavigationActivity) getActivity();
        switch (button.getId()) {
            case R.id.earning:
                mainNavigationActivity.replaceContent(AppNavigator.createEarningFragment(perks));
                break;
            case R.id.refer_friends:
                mainNavigationActivity.replaceContent(AppNavigator.createReferFriendsFragment(perks));
                break;
            case R.id.vouchers:
                mainNavigationActivity.replaceContent(
                        AppNavigator.createVouchersFragment());
                break;
            case R.id.redeem:
                mainNavigationActivity.replaceContent(AppNavigator.createRedeemFragment(perks, balanceEntity));
                break;
        }
    }

    /**
     * The bar always gets the true value. The points label's layout weight follows it only from 20
     * up, so 15 gives weight 0 while 45 gives weight 45.
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        if (progress < 20) {
            progress = 0;
        }
        ((LinearLayout.LayoutParams) progressPoints.getLayoutParams()).weight = progress;
        // The layout weight is changed on the existing params object, so requestLayout is needed
        // for the change to show.
        progressPoints.requestLayout();
    }

    private void animateProgress(final int target) {
        Animation progressAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The decelerate curve maps elapsed time to 0..1 quickly at first. For a target of
                // 100, halfway through the 1.5 s run the curve is at 0.75 and the bar shows 75.
                int progress = (int) (target * interpolatedTime);
                updateProgress(progress);
            }
        };

        // Keeps the animation's end state applied to the bar once it finishes.
        progressAnimation.setFillAfter(true);
        progressAnimation.setInterpolator(new DecelerateInterpolator());
        progressAnimation.setDuration(1500L);
        progressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The success icon appears only when the animation was aimed at full, which
                // happens only when the balance covers the next perk.
                if (target == 100) {
                    // Show successfully redeem icon when reach max value
                    successIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressBar.startAnimation(progressAnimation);
    }

    final Handler handler = new Handler();

    protected void showRewards() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        successIcon.setVisibility(View.GONE);

        // Target is the next perk's cost, or 0 when there is none. With 150 points against a
        // 200-point perk, remaining is 50 and progress is 75.0.
        final int target = nextPerk != null ? nextPerk.getPoints() : 0;
        final int current = balanceEntity.getBalance();
        int remaining = target - current;
        // Float division keeps the fraction, so 150 over 200 gives 75 rather than the 0 that
        // integer division would give.
        final float progress = (float) current / (float) target * 100;
        pointsText.setText(String.valueOf(current));
        nameText.setText(String.format("%1$s %2$s", balanceEntity.getFirstName(),
                balanceEntity.getLastName()));
        emailText.setText(balanceEntity.getEmail());
        progressPoints.setText(getString(R.string.pkv_perks_pts, current));

        // Three cases follow: no redeemable perk, enough points (remaining at or below 0), or
        // still short of the target.
        if (nextPerk == null) {
            updateProgress(0);
            arrowView.setVisibility(View.GONE);
            availablePerkText.setText(R.string.pkv_no_perks_available);
            redeemButton.setVisibility(View.GONE);
        } else if (remaining <= 0) {
            availablePerkText.setText(getString(R.string.pkv_enough_to_redeem));
            arrowView.setVisibility(View.GONE);
            redeemButton.setVisibility(View.VISIBLE);
            // The bar is animated to 100 whenever the balance meets or exceeds the target, so
            // surplus points never push it past full.
            animateProgress(100);
        } else {
            availablePerkText.setText(getString(R.string.pkv_perks_pts_until, String.valueOf(
                    remaining), nextPerk.getTitle()));
            arrowView.setVisibility(View.VISIBLE);
            redeemButton.setVisibility(View.GONE);
            // The cast truncates, so 66.7 percent animates to 66.
            animateProgress((int) progress);
        }
    }
}
