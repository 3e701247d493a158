/*
 * Static builders for every navigation target. The fragment methods create a fragment and, through
 * withArgs, attach a Bundle keyed by the literal names the target fragments read. The intent
 * methods return intents, while the open, start and restart methods start activities straight
 * away. Nothing is kept between calls; getStartScreen is the only method that reads shared state,
 * the session manager's gym info. openFragment is the common way into the main screen, called
 * directly and by restartApplication. It clears the current task, as do the gym-selection and
 * splash starts, so Back cannot return to earlier screens.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.BrowserActivity;
import com.weldaza.fma.views.ForgotPasswordFragment;
import com.weldaza.fma.views.InitLocationActivity;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.TutorialActivity;
import com.weldaza.fma.views.fragments.AppointmentDetailFragment;
import com.weldaza.fma.views.fragments.AuthenticationOptionsFragment;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.CreateAccountFragment;
import com.weldaza.fma.views.fragments.MemberCardFragment;
import com.weldaza.fma.views.fragments.PaymentCardsFragment;
import com.weldaza.fma.views.fragments.PerkvilleInviteFragment;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.PerkvillePerksFragment;
import com.weldaza.fma.views.fragments.PerkvilleRedeemFragment;
import com.weldaza.fma.views.fragments.PerkvilleVouchersFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentItemsFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleClassSignupFragment;
import com.weldaza.fma.views.fragments.ScheduleEnrollmentDetailFragment;
import com.weldaza.fma.views.fragments.UpdateCreditCardFragment;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Staff;

import java.util.ArrayList;

/**
 * Builds every screen the app moves to: fragments with the arguments their classes read, and the
 * intents and starts of the app's activities.
 */
public final class AppNavigator {

    /**
     * Private, so the class is never instantiated and only serves its static methods.
     */
    private AppNavigator() {
    }

    /**
     * Attaches the bundle to a freshly created fragment and returns that same object; setArguments
     * has to run before the fragment is added to a manager, which is why every builder calls this
     * before handing the fragment out.
     */
    private static Fragment withArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }

    // region Fragments

    public static Fragment getMemberCardFragment() {
        return new MemberCardFragment();
    }

    public static Fragment forgotPassword() {
        return new ForgotPasswordFragment();
    }

    /** The account's stored payment cards. */
    public static Fragment memberCreditCard() {
        return new PaymentCardsFragment();
    }

    /** The studio client's billing card, asked for when the studio reports it missing. */
    public static Fragment openBilling() {
        return new UpdateCreditCardFragment();
    }

    /** The studio client's profile form. */
    public static Fragment clientEdit() {
        return new CreateAccountFragment();
    }

    /** Where authentication starts: the sign-in/create-account choice when the gym lets members
     * create accounts, else the sign-in form. */
    public static Fragment getStartScreen() {
        // The session can have no gym info yet, so each link of the chain is checked; a missing
        // gym or settings object falls back to the sign-in form.
        GymInfo gymInfo = Application.getInstance().getSessionManager().getGymInfo();
        // Boolean.TRUE.equals treats a null flag as false, so only an explicit true shows the
        // options screen, and unboxing a null flag cannot throw.
        boolean createAccount = gymInfo != null && gymInfo.getSettings() != null
                && Boolean.TRUE.equals(gymInfo.getSettings().getEnableCreateAccount());
        // A null email gives the sign-in form with no prefilled address.
        return createAccount ? new AuthenticationOptionsFragment() : createSignInFragment(null);
    }

    /**
     * Hands the email to the fragment's own factory, so it reaches the fragment under whatever key
     * LoginFragment uses; email may be null.
     */
    public static Fragment createSignInFragment(String email) {
        return LoginFragment.newInstance(email);
    }

    /** An appointment slot, or the booked appointment when visit is given. */
    public static Fragment createScheduleItemFragment(ScheduleItem item, Visit visit) {
        Bundle args = new Bundle();
        // The key is a literal string that must match the one the detail fragment reads; if either
        // side is renamed, the fragment silently gets no slot.
        args.putParcelable("ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM", item);
        // A visit is stored only when one is given, so for a slot not yet booked the key is absent
        // rather than holding null.
        if (visit != null) {
            args.putParcelable("ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM", visit);
        }
        return withArgs(new AppointmentDetailFragment(), args);
    }

    public static Fragment createClassFragment(ClassTypeObject classObject) {
        Bundle args = new Bundle();
        // The class travels as a Parcelable under the detail fragment's literal key.
        args.putParcelable("ScheduleClassDetail.ARGS_CLASS", classObject);
        return withArgs(new ScheduleClassDetailFragment(), args);
    }

    public static Fragment createRecurringBookingFragment(ClassTypeObject classObject) {
        Bundle args = new Bundle();
        // This is the same kind of object as in createClassFragment, but under the sign-up
        // fragment's own key, ARG_CLASS (singular), so the two keys cannot be swapped.
        args.putParcelable("ScheduleClassSignupFragment.ARG_CLASS", classObject);
        return withArgs(new ScheduleClassSignupFragment(), args);
    }

    /** A workshop (enrollment) and its sign-up. */
    public static Fragment createEnrollmentFragment(ClassSchedule enrollment) {
        Bundle args = new Bundle();
        args.putParcelable("ScheduleEnrollmentDetail.ARG_ENROLLMENT", enrollment);
        return withArgs(new ScheduleEnrollmentDetailFragment(), args);
    }

    /** The free slots of an appointment type. */
    public static Fragment createAppointmentItemsFragment(SessionType sessionType) {
        Bundle args = new Bundle();
        // Unlike the other builders, this uses the fragment's constant and putSerializable, so
        // SessionType has to stay Serializable for this key.
        args.putSerializable(ScheduleAppointmentItemsFragment.ARGS_SESSION_TYPE, sessionType);
        return withArgs(new ScheduleAppointmentItemsFragment(), args);
    }

    /**
     * The earning, invite and redeem builders share this, so all three read the list under one
     * key; a null list leaves the bundle empty instead of storing null.
     */
    private static Bundle perksArgs(ArrayList<Perk> perks) {
        Bundle args = new Bundle();
        if (perks != null) {
            args.putParcelableArrayList("PerkvillePerksFragment.ARGS_PERKS", perks);
        }
        return args;
    }

    /** The ways to earn points. */
    public static Fragment createEarningFragment(ArrayList<Perk> perks) {
        return withArgs(new PerkvillePerksFragment(), perksArgs(perks));
    }

    public static Fragment createReferFriendsFragment(ArrayList<Perk> perks) {
        return withArgs(new PerkvilleInviteFragment(), perksArgs(perks));
    }

    /** The loyalty screens' start: the member's points. */
    public static Fragment createStartScreen() {
        return new PerkvilleMainFragment();
    }

    public static Fragment createVouchersFragment() {
        return new PerkvilleVouchersFragment();
    }

    public static Fragment createRedeemFragment(ArrayList<Perk> perks, PKVEntity balance) {
        // Starts from perksArgs, so the redeem screen gets the same perks list.
        Bundle args = perksArgs(perks);
        if (balance != null) {
            // The balance is added only when present, under a key that carries the perks
            // fragment's prefix and must be written exactly like this.
            args.putParcelable("PerkvillePerksFragment.ARGS_PKV_ENTITY", balance);
        }
        return withArgs(new PerkvilleRedeemFragment(), args);
    }

    /** The instructor's profile page of the studio. */
    public static Fragment staffProfile(Staff staff) {
        // The path is built by plain concatenation: with id 42 it ends in studio/staff/42/profile.
        // AppFlags.baseUrl must therefore end in a slash, and staff must not be null.
        return BrowserFragment.newInstance(AppFlags.baseUrl + "studio/staff/" + staff.getId() + "/profile");
    }

    // endregion

    // region Intents and starts

    public static Intent createBrowserIntent(Context context, String url) {
        // Sets only the URL extra; the caller decides how to start the intent.
        return new Intent(context, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, url);
    }

    /**
     * The services that pay for what the arguments name (class, appointment or enrollment). The
     * activity hands its extras to the list fragment, which starts from a cleared list.
     */
    public static Intent createPosServicesIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, POSServicesActivity.class);
        if (args != null) {
            // The caller's extras are copied first and the clear flag is put last, so the flag
            // ends up true even if args held the same key set to false.
            intent.putExtras(args);
        }
        return intent.putExtra("POSServicesFragment.ARG_CLEAR_ITEMS", true);
    }

    public static void openFragment(Context context, String className) {
        openFragment(context, className, null);
    }

    /**
     * Starts the main screen as a new task showing the fragment of that class with the arguments,
     * or the gym's default screen when className is null.
     */
    public static void openFragment(Context context, String className, Bundle args) {
        Intent intent = new Intent(context, MainNavigationActivity.class);
        if (args != null) {
            // Extras from args go in before tabIndex, so a tabIndex carried in args is overwritten
            // whenever className is given.
            intent.putExtras(args);
        }
        if (className != null) {
            // The class name is sent under the key "tabIndex"; when className is null no such
            // extra is added.
            intent.putExtra("tabIndex", className);
        }
        // NEW_TASK lets a context that is not an Activity start this, and CLEAR_TASK drops every
        // activity of the old task, so Back leaves the app instead of returning to old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openLoginScreen(Activity activity) {
        // A plain start with no flags, so the login screen sits on top of the caller and Back
        // returns to it.
        activity.startActivity(new Intent(activity, AuthenticationActivity.class));
    }

    public static void openLoginForResult(Activity activity, int requestCode) {
        // The result comes back to this activity's onActivityResult with requestCode.
        activity.startActivityForResult(new Intent(activity, AuthenticationActivity.class), requestCode);
    }

    public static void openLoginForResult(Fragment fragment, int requestCode) {
        // Started through the fragment, so the result is delivered to the fragment's
        // onActivityResult. getContext() is null once the fragment is detached, so call this only
        // while it is attached.
        fragment.startActivityForResult(new Intent(fragment.getContext(), AuthenticationActivity.class), requestCode);
    }

    public static void openGymSelection(Activity activity) {
        // Clears the task, so Back cannot lead into screens opened before the gym selection.
        activity.startActivity(new Intent(activity, InitLocationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void openTutorial(Context context) {
        // Only NEW_TASK is set, which lets a non-Activity context start it; unlike the other
        // starts, the existing task stays.
        context.startActivity(new Intent(context, TutorialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Starts the app again as a new task: from the splash screen (the whole start-up chain) when
     * className is null, else straight on the main screen with that fragment.
     */
    public static void restartApplication(Context context, String className) {
        // A non-null className skips the splash chain and goes through openFragment, which clears
        // the task as well.
        if (className != null) {
            openFragment(context, className, null);
        } else {
            context.startActivity(new Intent(context, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    // endregion
}
