/*
 * Stand-in: the SDK's mapping between its user account and the studio client (outside SDK, not
 * available).
 */
package com.mindbodyonline.domain;

import com.mindbodyonline.data.services.UserSession;
import com.weldaza.fma.model.Client;

public final class UserHelper {
    private UserHelper() {
    }

    /** The session's account (or a new one, named by the e-mail) with the client's details. */
    public static User userFromClient(Client client, UserSession session) {
        User current = session != null ? UserSession.getUser() : null;
        User user = new User();
        user.setUsername(current != null ? current.getUsername() : client.getEmail());
        user.setEmail(client.getEmail() != null ? client.getEmail() : current != null ? current.getEmail() : null);
        user.setFirstname(client.getFirstName());
        user.setLastname(client.getLastName());
        user.setGender(client.getGender());
        user.setAddress(client.getAddressLine1());
        user.setCity(client.getCity());
        user.setState(client.getState());
        user.setCountry(client.getCountry());
        user.setZip(client.getPostalCode());
        user.setMobilePhone(client.getMobilePhone());
        return user;
    }

    /** Fills the client's empty fields from the account; an opt-in never given is "false". */
    public static Client clientFromUser(User user, Client client) {
        Client result = client != null ? client : new Client();
        if (isEmpty(result.getFirstName())) result.setFirstName(user.getFirstname());
        if (isEmpty(result.getLastName())) result.setLastName(user.getLastname());
        if (isEmpty(result.getEmail())) result.setEmail(user.getEmail());
        if (isEmpty(result.getAddressLine1())) result.setAddressLine1(user.getAddress());
        if (isEmpty(result.getCity())) result.setCity(user.getCity());
        if (isEmpty(result.getState())) result.setState(user.getState());
        if (isEmpty(result.getCountry())) result.setCountry(user.getCountry());
        if (isEmpty(result.getPostalCode())) result.setPostalCode(user.getZip());
        if (isEmpty(result.getMobilePhone())) result.setMobilePhone(user.getMobilePhone());
        if (isEmpty(result.getEmailOptIn())) result.setEmailOptIn("false");
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
