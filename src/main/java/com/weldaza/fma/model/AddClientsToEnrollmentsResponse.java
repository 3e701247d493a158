/*
 * Response model for adding clients to enrollments. It picks out failed enrollments, merges their
 * error text, and maps the first client message to a string resource, falling back to
 * BaseMindBodyResponse when nothing matches. getClassesWithFailedAction feeds both
 * getMergedErrorMessages and getHumanizedMessageResource.
 */
package com.weldaza.fma.model;

import com.weldaza.realfc.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POJO class for AddClientsToEnrollments response data.
 * 
 */
public class AddClientsToEnrollmentsResponse extends BaseMindBodyResponse {
	/**
	 * May be null. Each method below treats null as an empty list.
	 */
	private List<ClassSchedule> enrollments;

	public List<ClassSchedule> getEnrollments() {
		return enrollments;
	}

	public void setEnrollments(List<ClassSchedule> enrollments) {
		this.enrollments = enrollments;
	}
	
	/**
	 * Unlike the class response, an enrollment counts as failed from its own flag alone,
	 * regardless of isSuccess.
	 */
	public List<ClassSchedule> getClassesWithFailedAction() {
		List<ClassSchedule> ret = new ArrayList<ClassSchedule>();
		if (enrollments != null) {
			for (ClassSchedule c : enrollments) {
				if (c.hasFailedAction()) {
					ret.add(c);
				}
			}
		}
		return ret;
	}
	
	public String getMergedErrorMessages() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		StringBuilder errorMessageBuilder = new StringBuilder();
		
		List<ClassSchedule> classesHavingErrors = getClassesWithFailedAction();
		// Each failed enrollment contributes an optional SHORT date prefix, its own messages, then
		// the first client's messages, one per line.
		for (ClassSchedule e : classesHavingErrors) {   				
			if (e.getStartDate() != null) {
    			errorMessageBuilder.append(df.format(e.getStartDate())).append(": ");
    		}
			
    		if (e.getMessages() != null && e.getMessages().size() > 0) {
    			for (String msg : e.getMessages()) {
    				errorMessageBuilder.append(msg).append("\n");
    			}
    		}
			
    		if (e.getClients() != null && e.getClients().size() > 0) {
				for (String msg : e.getClients().get(0).getMessages()) {
					errorMessageBuilder.append(msg).append("\n");
				}
			}
		}
		
		// Single-pass blank-line collapse. For example, "A\n\n" becomes "A\n".
		return errorMessageBuilder.toString().replace("\n\n", "\n");
	}

	@Override
    public int getHumanizedMessageResource() {
    	List<ClassSchedule> classesHavingErrors = getClassesWithFailedAction();
		ClassSchedule failedEnrollment = (classesHavingErrors != null && classesHavingErrors.size() > 0) ?
				classesHavingErrors.get(0) : null;
		
		String message = null;
		// Only the first client's first message of the first failed enrollment is considered.
		// Enrollment-level messages are ignored here.
		if (failedEnrollment != null 
				&& failedEnrollment.getClients() != null
				&& !failedEnrollment.getClients().isEmpty()
				&& !failedEnrollment.getClients().get(0).getMessages().isEmpty()) {
			message = failedEnrollment.getClients().get(0).getMessages().get(0);
		}
		
		if (message != null) {
			// DOTALL lets the text after the required newline span further lines.
			Pattern clientAlreadyBookedPattern = Pattern.compile("Client is already booked at this time\n.*", Pattern.DOTALL);
			Matcher clientAlreadyBookedMatcher = clientAlreadyBookedPattern.matcher(message);
			if (Pattern.matches("ClientID (.*) has no available payments for ClassID (.*)", message)) {
				return R.string.class_error_no_payment_options;
			} else if (Pattern.matches("ClassID: (.*) - Client is outside scheduling window.", message)) {
				return R.string.class_error_outside_schedule_window;
			} else if (Pattern.matches("Client is outside scheduling window.\n.*Client is outside scheduling window.\n.*", message)) {
				return R.string.class_error_outside_schedule_window;
			} else if (Pattern.matches("(.*) Class prereq ClassID: (.*) - Client does not meet the prereqs for this class.", message)) {
				return R.string.class_error_client_dont_meet_prereqs;
			} else if (Pattern.matches("(.*) in waitlist - Client is already in waitlist.", message)) {
				return R.string.class_error_client_already_in_waitlist;
			} else if (Pattern.matches("(.*)capacity has been reached.\n.* capacity has been reached.\n(.*)", message)) {
				return R.string.class_event_full;
			} else if (clientAlreadyBookedMatcher.matches()) {
				return R.string.class_error_client_already_booked;
			}
		}
		
    	// A missing or unrecognised message defers to the base class mapping.
    	return super.getHumanizedMessageResource();
    }
	
	@Override
	public String toString() {
		return "AddClientsToEnrollmentsResponse [enrollments=" + enrollments + ", getStatus()="
				+ getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()="
				+ getXmlDetail() + ", getResultCount()=" + getResultCount()
				+ ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()="
				+ getTotalPageCount() + ", isSuccess()=" + isSuccess() + "]";
	}
}
