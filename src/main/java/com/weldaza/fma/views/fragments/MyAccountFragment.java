/*
 * Loads several kinds of account data in parallel and then shows them in one list: the signed-in
 * user's info, account balance with unpaid classes, and recent client services. onAccessDenied,
 * which onRefresh also calls, creates two CountDownLatch counters and starts four load chains:
 * user, programs then client services, payment configuration then visits, and countries then
 * provinces. Each shown path of a chain counts down pendingLoads once, whether it succeeds or
 * fails. A background thread waits on that latch and then posts buildAccountItems to the UI
 * thread. The screen also links a Facebook login to the user, with results arriving through the
 * CallbackManager that onActivityResult feeds.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.GetClientServicesRequest;
import com.weldaza.fma.data.api.requests.GetProgramsRequest;
import com.weldaza.fma.data.network.requests.GetVisitsRequest;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.domain.view.AccountPresenter;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.ViewStateHolder;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.MyAccountAdapter;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.utils.PriceFormatter;
import com.mindbodyonline.connect.utils.CollectionUtils;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.ThirdPartyProviderSignUpModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 *	MyAccount fragment
 */
public class MyAccountFragment extends ClientRequiredFragment implements AccountPresenter.AccountPresenterListener, ClassBookingContract.BookingCallback {

    /**
     * Created in onViewCreated unless restoreState already supplied one; it delivers payment
     * results to onPaymentConfiguration and onPaymentError.
     */
    private AccountPresenter presenter;
	private SessionManager sessionManager;
	private ViewStateHolder viewState;

	/**
	 * These lists are filled by the network callbacks and read by buildAccountItems; they are
	 * cleared rather than replaced, so the references stay the same across loads.
	 */
	private List<ClientService> clientServices = new ArrayList<ClientService>();
	private List<Program> programs = new ArrayList<Program>();
	private List<Visit> visits = new ArrayList<Visit>();

	/**
	 * Starts at 4 for each load cycle: one count each for user, programs or client services,
	 * visits, and provinces; buildAccountItems runs when it reaches zero.
	 */
	private CountDownLatch pendingLoads;
 	private GetClientServicesRequest clientServicesRequest;
	private GetProgramsRequest programsRequest;
	private GetVisitsRequest visitsRequest;
	
	/**
	 * Receives login activity results through onActivityResult and routes them to
	 * facebookCallback.
	 */
	private CallbackManager callbackManager = CallbackManager.Factory.create();

	// Initialize the facebook callback.
	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {
			handleLoginResult(loginResult);
		}
		
		public void handleLoginResult(LoginResult loginResult) {
			// Login succeeded, so the new access token's string is sent to the account-link call.
			linkFacebookAccount(loginResult.getAccessToken().getToken());
		}

		@Override
		public void onCancel() {
			// A cancelled login is shown as an error dialog, not silently ignored.
			MessageDialog dialog = new MessageDialog(getString(R.string.dialog_facebook_user_cancel));
			getDialogHelper().showErrorDialog(dialog);
		}

		@Override
		public void onError(FacebookException exception) {
			getDialogHelper().showErrorDialog(exception);
		}
	};

	/**
	 * Held so onPause can cancel them; provincesRequest is assigned from a background thread in
	 * loadProvinces.
	 */
	private Request<WorldRegionCountry[]> countriesRequest;
    private Set<WorldRegionCountry> countries;
    private WorldRegionProvince province;
    private WorldRegionCountry country;
	private Request<WorldRegionProvince[]> provincesRequest;

    /**
     * Starts at 2: one count from the countries request and one from the payment result (or from
     * loadMemberData when there is no client). The province lookup waits on it.
     */
    private CountDownLatch countryLoads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        sessionManager = getApp().getSessionManager();

		// Initialize the SDK before executing any other operations,
		FacebookSdk.sdkInitialize(Application.getInstance().getApplicationContext());
		
		// register the Facebook feedback
		LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
		// Restores the payment configuration and methods that onSaveInstanceState wrote under
		// ViewStateHolder.STATE_KEY.
		viewState = ViewStateHolder.fromBundle(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, facebookCallback never fires after the Facebook login screen
		// returns.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_myaccount, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A presenter restored through restoreState is kept; a new one is made only when none was
        // restored.
        if (presenter == null) {
            presenter = new AccountPresenter();
        }
    }

    @Override
	public void onRefresh() {
		// A pull-to-refresh reruns the full load cycle.
		onAccessDenied();
	}

	@Override
	protected void onAccessDenied() {
		// The first load, with no adapter yet, shows a blocking loading dialog; later loads show
		// only the refresh indicator over the existing list.
		if (getAdapter2() == null) {
			getDialogHelper().showLoadingDialog();	
		} else {
			setRefreshing(true);
		}

        // 1 each for user, programs / client services, visits and provinces
		pendingLoads = new CountDownLatch(4);
        // 1 to download countries, 1 for user's payment config
        countryLoads = new CountDownLatch(2);
        // The latches must be created before these calls, because their callbacks and background
        // threads count them down.
        loadPrograms();
		loadMemberData();
		loadProvinces();
        loadUser();

		// Waits off the UI thread so await does not block it; the list is built only if the
		// fragment still has an activity.
		new Thread(
            new Runnable() {
                @Override
                public void run() {
                    // An interrupt is printed and the build still goes ahead, with whatever data
                    // has arrived.
                    try { pendingLoads.await(); } catch (InterruptedException e) { e.printStackTrace(); }
                    Activity act = getActivity();
                    if(act != null) act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buildAccountItems();
                        }
                    });
                }
            }
        ).start();
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}

    @Override
    public void onResume() {
        // Registers this fragment for the presenter's payment callbacks on each resume; onPause
        // calls reset on the presenter.
        presenter.setPaymentConfigCallback(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.reset();
        // Dropping the adapter makes the next onAccessDenied show the loading dialog again.
        if(getAdapter2() != null) {
            setAdapter(null);
        }

        // Each in-flight request is cancelled and cleared so its callback does not update this
        // fragment's lists after it has paused.
        if (programsRequest != null) {
            programsRequest.cancel();
            programsRequest = null;
        }

        if (clientServicesRequest != null) {
            clientServicesRequest.cancel();
            clientServicesRequest = null;
        }

        if (visitsRequest != null) {
            visitsRequest.cancel();
            visitsRequest = null;
        }

        if (countriesRequest != null) {
            countriesRequest.cancel();
            countriesRequest = null;
        }

        if (provincesRequest != null) {
            provincesRequest.cancel();
            provincesRequest = null;
        }

        // Clears both progress indicators in case a load was cut short by the pause.
        setRefreshing(false);
        getDialogHelper().dismissProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        // Persists the payment data from viewState so onCreate can restore it.
        args.putBundle(ViewStateHolder.STATE_KEY, viewState.toBundle());
    }

	/**
	 * Starts the payment-then-visits chain; visits are only loaded once onPaymentConfiguration
	 * arrives.
	 */
	private void loadMemberData() {
		// Without a logged-in client there is no payment configuration and no visits. So the
		// visits count of pendingLoads and the payment count of countryLoads are both released
		// here. Otherwise onPaymentConfiguration or onPaymentError releases them.
		if (!sessionManager.hasClient()) {
			if(visits != null)
				visits.clear();
            pendingLoads.countDown();
            countryLoads.countDown();
		} else {
            presenter.loadPaymentConfiguration();
		}
	}

	private void loadPrograms() {
		// A prior programs request is cancelled so two responses cannot both fill the programs
		// list.
		if (programsRequest != null) {
			programsRequest.cancel();
		}
		if (!sessionManager.hasClient()) {
			if(programs != null)
				programs.clear();
			if(clientServices != null)
				clientServices.clear();
            pendingLoads.countDown();
		} else {
			// Programs must load first because their ids select which client services are
			// requested; the chain counts down only once, either here or in loadClientServices.
			programsRequest = new GetProgramsRequest(false, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// A failure clears programs and releases the chain's count; client services
					// are not requested.
					if(programs != null)
						programs.clear();

					clientServicesRequest = null;
					pendingLoads.countDown();
				}

			}, new Response.Listener<GetProgramsResponse>() {

				@Override
				public void onResponse(GetProgramsResponse response) {
					programsRequest = null;
					// On success the count is handed on to loadClientServices, which releases it;
					// an unsuccessful response releases it here instead.
					if (response.isSuccess()) {
						programs.clear();
						programs.addAll(response.getPrograms());
						loadClientServices();
					} else {
						pendingLoads.countDown();
					}
				}

			});
			programsRequest.execute();
		}
	}

	private void loadUser() {
        // Refreshes the stored User for the ClientInfo item; a logged-out session releases the
        // count at once.
        if (UserSession.isLoggedIn()) {
            ApiManager.getInstance().getUserService().getUser(
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            UserSession.setUser(response);

                            // The sync is started and its result ignored; the count is released
                            // right after the user is stored, without waiting for the sync.
                            ApiManager.getInstance().getUserService().syncUserData(
                                    new Response.Listener<Void>() {
                                        @Override
                                        public void onResponse(Void response) {
                                            // Nothing to do
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Nothing to do
                                        }
                                    }
                            );

                            pendingLoads.countDown();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed user fetch still releases its count so the screen can be
                            // built.
                            pendingLoads.countDown();
                        }
                    }
            );
        } else {
            pendingLoads.countDown();
        }
    }

	/**
	 * Second step of the programs chain; every branch below releases the one count that
	 * loadPrograms handed on.
	 */
	private void loadClientServices() {
		if (clientServicesRequest != null) {
			clientServicesRequest.cancel();
		}
		if (!sessionManager.hasClient()) {
			if(clientServices != null)
				clientServices.clear();

			pendingLoads.countDown();
		} else {
			// The request window runs from two months before now up to now; for example, on the
			// 15th of May it starts on the 15th of March.
			Calendar c = new GregorianCalendar();
			c.add(Calendar.MONTH, -2);
			Date startDate = c.getTime();
			Date endDate = Calendar.getInstance().getTime();
			// The local array shadows the field; this.programs is the list filled by loadPrograms,
			// and its ids go into the request.
			int[] programs = new int[this.programs.size()];
			for (int i = 0; i < this.programs.size(); i++) {
				programs[i] = this.programs.get(i).getId();
			}
			clientServicesRequest = new GetClientServicesRequest(startDate, endDate, programs, null, false,
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							clientServicesRequest = null;
							pendingLoads.countDown();
						}

					}, new Response.Listener<GetClientServicesResponse>() {

						@Override
						public void onResponse(GetClientServicesResponse response) {
							clientServicesRequest = null;
							// An unsuccessful response or an error leaves the previous client
							// services in place.
							if (response.isSuccess()) {
								clientServices.clear();
								clientServices.addAll(response.getClientServices());
								// Sorted by sale date so the Services section appears in that
								// order.
								Collections.sort(clientServices, GetClientServicesResponse.getSaleItemComparatorByDate());
							}

							pendingLoads.countDown();
						}

					});
			clientServicesRequest.execute();
		}
	}

	/**
	 * Runs on the UI thread once pendingLoads is zero and assembles sections in this order: client
	 * info, balance, then services.
	 */
	private void buildAccountItems() {
		GymSettings settings = null;
		if (sessionManager.getGymInfo() != null) {
			settings = sessionManager.getGymInfo().getSettings();
		}
		
		Client client = sessionManager.getClient();
		// Profile editing stays off when gym info or its settings are missing.
		boolean allowEdit = settings != null ? settings.getAllowEditProfile() : false;

		List<MyAccountItem<?>> data = new ArrayList<MyAccountItem<?>>();
		// Converted before the adapter is built so each client service becomes one AccountService
		// row.
		List<MyAccountItem<?>> services = MyAccountItem.createList(clientServices, MyAccountItem.MyAccountType.AccountService);
		
		// Add account information section
		if (UserSession.getUser() != null) {
			// This section needs a User, so it is left out when the user fetch failed or nobody is
			// logged in.
			ClientAccountItem clientAccountItem = new ClientAccountItem();
			clientAccountItem.setMboUser(UserSession.getUser());
			clientAccountItem.setMemberCreditCardOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// launch to add a credit card view
					((MainNavigationActivity) getActivity()).replaceContent(AppNavigator.memberCreditCard());
				}

			});
			clientAccountItem.setSyncFacebookOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// link or navigate to facebook view.
					getDialogHelper().showFacebookLinkDialog(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reuses a valid Facebook token when there is one; otherwise a
								// login runs first and its success arrives at facebookCallback
								// through onActivityResult.
								AccessToken accessToken = AccessToken.getCurrentAccessToken();
								if (accessToken == null || accessToken.isExpired()) {
									LoginManager.getInstance().logInWithPublishPermissions(MyAccountFragment.this, new ArrayList<String>());
								} else {
									linkFacebookAccount(accessToken.getToken());
								}
								break;
							}
							default:
								break;
							}
						}
					});
				}
			});
			
			// The edit listener is set only when the gym settings allow profile edits.
			if (allowEdit) {
				clientAccountItem.setClientEditOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Navigate to edit client view.
						((MainNavigationActivity) getActivity()).replaceContent(AppNavigator.clientEdit());
					}				
				});
			}

			MyAccountItem<ClientAccountItem> myAccountItem = new MyAccountItem<ClientAccountItem>();
			myAccountItem.setData(clientAccountItem);
			myAccountItem.setType(MyAccountItem.MyAccountType.ClientInfo);
			data.add(myAccountItem);
		}
		
		// Add Payment / Unpaid Classes information section
		if (client != null) {
			// The balance section needs a client, separate from the logged-in user check above.
			ClientBalanceItem clientBalanceItem = new ClientBalanceItem();
			// Account credit comes from the payment methods stored by onPaymentConfiguration; a
			// missing method or missing balance is formatted as zero.
			PaymentMethod balanceInfo = CollectionUtils.getAccountCredit(viewState.getPaymentMethods());
			BigDecimal balance = balanceInfo != null && balanceInfo.getBalance() != null ? balanceInfo.getBalance() : BigDecimal.ZERO;
            clientBalanceItem.setBalance(PriceFormatter.format(balance));
			// Passes the same visits list that loadVisits fills, newest first.
			clientBalanceItem.setUnpaidClasses(visits);
			MyAccountItem<ClientBalanceItem> myAccountItem = new MyAccountItem<ClientBalanceItem>();
			myAccountItem.setData(clientBalanceItem);
			myAccountItem.setType(MyAccountItem.MyAccountType.BalanceInfo);
			data.add(myAccountItem);
		}

		// Add Services information section
		data.addAll(services);

        // province may be null when the lookup in loadProvinces found no match or did not run.
        final MyAccountAdapter adapter =
                new MyAccountAdapter(getActivity(), sessionManager, data, new MyAccountAdapter.UnpaidClassesListener() {
            @Override
            public void onUnpaidClassesClick(String[] unpaidClasses) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.profile_myaccount_unpaid_classes)
                        .setItems(unpaidClasses, null)
                        .show();
            }
        }, province);
		
		// Add pricing options section
		if (clientServices.size() == 0) {
			// With no client services, a pricing options section heading is added to the adapter.
			adapter.addSections(new String[] {getString(R.string.profile_myaccount_pricing_options)});
		}
		
		// Set the account data
		setAdapter(adapter);
		// Clears whichever indicator onAccessDenied showed.
		setRefreshing(false);
		getDialogHelper().dismissProgressDialog();
	}

	/**
	 * Called only from onPaymentConfiguration, so visits are loaded only after a payment
	 * configuration arrives.
	 */
	private void loadVisits() {
		if (visitsRequest != null) {
			visitsRequest.cancel();
		}

		// The window covers the six months up to now; for example, from the 10th of January to the
		// 10th of July.
		Calendar calendar = new GregorianCalendar();

		calendar.add(Calendar.MONTH, -6);
		Date startDate = calendar.getTime();
		Date endDate = Calendar.getInstance().getTime();

		visitsRequest = new GetVisitsRequest(startDate, endDate, true, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				visitsRequest = null;
				// On error the visits list is emptied, so the balance item shows no unpaid
				// classes.
				visits.clear();

				pendingLoads.countDown();
			}
		}, new Response.Listener<GetVisitsResponse> () {
			@Override
			public void onResponse(GetVisitsResponse getVisitsResponse) {
				visitsRequest = null;
				visits.clear();
				if (getVisitsResponse.isSuccess()) {
					List<Visit> uncompletedVisits = getVisitsResponse.getVisits();
					// Reversing after the sort puts the list in the opposite order to the
					// comparator, so the newest visits come first if it sorts oldest first.
					Collections.sort(uncompletedVisits, GetVisitsResponse.getVisitComparatorByDate());
                    Collections.reverse(uncompletedVisits);
					visits.addAll(uncompletedVisits);
				}

				pendingLoads.countDown();
			}

		});
		visitsRequest.execute();
	}

    /**
     * The lookup runs on its own thread because it blocks on countryLoads; every exit releases the
     * provinces count of pendingLoads.
     */
    private void loadProvinces() {
        loadCountries();
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits for the country list and the payment result, so countries is set
                        // or known to have failed before matching.
                        countryLoads.await();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the provinces count is still
                        // released, so the build is not held up.
                        util.log.Logger.d("Caught InterruptedException waiting to begin province request");
                        pendingLoads.countDown();
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Country and state come from the User that loadUser stores; if loadUser has
                    // not stored it yet, the current stored user is used.
                    User user = UserSession.getUser();
                    if (user == null) {
                        pendingLoads.countDown();
                        return;
                    }
                    String userCountry = user.getCountry();
                    final String userState = user.getState();
                    if (
                            userCountry == null || userCountry.isEmpty() ||
                                    userState == null || userState.isEmpty()
                            ) {
                        pendingLoads.countDown();
                        return;
                    }
                    // Make sure userState is a code
                    if (!userState.matches("[0-9]+")) {
                        // For example, "12" passes and "CA" fails, because matches needs the whole
                        // string to be digits.
                        pendingLoads.countDown();
                        return;
                    }
                    // Try to find a matching country for the user
                    if (countries != null) {
                        // Countries are matched by exact name against the user's country string.
                        for (WorldRegionCountry country : countries) {
                            if (country.getName().equals(userCountry)) {
                                MyAccountFragment.this.country = country;
                                break;
                            }
                        }
                    }
                    // If we couldn't find it, bail out
                    if (country == null) {
                        // The check reads the field, which keeps a country matched in an earlier
                        // load if this loop finds none.
                        util.log.Logger.d("Couldn't identify user's country");
                        pendingLoads.countDown();
                        return;
                    }
                    // If we got here, we are ready to load the provinces
                    if (provincesRequest != null) provincesRequest.cancel();
                    // The provinces of the matched country are requested, and the one whose code
                    // equals userState is kept; if none matches, province keeps its earlier value.
                    provincesRequest = ApiManager.getInstance().getRegionApi()
                            .getWorldRegionProvinces(country, new Response.Listener<WorldRegionProvince[]>() {
                                @Override
                                public void onResponse(WorldRegionProvince[] provinces) {
                                    for (int i = 0; i < provinces.length; i++) {
                                        if (provinces[i].getCode().equals(userState)) {
                                            province = provinces[i];
                                            break;
                                        }
                                    }
                                    pendingLoads.countDown();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    pendingLoads.countDown();
                                }
                            });
                }
            }
        ).start();
    }

    /**
     * Releases one count of countryLoads when the countries request responds or fails.
     */
    private void loadCountries() {
		if (countriesRequest != null) {
			countriesRequest.cancel();
		}
		// If countries were already loaded, one count is released at once; the request below still
		// runs and its callback releases another.
		if (countries != null && countries.size() > 0) {
            countryLoads.countDown();
        }
		// A set replaces the earlier countries on each successful response.
		countriesRequest = ApiManager.getInstance().getRegionApi().getWorldRegionCountries(new Response.Listener<WorldRegionCountry[]>() {
			@Override
			public void onResponse(WorldRegionCountry[] response) {
				countries = new HashSet<>(Arrays.asList(response));
                countryLoads.countDown();
			}}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
                countryLoads.countDown();
            }}
        );
	}
	
	/**
	 * Shows a loading dialog and, when a token is present, asks the user service to link the given
	 * Facebook access token to the signed-in account.
	 */
	protected void linkFacebookAccount(String accessToken) {
		getDialogHelper().showLoadingDialog();
		if (UserSession.getToken() != null) {
			String siteId = sessionManager.getContact().getSiteid();
			Token clientToken = UserSession.getToken();
			// The site id comes from the session contact and the client token from UserSession.
			ApiManager.getInstance().getUserService().linkThirdPartyAccount(siteId, clientToken, "0", accessToken, 
					new Response.Listener<ThirdPartyProviderSignUpModel>() {

						@Override
						public void onResponse(ThirdPartyProviderSignUpModel response) {
							getDialogHelper().dismissProgressDialog();
							getDialogHelper().showDialog((CharSequence) getString(R.string.profile_link_facebook_success),
								(DialogInterface.OnClickListener) null);
							// Records the link result for analytics; the last argument is false on
							// success and true on failure.
							AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Info) | Connected Facebook to existing account", "Error", false);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(
								VolleyError error) {
							getDialogHelper().dismissProgressDialog();
							getDialogHelper().showErrorDialog(error);
							AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Info) | Connected Facebook to existing account", "Error", true);
						}
						
					});
		}
	}

    /**
     * Releases the payment count of countryLoads and passes the visits count on to loadVisits,
     * then stores the configuration for buildAccountItems and onSaveInstanceState.
     */
    @Override
    public void onPaymentConfiguration(PaymentConfiguration paymentConfiguration) {
        countryLoads.countDown();
        loadVisits();

        viewState.setPaymentConfiguration(paymentConfiguration);
        // The cast succeeds only when getPaymentMethods returns an ArrayList.
        viewState.setPaymentMethods(
                (ArrayList<PaymentMethod>) paymentConfiguration.getPaymentMethods()
        );
    }

    @Override
    public void onPaymentError(Exception error) {
        // No visits will load after a payment error, so both the visits count and the payment
        // count are released here.
        pendingLoads.countDown();
        countryLoads.countDown();
    }

    @Override
    public Map<String, Object> saveState() {
        // The presenter is stored under its class's simple name, the key restoreState reads.
        HashMap<String, Object> state = new HashMap<>();
        if (presenter != null) {
            state.put(presenter.getClass().getSimpleName(), presenter);
        }
        return state;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> state) {
        // If the key is missing, presenter becomes null and onViewCreated creates a new one.
        presenter = (AccountPresenter)
                state.get(AccountPresenter.class.getSimpleName());
    }
}
