/*
 * Holds either one schedule or a list; check both fields, since either may be null depending on
 * the request.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * One class schedule (asked by id), or every schedule running within the dates.
 */
public class GetClassScheduleResponse extends BaseMindBodyResponse {

    private ClassSchedule classSchedule;
    private List<ClassSchedule> classSchedules;

    public ClassSchedule getClassSchedule() {
        return classSchedule;
    }

    public List<ClassSchedule> getClassSchedules() {
        return classSchedules;
    }
}
