/*
 * Base fragment that holds a lazily made DialogHelper and three lifecycle hooks. onActivityCreated
 * calls clearFields() and then loadContent(), so a form is reset before content is loaded into it,
 * and onResume calls refresh() every time. onDetach drops the helper, so the next
 * getDialogHelper() builds one for the new activity.
 */
package com.weldaza.fma.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;

/**
 * Base of the app's fragments: a dialog helper bound to the host activity, the app's Application,
 * and three hooks, clearFields() then loadContent() once the view and activity exist and refresh()
 * on every resume.
 */
public class BaseFragment extends Fragment {

    private DialogHelper dialogHelper;

    /**
     * Created on first use for the activity attached at that moment, and reused until onDetach.
     */
    public DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(getActivity());
        }
        return dialogHelper;
    }

    /**
     * Valid only while attached, since getActivity() is null otherwise.
     */
    public Application getApp() {
        return (Application) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        clearFields();
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A retained fragment gets a new activity; its dialogs must belong to that one.
        dialogHelper = null;
    }

    /** Called once the view and the host activity exist, before loadContent(), to reset a form. */
    protected void clearFields() {
    }

    /** Called once the view and the host activity exist. */
    public void loadContent() {
    }

    /** Called on every resume. */
    public void refresh() {
    }

    public void hideKeyboard() {
        // The focused view's window token is preferred, and the fragment's root view serves when
        // nothing has focus; with neither there is nothing to hide.
        View view = getActivity() != null ? getActivity().getCurrentFocus() : null;
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
