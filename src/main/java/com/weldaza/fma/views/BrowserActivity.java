/*
 * Full-screen host for a single web page fragment. onCreate installs the toolbar as the action bar
 * with a chevron up icon and a custom action bar layout. On a fresh start with a URL extra, it
 * then shows a BrowserFragment for that URL. Fragments use the ActionBarCustomViewHost methods to
 * place their own views in the action bar's extra container. Back and Up both finish the activity.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.weldaza.fma.views.fragments.BaseFragment;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.interfaces.ActionBarCustomViewHost;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Stub Activity for the BrowserFragment.
 */
public class BrowserActivity extends FMAActionBarActivity implements ActionBarCustomViewHost {
    /**
     * Intent extra holding the URL string; when it is absent, no page fragment is shown.
     */
    public static final String EXTRA_URL = "BrowserActivity.EXTRA_URL";

    /**
     * Container inside the custom action bar layout; it stays null when there is no support action
     * bar, and then the setters below do nothing.
     */
    private FrameLayout actionBarExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle b = getIntent().getExtras();

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);

            final IconDrawable upArrow = new IconDrawable(this, FontAwesomeIcons.fa_chevron_left).colorRes(
                    R.color.navigationBarItems).actionBarSize();
            supportActionBar.setHomeAsUpIndicator(upArrow);

            // Reuses a custom view that is already set, otherwise inflates the shared layout, so
            // actionbar_extra can be looked up in either case.
            View customView = supportActionBar.getCustomView();
            if (customView == null) {
                supportActionBar.setCustomView(R.layout.actionbar_custom_layout);
                customView = supportActionBar.getCustomView();
            }
            actionBarExtra = (FrameLayout) customView.findViewById(R.id.actionbar_extra);
        }

        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only on a fresh start.
        if(savedInstanceState == null && b != null && b.containsKey(EXTRA_URL)) {
            showFragment(BrowserFragment.newInstance(b.getString(EXTRA_URL)));
        }
    }

    /**
     * Closes the whole activity instead of popping the fragment back stack.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the content and adds a back stack entry on each call. The entry is named ROOT when
     * the stack is empty and fragmentN otherwise; for example, with two entries it is named
     * fragment2.
     */
    private void showFragment(BaseFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        String tag = "ROOT";
        if (manager.getBackStackEntryCount() > 0) {
            tag = "fragment" + manager.getBackStackEntryCount();
        }
        ft.replace(R.id.fragment_content, fragment, "ROOT");
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                               android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.addToBackStack(tag);
        ft.commit();
    }

    @Override
    public View getActionBarCustomView() {
        return actionBarExtra;
    }

    /**
     * Each call removes earlier views, so at most one custom view fills the container; passing
     * null just clears it.
     */
    @Override
    public void setActionBarCustomView(View view) {
        if (actionBarExtra != null) {
            actionBarExtra.removeAllViews();
            if (view != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                actionBarExtra.addView(view, params);
            }
        }
    }

    @Override
    public void setActionBarCustomViewRes(int layoutId) {
        // A layout id of 0 clears the container; any other layout is inflated without attaching
        // and then passed to setActionBarCustomView.
        if (layoutId != 0) {
            View v = getLayoutInflater().inflate(layoutId, actionBarExtra, false);
            setActionBarCustomView(v);
        } else {
            setActionBarCustomView(null);
        }
    }
}
