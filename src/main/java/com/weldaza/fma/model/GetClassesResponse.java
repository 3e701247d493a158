/*
 * Holds the classes returned by a classes request, gives a comparator that orders them by start
 * time, and turns known cancellation errors into string resources. The message that is checked
 * comes from the first client of the first class, or from the first class itself when it has no
 * clients. The base response message is used only when there are no classes.
 */
package com.weldaza.fma.model;

import com.weldaza.realfc.R;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class GetClassesResponse extends BaseMindBodyResponse {

	private List<ClassData> classes;
		
	public List<ClassData> getClasses() {
		return classes;
	}

	public void setClasses(List<ClassData> classes) {
		this.classes = classes;
	}
	
	/**
	 * Sorts by ascending start time. A class with no start time sorts after one that has a time,
	 * and two classes without times compare as equal.
	 */
	public static Comparator<ClassData> getClassDataComparatorByDate() {
		return new Comparator<ClassData>() {
			@Override
			public int compare(ClassData lhs, ClassData rhs) {
				if (lhs.getStartDateTime() == null && rhs.getStartDateTime() == null)
					return 0;
				if (lhs.getStartDateTime() == null && rhs.getStartDateTime() != null)
					return 1;
				if (lhs.getStartDateTime() != null && rhs.getStartDateTime() == null)
					return -1;
				return lhs.getStartDateTime().compareTo(rhs.getStartDateTime());
			}
		};
	}

    @Override
    public int getHumanizedMessageResource() {
        String message = getMessage();

        // Once any class exists, its message replaces the response-level message. A missing or
        // empty message list gives "", which matches neither pattern, so the base mapping decides.
        if (getClasses() != null && !getClasses().isEmpty()) {
            ClassData firstClass = getClasses().get(0);

            if (firstClass.getClients() != null && !firstClass.getClients().isEmpty()) {
                Client firstClient = firstClass.getClients().get(0);
                List<String> messages = firstClient.getMessages();

                if (messages != null && !messages.isEmpty()) {
                    message = messages.get(0);
                } else {
                    message = "";
                }
            } else {
                List<String> messages = firstClass.getMessages();
                if (messages != null && !messages.isEmpty()) {
                    message = messages.get(0);
                } else {
                    message = "";
                }
            }
        }

        // Pattern.matches needs the whole message to match, and each '.' is a regex wildcard. The
        // second pattern accepts any text before the cancellation phrase.
        if (Pattern.matches("User does not have permisions to cancel visits.", message)) {
            return R.string.class_cancel_not_allowed;
        } else if (Pattern.matches(".*Cancellation is outside allowed window.", message)) {
            return R.string.class_late_cancel_warning_msg;
        }

        return super.getHumanizedMessageResource();
	}
	
	
	@Override
	public String toString() {
		return "GetClassesResponse [classes=" + classes + ", getStatus()="
				+ getStatus() + ", getMessage()=" + getMessage()
				+ ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()="
				+ getResultCount() + ", getCurrentPageIndex()="
				+ getCurrentPageIndex() + ", getTotalPageCount()="
				+ getTotalPageCount() + "]";
	}
	
}
