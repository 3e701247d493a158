/*
 * Holds one gym's app configuration as values that other code reads: switches for screens, tabs,
 * sign-in and profile sections, appointment list options, sort orders and the start screen, the
 * barcode format, a feedback address and the loyalty account login. There are only getters, so
 * after an instance is built its values change only through the list and array those getters hand
 * out, which are the stored objects themselves. Flags come in two kinds. A caller may use the
 * primitive booleans directly, but must check the boxed Boolean and Integer values for null before
 * unboxing them.
 */
package com.weldaza.fma.model;

import com.google.zxing.BarcodeFormat;
import com.weldaza.fma.model.enums.CatalogFeedItemPackageSortOrder;
import com.weldaza.fma.model.enums.DefaultScreenEnum;
import com.weldaza.fma.model.enums.GetServicesSortOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A gym's settings from the app's backend: which screens, tabs and actions the app offers, how
 * lists and details look, and the loyalty account. Nullable ones are unset when the gym names none;
 * the others default to off, and the enums to the screens' own defaults.
 */
public class GymSettings implements Serializable {
    private boolean androidEnabled;
    private boolean enableClasses;
    private boolean enableAppointments;
    private boolean enableWorkshops;
    private boolean showWorkshopsInClassesTab;
    private boolean enableBuyServicesTab;
    private boolean enableWhatshotTab;
    private boolean enableMyInfoAppointments;
    private boolean enableLiveEdit;
    /**
     * Boxed like every Boolean field here. getEnableCreateAccount() can return null, and putting
     * that straight into an if or a boolean variable unboxes it and throws NullPointerException,
     * so callers test Boolean.TRUE.equals(...) or check for null first.
     */
    private Boolean enableCreateAccount;
    private boolean allowEditProfile;
    private Boolean allowMobileSignup;
    private Boolean allowWorkshopsSignUp;
    private Boolean allowAppointmentsSignUp;
    private boolean recurringReservations;
    private boolean instructorNameAvailable;
    private Boolean spaceInClassAvailable;
    private boolean classDurationAvailable;
    private Boolean showClassTypeInDetail;
    private Boolean hideClassRoomInformation;
    private Boolean hideAppointmentLength;
    private boolean sortAppointmentsByDate;
    /**
     * Null when unset. Adding it to a date or comparing it as an int unboxes it and throws, so in
     * that case a caller has to pick its own number of days.
     */
    private Integer appointmentsDaysAhead;
    /**
     * Boxed for the same reason: a missing alarm lead time stays null rather than reading as 0
     * minutes.
     */
    private Integer selfCheckinAlarmMin;
    private Boolean disableAddToCalendar;
    private boolean disableGPSSignIn;
    private boolean disableForgotPassword;
    private boolean hideFacebookLogin;
    private boolean hideLogin;
    private boolean hideMyProfile;
    private Boolean hideMyWaitlists;
    private boolean hideMyPurchases;
    private boolean hideMyAccount;
    private boolean hideMyAttendance;
    private boolean hideUserPhoto;
    private boolean hideIdCard;
    private boolean hideMembershipProfileInfo;
    private boolean hideWaitlistConfirmInfo;
    private boolean hideScheduleFilter;
    private Boolean hideMap;
    private Boolean showQuickPicker;
    /**
     * The four disableMBOTabs flags and the blacklist below are independent values. Nothing in
     * this class combines them, so any rule joining them lives in the code that reads them.
     */
    private boolean disableMBOTabsClasses;
    private boolean disableMBOTabsAppointments;
    private boolean disableMBOTabsWorkshops;
    private boolean disableMBOTabsManagement;
    private boolean disableReviewsTab;
    /**
     * Starts as an empty list rather than null, so a freshly constructed instance can be looped
     * over without a null check. getMboTabsBlacklist() returns this same list, so adding to it or
     * removing from it changes these settings.
     */
    private List<String> mboTabsBlacklist = new ArrayList<>();
    /**
     * schedule is the start screen an instance keeps until some other value is written over it.
     */
    private DefaultScreenEnum defaultScreen = DefaultScreenEnum.schedule;
    /**
     * Services are listed alphabetically unless another order replaces this.
     */
    private GetServicesSortOrder getServicesSortOrder = GetServicesSortOrder.ALPHABETICALLY;
    /**
     * Packages are listed by ascending price unless another order replaces this.
     */
    private CatalogFeedItemPackageSortOrder catalogFeedItemPackageSortOrder = CatalogFeedItemPackageSortOrder.PRICE_ASC;
    /**
     * Unlike the blacklist it has no initial value, so it is null until filled and callers must
     * check it. The getter returns the array itself, so writing into it changes these settings.
     */
    private String[] serviceCategoriesIdsFilter;
    /**
     * ZXing's CODE_39 is the barcode format kept until another replaces it.
     */
    private BarcodeFormat barcodeType = BarcodeFormat.CODE_39;
    private String feedbackEmail;
    /**
     * Boxed so that an absent business id stays null instead of reading as 0.
     */
    private Integer perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    public boolean isAndroidEnabled() {
        return androidEnabled;
    }

    public boolean getEnableClasses() {
        return enableClasses;
    }

    public boolean getEnableAppointments() {
        return enableAppointments;
    }

    public boolean getEnableWorkshops() {
        return enableWorkshops;
    }

    public boolean getShowWorkshopsInClassesTab() {
        return showWorkshopsInClassesTab;
    }

    public boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }

    public boolean getEnableWhatshotTab() {
        return enableWhatshotTab;
    }

    public boolean getEnableMyInfoAppointments() {
        return enableMyInfoAppointments;
    }

    public boolean getEnableLiveEdit() {
        return enableLiveEdit;
    }

    public Boolean getEnableCreateAccount() {
        return enableCreateAccount;
    }

    public boolean getAllowEditProfile() {
        return allowEditProfile;
    }

    /**
     * Named like a boolean test but returns the boxed value, so it can be null.
     */
    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    public Boolean isAllowWorkshopsSignUp() {
        return allowWorkshopsSignUp;
    }

    public Boolean getAllowAppointmentsSignUp() {
        return allowAppointmentsSignUp;
    }

    public boolean isRecurringReservations() {
        return recurringReservations;
    }

    public boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    /**
     * Also returns a boxed value that can be null, unlike the primitive isInstructorNameAvailable
     * and isClassDurationAvailable beside it.
     */
    public Boolean isSpaceInClassAvailable() {
        return spaceInClassAvailable;
    }

    public boolean isClassDurationAvailable() {
        return classDurationAvailable;
    }

    public Boolean getShowClassTypeInDetail() {
        return showClassTypeInDetail;
    }

    public Boolean getHideClassRoomInformation() {
        return hideClassRoomInformation;
    }

    public Boolean getHideAppointmentLength() {
        return hideAppointmentLength;
    }

    public boolean getSortAppointmentsByDate() {
        return sortAppointmentsByDate;
    }

    public Integer getAppointmentsDaysAhead() {
        return appointmentsDaysAhead;
    }

    public Integer getSelfCheckinAlarmMin() {
        return selfCheckinAlarmMin;
    }

    public Boolean getDisableAddToCalendar() {
        return disableAddToCalendar;
    }

    public boolean getDisableGPSSignIn() {
        return disableGPSSignIn;
    }

    public boolean getDisableForgotPassword() {
        return disableForgotPassword;
    }

    public boolean getHideFacebookLogin() {
        return hideFacebookLogin;
    }

    public boolean getHideLogin() {
        return hideLogin;
    }

    public boolean getHideMyProfile() {
        return hideMyProfile;
    }

    public Boolean getHideMyWaitlists() {
        return hideMyWaitlists;
    }

    public boolean getHideMyPurchases() {
        return hideMyPurchases;
    }

    public boolean getHideMyAccount() {
        return hideMyAccount;
    }

    public boolean getHideMyAttendance() {
        return hideMyAttendance;
    }

    public boolean getHideUserPhoto() {
        return hideUserPhoto;
    }

    public boolean getHideIdCard() {
        return hideIdCard;
    }

    public boolean getHideMembershipProfileInfo() {
        return hideMembershipProfileInfo;
    }

    public boolean getHideWaitlistConfirmInfo() {
        return hideWaitlistConfirmInfo;
    }

    public boolean getHideScheduleFilter() {
        return hideScheduleFilter;
    }

    public Boolean getHideMap() {
        return hideMap;
    }

    public Boolean getShowQuickPicker() {
        return showQuickPicker;
    }

    public boolean getDisableMBOTabsClasses() {
        return disableMBOTabsClasses;
    }

    public boolean getDisableMBOTabsAppointments() {
        return disableMBOTabsAppointments;
    }

    public boolean getDisableMBOTabsWorkshops() {
        return disableMBOTabsWorkshops;
    }

    public boolean getDisableMBOTabsManagement() {
        return disableMBOTabsManagement;
    }

    public boolean getDisableReviewsTab() {
        return disableReviewsTab;
    }

    public List<String> getMboTabsBlacklist() {
        return mboTabsBlacklist;
    }

    public DefaultScreenEnum getDefaultScreen() {
        return defaultScreen;
    }

    public GetServicesSortOrder getGetServicesSortOrder() {
        return getServicesSortOrder;
    }

    public CatalogFeedItemPackageSortOrder getCatalogFeedItemPackageSortOrder() {
        return catalogFeedItemPackageSortOrder;
    }

    public String[] getServiceCategoriesIdsFilter() {
        return serviceCategoriesIdsFilter;
    }

    public BarcodeFormat getBarcodeType() {
        return barcodeType;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public Integer getPerkvilleBusinessID() {
        return perkvilleBusinessID;
    }

    public String getPerkvilleUsername() {
        return perkvilleUsername;
    }

    public String getPerkvillePassword() {
        return perkvillePassword;
    }
}
