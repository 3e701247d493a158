/*
 * Holds a content fragment's in-memory state in a fragment that survives activity recreation.
 * onCreate marks it retained, so the same instance and its two fields outlive a configuration
 * change. The state lives only in these fields and not in the saved-instance bundle. The stored
 * class name lets a restoring fragment check that the state was saved by its own kind.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Map;

/**
 * Headless, retained fragment that keeps the state a content fragment hands over while its activity
 * is recreated (a presenter, a loaded list), with the class name of the fragment it belongs to.
 */
public class ClassBookingContract extends Fragment {

    private Map<String, Object> fragmentState;
    private String fragmentClassName;

    /** A fragment whose in-memory state can be kept across activity recreation. */
    public interface BookingCallback {
        Map<String, Object> saveState();

        void restoreState(Map<String, Object> state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Map<String, Object> getFragmentState() {
        return fragmentState;
    }

    public void setFragmentState(Map<String, Object> fragmentState) {
        this.fragmentState = fragmentState;
    }

    public String getFragmentClassName() {
        return fragmentClassName;
    }

    public void setFragmentClassName(String fragmentClassName) {
        this.fragmentClassName = fragmentClassName;
    }
}
