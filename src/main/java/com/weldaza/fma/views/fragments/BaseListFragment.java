/*
 * List-screen counterpart of BaseFragment without its lifecycle hooks: the DialogHelper is made on
 * first use for the current activity and dropped in onDetach, so a re-attached fragment gets one
 * for its new activity.
 */
package com.weldaza.fma.views.fragments;

import android.support.v4.app.ListFragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;

/**
 * List screen base (the support ListFragment) with the same dialog helper and Application access as
 * BaseFragment.
 */
public class BaseListFragment extends ListFragment {

    private DialogHelper dialogHelper;

    public DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(getActivity());
        }
        return dialogHelper;
    }

    public Application getApp() {
        return (Application) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dialogHelper = null;
    }
}
