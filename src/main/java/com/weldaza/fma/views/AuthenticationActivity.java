/*
 * Hosts the sign-in flow inside the base activity's content container and picks its first screen
 * from the gym settings in the application's session manager. The account-options screen is shown
 * when account creation is enabled, and the login screen otherwise. showAuthentication can later
 * return to the navigator's start screen, optionally after clearing the back stack.
 */
package com.weldaza.fma.views;

import android.os.Bundle;

import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.fragments.AuthenticationOptionsFragment;
import com.weldaza.realfc.R;

public class AuthenticationActivity extends FMAActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_authentication, getContentContainer());

        // On recreation the fragment manager restores the screen already shown, so a first screen
        // is chosen only on a fresh start.
        if(savedInstanceState == null) {
            SessionManager sessionManager = ((Application) getApplication()).getSessionManager();

            // Account creation options are only offered when the settings enable it
            String startScreen = sessionManager.getGymInfo() != null
                    && sessionManager.getGymInfo().getSettings() != null
                    && sessionManager.getGymInfo().getSettings().getEnableCreateAccount().booleanValue() ?
                    AuthenticationOptionsFragment.class.getName() : LoginFragment.class.getName();
            showFragment(startScreen);
        }
    }

    public void showAuthentication(boolean resetBackStack) {
        if (resetBackStack) {
            clearBackStack();
        }
        showFragment(AppNavigator.getStartScreen());
    }
}
