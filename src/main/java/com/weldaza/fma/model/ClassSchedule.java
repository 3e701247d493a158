/*
 * Describes a recurring class as the server sends it and turns its seven day flags into day names
 * for display. It travels between screens by serializing the whole object, as ClassData does.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class schedule: a class description given on some days of the week between a start and an
 * end date, at the same times (only the time of day of startTime/endTime counts). A workshop
 * (enrollment) is a schedule booked as a whole. After an enrollment call, action tells what the
 * server did and clients/messages why it failed.
 */
public class ClassSchedule implements Serializable, Parcelable {

    private Integer id;
    private ClassDescription classDescription;
    private Staff staff;
    private Location location;
    private Date startDate;
    private Date endDate;
    private Date startTime;
    private Date endTime;
    /**
     * A Boolean, so it can be null. Callers must check it before unboxing the value from
     * getIsAvailable.
     */
    private Boolean isAvailable;
    /**
     * One flag per weekday; getDaysOfWeekString reads them Sunday first.
     */
    private boolean daySunday;
    private boolean dayMonday;
    private boolean dayTuesday;
    private boolean dayWednesday;
    private boolean dayThursday;
    private boolean dayFriday;
    private boolean daySaturday;
    private String action;
    private List<Client> clients;
    private List<String> messages;

    public Integer getId() {
        return id;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public Staff getStaff() {
        return staff;
    }

    public Location getLocation() {
        return location;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Boolean getIsAvailable() {
        return isAvailable;
    }

    public List<Client> getClients() {
        return clients;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean hasFailedAction() {
        // Only "Failed" counts; any other action, or null, gives false.
        return "Failed".equals(action);
    }

    /**
     * The days the schedule runs, Sunday first: the default locale's short day name (as "%ta"
     * formats it, e.g. "Tue") mapped to its Calendar.DAY_OF_WEEK.
     */
    public Map<String, Integer> getDaysOfWeekString() {
        // This order matches Calendar, where SUNDAY is 1 and SATURDAY is 7, so index i stands for
        // day SUNDAY + i.
        boolean[] days = {daySunday, dayMonday, dayTuesday, dayWednesday, dayThursday, dayFriday, daySaturday};
        // getShortWeekdays is indexed by the same Calendar constants with index 0 unused, so
        // names[SUNDAY + i] is that day's name.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        // A LinkedHashMap keeps the Sunday-first order for display.
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                // In an English locale, with dayMonday and dayThursday set, the map is {"Mon"=2,
                // "Thu"=5}. With no day set it is empty.
                result.put(names[Calendar.SUNDAY + i], Calendar.SUNDAY + i);
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object is serialized, and createFromParcel must read it back the same way.
        dest.writeSerializable(this);
    }

    public static final Creator<ClassSchedule> CREATOR = new Creator<ClassSchedule>() {
        @Override
        public ClassSchedule createFromParcel(Parcel in) {
            return (ClassSchedule) in.readSerializable();
        }

        @Override
        public ClassSchedule[] newArray(int size) {
            return new ClassSchedule[size];
        }
    };
}
