/*
 * Shows a list of named items in an alert dialog. The user either checks several rows or picks one
 * radio-style row, and the checked items go to a SelectionListener when OK is pressed with at
 * least one checked. newInstance stores the title, items, preselected items and choice mode in the
 * arguments. onCreateDialog reads them back, builds an adapter whose rows are
 * CheckableRelativeLayout views tagged with their position, and restores the preselection on the
 * ListView. In multiple mode an "all" checkbox and its label check or clear every row, and row
 * clicks keep that checkbox in step. The listener lives only in a field, not in the arguments.
 */
package com.weldaza.fma.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.layouts.CheckableRelativeLayout;
import com.weldaza.realfc.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Instrumented
public class MultipleChoiceDialog<T extends MultipleChoiceDialog.Named> extends DialogFragment implements TraceFieldInterface {

    /**
     * Used only in multiple mode; single mode hides it.
     */
    private CheckBox allCheckBox;
    private ArrayAdapter<T> adapter;
    private ListView listView;

    private SelectionListener<T> listener;

    /**
     * All items shown in the list; after a successful OK this is replaced by the checked items.
     */
    private ArrayList<T> items;
    private ArrayList<T> selectedItems;
    private int choiceMode;

    /**
     * Applied to the builder in onCreateDialog, so it must be set before the dialog is created.
     */
    private boolean cancelableFlag = false;


    /**
     * Instantiate a new MultipleChoiceDialog
     */
    public static MultipleChoiceDialog newInstance(String title, List<?> items,
                                                   List<?> selectedItems, int choiceMode,
                                                   SelectionListener listener) {

        // The lists are cast to Serializable, so callers must pass a serializable list type such
        // as ArrayList, or the cast throws ClassCastException.
        MultipleChoiceDialog dialog = new MultipleChoiceDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("key_title", title);
        args.putSerializable("key_items", (Serializable) items);
        args.putSerializable("key_selected_items", (Serializable) selectedItems);
        args.putInt("key_choice_mode", choiceMode);
        dialog.setArguments(args);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FMAAlertDialogTheme);
        AlertDialog.Builder builder = DialogHelper.createAlertBuilder(getActivity());

        Bundle bundle = getArguments();

        if(bundle != null) {

            //Get provided list
            List<T> itemList = (List<T>) bundle.getSerializable("key_items");
            // Items are copied into a new list that the adapter then owns, instead of sharing the
            // list stored in the arguments.
            items = new ArrayList<>();
            if (itemList != null) {
                items.addAll(itemList);
            }

            //Get list of selected items
            List<T> selItemList = (List<T>) bundle.getSerializable("key_selected_items");
            if(selItemList != null) {
                selectedItems = new ArrayList<>(selItemList);
            }

            choiceMode = bundle.getInt("key_choice_mode");

            if(items == null) {
                throw new IllegalArgumentException("A list must be provided");
            }

            // A missing or empty preselection means every item starts selected.
            if(selItemList == null || selItemList.size() == 0) {
                selectedItems = new ArrayList<>(items); //Select all if no selectedItems are found
                Collections.copy(selectedItems, items);
            }
        }

        builder.setTitle(bundle.getString("key_title"));
        builder.setCancelable(cancelableFlag);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With at least one row checked, items becomes the checked subset, the listener
                // gets it, and the dialog is dismissed.
                if (getCheckedItems().size() > 0) {
                    items = getCheckedItems();

                    if (listener != null) {
                        listener.onSelectionChanged(items);
                    }
                    dismiss();
                } else {
                    // An empty list just closes; otherwise a centered toast asks for a selection,
                    // worded for multiple or single mode.
                    if (items == null || items.isEmpty()) {
                        dismiss();
                    } else {
                        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.please_select_item,
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.please_select_item_single,
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Inflating with the builder's context gives the list the alert dialog's theme.
        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_multiple_choice_list,
                (ViewGroup) getView(), false);

        allCheckBox = (CheckBox) view.findViewById(R.id.allStaffCheckbox);
        listView = (ListView) view.findViewById(R.id.staffListView);

        TextView allStaffLabel = (TextView) view.findViewById(R.id.allStaffLabel);
        View topDivider = view.findViewById(R.id.topDiv);

        adapter = new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_multiple_choice, items) {
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

                // Recycled rows are reused; only a new row inflates the custom checkable layout.
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.view_select_multiple_list_item, parent, false);
                }

                TextView nameLabel = (TextView) view.findViewById(R.id.staffNameLabel);

                // Item names are parsed as HTML, so markup in getName is rendered, not shown as
                // text.
                nameLabel.setText(Html.fromHtml(getItem(position).getName()));

                // This will handle click for Custom Checkable Layout
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (((CheckableRelativeLayout) view).isChecked()) {
                            listView.setItemChecked((Integer) view.getTag(), false);
                            allCheckBox.setChecked(false);
                        } else {
                            listView.setItemChecked((Integer) view.getTag(), true);

                            if (listView.getCheckedItemCount() == adapter.getCount()) {
                                allCheckBox.setChecked(true);
                            }
                        }
                    }
                });

                //set tag
                view.setTag(position);

                // Single mode swaps in a radio look and a listener that only checks the row;
                // ListView in single-choice mode unchecks the previous row itself.
                if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
                    ((CheckableRelativeLayout) view).setRadio();

                    final int selectedPosition = listView.getSelectedItemPosition();

                    // This will handle click for Custom Checkable Layout
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View ignored) {
                            if ((Integer) ignored.getTag() != selectedPosition) {
                                listView.setItemChecked((Integer) ignored.getTag(), true);
                            }
                        }
                    });
                }

                return view;
            }
        };

        listView.setAdapter(adapter);
        listView.setChoiceMode(choiceMode);


        // Only the first preselected item counts in single mode. Rows match by equals, so items
        // must compare equal after serialization.
        if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
            allCheckBox.setVisibility(View.GONE);
            allStaffLabel.setVisibility(View.GONE);
            topDivider.setVisibility(View.GONE);

            //Restore selected items
            for (int i = 0; i < adapter.getCount(); i++) {
                if (items.get(i).equals(selectedItems.get(0))) {
                    listView.setItemChecked(i, true);
                }
            }

        } else {
            //Restore selected items
            for (int i = 0; i < adapter.getCount(); i++) {
                for (int k = 0; k < selectedItems.size(); k++) {
                    if (items.get(i).equals(selectedItems.get(k))) {
                        listView.setItemChecked(i, true);
                    }
                }
            }

            //If all items are selected, check the checkbox.
            if (selectedItems.size() == items.size()) allCheckBox.setChecked(true);
        }

        // By the time this runs the click has already toggled the checkbox, so isChecked is the
        // new state to copy onto every row.
        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                } else {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, false);
                    }
                }
            }
        });

        // A click on the label does not reach the checkbox, so it toggles the box by hand before
        // applying that state to every row.
        allStaffLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCheckBox.toggle();
                if (allCheckBox.isChecked()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                } else {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, false);
                    }
                }
            }
        });

        builder.setView(view);

        return builder.create();
    }

    /**
     * Returns the checked items
     * @return the checked items
     */
    private ArrayList<T> getCheckedItems() {
        ArrayList<T> checkedItems = new ArrayList<>();

        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checkedPositions.get(i, false)) {
                checkedItems.add(adapter.getItem(i));
            }
        }

        return checkedItems;
    }

    /**
     * When set to true, the dialog is cancelable by pressing outside of the dialog
     * @param cancelable whether to set the dialog cancelable or not
     */
    public void setCancelableFlag(boolean cancelable) {
        this.cancelableFlag = cancelable;
    }

    /**
     * The returned name is parsed as HTML for the row label.
     */
    public interface Named {
        String getName();
    }

    /**
     * Receives the checked items in list order.
     */
    public interface SelectionListener<T> {
        void onSelectionChanged(List<T> selectedItems);
    }

    /**
     * Required by TraceFieldInterface; no trace is kept.
     */
    @Override
    public void _nr_setTrace(Trace trace) {
        // Nothing to record
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        // Reports the stop to the same monitor after the fragment has stopped.
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
