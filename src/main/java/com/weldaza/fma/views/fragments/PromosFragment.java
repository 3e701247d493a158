/*
 * Shows the promos of one group as swipeable pages, with previous and next arrows in the action
 * bar. The group comes from the fragment arguments or, after recreation, from saved state, which
 * wins when both exist. onResume requests the group's promos for the session's gym and, on
 * success, installs a PromosPagerAdapter whose pages are PromoFragment instances. Each page change
 * rebuilds the options menu so the arrows match the current position, and onPause cancels a
 * request still in flight. Without a group, an error dialog sends the user to the default tab.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.model.PromosGroup;
import com.weldaza.fma.network.api.requests.PromosRequest;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;

/**
 * View promo images in a swipeable view pager
 *
 */
public class PromosFragment extends BaseFragment {

    private static final String ARGS_PROMOS_GROUP = "PromosFragment.ARG_PROMOS_GROUP";

    private static final String SAVED_PROMOS_GROUP = "PromosFragment.SAVED_PROMOS_GROUP";

    private PromosGroup promosGroup;

    private ViewPager pager;

    /**
     * Pending promos request; it is set back to null once it answers or fails, so onPause cancels
     * only a request that is still running.
     */
    private PromosRequest promosRequest;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create view
        View v = inflater.inflate(R.layout.fragment_promos_pager, container, false);

        // set up view pager
        pager = (ViewPager) v.findViewById(R.id.pager);
        // Passing true reverses the order in which the pager draws its pages.
        pager.setPageTransformer(true, new ZoomPageTransformer());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so onCreateOptionsMenu can enable or disable the arrows for
                // the newly selected page.
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        // check for passed promotion group
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_PROMOS_GROUP)) {
            promosGroup = (PromosGroup) args.getSerializable(ARGS_PROMOS_GROUP);
        }

        // check for saved promotion group (if restored)
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PROMOS_GROUP)) {
            // Read after the arguments, so a group saved before recreation replaces the one passed
            // in.
            promosGroup = (PromosGroup) savedInstanceState.getSerializable(SAVED_PROMOS_GROUP);
        }

        // use menu to navigate the photos in the pager
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open no arrows are added, leaving the menu to the drawer.
        if (getActivity() instanceof MainNavigationActivity && ((MainNavigationActivity) getActivity()).isDrawerOpen()) {
            return;
        }

        // get container reference
        PagerAdapter adapter = pager.getAdapter();

        // add photo navigation arrows (next, prev arrows)
        MenuItem prev = menu.add(Menu.NONE, R.id.action_prev, Menu.NONE, R.string.empty_message);
        MenuItem next = menu.add(Menu.NONE, R.id.action_next, Menu.NONE, R.string.empty_message);
        prev.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_caret_left)
                .colorRes(R.color.navigationBarText).actionBarSize());
        next.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_caret_right)
                .colorRes(R.color.navigationBarText).actionBarSize());

        // Without an adapter isLast is false. Example: with 3 promos and current item 2, isLast is
        // true and next is disabled; before promos load, the current item is 0, so prev is
        // disabled while next stays enabled.
        boolean isLast = adapter != null && pager.getCurrentItem() == adapter.getCount() - 1;
        boolean isFirst = pager.getCurrentItem() == 0;

        MenuItemCompat.setShowAsAction(prev, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(next, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        prev.setEnabled(!isFirst);
        next.setEnabled(!isLast);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_prev:
                // The arrow for each end is disabled by onCreateOptionsMenu, so these steps move
                // only between existing pages.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
            case R.id.action_next:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the arrow item as handled, so it is not passed on.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // store promotion group in case of activity restart
        outState.putSerializable(SAVED_PROMOS_GROUP, promosGroup);
    }

    @Override
    public void onResume() {
        super.onResume();
        // start promos request
        String siteId = getApp().getSessionManager().getGymId();

        // A request is only possible with a group id; otherwise the error branch below runs
        // instead.
        if (promosGroup != null) {
            // retrieve promotion items
            promosRequest = new PromosRequest(siteId, promosGroup.getId(),
                    new Response.Listener<List<Promo>>() {
                        @Override
                        public void onResponse(List<Promo> response) {
                            onPromosLoaded(response);
                        }

                        protected void onPromosLoaded(List<Promo> response) {
                            // Clearing the field first means a later onPause does not try to
                            // cancel a request that has already finished.
                            promosRequest = null;
                            showPromos(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            promosRequest = null;
                            // A new empty exception is shown, so the dialog does not carry the
                            // details of the Volley error.
                            getDialogHelper().showErrorDialog(new Exception());
                        }
                    });
            promosRequest.execute();
        } else {
            // show error message
            MessageDialog dialog = new MessageDialog(getString(R.string.server_data_error));
            getDialogHelper().showErrorDialog(dialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity) getActivity()).navigateToDefaultTab();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (promosRequest != null) {
            promosRequest.cancel();
        }
    }

    /**
     * Method for setting up and initializing promotions view
     */
    protected void showPromos(List<Promo> promos) {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pager.setAdapter(new PromosPagerAdapter(getChildFragmentManager(), promos));
        pager.setCurrentItem(0);
        // Refreshes the arrows for page 0 of the new promo count; with a single promo both arrows
        // end up disabled.
        getActivity().supportInvalidateOptionsMenu();
    }


    /**
     * Pager adapter for viewing images in order
     */
    private class PromosPagerAdapter extends FragmentStatePagerAdapter {

        private List<Promo> promos;

        /**
         * Constructs pager adapter and initializes list of promos
         */
        public PromosPagerAdapter(FragmentManager fm, List<Promo> promos) {
            super(fm);
            this.promos = promos;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new PromoFragment built from the promo at that position.
            return PromoFragment.newInstance(promos.get(position));
        }

        @Override
        public int getCount() {
            return promos.size();
        }

        /**
         * Returning null skips saving page fragment states, so after recreation pages are built
         * again through getItem.
         */
        @Override
        public Parcelable saveState() {
            // no state is saved for the pages
            return null;
        }
    }

    /**
     * Zoom page animation transformer
     */
    public class ZoomPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the current page in page widths: 0 is centred, -1
            // is one page to the left, 1 is one page to the right.
            int pageWidth = view.getWidth();
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets translation and scale that the right-hand branch may have left on this
                // view while it was to the right.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between 0.75 and 1)
                float scaleFactor = 0.75f + (1 - 0.75f)
                        * (1 - Math.abs(position));
                // Example: at position 0.5 the page has alpha 0.5, is shifted left by half its
                // width so it stays in place, and scales to 0.75 + 0.25 * 0.5 = 0.875; at position
                // 1 it reaches scale 0.75 with alpha 0.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
