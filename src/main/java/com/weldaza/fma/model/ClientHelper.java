package com.weldaza.fma.model;

import android.text.TextUtils;

import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.User;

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
        User user = session != null ? UserSession.getUser() : null;
        if (client == null || user == null) {
            return;
        }
        if (TextUtils.isEmpty(client.getFirstName())) {
            client.setFirstName(user.getFirstname());
        }
        if (TextUtils.isEmpty(client.getLastName())) {
            client.setLastName(user.getLastname());
        }
        if (TextUtils.isEmpty(client.getEmail())) {
            client.setEmail(user.getUsername());
        }
        if (TextUtils.isEmpty(client.getAddressLine1())) {
            client.setAddressLine1(user.getAddress());
        }
        if (TextUtils.isEmpty(client.getCity())) {
            client.setCity(user.getCity());
        }
        if (TextUtils.isEmpty(client.getState())) {
            client.setState(user.getState());
        }
        if (TextUtils.isEmpty(client.getPostalCode())) {
            client.setPostalCode(user.getZip());
        }
        if (TextUtils.isEmpty(client.getCountry())) {
            client.setCountry(user.getCountry());
        }
        if (TextUtils.isEmpty(client.getMobilePhone())) {
            client.setMobilePhone(user.getMobilePhone());
        }
    }
}
