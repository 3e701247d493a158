/*
 * Response model for adding or updating a client. It merges the client's validation messages into
 * one error string and maps a "... is required." message to a profile-specific resource.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.util.StringUtils;
import com.weldaza.realfc.R;

import java.util.regex.Pattern;

/**
 * POJO class for AddOrUpdateClient response data.
 * 
 */
public class AddOrUpdateClientResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }
    
	@Override
	public String toString() {
		return "AddOrUpdateClientResponse [client=" + client + ", getStatus()=" + getStatus()
				+ ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
				+ ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()="
				+ getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + "]";
	}
	
	/**
	 * Client messages take precedence, each ended by a newline. The base message is used only when
	 * there are none, and an empty string is returned if neither has text.
	 */
	public String getMergedErrors() {
		StringBuilder errors = new StringBuilder();
		
		if (client != null && client.getMessages() != null && client.getMessages().size() > 0) {
			// append client errors to error message
			for (String message : client.getMessages()) {
				errors.append(message).append("\n");
			}
		} else if (StringUtils.hasText(getMessage())) {
			errors.append(getMessage());
		}
		return errors.toString();
	}

	@Override
	public int getHumanizedMessageResource() {
		int resourceId;

		// Only the first client message is tested. For example, "Email is required." matches, with
		// "Email" captured and the final dot matching any character.
		if (client != null && client.getMessages() != null && client.getMessages().size() > 0
				&& Pattern.matches("(.*) is required.", getClient().getMessages().get(0))) {
			resourceId = R.string.profile_updatemyinfo_error_humanized_error;
		} else {
			// Any other case, including an absent client, defers to the base class mapping.
			resourceId = super.getHumanizedMessageResource();
		}

		return resourceId;
	}
}
