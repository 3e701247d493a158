/*
 * Lets the user choose a gym from the session manager's gym list through three chained spinners
 * for country, state and studio. Choosing a studio enables Save, and Save calls selectGym.
 * selectGym clears the session, stores the new gym id, updates push registration, shows a loading
 * dialog and asks SessionPresenter to load the gym. The session callbacks continue the chain:
 * onSessionLoaded refreshes clients through LoginPresenter, and onSessionReady restarts the
 * application. When the user session is lost or broken, a fresh token is requested, the stored
 * user is cleared and the session is refreshed. When only one gym exists, it is selected at once
 * during view creation.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.domain.view.SessionPresenter;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.AppVisibility;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.widgets.SelectionItem;
import com.weldaza.fma.views.widgets.SelectionItemFactory;
import com.weldaza.fma.views.widgets.SmartSpinner;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

import java.util.List;

public class LocationPickerFragment extends BaseFragment implements LoginPresenter.LoginView, SessionPresenter.SessionPresenterView {

    /**
     * The application's SessionManager, shared with both presenters.
     */
    private SessionManager gymRepository;
    private Button saveButton;
    private LoginPresenter locationPresenter;
    /**
     * Set by the studio listener, or by the single-gym shortcut. Save acts only when it is
     * non-null.
     */
    private String selectedGymId;
    private SessionPresenter sessionPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_location_picker, container, false);
        gymRepository = getApp().getSessionManager();
        List<Gym> gyms = gymRepository.getGyms();

        // Configure save button
        saveButton = (Button) root.findViewById(R.id.save_location);
        saveButton.setEnabled(false); // disabled by default

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGymId != null) {
                    selectGym(selectedGymId);
                }
            }
        });

        SmartSpinner countrySpinner = (SmartSpinner) root.findViewById(R.id.country);
        SmartSpinner stateSpinner = (SmartSpinner) root.findViewById(R.id.state);
        SmartSpinner studioSpinner = (SmartSpinner) root.findViewById(R.id.studio);

        // The spinners are chained country to state to studio. Country and state stay hidden
        // unless they have more than one item.
        countrySpinner.setNextSmartSpinner(stateSpinner);
        countrySpinner.setVisibleOnlyWithMultipleItems(true);
        countrySpinner.setHint(R.string.spinner_country_hint);

        stateSpinner.setNextSmartSpinner(studioSpinner);
        stateSpinner.setVisibleOnlyWithMultipleItems(true);
        stateSpinner.setHint(R.string.spinner_state_hint);

        studioSpinner.setHint(R.string.spinner_studio_hint);
        studioSpinner.setOnItemSelectedListener(createStudioSelectionListener());

        // Items are set only on the country spinner; the other spinners are reached through the
        // setNextSmartSpinner links.
        countrySpinner.setSelectionItems(SelectionItemFactory.fromGyms(gyms));

        ViewStyler.setButtonColor(saveButton, ContextCompat.getColor(getContext(), R.color.primaryAction));

        // Both presenters are created after the views are wired and receive the saved state.
        sessionPresenter = new SessionPresenter(gymRepository, this);
        sessionPresenter.onCreate(savedInstanceState);

        locationPresenter = new LoginPresenter(gymRepository, this, this);
        locationPresenter.onCreate(savedInstanceState);

        // With exactly one gym there is nothing to choose, so it is loaded during creation and the
        // picker moves straight on.
        if (gyms.size() == 1) {
            selectedGymId = gyms.get(0).getId();
            selectGym(selectedGymId);
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        sessionPresenter.onPause();
        // Leaving the screen also removes any loading dialog left from selectGym.
        getDialogHelper().dismissProgressDialog();
    }

    protected void selectGym(String gymId) {
        // Read before the session is cleared, so it reflects whether a gym was selected before
        // this choice.
        boolean isFirstGym = Application.getInstance().getSelectedGym() == null;

        gymRepository.clearSession();

        // Update the session with the selected gym
        gymRepository.setGymId(gymId);

        User user = UserSession.getUser();
        // When no user is logged in, push registration is updated with an empty user id.
        String userId = user != null ? String.valueOf(user.getId()) : "";
        AppVisibility.updatePushRegistration(getActivity(), userId, false);
        // This dialog is dismissed in onPause, showErrorDialog or restartApp.
        getDialogHelper().showLoadingDialog();
        sessionPresenter.loadGym(gymId);

        // The gym is looked up after the id is stored. No analytics event fires if the id matches
        // no gym.
        Gym selectedGym = gymRepository.findGymById(gymId);

        // fire amplitude event to track selection of location
        if (selectedGym != null && isFirstGym) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Registration) | Select Location",
                    new Object[]{"Studio ID Selected", selectedGym.getStudioID(),
                    "Location ID Selected", selectedGym.getLocationID()});
        } else if (selectedGym != null) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Location changed)",
                    new Object[]{"Studio ID Selected", selectedGym.getStudioID(),
                    "Location ID Selected", selectedGym.getLocationID()});
        }
    }

    private AdapterView.OnItemSelectedListener createStudioSelectionListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Save is enabled first and disabled again if the chosen item carries no Gym.
                saveButton.setEnabled(true);
                SelectionItem item = (SelectionItem) parent.getItemAtPosition(position);
                Gym gym = (Gym) item.getData();

                if (gym != null) {
                    selectedGymId = gym.getId();
                } else {
                    // We did not select a studio, disable the button
                    onNothingSelected(parent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                saveButton.setEnabled(false);
            }
        };
    }

    @Override
    public void onLoginStarted() {
    }

    @Override
    public void onClientError(Client client, Exception exception) {
        // A client error only refreshes the session.
        sessionPresenter.refresh();
    }

    @Override
    public void onConversionRequired(String username, String password, EngageUser mindBodyUser) {
        sessionPresenter.refresh();
    }

    @Override
    public void onUserLoggedIn(User user, String gymId) {
    }

    @Override
    public void onCredentialsRequired(String gymId, String contextMessage) {
    }

    @Override
    public void onUsernameTaken(String email) {
    }

    @Override
    public void onLoginRequired(String contextMessage) {
    }

    @Override
    public void onRegistrationError(Exception exception) {
    }

    @Override
    public void onLoggedOut() {
        // On logout a new token is requested. On success the stored user is cleared, the token is
        // saved and the session is refreshed. On failure an error dialog is shown.
        ApiManager.getInstance().getTokenService()
                .requestToken(new com.android.volley.Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token response) {
                        UserSession.setUser((User) null);
                        UserSession.setToken(response);
                        sessionPresenter.refresh();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Handle failure
                        showErrorDialog(error);
                    }
                });
    }

    @Override
    public void onUserError(User user, Exception exception) {
        // A user error with an exception resets the session the same way as onLoggedOut. Without
        // an exception only the clients are refreshed.
        if (exception != null) {
            // If there is an exception with the user, log out
            ApiManager.getInstance().getTokenService()
                    .requestToken(new com.android.volley.Response.Listener<Token>() {
                        @Override
                        public void onResponse(Token response) {
                            UserSession.setUser((User) null);
                            UserSession.setToken(response);
                            sessionPresenter.refresh();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //Handle failure
                            showErrorDialog(error);
                        }
                    });

        } else {
            // Otherwise refresh the clients
            locationPresenter.refreshClients();
        }
    }

    @Override
    public void onSessionLoaded(SessionManager sessionManager) {
        // Once the gym session is loaded, refreshing clients is the next step, and it leads to
        // onSessionReady or to one of the error callbacks.
        locationPresenter.refreshClients();
    }

    @Override
    public void onSessionReady(SessionManager sessionManager) {
        // Reset the app
        restartApp();
    }

    @Override
    public void onEngageConversionRequired(String fitmetrixUsername, String fitmetrixPassword, EngageUser engageUser) {
    }

    @Override
    public void onFacebookLoginStarted() {
    }

    @Override
    public void onError(Exception exception) {
        showErrorDialog(exception);
    }

    /**
     * Clears any loading dialog first. Pressing the positive button closes the whole activity.
     */
    private void showErrorDialog(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getActivity().finish();
                }
            }
        });
    }

    private void restartApp() {
        getDialogHelper().dismissProgressDialog();
        // Restarts the application against the application context, after the loading dialog is
        // gone.
        AppNavigator.restartApplication(getActivity().getApplication(), null);
    }

}
