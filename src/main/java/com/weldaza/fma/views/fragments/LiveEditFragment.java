/*
 * Builds a browser fragment whose URL is the live-edit base URL plus class, class-type and
 * optional client query parameters, passed through the arguments under BrowserActivity.EXTRA_URL.
 */
package com.weldaza.fma.views.fragments;

import android.net.Uri;
import android.os.Bundle;

import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.views.BrowserActivity;

/**
 * The gym's live-edit page for one class, shown in the in-app browser; the page gets the class,
 * its class type and the client as query parameters.
 */
public class LiveEditFragment extends BrowserFragment {

    public static LiveEditFragment newInstance(GymLiveEdit liveEdit, long classId, Integer classTypeId, String clientId) {
        // For class 42, type 7 and client "abc", the result ends in
        // classId=42&classTypeId=7&clientId=abc, added after any query the base URL already has.
        Uri.Builder url = Uri.parse(liveEdit.getUrl()).buildUpon()
                .appendQueryParameter("classId", String.valueOf(classId))
                .appendQueryParameter("classTypeId", String.valueOf(classTypeId));
        // Without a client id the clientId parameter is left out entirely.
        if (clientId != null) {
            url.appendQueryParameter("clientId", clientId);
        }
        LiveEditFragment fragment = new LiveEditFragment();
        Bundle args = new Bundle();
        args.putString(BrowserActivity.EXTRA_URL, url.build().toString());
        fragment.setArguments(args);
        return fragment;
    }
}
