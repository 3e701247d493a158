/*
 * Static helper that merges the signed-in user's account data into a Client; the private
 * constructor keeps it from being instantiated.
 */
package com.weldaza.fma.model;

import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.UserHelper;

/**
 * Fills a client's blank fields from the signed-in user's account.
 */
public final class ClientHelper {

    private ClientHelper() {
    }

    /**
     * Only empty fields are filled, so what the client record already holds wins. Nothing changes
     * without a session or a signed-in user.
     */
    public static void updateClient(Client client, UserSession session) {
        // The session argument only gates the call; the user itself comes from the static
        // UserSession.getUser(). A null client or user leaves everything as it is.
        User user = session != null ? UserSession.getUser() : null;
        if (client != null && user != null) {
            UserHelper.clientFromUser(user, client);
        }
    }
}
