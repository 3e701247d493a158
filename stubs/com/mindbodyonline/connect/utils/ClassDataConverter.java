/*
 * Stand-in: the SDK's converter from the studio API's class to its own (outside SDK, not
 * available). The status is the signed-in client's booking the server gives; without one, a
 * class the client was added to is booked (2), after a failed add open (1) or full (5).
 */
package com.mindbodyonline.connect.utils;

import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Location;
import com.mindbodyonline.domain.Visit;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;

public final class ClassDataConverter {
    private ClassDataConverter() {
    }

    public static ClassTypeObject toClassTypeObject(ClassData data) {
        ClassDescription description = data.getClassDescription();
        com.weldaza.fma.model.Location location = data.getLocation();
        boolean full = data.getMaxCapacity() > 0 && data.getTotalBooked() >= data.getMaxCapacity();
        ClassTypeObject.Status status = data.getBookingStatus() != null ? new ClassTypeObject.Status(data.getBookingStatus(), null)
                : !data.hasFailedAction() ? new ClassTypeObject.Status(2, "Booked")
                : full ? new ClassTypeObject.Status(5, "Full") : new ClassTypeObject.Status(1, "Bookable");
        ClassTypeObject object = new ClassTypeObject(data.getId(), data.getClassScheduleId() == null ? 0 : data.getClassScheduleId(),
                description != null ? description.getName() : null,
                description != null ? description.getDescription() : null,
                description != null ? description.getPrereq() : null,
                data.getStartDateTime(), data.getEndDateTime(), data.getMaxCapacity(), data.getTotalBooked(), status,
                StaffConverter.toDomainStaff(data.getStaff()),
                location == null ? null : new Location(location.getId() == null ? 0 : location.getId(), location.getName(),
                        location.getSiteId() == null ? 0 : location.getSiteId()));
        object.setWaitlistable(full);
        object.setWaitlistID(data.getWaitlistID());
        object.setWaitlistPosition(data.getWaitlistPosition());
        if (data.getVisits() != null) {
            Visit[] visits = new Visit[data.getVisits().size()];
            for (int i = 0; i < visits.length; i++) {
                visits[i] = StaffConverter.convertVisit(data.getVisits().get(i));
            }
            object.setVisits(visits);
        }
        return object;
    }
}
