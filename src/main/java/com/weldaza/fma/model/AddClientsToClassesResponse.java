/*
 * Response model for adding clients to classes. It picks out failed classes and maps server error
 * text to string resources. getClassesWithFailedAction filters the class list, and both
 * getMergedErrorMessages and getHumanizedMessageResource build on its result.
 * convertMessageToStringResource is static and can map any message text independently of a
 * response instance.
 */
package com.weldaza.fma.model;

import android.support.annotation.StringRes;

import com.weldaza.realfc.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POJO class for AddClientsToClasses response data.
 * 
 */
public class AddClientsToClassesResponse extends BaseMindBodyResponse {

    /**
     * May be null. Each method below treats null as an empty list.
     */
    private List<ClassData> classes;

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }
    
    /**
     * A class counts as failed only when it reports a failed action and the whole response is
     * unsuccessful. A successful response therefore returns an empty list even if some classes
     * flag failures.
     */
    public List<ClassData> getClassesWithFailedAction() {
    	List<ClassData> ret = new ArrayList<ClassData>();
    	if (classes != null) {
	    	for (ClassData c : classes) {
	    		if (c.hasFailedAction() && !isSuccess()) {
	    			ret.add(c);
	    		}
	    	}
    	}
    	return ret;
    }

	/**
	 * Unlike the failed-action filter, this one does not consult isSuccess.
	 */
	public List<ClassData> getClassesWithNeedsPaymentError() {
		List<ClassData> ret = new ArrayList<ClassData>();
		if (classes != null) {
			for (ClassData c : classes) {
				if (c.hasNeedsPaymentError()) {
					ret.add(c);
				}
			}
		}
		return ret;
	}
    
    public String getMergedErrorMessages() {
    	// Uses the SHORT date style of the default locale.
    	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		StringBuilder errorMessageBuilder = new StringBuilder();
		
		List<ClassData> classesHavingErrors = getClassesWithFailedAction();
		// For each failed class, appends an optional date prefix, then the class-level messages,
		// then the first client's messages, each ended by a newline.
		for (ClassData c : classesHavingErrors) {   				
			if (c.getStartDateTime() != null) {
    			errorMessageBuilder.append(df.format(c.getStartDateTime())).append(": ");
    		}
			
    		if (c.getMessages() != null && c.getMessages().size() > 0) {
    			for (String msg : c.getMessages()) {
    				errorMessageBuilder.append(msg).append("\n");
    			}
    		}
			
    		if (c.getClients() != null && c.getClients().size() > 0) {
				for (String msg : c.getClients().get(0).getMessages()) {
					errorMessageBuilder.append(msg).append("\n");
				}
			}
		}
		
		// Collapses blank lines in a single non-overlapping pass. For example, "A\n\n" becomes
		// "A\n", but "A\n\n\n" becomes "A\n\n".
		return errorMessageBuilder.toString().replace("\n\n", "\n");
    }
    
    @Override
    public int getHumanizedMessageResource() {
    	String message = null;

    	List<ClassData> classesHavingErrors = getClassesWithFailedAction();
		// Only the first failed class is used for the humanized message.
		ClassData failedClass = (classesHavingErrors.size() > 0) ?
				classesHavingErrors.get(0) : null;

		// The first client's first message takes precedence over the class's own first message.
		if (failedClass != null 
				&& failedClass.getClients() != null
				&& !failedClass.getClients().isEmpty()
				&& failedClass.getClients().get(0).getMessages() != null
				&& !failedClass.getClients().get(0).getMessages().isEmpty()) {
			message = failedClass.getClients().get(0).getMessages().get(0);
		} else if (failedClass != null 
				&& failedClass.getMessages() != null 
				&& failedClass.getMessages().size() > 0) {
			message = failedClass.getMessages().get(0);
		}
		// If no message was found, conversion yields the empty_message resource.
		return convertMessageToStringResource(message);
    }

    @StringRes
	public static int convertMessageToStringResource(String message) {
		int resource = R.string.empty_message;
		if (message != null) {
			// DOTALL lets .* span newlines, and matches() requires the whole string to match.
			Pattern visitWindowErrorMessagePattern = Pattern.compile("(.*)Client is outside scheduling window\\.(.*)", Pattern.DOTALL);
			Pattern insufficientPaymentsMessagePattern = Pattern.compile("Client needs a service(.*)", Pattern.DOTALL);

			// Requires a newline after the fixed text. For example, "Client is already booked at
			// this time\nX" matches, but the sentence alone does not.
			Pattern clientAlreadyBookedPattern = Pattern.compile("Client is already booked at this time\n.*", Pattern.DOTALL);
			Matcher clientAlreadyBookedMatcher = clientAlreadyBookedPattern.matcher(message);
			Matcher insufficientPaymentsMessageMatcher = insufficientPaymentsMessagePattern.matcher(message);
			// Payment is tested first. A text matching both the payment and the window patterns,
			// such as "Client needs a service. Client is outside scheduling window.", maps to the
			// no-payment resource.
			boolean insufficientPaymentsMessageMatch = Pattern.matches("ClientID (.*) has no available payments for ClassID (.*)", message) ||
					insufficientPaymentsMessageMatcher.matches();
			Matcher visitWindowErrorMessageMatcher = visitWindowErrorMessagePattern.matcher(message);

			if (insufficientPaymentsMessageMatch) {
				resource = R.string.class_error_no_payment_options;
			} else if (visitWindowErrorMessageMatcher.matches()) {
				resource = R.string.class_error_outside_schedule_window;
			} else if (Pattern.matches("(.*) Class prereq ClassID: (.*) - Client does not meet the prereqs for this class.", message)) {
				resource = R.string.class_error_client_dont_meet_prereqs;
			} else if (Pattern.matches("(.*) in waitlist - Client is already in waitlist.", message)) {
				resource = R.string.class_error_client_already_in_waitlist;
			} else if (Pattern.matches("Scheduling Hours conflict, could not book class", message)) {
				resource = R.string.class_error_outside_schedule_window;
			} else if (clientAlreadyBookedMatcher.matches()) {
				resource = R.string.class_error_client_already_booked;
			}
		}
		return resource;
    }
    
	@Override
	public String toString() {
		return "AddClientToClassResponse [classes=" + classes + ", getStatus()=" + getStatus()
				+ ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
				+ ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()="
				+ getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount()
				+ ", isSuccess()=" + isSuccess()  + "]";
	}
}
