/*
 * Adds the signed-in member's data and card options to a drawer row, holding the member both as a
 * User and as a Client, with flags to hide the photo or card and a listener for taps on the card.
 */
package com.weldaza.fma.model.views;

import android.view.View;

import com.weldaza.fma.model.Client;
import com.mindbodyonline.domain.User;

/**
 * The signed-in member's card at the top of the drawer.
 */
public class MenuDrawerItemClient extends MenuDrawerItem {

    /**
     * The two member objects are set separately; either may stay null.
     */
    private User mboClient;
    private Client subscriberClient;
    private boolean hideUserPhoto;
    private boolean hideMembershipCard;
    private View.OnClickListener membershipCardOnClickListener;

    /**
     * The kind is fixed: setType changes the stored field but not what this row reports.
     */
    @Override
    public MenuDrawerItemType getType() {
        return MenuDrawerItemType.user;
    }

    public User getMboClient() {
        return mboClient;
    }

    public void setMboClient(User mboClient) {
        this.mboClient = mboClient;
    }

    public Client getSubscriberClient() {
        return subscriberClient;
    }

    public void setSubscriberClient(Client subscriberClient) {
        this.subscriberClient = subscriberClient;
    }

    /**
     * Returns the flag under a getter without the is prefix.
     */
    public boolean hideUserPhoto() {
        return hideUserPhoto;
    }

    public void setHideUserPhoto(boolean hideUserPhoto) {
        this.hideUserPhoto = hideUserPhoto;
    }

    public boolean hideMembershipCard() {
        return hideMembershipCard;
    }

    public void setHideMembershipCard(boolean hideMembershipCard) {
        this.hideMembershipCard = hideMembershipCard;
    }

    public View.OnClickListener getMembershipCardOnClickListener() {
        return membershipCardOnClickListener;
    }

    public void setMembershipCardOnClickListener(View.OnClickListener listener) {
        this.membershipCardOnClickListener = listener;
    }
}
