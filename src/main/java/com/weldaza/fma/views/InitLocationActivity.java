/*
 * Hosts the location picker on the authentication layout, restarting the application instead when
 * the session holds no gyms to choose from.
 */
package com.weldaza.fma.views;

import android.os.Bundle;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.fragments.LocationPickerFragment;
import com.weldaza.realfc.R;

import java.util.List;

public class InitLocationActivity extends FMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_authentication, getContentContainer());

        List<Gym> gyms = SessionManager.getInstance(this).getGyms();
        // A null list and an empty list both count as having no gyms.
        if (gyms == null || gyms.size() == 0) {
            AppNavigator.restartApplication(this, null);
            finish();
        }
        showFragment(LocationPickerFragment.class.getName());
    }
}
