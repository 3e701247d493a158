/*
 * GETs staff filtered by role names and a reference date.
 */
package com.weldaza.fma.data.api.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetStaffResponse;

import java.util.Date;

/**
 * Loads the staff who hold one of the roles ("ClassInstructor": teach a class from the date on;
 * "AppointmentInstructor": take appointments).
 */
public class ClassStaffRequest extends PendingRequest<GetStaffResponse> {

    public ClassStaffRequest(Date date, String[] roles, Response.ErrorListener errorListener, Response.Listener<GetStaffResponse> listener) {
        // The roles are joined with commas, for example
        // {"ClassInstructor","AppointmentInstructor"} becomes
        // "roles=ClassInstructor,AppointmentInstructor". The date is sent as epoch milliseconds.
        super(Request.Method.GET, studioUrl("staff?date=" + date.getTime() + "&roles=" + TextUtils.join(",", roles)), null,
                GetStaffResponse.class, listener, errorListener);
    }
}
