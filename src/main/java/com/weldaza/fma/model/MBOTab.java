/*
 * Describes one tab: an id, a display name, a program id string, three booking-kind flags and a
 * data string. getTabType folds the flags into one MBOTabType. The copy constructor lets a caller
 * change a duplicate through the setters without touching the original.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A booking tab of the gym's schedule: the programs it shows and what they book (classes,
 * workshops, appointments). A tab that books none of them is a link to the address in data.
 */
public class MBOTab implements Serializable {

    public enum MBOTabType {
        appointment, enrollment, reservation, link
    }

    private Integer tabID;
    private String name;
    private String programIDs;
    private boolean isEnrollment;
    private boolean isReservation;
    private boolean isAppointment;
    /**
     * Has no setter, so the copy constructor is the only code here that writes it.
     */
    private String data;

    public MBOTab() {
    }

    /**
     * Copies field by field. The Strings are shared, which still leaves the copy independent
     * because a String cannot change, and the flags are primitives.
     */
    public MBOTab(MBOTab other) {
        tabID = other.tabID;
        name = other.name;
        programIDs = other.programIDs;
        isEnrollment = other.isEnrollment;
        isReservation = other.isReservation;
        isAppointment = other.isAppointment;
        data = other.data;
    }

    /**
     * Checks the flags in a fixed order (appointment, then reservation, then enrollment) and
     * returns the first one that is set. A tab with isReservation and isEnrollment both true
     * reports reservation, and a tab with none set reports link.
     */
    public MBOTabType getTabType() {
        if (isAppointment) return MBOTabType.appointment;
        if (isReservation) return MBOTabType.reservation;
        if (isEnrollment) return MBOTabType.enrollment;
        return MBOTabType.link;
    }

    public Integer getTabID() {
        return tabID;
    }

    public void setTabID(Integer tabID) {
        this.tabID = tabID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProgramIDs() {
        return programIDs;
    }

    public void setProgramIDs(String programIDs) {
        this.programIDs = programIDs;
    }

    public boolean getIsEnrollment() {
        return isEnrollment;
    }

    public void setIsEnrollment(boolean isEnrollment) {
        this.isEnrollment = isEnrollment;
    }

    public boolean getIsReservation() {
        return isReservation;
    }

    public void setIsReservation(boolean isReservation) {
        this.isReservation = isReservation;
    }

    public boolean getIsAppointment() {
        return isAppointment;
    }

    public void setIsAppointment(boolean isAppointment) {
        this.isAppointment = isAppointment;
    }

    public String getData() {
        return data;
    }
}
