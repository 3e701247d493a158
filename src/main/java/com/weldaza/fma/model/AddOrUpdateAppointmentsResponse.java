/*
 * Response model for adding or updating a single appointment. It derives success from both the
 * base status and the appointment's action flags, and turns the appointment's first message into a
 * display string or string resource.
 */
package com.weldaza.fma.model;

import com.weldaza.realfc.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POJO class for AddOrUpdateAppointments response data.
 * 
 */
public class AddOrUpdateAppointmentsResponse extends BaseMindBodyResponse {

    private Appointment appointment;

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }
    
    @Override
    public boolean isSuccess() {
    	// Expects appointment to be set. Success needs base success and an appointment action that
    	// is neither failed nor none.
    	return super.isSuccess() && !appointment.isActionFailed() && !appointment.isActionNone();
    }
    
    /**
     * Returns an empty string when there is no appointment or it has no messages, so callers never
     * receive null.
     */
    public String getErrorString() {
    	String firstMessage = "";
    	if (appointment != null && !appointment.getMessages().isEmpty()) {
    		firstMessage = appointment.getMessages().get(0);
    	}
    	return firstMessage;
    }
    
    @Override
    public int getHumanizedMessageResource() {
    	int resourceId;
    	
    	String message = null;
    	if (appointment != null && !appointment.getMessages().isEmpty()) {
    		message = appointment.getMessages().get(0);
    	}
    	// With no appointment message, the base class picks the resource.
    	if (message == null) {
    		resourceId = super.getHumanizedMessageResource();
    	} else {
    		// DOTALL applies only to the already-booked check. The other patterns below fail on
    		// multi-line text.
    		Pattern alreadyBookedPattern = Pattern.compile("(.*) Already booked (.*)", Pattern.DOTALL);
			Matcher alreadyBookedPatternMatcher = alreadyBookedPattern.matcher(message);
			if (Pattern.matches("(.*) Needs payment (.*)", message)) {
				resourceId = R.string.appointment_no_payment;
			} else if (alreadyBookedPatternMatcher.matches()) {
				resourceId = R.string.class_error_client_already_booked;
			} else if (Pattern.matches("AppointmentScheduleID - The AppointmentScheduleID is required.", message)) {
				resourceId = R.string.appointment_invalid_time;
			} else if (Pattern.matches("(.*) Appointment is outside of cancelation window.", message)) {
				resourceId = R.string.appointment_late_cancel_warning_msg;
			} else if (Pattern.matches(".*Appointment has no associated visit.*", message) ||
					Pattern.matches(".*Consumer users may not cancel these type of appointments.*", message)) {
				resourceId = R.string.appointment_late_cancel_no_visits;
			} else {
				// Any unrecognised message maps to the generic appointment error, never to the
				// base mapping.
				resourceId = R.string.appointment_error_default;
			}
    	}
		return resourceId;
    }
    
	@Override
	public String toString() {
		return "AddOrUpdateAppointmentsResponse [appointment=" + appointment + ", getStatus()="
				+ getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()="
				+ getXmlDetail() + ", getResultCount()=" + getResultCount()
				+ ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()="
				+ getTotalPageCount() + "]";
	}
}
