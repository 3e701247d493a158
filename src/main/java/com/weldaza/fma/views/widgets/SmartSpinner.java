/*
 * Chains spinners into a cascade. Each spinner keeps a link to the next, and any selection refills
 * the next spinner, which in turn refills its own next. That selection may be made by the user,
 * made by setSelectionItems itself or handled directly for a hidden spinner. The caller's listener
 * is kept apart from the internal one, so the cascade runs before the caller is told.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner of {@link SelectionItem}s headed by a hint row. Choosing a row fills the next spinner
 * with that row's children (the hint row empties it). A single item is chosen at once; with
 * visibleOnlyWithMultipleItems the spinner then hides and hands its item on directly.
 */
public class SmartSpinner extends AppCompatSpinner {

    private String hint = "";
    private SmartSpinner next;
    private boolean visibleOnlyWithMultipleItems;
    /**
     * Holds the caller's listener; the listener actually registered is the internal one set in the
     * constructor.
     */
    private OnItemSelectedListener externalListener;

    public SmartSpinner(Context context) {
        this(context, null);
    }

    public SmartSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is called directly because setOnItemSelectedListener below is overridden to store
        // the caller's listener instead.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint row has no children, so choosing it empties the next spinner.
                fillNext((SelectionItem) parent.getItemAtPosition(position));
                if (externalListener != null) {
                    externalListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                fillNext(null);
                if (externalListener != null) {
                    externalListener.onNothingSelected(parent);
                }
            }
        });
        // Starts with only the hint row so the spinner has an adapter before any data arrives; the
        // hint is still "" at this point.
        setSelectionItems(new ArrayList<SelectionItem>());
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        externalListener = listener;
    }

    public void setHint(int hintRes) {
        // Takes effect at the next setSelectionItems call.
        hint = getContext().getString(hintRes);
    }

    public void setNextSmartSpinner(SmartSpinner next) {
        this.next = next;
    }

    public void setVisibleOnlyWithMultipleItems(boolean visibleOnlyWithMultipleItems) {
        this.visibleOnlyWithMultipleItems = visibleOnlyWithMultipleItems;
    }

    public void setSelectionItems(List<SelectionItem> items) {
        List<SelectionItem> rows = new ArrayList<>();
        rows.add(new SelectionItem(hint, null));
        rows.addAll(items);
        ArrayAdapter<SelectionItem> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        boolean hidden = visibleOnlyWithMultipleItems && items.size() < 2;
        setVisibility(hidden ? GONE : VISIBLE);
        // A single real item is chosen straight away; otherwise the hint row is shown. For
        // example, one country selects row 1, and the selection callback or the hidden branch
        // below fills the states spinner.
        setSelection(items.size() == 1 ? 1 : 0);
        // A hidden spinner is never laid out, so its selection callback would not come.
        if (hidden) {
            fillNext(items.size() == 1 ? items.get(0) : null);
        }
    }

    private void fillNext(SelectionItem item) {
        if (next != null) {
            next.setSelectionItems(item != null ? item.getChildren() : new ArrayList<SelectionItem>());
        }
    }
}
