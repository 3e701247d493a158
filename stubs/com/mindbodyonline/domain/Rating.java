/*
 * Stand-in: a user's rating and review of a visit (outside SDK, not available), keyed by the
 * studio visit id.
 */
package com.mindbodyonline.domain;

import java.util.Date;

public class Rating {
    private long visitId;
    private int rating;
    private String reviewText;
    private String visitName;
    private String staffName;
    private String userFirstNameLastInitial;
    private String userImageUrl;
    private Date createdDate;

    public Rating(long visitId) {
        this.visitId = visitId;
    }

    public long getVisitId() {
        return visitId;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getReviewText() {
        return reviewText;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    public String getVisitName() {
        return visitName;
    }

    public String getStaffName() {
        return staffName;
    }

    public String getUserFirstNameLastInitial() {
        return userFirstNameLastInitial;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
