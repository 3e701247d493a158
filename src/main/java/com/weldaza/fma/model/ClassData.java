/*
 * Holds a class as the schedule and booking calls return it. It answers the booking screens'
 * questions: whether the last booking failed, which messages explain it, and whether one of them
 * means the client has no way to pay. Messages from the class and from each client are merged
 * before any check. Like the other models, it is parcelled by serializing the whole object.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldaza.realfc.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One class (a dated instance of a class schedule) with its capacity and bookings. After a
 * booking call, action tells what the server did ("Added", "Failed" or "None"), and the class's
 * and its clients' messages say why it failed.
 */
public class ClassData implements Serializable, Parcelable {

    private Integer id;
    private Integer classScheduleId;
    private Date startDateTime;
    private Date endDateTime;
    private ClassDescription classDescription;
    private Staff staff;
    private Location location;
    /**
     * The counts and the waitlist fields below are primitive ints, so a value never set reads as
     * 0.
     */
    private int maxCapacity;
    private int totalBooked;
    /**
     * Read through getIsCanceled, not isCanceled.
     */
    private boolean isCanceled;
    private String action;
    private List<Client> clients;
    private List<String> messages;
    /** The signed-in client's own booking: a status id as the SDK's classes have, its visits and waitlist place. */
    private Integer bookingStatus;
    private List<Visit> visits;
    private int waitlistID;
    private int waitlistPosition;

    public Integer getId() {
        return id;
    }

    public Integer getClassScheduleId() {
        return classScheduleId;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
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

    public int getMaxCapacity() {
        return maxCapacity;
    }

    public int getTotalBooked() {
        return totalBooked;
    }

    public boolean getIsCanceled() {
        return isCanceled;
    }

    public List<Client> getClients() {
        return clients;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** The class's own messages followed by those of each of its clients. */
    public List<String> getMergedMessages() {
        // Builds a new list on each call, so adding to it never changes the class. Messages ["A"]
        // with clients holding ["B"] and null give ["A", "B"].
        List<String> merged = new ArrayList<String>();
        // Null lists are skipped, so the result is empty, never null, when nothing was sent.
        if (messages != null) {
            merged.addAll(messages);
        }
        if (clients != null) {
            for (Client client : clients) {
                if (client.getMessages() != null) {
                    merged.addAll(client.getMessages());
                }
            }
        }
        return merged;
    }

    public Integer getBookingStatus() {
        return bookingStatus;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    public int getWaitlistID() {
        return waitlistID;
    }

    public int getWaitlistPosition() {
        return waitlistPosition;
    }

    public boolean hasFailedAction() {
        // Only "Failed" counts; "Added", "None" or a null action give false.
        return "Failed".equals(action);
    }

    /** True when one of the messages says the client has no service to pay for the class. */
    public boolean hasNeedsPaymentError() {
        // Each message goes through AddClientsToClassesResponse's message mapping. The first one
        // that maps to class_error_no_payment_options returns true, and with no messages the
        // answer is false.
        for (String message : getMergedMessages()) {
            if (AddClientsToClassesResponse.convertMessageToStringResource(message)
                    == R.string.class_error_no_payment_options) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object with Java serialization. Every field's type, including Client,
        // Visit and Staff, must be serializable, or writing fails.
        dest.writeSerializable(this);
    }

    public static final Creator<ClassData> CREATOR = new Creator<ClassData>() {
        @Override
        public ClassData createFromParcel(Parcel in) {
            return (ClassData) in.readSerializable();
        }

        @Override
        public ClassData[] newArray(int size) {
            return new ClassData[size];
        }
    };
}
