/*
 * Shows a dialog whose content is a vertical list of tappable text rows, reusing the base dialog's
 * title, message and buttons. onCreateView builds the list container and hands it to the base
 * class as its custom view before the base layout is inflated; onViewCreated then lets the base
 * class attach it and fills it with one row per item. Tapping a row reports its index and text to
 * an OnItemClickListener. Items must be set before the view is created or come from saved state,
 * and the base class setters for a custom layout or custom view are overridden to do nothing.
 */
package com.weldaza.fma.views.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldaza.fma.views.widgets.custom.MBLinearLayoutCompat;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.views.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw base type, so inherited chained setters return BaseDialogFragment rather than
 * this class.
 */
public final class ListDialogFragment extends BaseDialogFragment {

    public interface OnItemClickListener {
        void onItemClick(ListDialogFragment dialog, int which, String text);
    }

    private MBLinearLayoutCompat listContainer;
    private OnItemClickListener itemClickListener;
    private List<String> items;

    private static final String KEY_ITEMS = "items";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the bundle accepts only that list type; a null list is
        // not saved.
        if (items != null) outState.putStringArrayList(KEY_ITEMS, new ArrayList<>(items));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new container is built for each view creation, and its rows are added in
        // onViewCreated.
        listContainer = new MBLinearLayoutCompat(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, ViewUtils.dpToPx(getContext(), 8), 0, 0);

        listContainer.setOrientation(LinearLayoutCompat.VERTICAL);
        listContainer.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        // Dividers are drawn above the first row, between rows and below the last row.
        listContainer.setShowDividers(LinearLayoutCompat.SHOW_DIVIDER_MIDDLE | LinearLayoutCompat.SHOW_DIVIDER_BEGINNING | LinearLayoutCompat.SHOW_DIVIDER_END);
        listContainer.setLayoutParams(lp);

        // Calls the base setter directly because this class overrides setCustomView to ignore
        // input; the base field must be set before the base onViewCreated runs setupCustomView,
        // which places the container into the content frame.
        super.setCustomView(listContainer);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The base class attaches listContainer to the dialog here, so rows can be added right
        // after.
        super.onViewCreated(view, savedInstanceState);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The child position equals the item index because rows are added in list order
                // and the dividers are drawn by the layout, not added as children.
                int which = listContainer.indexOfChild(view);
                if (itemClickListener != null)
                    itemClickListener.onItemClick(ListDialogFragment.this, which, items.get(which));
            }
        };

        // items must be set before the view is created. It is restored from instance state here.
        if (items == null && savedInstanceState != null)
            items = savedInstanceState.getStringArrayList(KEY_ITEMS);
        // Each item becomes one row sharing a single click listener.
        for (String text : items) {
            View item = createItemView(text);
            item.setOnClickListener(listener);
            listContainer.addView(item);
        }
    }

    @Override
    public BaseDialogFragment setCustomLayoutRes(@LayoutRes int customLayoutRes) {
        return applyLayoutRes(customLayoutRes);
    }

    @Override
    public BaseDialogFragment setCustomView(View customView) {
        return applyCustomView(customView);
    }

    public ListDialogFragment setItems(List<String> items) {
        this.items = items;
        return this;
    }

    /**
     * Overloads the base setPositiveListener by parameter type; this one receives row taps, not
     * clicks on the positive button.
     */
    public void setPositiveListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public ListDialogFragment applyLayoutRes(@LayoutRes int customLayoutRes) {
        // Ignored: the item list is the dialog's content
        return this;
    }

    public ListDialogFragment applyCustomView(View customView) {
        // Ignored: the item list is the dialog's content
        return this;
    }

    private View createItemView(String text) {
        int horizontalPadding = ViewUtils.dpToPx(getContext(), 16);
        int verticalPadding = ViewUtils.dpToPx(getContext(), 8);

        TextView item = new TextView(getContext());
        ViewGroup.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        item.setText(text);
        // The dimension is already in pixels, so the size is set in pixel units and not scaled
        // again.
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.header_font_size));
        item.setGravity(Gravity.CENTER);
        item.setLines(1);
        item.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryAction));
        item.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        item.setLayoutParams(layoutParams);

        Drawable highlight = ContextCompat.getDrawable(getContext(), R.drawable.white_light_gray_selector);
        // setBackground exists only from API 16; older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            item.setBackground(highlight);
        else
            //noinspection deprecation
            item.setBackgroundDrawable(highlight);

        return item;
    }

}
