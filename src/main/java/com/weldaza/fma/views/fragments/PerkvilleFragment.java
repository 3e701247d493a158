/*
 * Supplies the member's e-mail and names, read fresh from the session on every call. A studio
 * client in the session takes precedence and the signed-in user is the fallback; with neither, the
 * getters return null.
 */
package com.weldaza.fma.views.fragments;

import com.weldaza.fma.model.Client;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.User;

/**
 * Base of the loyalty screens: the member's identity, from the studio client in the session when
 * there is one, else from the signed-in account. The loyalty service knows members by e-mail.
 */
public class PerkvilleFragment extends BaseFragment {

    private Client client() {
        return getApp().getSessionManager().getClient();
    }

    public String getEmail() {
        Client client = client();
        User user = UserSession.getUser();
        // The choice goes by presence, not by value: a client with no e-mail gives null and does
        // not fall back to the user's username.
        return client != null ? client.getEmail() : user != null ? user.getUsername() : null;
    }

    public String getFirstName() {
        Client client = client();
        User user = UserSession.getUser();
        return client != null ? client.getFirstName() : user != null ? user.getFirstname() : null;
    }

    public String getLastName() {
        Client client = client();
        User user = UserSession.getUser();
        return client != null ? client.getLastName() : user != null ? user.getLastname() : null;
    }
}
