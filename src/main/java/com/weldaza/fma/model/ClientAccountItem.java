/*
 * Bundles the signed-in user with three click listeners so one row view can bind its buttons from
 * a single object; the item only holds them and runs nothing itself.
 */
package com.weldaza.fma.model;

import android.view.View;

import com.mindbodyonline.domain.User;

/**
 * The account card row of My Account: the signed-in user and the actions its buttons run (member
 * credit card, Facebook link, profile edit). A null listener hides or disables its button.
 */
public class ClientAccountItem {

    /**
     * Held by reference with no check here, so it stays null until setMboUser runs.
     */
    private User mboUser;
    private View.OnClickListener memberCreditCardOnClickListener;
    private View.OnClickListener syncFacebookOnClickListener;
    private View.OnClickListener clientEditOnClickListener;

    public User getMboUser() {
        return mboUser;
    }

    public void setMboUser(User mboUser) {
        this.mboUser = mboUser;
    }

    /**
     * Returns the listener stored by setMemberCreditCardOnClickListener; the getter's name differs
     * from the setter's, so search for both when renaming either.
     */
    public View.OnClickListener getMemberShipCardOnClickListener() {
        return memberCreditCardOnClickListener;
    }

    public void setMemberCreditCardOnClickListener(View.OnClickListener listener) {
        this.memberCreditCardOnClickListener = listener;
    }

    public View.OnClickListener getSyncFacebookOnClickListener() {
        return syncFacebookOnClickListener;
    }

    public void setSyncFacebookOnClickListener(View.OnClickListener listener) {
        this.syncFacebookOnClickListener = listener;
    }

    public View.OnClickListener getClientEditOnClickListener() {
        return clientEditOnClickListener;
    }

    public void setClientEditOnClickListener(View.OnClickListener listener) {
        this.clientEditOnClickListener = listener;
    }
}
