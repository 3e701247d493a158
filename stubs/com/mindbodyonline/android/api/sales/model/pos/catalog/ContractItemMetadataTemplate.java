/*
 * Stand-in: the sales SDK's contract terms of a package: its text, how its start date is chosen
 * (startType), the start and prorate dates, and whether the terms were accepted.
 */
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import java.util.Date;

public class ContractItemMetadataTemplate extends ItemMetadataTemplate {
    private String description;
    private String contractText;
    private String startType;
    private Date startDate;
    private Date prorateDate;
    private boolean agreementTermsAccepted;

    public String getDescription() {
        return description;
    }

    public String getContractText() {
        return contractText;
    }

    public boolean isContractTextConfigured() {
        return contractText != null && !contractText.trim().isEmpty();
    }

    /** The contract text as an HTML page: escaped, with its line breaks kept. */
    public String getContractTextHtml() {
        String text = contractText == null ? "" : contractText;
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        return "<html><body>" + text + "</body></html>";
    }

    public String getStartType() {
        return startType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getProrateDate() {
        return prorateDate;
    }

    public void setProrateDate(Date prorateDate) {
        this.prorateDate = prorateDate;
    }

    public void setAgreementTermsAccepted(boolean agreementTermsAccepted) {
        this.agreementTermsAccepted = agreementTermsAccepted;
    }
}
