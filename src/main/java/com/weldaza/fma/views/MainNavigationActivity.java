/*
 * Runs the main screen: a drawer menu built from gym settings and the session's tabs, a toolbar
 * with a studio spinner and a custom view slot, and one content container whose fragments it
 * swaps. Drawer and spinner clicks lead to showFragment for top-level screens, to replaceContent
 * for screens pushed on the back stack, or to the login, logout and studio-switch flows. Most
 * presenter callbacks end in refreshAfterLogin, which rebuilds the menu and spinner and then
 * reopens the default screen. A ClassBookingContract fragment, kept under its class name, carries
 * one booking fragment's state: it is saved in onDestroy and restored at the end of onCreate.
 */
package com.weldaza.fma.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.login.LoginManager;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.domain.view.SessionPresenter;
import com.weldaza.fma.geofence.GeofenceManager;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.PromosGroup;
import com.weldaza.fma.model.enums.DefaultScreenEnum;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.model.views.MenuDrawerItemMBOTab;
import com.weldaza.fma.model.views.MenuDrawerItemPromoGroup;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.AppVisibility;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.badge.BadgeDrawable;
import com.weldaza.fma.views.fragments.ActivateAccountFragment;
import com.weldaza.fma.views.fragments.AppointmentScheduleFragment;
import com.weldaza.fma.views.fragments.AppointmentsFragment;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.ClassBookingContract;
import com.weldaza.fma.views.fragments.ScheduleClasses;
import com.weldaza.fma.views.fragments.ContactFragment;
import com.weldaza.fma.views.fragments.CreateAccountFragment;
import com.weldaza.fma.views.fragments.MemberCardFragment;
import com.weldaza.fma.views.fragments.MyAccountFragment;
import com.weldaza.fma.views.fragments.MyClassesBaseFragment;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.NotificationsFragment;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.PosCategoriesFragment;
import com.weldaza.fma.views.fragments.PromosFragment;
import com.weldaza.fma.views.fragments.PurchasesFragment;
import com.weldaza.fma.views.fragments.ReviewsFragment;
import com.weldaza.fma.views.fragments.WaitlistsFragment;
import com.weldaza.fma.views.fragments.WorkshopScheduleFragment;
import com.weldaza.fma.views.adapters.MenuDrawerAdapter;
import com.weldaza.fma.views.adapters.StudioNavigationAdapter;
import com.weldaza.fma.views.fragments.dialogs.QuickPickerDialog;
import com.weldaza.fma.views.interfaces.ActionBarCustomViewHost;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the view for both presenters and listens to drawer group and child clicks. It receives
 * the quick picker's gym choice through onGymChanged and lends a toolbar slot to fragments through
 * the custom view host methods.
 */
public class MainNavigationActivity extends FMAActionBarActivity implements ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener, LoginPresenter.LoginView, SessionPresenter.SessionPresenterView, QuickPickerDialog.QuickPickerListener, ActionBarCustomViewHost {

    /**
     * May be null if the layout has no drawer, so every use here checks it first.
     */
    private DrawerLayout drawerLayout;
    /**
     * populateMenu reads its adapter without a null check, so the inflated layout must provide
     * this list before onCreate calls populateMenu.
     */
    private ExpandableListView menuDrawer;
    /**
     * Holds a DrawerToggle, and stays null when drawerLayout is absent, so onPostCreate,
     * onConfigurationChanged and onOptionsItemSelected all guard it.
     */
    private ActionBarDrawerToggle drawerToggle;
    private CoordinatorLayout coordinator;
    private AppBarLayout appBar;
    /**
     * Resolved lazily from the app bar's CoordinatorLayout params by resolveAppBarBehavior and
     * cached once found.
     */
    private AppBarLayout.Behavior appBarBehavior;
    private Toolbar toolbar;
    /**
     * Frame inside the custom action bar view, assigned by setupActionBarSpinner; the setters here
     * leave it with at most one child, which show and hide act on.
     */
    private FrameLayout actionBarCustomContainer;

    /**
     * Icon last chosen by updateHomeIcon; onOptionsItemSelected treats either chevron as "go back"
     * and the bars icon as "open drawer".
     */
    private FontAwesomeIcons actionBarIcon;

    /**
     * Re-read from the application in onResume, so callbacks after a resume use the app's current
     * instance.
     */
    private SessionManager sessionManager;

    /**
     * Fragment last added or reattached by showFragment; it is detached as a fallback when no
     * fragment is found under currentTabIndex.
     */
    private Fragment currentFragment;
    /**
     * Tag of the current top-level screen, equal to the fragment class name given to showFragment;
     * replaceContent reuses it as the tag of pushed screens, and it survives recreation under the
     * "tabIndex" key.
     */
    private String currentTabIndex;

    private DialogHelper dialogHelper;

    private LoginPresenter menuPresenter;
    private SessionPresenter userPresenter;

    /**
     * Tab opened by navigateToDefaultTab. buildMenuItems sets it to the first booking entry,
     * refreshAfterLogin(true) and switch studio clear it, and instance state saves it.
     */
    private MBOTab defaultMBOTab;
    /**
     * True for five seconds after the first back press at the root; while it is true, a second
     * press reaches super.onBackPressed instead of showing the toast again.
     */
    private boolean backPressedOnce;
    private Toast exitToast;

    /**
     * Integer handed back from pushed screens via popWithResult, setFragmentResult or the
     * FRAGMENT_TAG_RESULT intent extra; showFragment and replaceContent reset it to 0.
     */
    private int fragmentResult;

    /**
     * Found or created in onCreate. Every navigation method clears its class name and state, so a
     * stored state only outlives recreation while the user stays on the same screen.
     */
    private ClassBookingContract stateFragment;
    /**
     * Content fragment captured in onPause and read by saveFragmentState during onDestroy.
     */
    private Fragment savedFragment;

    /**
     * Drawer listener whose built-in indicator is off, so the icon set by updateHomeIcon remains
     * the home button; it refreshes the options menu when the drawer crosses a quarter open and
     * when it fully opens or closes.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {

        /**
         * Records which side of the 0.25 threshold the drawer was last on, so the menu is
         * invalidated once per crossing rather than on every slide frame.
         */
        private boolean menuIconVisible = true;

        DrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
            // With the indicator disabled, the toggle draws nothing itself and does not consume
            // home clicks in onOptionsItemSelected.
            setDrawerIndicatorEnabled(false);
        }

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);

            // Example: slide offsets 0.1, 0.3, 0.6 trigger this branch only at 0.3; dropping back
            // to 0.2 then takes the else branch once and restores the flag.
            if (slideOffset > 0.25f && menuIconVisible) {
                // drawer closing or opening
                menuIconVisible = false;
                supportInvalidateOptionsMenu();

                // close action mode menu if open
                if (toolbar.getTag() != null) {
                    ((ActionMode)toolbar.getTag()).finish();
                    // The toolbar tag is expected to hold an ActionMode; clearing it after finish
                    // stops a later slide from finishing the same mode again.
                    toolbar.setTag(null);
                }
            } else if (slideOffset <= 0.25f && !menuIconVisible) {
                // drawer closed
                menuIconVisible = true;
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onDrawerClosed(View view) {
            // Refreshing the options menu at both ends of the slide keeps menu items in step with
            // the final drawer state, even if no threshold crossing happened.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Builds the views, presenters and drawer menu, then either opens the first screen (fresh
     * launch) or reads back the tab tag and default tab (recreation), and finally restores any
     * saved booking fragment state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates into contentContainer, which the base activity supplies, rather than calling
        // setContentView.
        getLayoutInflater().inflate(R.layout.activity_main_navigation, contentContainer);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The lookup tag matches the tag used when adding below, so a fragment the manager
        // restored after recreation is found instead of being duplicated.
        stateFragment = (ClassBookingContract)fragmentManager.findFragmentByTag(ClassBookingContract.class.getSimpleName());

        // create the state fragment if it is not there yet
        if (stateFragment == null) {
            stateFragment = new ClassBookingContract();
            // commitNow attaches the headless fragment synchronously, so it is registered before
            // any later findFragmentByTag in this or the next creation.
            fragmentManager.beginTransaction().add(stateFragment, ClassBookingContract.class.getSimpleName()).commitNow();
        }

        sessionManager = getApp().getSessionManager();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The custom display option must be on, or the spinner view set in
            // setupActionBarSpinner would not appear; the title is hidden because that spinner
            // shows the studio name.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Both presenters get this activity as their view and receive savedInstanceState before
        // the menu is built.
        menuPresenter = new LoginPresenter(sessionManager, this, this);
        menuPresenter.onCreate(savedInstanceState);

        userPresenter = new SessionPresenter(sessionManager, this);
        userPresenter.onCreate(savedInstanceState);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        menuDrawer = (ExpandableListView)findViewById(R.id.menu_drawer);
        if (menuDrawer != null) {
            menuDrawer.setGroupIndicator(null);
            menuDrawer.setOnGroupClickListener(this);
            menuDrawer.setOnChildClickListener(this);
        }
        coordinator = (CoordinatorLayout)findViewById(R.id.coordinator);
        appBar = (AppBarLayout)findViewById(R.id.app_bar);

        if (drawerLayout != null) {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // Both content descriptions use app_name; the toggle is registered as a listener so
            // its slide callbacks run.
            drawerToggle = new DrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // Must run before navigation, because buildMenuItems assigns defaultMBOTab, which
        // navigateToDefaultTab reads.
        populateMenu();

        dialogHelper = new DialogHelper(this);
        // On a fresh launch, an optional "tabIndex" extra names the fragment class to open first,
        // and the remaining extras become that fragment's arguments.
        if (savedInstanceState == null) {
            String tabName = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                tabName = extras.getString("tabIndex");
                // Dropped so the tab key does not end up inside the arguments passed to
                // showFragment.
                extras.remove("tabIndex");
            }

            if (tabName != null) {
                // tabName is a fully qualified fragment class name, as Fragment.instantiate in
                // showFragment requires.
                showFragment(tabName, extras);
            } else {
                navigateToDefaultScreen();
            }

            updateHomeIcon(false);
            getApp().showTutorialIfNeeded();
        } else {
            defaultMBOTab = (MBOTab)savedInstanceState.getSerializable("defaultMBOTab");
            currentTabIndex = savedInstanceState.getString("tabIndex");
        }

        // Runs on both paths; after a fresh launch the content fragment is usually not attached
        // yet, because showFragment commits asynchronously.
        restoreFragmentState();
    }

    /**
     * Shows the back arrow exactly when the back stack has at least one entry, for example after
     * replaceContent; at the root it shows the bars icon.
     */
    public void refreshHomeIcon() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        updateHomeIcon(fragmentManager.getBackStackEntryCount() > 0);
    }

    /**
     * Picks bars, or a chevron when isBackArrow is set (right-pointing for right-to-left locales),
     * and wraps the bars in the notification layer with a red badge when unread notifications
     * exist. Example: a left-to-right locale with the back arrow gives fa_chevron_left and no
     * badge, even with unread notifications.
     */
    @SuppressWarnings("deprecation")
    public void updateHomeIcon(boolean isBackArrow) {
        Drawable appIcon;

        // Any switch of the home icon also cancels a pending exit toast.
        stopExitToast();

        actionBarIcon = FontAwesomeIcons.fa_bars;

        if (isBackArrow) {
            boolean rtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
            actionBarIcon = rtl ? FontAwesomeIcons.fa_chevron_right : FontAwesomeIcons.fa_chevron_left;
        }

        boolean hasNotification = AppVisibility.hasUnreadNotifications();
        IconDrawable icon = new IconDrawable(this, actionBarIcon).colorRes(R.color.navigationBarItems).actionBarSize();

        if (hasNotification && !isBackArrow) {
            LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(MainNavigationActivity.this, R.drawable.menu_with_notification);
            appIcon = layerDrawable;
            //noinspection ConstantConditions
            layerDrawable.mutate();

            BadgeDrawable badge = new BadgeDrawable(this);
            badge.setTextColor(ContextCompat.getColor(this, R.color.navigationBarItems));
            badge.setTint(Color.RED);

            // The layer drawable was mutated above, so replacing its ic_menu and ic_badge layers
            // does not alter other drawables loaded from the same resource; both layer ids must
            // exist in menu_with_notification.
            layerDrawable.setDrawableByLayerId(R.id.ic_menu, icon);
            layerDrawable.setDrawableByLayerId(R.id.ic_badge, badge);
        } else {
            appIcon = icon;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // setHomeAsUpIndicator is used because DrawerToggle disabled the toggle's own
            // indicator.
            actionBar.setHomeAsUpIndicator(appIcon);
        }
    }

    /**
     * Rebuilds the drawer contents from current settings and session state; it is called again
     * after login, logout and gym changes through refreshAfterLogin.
     */
    public void populateMenu() {
        ArrayList<MenuDrawerItem> menuItems = buildMenuItems();
        MenuDrawerAdapter adapter = (MenuDrawerAdapter)menuDrawer.getExpandableListAdapter();
        // The first call creates and sets the adapter; later calls clear and refill the same
        // adapter so the list keeps its adapter instance.
        if (adapter == null) {
            adapter = new MenuDrawerAdapter(this, new ArrayList<MenuDrawerItem>());
            menuDrawer.setAdapter(adapter);
        } else {
            adapter.clearItems();
        }

        adapter.addItems(menuItems);

        // expand all groups
        int count = adapter.getGroupCount();
        // Expands every group because children such as booking tabs are only visible inside an
        // expanded group; onGroupClick then decides which groups may collapse.
        for (int i = 0; i < count; i++) {
            menuDrawer.expandGroup(i);
        }
    }

    /**
     * Returns top-level items in this order: logo, login header or client card, booking header
     * with its submenu, untyped tabs, My info header, buy services, promo groups, reviews,
     * contact, notifications and settings. As a side effect it sets defaultMBOTab. With no gym
     * settings, every enable and hide flag is false, so the profile stays visible.
     */
    private ArrayList<MenuDrawerItem> buildMenuItems() {
        GymSettings gymSettings = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getSettings() : null;

        boolean isClassesVisible = (gymSettings != null ? gymSettings.getEnableClasses() : false);
        boolean isAppointmentsVisible = (gymSettings != null ? gymSettings.getEnableAppointments() : false);
        boolean isWorkshopsVisible = (gymSettings != null ? gymSettings.getEnableWorkshops() : false);
        boolean isWorkshopsInClassesVisible = (gymSettings != null ? gymSettings.getShowWorkshopsInClassesTab() : false);
        // Buy services also needs a logged-in UserSession, separate from the session manager's
        // guest flag.
        boolean isBuyServicesVisible = (gymSettings != null ? gymSettings.getEnableBuyServicesTab() : false) &&
                UserSession.isLoggedIn();

        boolean isWhatshotVisible = (gymSettings != null ? gymSettings.getEnableWhatshotTab() : false);
        boolean isProfileVisible = !(gymSettings != null ? gymSettings.getHideMyProfile() : false);
        boolean useAppointmentsForMyInfo = (gymSettings != null ? gymSettings.getEnableMyInfoAppointments() : false);
        // This flag's getter can return null, so null counts as false before unboxing.
        boolean hideMyWaitlists = (gymSettings != null && gymSettings.getHideMyWaitlists() != null ? gymSettings.getHideMyWaitlists() : false);
        boolean hideMyPurchases = (gymSettings != null ? gymSettings.getHideMyPurchases() : false);
        boolean hideMyAccount = (gymSettings != null ? gymSettings.getHideMyAccount() : false);
        boolean hideMyAttendance = (gymSettings != null ? gymSettings.getHideMyAttendance() : false);
        boolean hideLogin = (gymSettings != null ? gymSettings.getHideLogin() : false);
        boolean hideMemberPhoto = (gymSettings != null ? gymSettings.getHideUserPhoto() : false);
        boolean hideIDCard = (gymSettings != null ? gymSettings.getHideIdCard() : false);

        boolean disableMBOTabsClasses = (gymSettings != null ? gymSettings.getDisableMBOTabsClasses() : false);
        boolean disableMBOTabsAppointments = (gymSettings != null ? gymSettings.getDisableMBOTabsAppointments() : false);
        boolean disableMBOTabsWorkshops = (gymSettings != null ? gymSettings.getDisableMBOTabsWorkshops() : false);
        boolean disableMBOTabsManagement = (gymSettings != null ? gymSettings.getDisableMBOTabsManagement() : false);
        boolean disableReviewsTab = (gymSettings != null ? gymSettings.getDisableReviewsTab() : false);
        // An empty list without settings, so the contains check below passes every tab.
        List<String> mboTabsBlacklist = (gymSettings != null ? gymSettings.getMboTabsBlacklist() : new ArrayList<String>());

        ArrayList<MenuDrawerItem> menuItems = new ArrayList<>();

        MenuDrawerItem item;
        ArrayList<MenuDrawerItem> submenu;
        item = new MenuDrawerItem();
        item.setType(MenuDrawerItem.MenuDrawerItemType.logo);
        menuItems.add(item);

        // hideLogin removes the whole account row: both the guest login header and the signed-in
        // client card.
        if (!hideLogin ) {
            if (sessionManager.isGuest()) {
                item = new MenuDrawerItem();
                item.setType(MenuDrawerItem.MenuDrawerItemType.header);
                item.setMenuID(R.string.menu_login);
                item.setTitle(getString(R.string.menu_login));
                item.setIconResource(R.drawable.ic_login_alert);
                menuItems.add(item);
            } else {
                // create client card info
                MenuDrawerItemClient clientCard = new MenuDrawerItemClient();
                clientCard.setMenuID(R.string.menu_my_account);
                // The card holds the UserSession user; the subscriber client and the membership
                // card click are attached only when the session manager has a client.
                clientCard.setMboClient(UserSession.getUser());
                clientCard.setHideUserPhoto(hideMemberPhoto);
                clientCard.setHideMembershipCard(hideIDCard);
                if (sessionManager.hasClient()) {
                    clientCard.setSubscriberClient(sessionManager.getClient());
                    clientCard.setMembershipCardOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // close drawer
                            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }

                            // Pushed with replaceContent, so the member card lands on the back
                            // stack and the home icon turns into a back arrow.
                            replaceContent(AppNavigator.getMemberCardFragment());
                        }
                    });
                }
                menuItems.add(clientCard);
            }
        }
        // booking header
        boolean isClasses = false;
        // The booking header is added even if its submenu ends up empty; the submenu list is
        // filled after being attached, so later adds still show under it.
        item = new MenuDrawerItem();
        item.setIconResource(0);
        item.setTitle(getString(R.string.menu_booking));
        item.setMenuID(R.string.menu_booking);
        item.setType(MenuDrawerItem.MenuDrawerItemType.header);
        submenu = new ArrayList<>();
        item.setSubmenu(submenu);
        menuItems.add(item);

        // booking items
        if (!disableMBOTabsManagement && sessionManager.getTabs() != null) {
            // add child items
            for (MBOTab tab : sessionManager.getTabs()) {
                // A blacklisted tab id drops the tab from every list below, including the untyped
                // top-level entries.
                if (mboTabsBlacklist.contains(tab.getTabID())) {
                    continue;
                }

                // When workshops show inside classes, an enrollment tab gets an extra entry. It is
                // a new MBOTab built from the tab and also flagged as a reservation, which
                // openScheduleTab routes to the class schedule (ScheduleClasses), which then lists
                // the workshop sessions of the tab's programs as classes. The session's own
                // tab keeps its flags, so the next check may still list it on its own.
                if (tab.getIsEnrollment() && isWorkshopsInClassesVisible) {
                    MenuDrawerItemMBOTab childItem = new MenuDrawerItemMBOTab();
                    MBOTab tmpTab = new MBOTab(tab);
                    tmpTab.setIsReservation(true);
                    childItem.setScheduleTabInfo(tmpTab);
                    submenu.add(childItem);
                }

                // && binds tighter than ||, so each tab type pairs only with its own enable flag;
                // a tab with several flags is still added once.
                if (tab.getIsAppointment() && isAppointmentsVisible ||
                    tab.getIsEnrollment() && isWorkshopsVisible ||
                    tab.getIsReservation() && isClassesVisible)
                {
                    MenuDrawerItemMBOTab childItem = new MenuDrawerItemMBOTab();
                    childItem.setScheduleTabInfo(tab);
                    submenu.add(childItem);
                }

                // Tabs with no type flag become top-level globe items, not booking children;
                // onGroupClick opens their getData() URL in a BrowserFragment.
                if (!tab.getIsAppointment() && !tab.getIsEnrollment() && !tab.getIsReservation()) {
                    MenuDrawerItemMBOTab tmpItem = new MenuDrawerItemMBOTab();
                    tmpItem.setScheduleTabInfo(tab);
                    tmpItem.setAwesomeIcon(FontAwesomeIcons.fa_globe);
                    menuItems.add(tmpItem);
                }

                // isClasses later decides whether the My info group gets a My classes entry.
                if (tab.getIsEnrollment() && isWorkshopsVisible || tab.getIsReservation() && isClassesVisible) {
                    isClasses = true;
                }
            }

            // When a type's disable flag is set and that type is enabled, all its submenu entries
            // merge into one synthetic entry named after the type. The entry copies the first tab
            // and joins every program ID list with commas. Example: two reservation tabs with
            // program IDs "1" and "2" become one Classes entry carrying "1,2".
            if (disableMBOTabsClasses || disableMBOTabsAppointments || disableMBOTabsWorkshops) {
                Iterator<MenuDrawerItem> it = submenu.iterator();
                MenuDrawerItemMBOTab classesTab = isClassesVisible && disableMBOTabsClasses ? new MenuDrawerItemMBOTab(): null;
                MenuDrawerItemMBOTab appointmentsTab = isAppointmentsVisible && disableMBOTabsAppointments ? new MenuDrawerItemMBOTab() : null;
                MenuDrawerItemMBOTab workshopsTab = isWorkshopsVisible && disableMBOTabsWorkshops ? new MenuDrawerItemMBOTab() : null;
                while(it.hasNext()) {
                    // The cast holds because in this branch the submenu only ever receives
                    // MenuDrawerItemMBOTab entries.
                    MBOTab tabInfo = ((MenuDrawerItemMBOTab) it.next()).getScheduleTabInfo();
                    // The else-if order decides the merge target for a tab with several flags:
                    // appointment first, then enrollment, then reservation. The extra
                    // enrollment-plus-reservation entries made above therefore merge into
                    // Workshops when it is being merged.
                    if (tabInfo.getIsAppointment() && appointmentsTab != null) {
                        if (appointmentsTab.getScheduleTabInfo() == null) {
                            MBOTab t = new MBOTab(tabInfo);
                            t.setName(getString(R.string.menu_appointments));
                            t.setTabID(R.string.menu_appointments);
                            appointmentsTab.setScheduleTabInfo(t);
                        } else {
                            MBOTab t = appointmentsTab.getScheduleTabInfo();
                            String pIDs = t.getProgramIDs();
                            // The first merged tab's program IDs come from the copy constructor;
                            // each later tab appends its own after a comma.
                            t.setProgramIDs(pIDs +","+tabInfo.getProgramIDs());
                        }
                        // Removing through the iterator allows deletion while walking the submenu
                        // without a concurrent modification error.
                        it.remove();
                    } else if (tabInfo.getIsEnrollment() && workshopsTab != null) {
                        if (workshopsTab.getScheduleTabInfo() == null) {
                            MBOTab t = new MBOTab(tabInfo);
                            t.setName(getString(R.string.menu_workshops));
                            t.setTabID(R.string.menu_workshops);
                            workshopsTab.setScheduleTabInfo(t);
                        } else {
                            MBOTab t = workshopsTab.getScheduleTabInfo();
                            String pIDs = t.getProgramIDs();
                            t.setProgramIDs(pIDs +","+tabInfo.getProgramIDs());
                        }

                        it.remove();
                    } else if (tabInfo.getIsReservation() && classesTab != null) {
                        if (classesTab.getScheduleTabInfo() == null) {
                            MBOTab t = new MBOTab(tabInfo);
                            t.setName(getString(R.string.menu_classes));
                            t.setTabID(R.string.menu_classes);
                            classesTab.setScheduleTabInfo(t);
                        } else {
                            MBOTab t = classesTab.getScheduleTabInfo();
                            String pIDs = t.getProgramIDs();
                            t.setProgramIDs(pIDs +","+tabInfo.getProgramIDs());
                        }
                        it.remove();
                    }
                }

                // Each insert goes to index 0 in reverse order, so the merged entries end up as
                // Classes, Appointments, Workshops at the top of the submenu.
                if (workshopsTab != null && workshopsTab.getScheduleTabInfo() != null) {
                    submenu.add(0, workshopsTab);
                }

                if (appointmentsTab != null && appointmentsTab.getScheduleTabInfo() != null) {
                    submenu.add(0, appointmentsTab);
                }

                if (classesTab != null && classesTab.getScheduleTabInfo() != null) {
                    submenu.add(0, classesTab);
                }
            }

            // pick default tab
            if (submenu.size() > 0) {
                // The default tab is whatever now heads the submenu, so a merged Classes entry
                // wins when present; an empty submenu clears the default.
                defaultMBOTab = ((MenuDrawerItemMBOTab)submenu.get(0)).getScheduleTabInfo();
            } else {
                defaultMBOTab = null;
            }
        } else {
            // fallback classes item when MBO tabs are not used
            if (isClassesVisible) {
                // When tab management is disabled or no tabs exist, one synthetic entry is built
                // per enabled type, and the first one built becomes the default.
                MenuDrawerItemMBOTab childItem = new MenuDrawerItemMBOTab();
                MBOTab tab = new MBOTab();
                tab.setName(getString(R.string.menu_classes));
                tab.setTabID(R.string.menu_classes);
                tab.setIsReservation(true);
                childItem.setScheduleTabInfo(tab);
                submenu.add(childItem);
                defaultMBOTab = tab;
                isClasses = true;
            }

            // add appointments item
            if (isAppointmentsVisible) {
                MenuDrawerItemMBOTab childItem = new MenuDrawerItemMBOTab();
                MBOTab tab = new MBOTab();
                tab.setName(getString(R.string.menu_appointments));
                tab.setTabID(R.string.menu_appointments);
                tab.setIsAppointment(true);
                childItem.setScheduleTabInfo(tab);
                submenu.add(childItem);
                // Keeps an earlier default; defaultMBOTab can also still hold a value from a
                // previous build or from saved state.
                if (defaultMBOTab == null) {
                    defaultMBOTab = tab;
                }
            }

            // add workshops item
            if (isWorkshopsVisible) {
                MenuDrawerItemMBOTab childItem = new MenuDrawerItemMBOTab();
                MBOTab tab = new MBOTab();
                tab.setName(getString(R.string.menu_workshops));
                tab.setTabID(R.string.menu_workshops);
                tab.setIsEnrollment(true);
                childItem.setScheduleTabInfo(tab);
                submenu.add(childItem);
                isClasses = true;
                if (defaultMBOTab == null) {
                    defaultMBOTab = tab;
                }
            }
        }

        // my info menu
        if (!sessionManager.isGuest() && isProfileVisible) {
            // My info appears only for non-guests with the profile visible, and it is the only
            // header marked collapsible here.
            item = new MenuDrawerItem();
            item.setIconResource(0);
            item.setTitle(getString(R.string.menu_my_info));
            item.setMenuID(R.string.menu_my_info);
            item.setType(MenuDrawerItem.MenuDrawerItemType.header);
            submenu = new ArrayList<>();
            item.setSubmenu(submenu);
            menuItems.add(item);
            // onGroupClick returns the inverse of canCollapse, so this header is the one the list
            // lets the user fold.
            item.setCanCollapse(true);

            // classes to add?
            if (isClassesVisible || isWorkshopsVisible) {
                // my classes item
                if (isClasses) {
                    // Example: classes are enabled but every reservation tab is blacklisted, so
                    // isClasses stays false and My classes is omitted while My waitlist can still
                    // show.
                    MenuDrawerItem childItem = new MenuDrawerItem();
                    childItem.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                    childItem.setTitle(getString(R.string.menu_my_classes));
                    childItem.setMenuID(R.string.menu_my_classes);
                    childItem.setIconResource(R.drawable.ic_my_classes);
                    submenu.add(childItem);
                }

                // my waitlist item
                if (!hideMyWaitlists) {
                    // Waitlists are offered only inside the classes-or-workshops block, and only
                    // if not hidden.
                    MenuDrawerItem childItem = new MenuDrawerItem();
                    childItem.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                    childItem.setTitle(getString(R.string.menu_my_waitlist));
                    childItem.setMenuID(R.string.menu_my_waitlist);
                    childItem.setIconResource(R.drawable.ic_my_waitlists);
                    submenu.add(childItem);
                }
            }

            // my appointments
            if (useAppointmentsForMyInfo) {
                MenuDrawerItem childItem = new MenuDrawerItem();
                childItem.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                childItem.setTitle(getString(R.string.menu_my_appointments));
                childItem.setMenuID(R.string.menu_my_appointments);
                childItem.setIconResource(R.drawable.ic_my_appts);
                submenu.add(childItem);
            }

            // my attendance item
            if (!hideMyAttendance) {
                MenuDrawerItem childItem = new MenuDrawerItem();
                childItem.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                childItem.setTitle(getString(R.string.menu_my_attendance));
                childItem.setMenuID(R.string.menu_my_attendance);
                childItem.setIconResource(R.drawable.ic_attendance);
                submenu.add(childItem);
            }

            // my purchases item
            if (!hideMyPurchases) {
                MenuDrawerItem childItem = new MenuDrawerItem();
                childItem.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                childItem.setTitle(getString(R.string.menu_my_purchases));
                childItem.setMenuID(R.string.menu_my_purchases);
                childItem.setIconResource(R.drawable.ic_my_purchases);
                submenu.add(childItem);
            }

            // my acount item
            if (!hideMyAccount) {
                MenuDrawerItem childItem = new MenuDrawerItem();
                childItem.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                childItem.setTitle(getString(R.string.menu_my_account));
                childItem.setMenuID(R.string.menu_my_account);
                childItem.setIconResource(R.drawable.ic_my_account);
                submenu.add(childItem);
            }

            // perkville item
            if (gymSettings != null && gymSettings.getPerkvilleBusinessID() != null && gymSettings.getPerkvilleBusinessID() > 0) {
                // The business ID is boxed, so it is checked for null before the positive test;
                // zero or negative values hide the entry.
                MenuDrawerItem childItem = new MenuDrawerItem();
                childItem.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                childItem.setTitle(getString(R.string.menu_perkville));
                childItem.setMenuID(R.string.menu_perkville);
                childItem.setIconResource(R.drawable.ic_perkville);
                submenu.add(childItem);
            }
        }

        // buy services item
        if (isBuyServicesVisible) {
            // Section items are standalone groups with no submenu; their clicks go through
            // onGroupClick by menu id.
            item = new MenuDrawerItem();
            item.setIconResource(R.drawable.ic_buy_services);
            item.setTitle(getString(R.string.menu_buy_services));
            item.setMenuID(R.string.menu_buy_services);
            item.setType(MenuDrawerItem.MenuDrawerItemType.section);
            menuItems.add(item);
        }

        // whatshot items
        if (isWhatshotVisible) {
            // Each promo group becomes its own top-level item, carrying the group to
            // PromosFragment when clicked.
            List<PromosGroup> promosGroups = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getPromosGroups() : null;
            if (promosGroups != null && promosGroups.size() > 0) {
                // add whatshot items
                for (PromosGroup m : promosGroups) {
                    MenuDrawerItemPromoGroup promo = new MenuDrawerItemPromoGroup();
                    promo.setPromosGroup(m);
                    menuItems.add(promo);
                }
            }
        }

        // The reviews entry needs both the settings flag and ReviewsFragment's own check against
        // the session.
        if (!disableReviewsTab && ReviewsFragment.isReviewListEnabled(sessionManager)) {
            item = new MenuDrawerItem();
            item.setAwesomeIcon(FontAwesomeIcons.fa_star);
            item.setTitle(getString(R.string.menu_reviews));
            item.setMenuID(R.string.menu_reviews);
            item.setType(MenuDrawerItem.MenuDrawerItemType.section);
            menuItems.add(item);
        }

        item = new MenuDrawerItem();
        // Only the contact and settings items get a description string.
        item.setMenuItemDescription("Contact");
        item.setIconResource(R.drawable.ic_contact);
        item.setTitle(getString(R.string.menu_contact));
        item.setMenuID(R.string.menu_contact);
        item.setType(MenuDrawerItem.MenuDrawerItemType.section);
        menuItems.add(item);

        item = new MenuDrawerItem();
        // Unread notifications switch the icon to ic_my_classes tinted red, instead of
        // ic_notifications.
        if (AppVisibility.hasUnreadNotifications()) {
            item.setIconResource(R.drawable.ic_my_classes);
            item.setIconColor(Color.RED);
        } else {
            item.setIconResource(R.drawable.ic_notifications);
        }
        item.setTitle(getString(R.string.menu_notifications));
        item.setMenuID(R.string.menu_notifications);
        item.setType(MenuDrawerItem.MenuDrawerItemType.section);
        menuItems.add(item);

        item = new MenuDrawerItem();
        item.setMenuItemDescription("Settings");
        item.setIconResource(R.drawable.ic_settings);
        item.setTitle(getString(R.string.menu_settings));
        item.setMenuID(R.string.menu_settings);
        item.setType(MenuDrawerItem.MenuDrawerItemType.section);
        menuItems.add(item);

        // The caller hands this list to the adapter; defaultMBOTab has already been updated by
        // this point.
        return menuItems;
    }

    /**
     * Refreshes the session manager, spinner and home icon, and installs the session task callback
     * for as long as the activity stays resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so menu, spinner and navigation code use the application's
        // current session manager.
        sessionManager = getApp().getSessionManager();

        // Rebuilt on each resume so the studio name and the login or logout option match the
        // current session.
        setupActionBarSpinner();

        refreshHomeIcon();

        // set task callback
        UserSession.setTaskCallback(new TaskCallback<Void>() {
            // Runs when UserSession reports a finished task. It clears the client, requests a new
            // token, drops the user and refreshes with cleared tabs. The error path also
            // refreshes, just without a new token.
            @Override
            public void onTaskComplete(Void value) {
                // clear current client
                sessionManager.setClient(null);

                // request a new token
                dialogHelper.showLoadingDialog();
                // The loading dialog shown above is dismissed on both response paths before the
                // refresh.
                ApiManager.getInstance().getTokenService().requestToken(new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token token) {
                        dialogHelper.dismissProgressDialog();
                        UserSession.setUser(null);
                        UserSession.setToken(token);
                        refreshAfterLogin(true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialogHelper.dismissProgressDialog();
                        refreshAfterLogin(true);
                    }
                });
            }
        });

        // Resets the double-back state so a press after returning starts over with the toast.
        backPressedOnce = false;
    }

    /**
     * Cancels the exit toast, pauses the session presenter and removes the task callback set in
     * onResume, then captures the content fragment for saving in onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopExitToast();

        userPresenter.onPause();

        // Paired with onResume, so the callback above only reacts while this activity is in the
        // foreground.
        UserSession.setTaskCallback(null);

        // Captured here so saveFragmentState in onDestroy has a fragment reference to read.
        savedFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private void stopExitToast() {
        if (exitToast != null)
        {
            exitToast.cancel();
            exitToast = null;
        }
    }

    /**
     * Handles only a successful result of request code 3071, the login screen opened from the
     * spinner or the login header; other codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handle results of fma login screen
        if (requestCode == 3071 && resultCode == Activity.RESULT_OK) {
            // Geofence registration is broadcast only if fine location permission is already
            // granted; no permission request is made here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                sendBroadcast(new Intent(GeofenceRegistrationReceiver.ACTION_REGISTER));
            }

            if (coordinator != null) {
                // show success notification
                Snackbar.make(coordinator, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
            }

            // Passing false keeps defaultMBOTab before the rebuild, though buildMenuItems may
            // still reassign it.
            refreshAfterLogin(false);
        }
    }

    /**
     * syncState runs after the activity restores state, so the toggle matches whether the drawer
     * is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            // syncState is needed even with the indicator disabled, so the toggle's internal state
            // matches the drawer.
            drawerToggle.syncState();
        }
    }

    /**
     * Forwards configuration changes so the toggle can reload its resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Stores the booking state of the fragment captured in onPause into stateFragment, for
     * restoreFragmentState in the next creation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        saveFragmentState();
    }

    /**
     * Restores only when the current content fragment implements BookingCallback and its simple
     * class name equals the stored one. Example: a ScheduleClasses state saved before rotation is
     * handed back to the new ScheduleClasses instance.
     */
    private void restoreFragmentState() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_content);
        if (fragment instanceof ClassBookingContract.BookingCallback && fragment.getClass().getSimpleName().equals(stateFragment.getFragmentClassName())) {
            // A stored class name with null state is ignored; navigation methods clear both
            // together.
            if (stateFragment.getFragmentState() != null)
                ((ClassBookingContract.BookingCallback)fragment).restoreState(stateFragment.getFragmentState());
        }
    }

    /**
     * A fragment that is not a BookingCallback leaves the stored name and state unchanged.
     */
    private void saveFragmentState() {
        if (savedFragment instanceof ClassBookingContract.BookingCallback) {
            // The simple name recorded here is what restoreFragmentState compares against.
            stateFragment.setFragmentClassName(savedFragment.getClass().getSimpleName());
            stateFragment.setFragmentState(((ClassBookingContract.BookingCallback)savedFragment).saveState());
        }
    }

    /**
     * Attaches a custom action bar spinner to be used for the studio name and menu
     */
    private void setupActionBarSpinner() {
        // Called on each resume and after login refreshes. It builds a new adapter and listener
        // every time and inflates the custom layout only on the first call.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String actionBarTitle;
            Gym gym = getApp().getSelectedGym();

            // A null or empty studio name falls back to app_name.
            if (gym == null || gym.getStudio() == null || "".equals(gym.getStudio())) {
                actionBarTitle = getString(R.string.app_name);
            } else {
                actionBarTitle = gym.getStudio();
            }
            User user = UserSession.getUser();

            Context context = actionBar.getThemedContext();
            List<Integer> actionOptions = buildSpinnerItems();
            StudioNavigationAdapter spinnerAdapter = new StudioNavigationAdapter(context, user, actionBarTitle, actionOptions);
            View view = actionBar.getCustomView();
            // The custom layout is inflated once; later calls reuse the same view and just replace
            // the adapter and listener.
            if (view == null) {
                actionBar.setCustomView(R.layout.actionbar_custom_layout);
                view = actionBar.getCustomView();
            }

            Spinner spinner = (Spinner)view.findViewById(R.id.actionbar_navigation);
            actionBarCustomContainer = (FrameLayout)view.findViewById(R.id.actionbar_extra);

            spinner.setAdapter(spinnerAdapter);

            // Each call installs a fresh listener whose skipFirst starts false, so one selection
            // event is ignored after every rebuild.
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                private boolean skipFirst = false; // the first selection event is ignored

                // Spinner reports its initial selection once it is laid out, so the first callback
                // is skipped to avoid running login, logout or switch studio on its own.
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    if (!this.skipFirst) {
                        this.skipFirst = true;
                    } else {
                        // The item is cast to Integer and passed on as one of the string resource
                        // ids handled by handleMenuAction.
                        Integer res = (Integer) parent.getItemAtPosition(position);
                        handleMenuAction(res);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Returns null until setupActionBarSpinner has run.
     */
    @Override
    public View getActionBarCustomView() {
        return actionBarCustomContainer;
    }

    /**
     * Replaces whatever the slot holds with v, filled to the slot's size; passing null just
     * empties the slot.
     */
    @Override
    public void setActionBarCustomView(View v) {
        // Builds the action bar view on demand when a fragment sets its view before onResume has
        // run setupActionBarSpinner.
        if (actionBarCustomContainer == null) {
            setupActionBarSpinner();
        }

        // Clearing first keeps at most one child, which showActionBarCustomView and
        // hideActionBarCustomView rely on.
        actionBarCustomContainer.removeAllViews();

        if (v != null) {
            actionBarCustomContainer.addView(v, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * A resource of 0 clears the slot; otherwise the layout is inflated against the slot for its
     * layout params but attached by setActionBarCustomView.
     */
    @Override
    public void setActionBarCustomViewRes(@LayoutRes int resource) {
        if (resource != 0) {
            View v = getLayoutInflater().inflate(resource, this.actionBarCustomContainer, false);
            setActionBarCustomView(v);
        } else {
            setActionBarCustomView(null);
        }
    }

    /**
     * Acts on the first child only and does nothing when the slot is empty; setupActionBarSpinner
     * must already have created the slot.
     */
    public void showActionBarCustomView() {
        if (actionBarCustomContainer.getChildCount() > 0) {
            actionBarCustomContainer.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden view gives up its space in the toolbar.
     */
    public void hideActionBarCustomView() {
        if (actionBarCustomContainer.getChildCount() > 0) {
            actionBarCustomContainer.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Returns string resource ids for the spinner. Examples: a guest with login allowed gets
     * [login], a guest with login hidden gets an empty list, and a signed-in user gets [logout,
     * switch_studio].
     */
    private List<Integer> buildSpinnerItems() {
        GymSettings gymSettings = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getSettings() : null;

        List<Integer> options = new ArrayList<>();

        // Switch studio is offered only when the app's session manager reports a non-guest. Login
        // and logout follow the sessionManager field's guest state. Logout takes precedence, and
        // login shows only when settings do not hide it.
        boolean reloginFromFacebook = getApp().getSessionManager().isGuest();
        boolean showLoginOption = !(gymSettings != null ? gymSettings.getHideLogin() : false);
        // The null check on sessionManager sends a missing manager to the login branch, subject to
        // the hide flag.
        if (sessionManager != null && !sessionManager.isGuest()) {
            options.add(R.string.logout);
        } else if (showLoginOption){
            options.add(R.string.login);
        }

        // This reads the application's session manager directly, not the cached field.
        if (!reloginFromFacebook) {
            options.add(R.string.switch_studio);
        }

        return options;
    }

    /**
     * Selecting the current screen again pops pushed screens instead of rebuilding it; any other
     * screen opens with an empty bundle, which also wipes a reused fragment's old arguments.
     */
    public void navigateToTabClass(String tabName) {
        if (!tabName.equals(currentTabIndex)) {
            showFragment(tabName, new Bundle());
        } else {
            popToRoot();
        }
    }

    /**
     * Switches the top-level screen: it pops the back stack, detaches the visible fragment, then
     * reuses the fragment tagged with the class name or instantiates it, and commits
     * asynchronously.
     */
    public void showFragment(String tabClassName, Bundle args) {
        FragmentManager fragmentManager;

        // check to make sure activity is not finishing
        if (isFinishing()) {
            // No transaction is started for a finishing activity.
            return;
        }

        // reset last fragment state when we change fragments completely, like using slide out menu
        stateFragment.setFragmentState(null);
        stateFragment.setFragmentClassName(null);

        // remove container fragments
        popToRoot();

        // The new top-level screen starts with no pending result.
        fragmentResult = 0;

        // update fragment
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // detach the current fragment
        Fragment currentVisibleFragment = fragmentManager.findFragmentByTag(currentTabIndex);
        // The lookup under the old tag finds the visible fragment; currentFragment is the fallback
        // when nothing carries that tag.
        if (currentVisibleFragment != null) {
            transaction.detach(currentVisibleFragment);
        } else {
            if (currentFragment != null) {
                transaction.detach(currentFragment);
            }
        }

        // see if fragment already exists
        Fragment fragment = fragmentManager.findFragmentByTag(tabClassName);
        // Updated before the commit, so navigateToTabClass and replaceContent see the new tag at
        // once.
        currentTabIndex = tabClassName;

        if (fragment == null) {
            // add fragment
            currentFragment = Fragment.instantiate(this, tabClassName);
            // args may be null for a new fragment; it then has no arguments at all.
            if (args != null) {
                currentFragment.setArguments(args);
            }

            transaction.add(R.id.fragment_content, currentFragment, tabClassName);
        } else {
            // show existing fragment
            currentFragment = fragment;

            // Detaching and reattaching in one transaction makes the fragment rebuild its view, so
            // it reads the updated arguments.
            transaction.detach(currentFragment);

            // Changes the existing bundle in place instead of calling setArguments on a fragment
            // the manager already holds, which the support library can reject.
            Bundle tmp = fragment.getArguments();
            if (tmp != null) {
                tmp.clear();
                if (args != null)
                    tmp.putAll(args);
            } else if (args != null) {
                fragment.setArguments(args);
            }

            // Reattaching into the same container restores the reused fragment as the visible
            // screen.
            transaction.attach(currentFragment);
        }

        // The commit is asynchronous, so the new fragment is not attached when this method
        // returns.
        transaction.commit();
    }

    /**
     * Names back stack entries by depth. Example: an empty stack gives "ROOT" for the first push,
     * and a stack of one gives "fragment1"; popToRoot pops to "ROOT" inclusively, removing every
     * pushed screen.
     */
    private String backStackTag() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.getBackStackEntryCount() > 0 ? "fragment" + fragmentManager.getBackStackEntryCount() : "ROOT";
    }

    /**
     * Pushes a screen over the current one with a back stack entry. It closes the drawer, moves
     * the app bar, clears booking state and switches the home icon to a back arrow.
     */
    public void replaceContent(@NonNull Fragment fragment) {
        // close drawer
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // collapse app bar
        collapseAppBar();

        // Booking state is cleared so a pushed screen never restores a stale state after
        // recreation.
        stateFragment.setFragmentClassName(null);
        stateFragment.setFragmentState(null);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // add this transaction to the back stack so users can back off of it.
        String backStateName = backStackTag();

        // The pushed fragment replaces the container content and is tagged with the current tab's
        // tag.
        transaction.replace(R.id.fragment_content, fragment, currentTabIndex);
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // enables backing out of activity
        transaction.addToBackStack(backStateName);

        // The arrow is set before the commit runs, so onOptionsItemSelected treats home as back
        // straight away.
        updateHomeIcon(true);

        fragmentResult = 0;
        transaction.commit();
    }

    /**
     * Returns to the top-level screen. The pop runs synchronously, so a transaction that follows,
     * as in showFragment, starts from a stack with nothing pushed.
     */
    public void popToRoot() {
        // close drawer
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        stateFragment.setFragmentClassName(null);
        stateFragment.setFragmentState(null);

        // collapse app bar
        collapseAppBar();

        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            // Popping inclusively to "ROOT" also removes the first pushed entry, which
            // backStackTag named "ROOT".
            fragmentManager.popBackStack("ROOT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.executePendingTransactions();
        }
        // The bars icon is restored even when nothing was popped.
        updateHomeIcon(false);
    }

    /**
     * The result is stored before popping, so the revealed screen can read it through
     * getFragmentResult.
     */
    public void popWithResult(int result){
        fragmentResult = result;
        popBackStackAndRefresh();
    }

    /**
     * Pops one pushed screen, clears booking state and moves the app bar.
     */
    public void popBackStackAndRefresh() {
        stateFragment.setFragmentClassName(null);
        stateFragment.setFragmentState(null);

        collapseAppBar();

        getSupportFragmentManager().popBackStack();
        // Running pending transactions makes the back stack count current before refreshHomeIcon
        // reads it.
        getSupportFragmentManager().executePendingTransactions();

        // Example: popping from two entries leaves one, so the back arrow stays; popping the last
        // one restores the bars icon.
        refreshHomeIcon();
    }

    /**
     * Writes the two keys onCreate reads after recreation; MBOTab is stored as a Serializable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("tabIndex", currentTabIndex);
        outState.putSerializable("defaultMBOTab", defaultMBOTab);
    }

    /**
     * Order matters: an open drawer closes first, then the first back press at the root only shows
     * the toast, and any other press goes to super. Example: two presses at the root within five
     * seconds finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !backPressedOnce) {
                // No back stack entry is popped here; the press only arms backPressedOnce.
                showExitToast();
        } else {
            // super pops one pushed screen or, at the root, finishes the activity; the app bar and
            // icon are then updated for the revealed screen.
            super.onBackPressed();
            collapseAppBar();
            refreshHomeIcon();
        }
    }

    /**
     * Arms the double-back exit for five seconds and shows the hint; a background thread then
     * disarms it and cancels the toast.
     */
    private void showExitToast() {
        backPressedOnce = true;
        exitToast = Toast.makeText(this, R.string.back_pressed_for_exit, Toast.LENGTH_LONG);
        exitToast.show();

        // The thread sleeps 5000 ms, matching roughly the long toast duration, before resetting
        // the flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Resetting the flag makes the next back press at the root show the toast again.
                backPressedOnce = false;

                stopExitToast();
            }
        }).start();
    }

    /**
     * Only the home item is handled here; every other menu item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // back pressed
                if (actionBarIcon == FontAwesomeIcons.fa_chevron_left || actionBarIcon == FontAwesomeIcons.fa_chevron_right)
                {
                    // A chevron means the home button acts as back, which goes through
                    // onBackPressed.
                    onBackPressed();
                } else {
                    // let the drawer toggle handle it first
                    if ((drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) && drawerLayout != null) {
                        // The indicator is disabled, so the toggle does not consume the click and
                        // the drawer is opened here directly.
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The hardware menu key toggles the drawer and is reported as handled even when there is no
     * drawer; other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Any key other than KEYCODE_MENU keeps its default handling through super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * A new intent only updates fragmentResult; without the extra, the current value is kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        fragmentResult = intent.getIntExtra("FRAGMENT_TAG_RESULT", fragmentResult);
    }

    /**
     * Opens the screen named by the settings' default screen, which is schedule when settings are
     * missing; every other choice falls back to the default tab when its condition fails. Example:
     * promos with visible groups opens the first group, and with none it opens the default tab.
     */
    public void navigateToDefaultScreen() {
        GymSettings gymSettings = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getSettings() : null;

        boolean isBuyServicesVisible = (gymSettings != null ? gymSettings.getEnableBuyServicesTab() : false);
        boolean isWhatshotVisible = (gymSettings != null ? gymSettings.getEnableWhatshotTab() : false);

        // DefaultScreenEnum values not listed below take the default branch to the default tab.
        DefaultScreenEnum defaultScreen = gymSettings != null ? gymSettings.getDefaultScreen() : DefaultScreenEnum.schedule;
        switch (defaultScreen) {
            case schedule:
                navigateToDefaultTab();
                break;
            case contact:
                navigateToTabClass(ContactFragment.class.getName());
                break;
            case member_card:
                // The member card needs a signed-in user with a client; otherwise the default tab
                // opens instead.
                if (!sessionManager.isGuest() && sessionManager.hasClient()) {
                    navigateToTabClass(MemberCardFragment.class.getName());
                } else {
                    navigateToDefaultTab();
                }
                break;
            case promos:
                List<PromosGroup> promosGroups = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getPromosGroups() : null;
                // The promo screen also needs the what's-hot tab enabled and at least one group.
                if (isWhatshotVisible && promosGroups != null && promosGroups.size() > 0) {
                    Bundle args = new Bundle();
                    args.putSerializable("PromosFragment.ARG_PROMOS_GROUP", promosGroups.get(0));
                    showFragment(PromosFragment.class.getName(), args);
                } else {
                    navigateToDefaultTab();
                }
                break;
            case buy_services:
                if (isBuyServicesVisible && !sessionManager.isGuest()) {
                    openBuyServices();
                } else {
                    navigateToDefaultTab();
                }
                break;
            default:
                navigateToDefaultTab();
                break;
        }
    }

    /**
     * Uses defaultMBOTab when set. Otherwise it scans the session tabs for the first whose type is
     * enabled, and opens ContactFragment when none qualifies.
     */
    public void navigateToDefaultTab() {
        if (defaultMBOTab == null) {
            // check if tabs are supported
            if (sessionManager.getTabs() != null && !sessionManager.getTabs().isEmpty()) {
                // pick default
                GymSettings gymSettings = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getSettings() : null;
                boolean allowClasses = (gymSettings != null ? gymSettings.getEnableClasses() : false);
                boolean allowAppointments = (gymSettings != null ? gymSettings.getEnableAppointments() : false);
                boolean allowWorkshops = (gymSettings != null ? gymSettings.getEnableWorkshops() : false);

                // default pick is first tab
                defaultMBOTab = sessionManager.getTabs().get(0);

                // check to see if this tab should be visible based on settings
                int tabIndex = 1;
                // Keeps advancing while the current tab's type is not enabled. Example: tabs
                // [untyped, reservation] with classes enabled stop at index 1 with tabIndex 2.
                while ((!defaultMBOTab.getIsAppointment() || !allowAppointments) &&
                       (!defaultMBOTab.getIsEnrollment() || !allowWorkshops) &&
                       (!defaultMBOTab.getIsReservation() || !allowClasses) &&
                       tabIndex < sessionManager.getTabs().size())
                {
                    defaultMBOTab = sessionManager.getTabs().get(tabIndex);
                    tabIndex++;
                }

                // if no valid tab reset to null
                if ((!defaultMBOTab.getIsAppointment() || !allowAppointments) &&
                    (!defaultMBOTab.getIsEnrollment() || !allowWorkshops) &&
                    (!defaultMBOTab.getIsReservation() || !allowClasses))
                {
                    // The loop can end on its last tab without a match, so the final tab is
                    // checked once more and cleared if no enabled type applies.
                    defaultMBOTab = null;
                }
            }
        }

        // make sure default tab is set, if not goto contact fragment
        if (defaultMBOTab == null) {
            // ContactFragment is the last resort, for example when no screen type is enabled.
            navigateToTabClass(ContactFragment.class.getName());
        } else {
            openScheduleTab(defaultMBOTab);
        }
    }

    /**
     * Passes the tab and a reload flag set to true, then picks the fragment from the tab's flags.
     * Reservation takes precedence over enrollment, and enrollment over appointment.
     */
    public void openScheduleTab(MBOTab tab) {
        Bundle args = new Bundle();
        args.putSerializable("ScheduleMainAbstract.ARG_TAB_DATA", tab);
        // The reload flag is set to true on every call, including when the same schedule fragment
        // is reused.
        args.putBoolean("ScheduleMainAbstract.ARG_RELOAD_DATA", true);
        String tabClassName = ContactFragment.class.getName();
        // A tab flagged as both enrollment and reservation lands on the class schedule, which
        // lists its workshop sessions as classes. A tab with no type flag opens ContactFragment.
        if (tab.getIsEnrollment() && tab.getIsReservation()) {
            tabClassName = ScheduleClasses.class.getName();
        } else if (tab.getIsReservation()) {
            tabClassName = ScheduleClasses.class.getName();
        } else if (tab.getIsEnrollment()) {
            tabClassName = WorkshopScheduleFragment.class.getName();
        } else if (tab.getIsAppointment()) {
            tabClassName = AppointmentScheduleFragment.class.getName();
        }

        showFragment(tabClassName, args);
    }

    /**
     * Opens POS categories with a fresh bundle that carries only the clear flag.
     */
    public void openBuyServices() {
        openPosCategories(new Bundle());
    }

    /**
     * Adds the clear flag into the caller's bundle, so the caller's object is changed.
     */
    public void openPosCategories(Bundle extra) {
        // Only a signed-in user whose account is not verified is sent to activation; guests and
        // sessions with no user go straight to POS categories.
        if (!getApp().getSessionManager().isGuest() && UserSession.getUser() != null && !UserSession.getUser().isVerified()) {
            navigateToTabClass(ActivateAccountFragment.class.getName());
        } else {
            extra.putBoolean("POSCategoriesFragment.ARG_CLEAR_ITEMS", true);
            showFragment(PosCategoriesFragment.class.getName(), extra);
        }
    }

    /**
     * The picker's choice comes back through onGymChanged, because this activity is its listener.
     */
    private void showQuickPicker() {
        // The gym list comes from SessionManager.getInstance(this) rather than the cached field,
        // and is copied into an ArrayList for the picker.
        QuickPickerDialog picker = QuickPickerDialog.newInstance(new ArrayList<Gym>(SessionManager.getInstance(this).getGyms()));
        picker.setListener(this);
        picker.show(getSupportFragmentManager(), "MainNavigationActivity.QUICK_PICKER_DIALOG");
    }

    /**
     * Signs out of Facebook login, clears the user session and removes geofences; this method
     * itself does not rebuild the menu or spinner.
     */
    private void logout() {
        LoginManager.getInstance().logOut();

        UserSession.clear();

        GeofenceManager.getInstance(this).removeAllGeofences();
    }

    /**
     * Resets the session to the chosen gym, updates push registration, shows the loading dialog
     * and asks the session presenter to load the gym.
     */
    @Override
    public void onGymChanged(String gymID) {
        sessionManager.clearSession();
        sessionManager.setGymId(gymID);

        // Clearing the tab tag makes the next navigateToTabClass always call showFragment.
        // onSessionReady, among others, dismisses the loading dialog.
        currentTabIndex = null;
        User user = UserSession.getUser();
        // An empty string is passed as the id when no user is signed in.
        AppVisibility.updatePushRegistration(this, user != null ? String.valueOf(user.getId()) : "", false);

        dialogHelper.showLoadingDialog();
        // The result arrives through the presenter's view callbacks, such as onSessionReady or
        // onError.
        userPresenter.loadGym(gymID);
    }

    @Override
    public void openLogin() {
        AppNavigator.openLoginScreen(this);
    }

    /**
     * Runs the spinner's option by string resource id; ids not listed here are ignored.
     */
    public void handleMenuAction(Integer id) {
        switch (id)
        {
            case R.string.login:
                // 3071 is the login request code
                AppNavigator.openLoginForResult(MainNavigationActivity.this, 3071);
                break;
            case R.string.logout:
                logout();

                // track action
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | Log out");
                break;

            // defaultMBOTab is cleared before either path, so the next menu build picks a default
            // for the new studio.
            case R.string.switch_studio:
                GymSettings gymSettings = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getSettings() : null;

                defaultMBOTab = null;
                // The quick picker is the default: it shows unless the setting is explicitly
                // false; missing settings or a null value both count as true.
                boolean showQuickPicker = gymSettings == null || gymSettings.getShowQuickPicker() == null || gymSettings.getShowQuickPicker();
                if (showQuickPicker) {
                    showQuickPicker();
                } else {
                    AppNavigator.openLoginScreen(this);
                }
                break;
        }
    }

    /**
     * Order matters: clearing the default first lets populateMenu pick a fresh one, and
     * navigateToDefaultScreen must run after that rebuild because it reads defaultMBOTab.
     */
    private void refreshAfterLogin(boolean clearTabs) {
        if (clearTabs) {
            defaultMBOTab = null;
        }

        // update menu
        populateMenu();

        // update action bar
        setupActionBarSpinner();

        // navigate to home screen
        navigateToDefaultScreen();
    }

    /**
     * Read by screens revealed after popWithResult; it is 0 after any showFragment or
     * replaceContent.
     */
    public int getFragmentResult() {
        return fragmentResult;
    }

    /**
     * Lets a screen set the result directly without popping.
     */
    public void setFragmentResult(int fragmentResult) {
        this.fragmentResult = fragmentResult;
    }

    /**
     * Drives the app bar through its behavior with a consumed vertical fling of -1000; it does
     * nothing when the behavior cannot be resolved.
     */
    private void collapseAppBar() {
        resolveAppBarBehavior();
        if (appBarBehavior != null) {
            // Null target and zero x velocity: no scrolling child takes part, only the bar moves.
            appBarBehavior.onNestedFling(coordinator, appBar, null, 0, -1000, true);
        }
    }

    /**
     * Resolves the behavior once; the cast requires the app bar to be a direct CoordinatorLayout
     * child using AppBarLayout.Behavior.
     */
    private void resolveAppBarBehavior() {
        if (appBarBehavior == null && appBar != null) {
            // Once found, the behavior is cached for all later collapseAppBar calls.
            appBarBehavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
        }
    }

    /**
     * Child rows are booking tabs or My info entries. Booking tabs open their schedule, and the
     * rest map by menu id to top-level screens.
     */
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        GymSettings gymSettings = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getSettings() : null;
        boolean hideMyAccount = (gymSettings != null ? gymSettings.getHideMyAccount() : false);

        MenuDrawerAdapter adapter = (MenuDrawerAdapter)expandableListView.getExpandableListAdapter();
        MenuDrawerItem item = (MenuDrawerItem)adapter.getChild(groupPosition, childPosition);
        // Default event name, used when a menu id matches no case below.
        String trackAction = "(My Info) | Nav drawer item tapped";

        // Booking children carry their tab, and any merged program IDs go with it to the schedule.
        if (item instanceof MenuDrawerItemMBOTab) {
            MBOTab tab = ((MenuDrawerItemMBOTab) item).getScheduleTabInfo();
            openScheduleTab(tab);

            trackAction = "(Booking) | "+item.getTitle()+" tapped";
        } else {
            // My account is checked against the hide flag again before navigating.
            switch (item.getMenuID()) {
                case R.string.menu_my_account:
                    if (!hideMyAccount) {
                        navigateToTabClass(MyAccountFragment.class.getName());
                    }
                    trackAction = "(My Info) | My account tapped";
                    break;

                case R.string.menu_my_appointments:
                    navigateToTabClass(AppointmentsFragment.class.getName());
                    trackAction = "(My Info) | My appointments tapped";
                    break;

                case R.string.menu_my_attendance:
                    navigateToTabClass(MyClassesFragment.class.getName());
                    trackAction = "(My Info) | My attendance tapped";
                    break;

                case R.string.menu_my_classes:
                    navigateToTabClass(MyClassesBaseFragment.class.getName());
                    trackAction = "(My Info) | My classes tapped";
                    break;

                case R.string.menu_my_purchases:
                    navigateToTabClass(PurchasesFragment.class.getName());
                    trackAction = "(My Info) | My purchases tapped";
                    break;

                case R.string.menu_my_waitlist:
                    navigateToTabClass(WaitlistsFragment.class.getName());
                    trackAction = "(My Info) | My waitlists tapped";
                    break;

                case R.string.menu_perkville:
                    navigateToTabClass(PerkvilleMainFragment.class.getName());
                    trackAction = "(My Info) | Perkville tapped";
                    break;
            }
        }
        // Sent for every child click, including ids with no matching case.
        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(trackAction);
        // Returning false reports the click as unhandled to the list.
        return false;
    }

    /**
     * Returning true consumes the click so the group does not fold. Promo groups, untyped tab
     * items and most headers navigate by type or menu id.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        GymSettings gymSettings = sessionManager.getGymInfo() != null ? sessionManager.getGymInfo().getSettings() : null;

        boolean hideMyAccount = (gymSettings != null ? gymSettings.getHideMyAccount() : false);
        boolean allowEditProfile = (gymSettings != null ? gymSettings.getAllowEditProfile() : false);

        MenuDrawerAdapter adapter = (MenuDrawerAdapter)expandableListView.getExpandableListAdapter();
        MenuDrawerItem group = ((MenuDrawerItem)adapter.getGroup(groupPosition));

        // Defaults to consuming the click, so tapping a non-collapsible header never folds its
        // children.
        boolean result = true;
        if (group instanceof MenuDrawerItemPromoGroup) {
            Bundle args = new Bundle();
            args.putSerializable("PromosFragment.ARG_PROMOS_GROUP", ((MenuDrawerItemPromoGroup)group).getPromosGroup());
            showFragment(PromosFragment.class.getName(), args);

            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Promos) | Menu click");
        } else if (group instanceof MenuDrawerItemMBOTab) {
            // An untyped tab's data is treated as a URL; null or empty data makes the tap do
            // nothing.
            String url = ((MenuDrawerItemMBOTab) group).getScheduleTabInfo().getData();
            if (url != null && !url.isEmpty()) {
                replaceContent(BrowserFragment.newInstance(url));
            }
        } else {
            switch (group.getMenuID()) {
                case R.string.menu_notifications:
                    navigateToTabClass(NotificationsFragment.class.getName());

                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Notifications) | Tapped notifications from menu");
                    break;

                case R.string.menu_my_info:
                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Info) | Expand - collapse", "Collapsed", expandableListView.isGroupExpanded(groupPosition));
                    // My info is marked collapsible in buildMenuItems, so this returns false and
                    // the list folds or unfolds it; the event records its previous expanded state.
                    result = group.canCollapse() == false;
                    break;

                case R.string.menu_login:
                    // The drawer is closed before the login screen opens, so it is shut when the
                    // result returns to onActivityResult.
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    // 3071 is the login request code
                    AppNavigator.openLoginForResult(MainNavigationActivity.this, 3071);
                    break;

                case R.string.menu_my_account:
                    if (!hideMyAccount) {
                        navigateToTabClass(MyAccountFragment.class.getName());
                    } else if (allowEditProfile) {
                        navigateToTabClass(CreateAccountFragment.class.getName());
                    }
                    break;
                case R.string.menu_contact:
                    navigateToTabClass(ContactFragment.class.getName());
                    break;

                case R.string.menu_settings:
                    // Settings is pushed with replaceContent, so it shows a back arrow and returns
                    // to the current screen.
                    replaceContent(new SettingsFragment());
                    break;

                case R.string.menu_buy_services:
                    openBuyServices();

                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Info) | Buy services tapped");
                    break;

                case R.string.menu_reviews:
                    navigateToTabClass(ReviewsFragment.class.getName());

                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Reviews) | Menu button tapped");
                    break;

                default:
                    // Groups with no matching case may fold only if they allow collapsing.
                    result = group.canCollapse() == false;
                    break;
            }
        }

        // Returned as the list's consumed flag for this group click.
        return result;
    }

    /**
     * No action: login start, Facebook login start, registration errors and taken usernames cause
     * no change in this activity.
     */
    @Override
    public void onLoginStarted() {

    }

    /**
     * A client error asks the session presenter to refresh.
     */
    @Override
    public void onClientError(Client client, Exception ex) {
        userPresenter.refresh();
    }

    /**
     * Dismisses the loading dialog and rebuilds the menu, spinner and screen with a cleared
     * default tab.
     */
    @Override
    public void onUserLoggedIn(User user, String email) {
        dialogHelper.dismissProgressDialog();
        refreshAfterLogin(true);
    }

    /**
     * Needing credentials or a login is treated like a logout.
     */
    @Override
    public void onCredentialsRequired(String email, String gymID) {
        onLoggedOut();
    }

    @Override
    public void onLoginRequired(String email) {
        onLoggedOut();
    }

    /**
     * Fetches a fresh token for a session with no user, then refreshes through the presenter; if
     * the request fails, it refreshes the UI directly without a token.
     */
    @Override
    public void onLoggedOut() {
        ApiManager.getInstance().getTokenService().requestToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {
                UserSession.setUser(null);
                UserSession.setToken(token);
                // On success, the UI rebuild happens through the presenter's later callbacks
                // rather than here.
                userPresenter.refresh();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure path dismisses the dialog itself, since no presenter refresh
                // follows.
                dialogHelper.dismissProgressDialog();
                refreshAfterLogin(true);
            }
        });
    }

    @Override
    public void onFacebookLoginStarted() {

    }

    @Override
    public void onRegistrationError(Exception ex) {

    }

    @Override
    public void onUsernameTaken(String username) {

    }

    @Override
    public void onConversionRequired(String email, String gymID, EngageUser engageUser) {
        dialogHelper.dismissProgressDialog();
        refreshAfterLogin(true);
    }

    @Override
    public void onEngageConversionRequired(String email, String gymID, EngageUser engageUser) {
        onLoggedOut();
    }

    /**
     * With an exception it resets to a new token like onLoggedOut; without one it asks the login
     * presenter to reload clients.
     */
    @Override
    public void onUserError(User user, Exception ex) {
        if (ex != null) {
            ApiManager.getInstance().getTokenService().requestToken(new Response.Listener<Token>() {
                @Override
                public void onResponse(Token token) {
                    UserSession.setUser(null);
                    UserSession.setToken(token);
                    userPresenter.refresh();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialogHelper.dismissProgressDialog();
                    refreshAfterLogin(true);
                }
            });
        } else {
            // A null exception leads to a client refresh rather than a token reset.
            menuPresenter.refreshClients();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Reloads clients once the session is loaded.
     */
    @Override
    public void onSessionLoaded(SessionManager sessionManager) {
        menuPresenter.refreshClients();
    }

    /**
     * A session error dismisses the loading dialog and sends the user to the login screen.
     */
    @Override
    public void onError(Exception cause) {
        dialogHelper.dismissProgressDialog();
        AppNavigator.openLoginScreen(this);
    }

    /**
     * Closes the gym-change loading dialog and rebuilds everything with a cleared default tab.
     */
    @Override
    public void onSessionReady(SessionManager sessionManager) {
        dialogHelper.dismissProgressDialog();
        refreshAfterLogin(true);
    }
}
