/*
 * Holds the title, text and arrow flag of one reservation row.
 */
package com.weldaza.fma.model.views;

/**
 * One row of the reservation list of a booking screen; rows with an arrow can be tapped.
 */
public class ReservationCellInfo {

    private String title;
    private String text;
    /**
     * False by default, so rows have no arrow unless set.
     */
    private boolean showArrow;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
}
