/*
 * Stand-in: a class instance as the SDK presents it (outside SDK, not available), with the
 * booking status of the signed-in client. Parcelled as JSON with its concrete class, so the
 * subclasses (Enrollment, FavoriteClass) travel whole.
 *
 * Status ids: 1, 18, 20 can sign up; 2, 16 booked (cancel by the cancel rules), 12 booked (no
 * online cancel), 14 booked (cancel now is late); 4 outside the booking window; 5, 19 full;
 * 6 full, waitlist open; 8 sign-up needs a payment; 17 waitlist needs a payment; 9 passed or
 * cancelled; 10 prerequisites not met; 13 on the waitlist.
 */
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.mindbodyonline.android.util.EventSerializer;

import java.util.Calendar;
import java.util.Date;

public class ClassTypeObject implements Parcelable {
    public static class Status {
        private int id;
        private String name;

        public Status(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }
    }

    public static class Room {
        private String name;

        public Room(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    protected Integer id;
    protected int classTypeId;
    protected String name;
    protected String description;
    protected String prerequisiteNotes;
    protected Date startDate;
    protected Date endDate;
    protected int capacity;
    protected int numberRegistered;
    protected boolean waitlistable;
    protected int waitlistID;
    protected int waitlistPosition;
    protected boolean cancelled;
    protected Status status;
    protected Staff staff;
    protected Location location;
    protected Room room;
    protected Visit[] visits;

    public ClassTypeObject() {
    }

    public ClassTypeObject(Integer id, int classTypeId, String name, String description, String prerequisiteNotes,
                           Date startDate, Date endDate, int capacity, int numberRegistered, Status status,
                           Staff staff, Location location) {
        this.id = id;
        this.classTypeId = classTypeId;
        this.name = name;
        this.description = description;
        this.prerequisiteNotes = prerequisiteNotes;
        this.startDate = startDate;
        this.endDate = endDate;
        this.capacity = capacity;
        this.numberRegistered = numberRegistered;
        this.status = status;
        this.staff = staff;
        this.location = location;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getClassTypeId() {
        return classTypeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrerequisiteNotes() {
        return prerequisiteNotes;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getNumberRegistered() {
        return numberRegistered;
    }

    public void setNumberRegistered(int numberRegistered) {
        this.numberRegistered = numberRegistered;
    }

    public boolean isWaitlistable() {
        return waitlistable;
    }

    public void setWaitlistable(boolean waitlistable) {
        this.waitlistable = waitlistable;
    }

    public int getWaitlistID() {
        return waitlistID;
    }

    public void setWaitlistID(int waitlistID) {
        this.waitlistID = waitlistID;
    }

    public int getWaitlistPosition() {
        return waitlistPosition;
    }

    public void setWaitlistPosition(int waitlistPosition) {
        this.waitlistPosition = waitlistPosition;
    }

    public Status getStatus() {
        return status;
    }

    public Staff getStaff() {
        return staff;
    }

    public Location getLocation() {
        return location;
    }

    public Room getRoom() {
        return room;
    }

    public Visit[] getVisits() {
        return visits;
    }

    public void setVisits(Visit[] visits) {
        this.visits = visits;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean hasClassPassed() {
        return endDate != null && endDate.getTime() < System.currentTimeMillis();
    }

    public boolean isBooked() {
        int s = status.getId();
        return s == 2 || s == 12 || s == 14 || s == 16;
    }

    public boolean onTheWaitlist() {
        return waitlistID > 0 || status.getId() == 13;
    }

    public boolean isFull() {
        return capacity > 0 && numberRegistered >= capacity;
    }

    /** Open for sign-up: not cancelled, not over, and the client neither booked nor waitlisted. */
    public boolean isAvailable() {
        return !cancelled && !hasClassPassed() && !isBooked() && !onTheWaitlist();
    }

    /** A class whose time is not set yet is stored at midnight with no length. */
    public boolean isClassTimeTBD() {
        if (startDate == null) return true;
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        return start.get(Calendar.HOUR_OF_DAY) == 0 && start.get(Calendar.MINUTE) == 0
                && (endDate == null || endDate.equals(startDate));
    }

    /** Takes the booking state of a fresh copy of the same class. */
    public void updateClassObject(ClassTypeObject other) {
        status = other.status;
        capacity = other.capacity;
        numberRegistered = other.numberRegistered;
        waitlistable = other.waitlistable;
        waitlistID = other.waitlistID;
        waitlistPosition = other.waitlistPosition;
        cancelled = other.cancelled;
        visits = other.visits;
    }

    /** A sign-up or waitlist status turns into its "needs a payment" form when nothing pays for it. */
    public void updateClassStatusWithPaymentStatus(ClassPaymentStatus payment) {
        if (payment.paymentRequired && !payment.hasPaymentOption) {
            int s = status.getId();
            if (s == 1 || s == 18 || s == 20) {
                status = new Status(8, "PaymentRequired");
            } else if (s == 6) {
                status = new Status(17, "WaitlistPaymentRequired");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeString(EventSerializer.serialize(this));
    }

    public static final Creator<ClassTypeObject> CREATOR = new Creator<ClassTypeObject>() {
        @Override
        public ClassTypeObject createFromParcel(Parcel in) {
            String type = in.readString();
            String json = in.readString();
            try {
                return EventSerializer.deserialize(json, Class.forName(type));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ClassTypeObject[] newArray(int size) {
            return new ClassTypeObject[size];
        }
    };
}
