/*
 * Lets a fragment read, replace or clear the host activity's action-bar slot, either by view or by
 * layout resource.
 */
package com.weldaza.fma.views.interfaces;

import android.support.annotation.LayoutRes;
import android.view.View;

/**
 * An activity whose action bar has a slot for a fragment's own view (e.g. a share button).
 */
public interface ActionBarCustomViewHost {

    View getActionBarCustomView();

    void setActionBarCustomView(View view);

    /** Inflates the layout into the slot; 0 clears it. */
    void setActionBarCustomViewRes(@LayoutRes int layoutId);
}
