/*
 * Builds a GET for free booking windows. The staff list is reduced to a comma-separated id string,
 * and the dates are sent as epoch milliseconds.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.Staff;

import java.util.Date;
import java.util.List;

/**
 * Loads the staff's free windows for the session type on the days from start to end (inclusive),
 * for the given staff only when the list is not empty.
 */
public class BookableItemsRequest extends PendingRequest<GetBookableItemsResponse> {

    public BookableItemsRequest(Integer sessionTypeId, List<Staff> staff, Date startDate, Date endDate,
                                Response.ErrorListener errorListener, Response.Listener<GetBookableItemsResponse> listener) {
        // Both dates must be non-null. An empty or null staff list yields "staffIds=" with no
        // value.
        super(Request.Method.GET, studioUrl("bookable-items?sessionTypeId=" + sessionTypeId + "&staffIds=" + staffIds(staff)
                        + "&start=" + startDate.getTime() + "&end=" + endDate.getTime()),
                null, GetBookableItemsResponse.class, listener, errorListener);
    }

    /**
     * Joins staff ids with commas and puts no comma before the first one. Staff with ids 4 and 9
     * give "4,9". A null or empty list gives "".
     */
    private static String staffIds(List<Staff> staff) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; staff != null && i < staff.size(); i++) {
            ids.append(i > 0 ? "," : "").append(staff.get(i).getId());
        }
        return ids.toString();
    }
}
