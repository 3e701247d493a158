/*
 * Reuses the shared class-list screen, setting the waitlists menu entry as the selected one on
 * creation.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;

import com.weldaza.realfc.R;

public class WaitlistsFragment extends MyClassesBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selectedMenu = R.id.menu_waitlists;
    }
}
