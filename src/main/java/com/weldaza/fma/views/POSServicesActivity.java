/*
 * Chooses between two service-list fragments from an integer extra. It adds the chosen one to the
 * container once, passing all the intent extras as its arguments. Up navigation acts as back.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.weldaza.fma.views.fragments.BuyServicesFragment;
import com.weldaza.fma.views.fragments.PosServicesFragment;
import com.weldaza.realfc.R;

public class POSServicesActivity extends FMAActionBarActivity {
    private static final String POS_SERVICE_FRAGMENT_TAG = "POS_SERVICE_FRAGMENT_TAG";
    private static final String SOAP_SERVICE_FRAGMENT_TAG = "SOAP_SERVICE_FRAGMENT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pos_service_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Bundle extra = getIntent().getExtras();

        // Without the extra, or with any value other than 187, the POS list is used; for example,
        // a value of 2 gives PosServicesFragment.
        String TAG = POS_SERVICE_FRAGMENT_TAG;
        if (extra != null && extra.containsKey("POSServicesActivity.EXTRA_SERVICE_ACTIVITY_VERSION")) {
            int v = extra.getInt("POSServicesActivity.EXTRA_SERVICE_ACTIVITY_VERSION");
            // version 187 selects the SOAP service list
            TAG = v == 187 ? SOAP_SERVICE_FRAGMENT_TAG : POS_SERVICE_FRAGMENT_TAG;
        }

        // After recreation the fragment manager already holds the fragment under its tag, so this
        // check keeps a second copy from being added.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            Fragment serviceFragment;
            if (SOAP_SERVICE_FRAGMENT_TAG.equals(TAG)) {
                BuyServicesFragment f = new BuyServicesFragment();
                serviceFragment = f;
            } else {
                PosServicesFragment f = new PosServicesFragment();
                serviceFragment = f;
            }
            // A retained instance survives configuration changes along with the state it holds.
            serviceFragment.setRetainInstance(true);
            // The fragment receives every extra, including the version key that chose it.
            serviceFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_pos_service_list_fragment_container, serviceFragment, TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }
}
