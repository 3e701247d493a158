/*
 * Describes one contact screen row: its kind, title and text, plus an optional listener for the
 * row's action.
 */
package com.weldaza.fma.model.views;

import android.view.View;

/**
 * One row of the contact screen. The type's ordinal is the adapter's view type.
 */
public class ContactInfo {

    /**
     * Reordering these constants changes the view type numbers the adapter sees.
     */
    public enum ContactInfoType {
        ContactButton,
        ContactEmail,
        ContactPhone,
        ContactLogo,
        ContactHours,
        ContactNormal
    }

    /**
     * Receives the tapped view together with the row it belongs to.
     */
    public interface ContactItemActionClickListener {
        void onContactItemActionClick(View view, ContactInfo info);
    }

    /**
     * Rows are of the plain kind until setType is called.
     */
    private ContactInfoType type = ContactInfoType.ContactNormal;
    private String title;
    private String info;
    /**
     * Null unless set.
     */
    private ContactItemActionClickListener actionListener;

    public ContactInfoType getType() {
        return type;
    }

    public void setType(ContactInfoType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public ContactItemActionClickListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(ContactItemActionClickListener actionListener) {
        this.actionListener = actionListener;
    }
}
