/*
 * Pairs the start-up status with the gym list. setStatus lets a caller replace the status after
 * the response is built, while gyms has no setter and stays null unless filled.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;

/**
 * The app backend's start-up answer: whether the app may run and which gyms it offers.
 */
public class InitResponse {

    public enum Status {
        HAS_EXACTLY_A_GYM, HAS_MANY_GYMS, NO_GYMS_AVAILABLE, API_USER_DISABLED
    }

    private Status status;
    private ArrayList<Gym> gyms;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ArrayList<Gym> getGyms() {
        return gyms;
    }
}
