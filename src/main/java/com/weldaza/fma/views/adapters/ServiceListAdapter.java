/*
 * Renders services as sectioned rows grouped by upper-cased type group, each showing a name, a
 * price, an optional struck-through original price, a tax amount and quantity buttons. The
 * constructor builds one currency formatter from the session's location settings, and bindItem
 * reuses it for every amount. The plus and minus buttons change the Service's quantity directly
 * and then call the optional QuantityChangeListener. Row selection is kept apart from the data in
 * a SparseBooleanArray keyed by adapter position, which toggleSelection and clearSelection change
 * and getSelectedServices reads back.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.fma.views.layouts.CheckableRelativeLayout;
import com.weldaza.realfc.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ServiceListAdapter extends SectionedAdapter<Service> {
    /**
     * Optional callback run after either quantity button changes a service; when null, the
     * quantity still changes but no one is told.
     */
    private QuantityChangeListener quantityChangeListener;

    public interface QuantityChangeListener {
        void onQuantityChanged(Service service);
    }

    private final NumberFormat priceFormat;
    /**
     * Selection state per adapter position, not per Service, so it refers to rows by their
     * position.
     */
    private final SparseBooleanArray selected = new SparseBooleanArray();

    /**
     * Controls whether the quantity buttons are shown; bindItem reads it for each row.
     */
    private boolean showControls;

    @Override
    protected RecyclerView.ViewHolder createItemHolder(final int viewType, final View itemView) {
        return createServiceHolder(viewType, itemView);
    }

    public ServiceListAdapter(Context ctx, SessionManager sessionManager, List<Service> data) {
        super(ctx, R.layout.collapsible_header_row, android.R.id.text1, data, new SectionNamer<Service>() {
            @Override
            public String getSectionName(Service item) {
                // A null type group becomes an empty section name, so those services still get a
                // section.
                return item.getTypeGroup() != null ?
                        item.getTypeGroup().toUpperCase() :
                        "";
            }
        });

        final LocationMBOSettings settings = sessionManager.getLocationSettings();
        // Locale and the region-currency choice are read once here, so settings changed later do
        // not affect this adapter.
        priceFormat = CurrencyFormats.getNumberFormat(settings.getStudioLocale(), settings.getUseRegionCurrency());
    }

    @Override
    public boolean isSelectable(int position) {
        // The global flag takes precedence over the base class, so no row is selectable while it
        // is set.
        if (AppFlags.selectionDisabled) return false;
        return super.isSelectable(position);
    }

    public void clearSelection() {
        this.selected.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // Positions that were never stored count as unselected, and the stored value is flipped.
        final boolean selected = this.selected.get(position, false);
        this.selected.put(position, !selected);
        notifyItemChanged(position);
    }

    @Override
    protected int getLayoutForType(int type) {
        return R.layout.services_row;
    }

    protected ServiceRowViewHolder createServiceHolder(int type, View rowView) {
        return new ServiceRowViewHolder(rowView);
    }

    @Override
    protected void bindItem(final int position, RecyclerView.ViewHolder rawHolder, int type) {
        final Service service = this.getItem(position);
        final ServiceRowViewHolder row = (ServiceRowViewHolder) rawHolder;

        row.nameView.setText(Html.fromHtml(service.getName()));

        row.quantityControls.setVisibility(this.showControls ? View.VISIBLE : View.GONE);

        // The online price is rounded to two places half-even, so 12.345 becomes 12.34 and 12.355
        // becomes 12.36.
        BigDecimal price = BigDecimal.valueOf(service.getOnlinePrice().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);

        if (service.getAppliedPromo() != null) {
            row.originalPriceView.setVisibility(View.VISIBLE);
            // The rounded full price is shown as the original price, and the promo price then
            // becomes the displayed price and the base for tax.
            row.originalPriceView.setText(priceFormat.format(price));

            // The promo price is not rescaled, so it keeps whatever scale valueOf gives its
            // double.
            price = BigDecimal.valueOf(service.getPriceWithPromo().doubleValue());

        } else {
            row.originalPriceView.setVisibility(View.GONE);
        }
        row.priceView.setText(priceFormat.format(price));

        // A missing tax rate counts as zero, which hides the tax line.
        BigDecimal taxRate = BigDecimal.ZERO;
        if (service.getTaxRate() != null) {
            taxRate = BigDecimal.valueOf(service.getTaxRate().doubleValue());
        }

        if (taxRate.compareTo(BigDecimal.ZERO) == 0) {
            row.taxesView.setVisibility(View.GONE);
        } else {
            row.taxesView.setVisibility(View.VISIBLE);
            // Tax is the displayed price times the rate, rounded half-even: 20.00 at 0.0825 gives
            // 1.650000, shown as 1.65.
            BigDecimal taxes = price.multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            row.taxesView.setText(priceFormat.format(taxes));
        }

        // Listeners are replaced on each bind, so a recycled row always acts on the service bound
        // to it last.
        row.increaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                service.setQuantity(service.getQuantity() + 1);
                row.rowBackground.setEnabled(true);
                if (quantityChangeListener != null) {
                    quantityChangeListener.onQuantityChanged(service);
                }
            }
        });

        row.decreaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The quantity never goes below zero; pressing minus at zero stores zero again.
                if (service.getQuantity() > 0) {
                    service.setQuantity(service.getQuantity() - 1);
                } else {
                    service.setQuantity(0);
                }
                if (quantityChangeListener != null) {
                    quantityChangeListener.onQuantityChanged(service);
                }
            }
        });

        // Rows with a positive quantity get the highlighted background and the color-state-list
        // label colors; all other rows get the normal color at 70% alpha.
        if (service.getQuantity() > 0) {

            row.rowBackground.setBackgroundResource(R.drawable.service_background);

            final ColorStateList labelColors = ContextCompat.getColorStateList(getContext(), R.color.service_label);

            row.nameView.setTextColor(labelColors);
            row.priceView.setTextColor(labelColors);
            row.originalPriceView.setTextColor(ContextCompat.getColor(getContext(), R.color.cancelAction));
            row.taxesView.setTextColor(labelColors);

            row.quantityView.setTextColor(labelColors);
            row.decreaseButton.setTextColor(labelColors);

        } else {

            int defaultColor = ContextCompat.getColor(getContext(), R.color.serviceLabelNormal);
            defaultColor = ColorUtils.withAlpha(defaultColor, 0.7f);

            row.nameView.setTextColor(defaultColor);
            row.priceView.setTextColor(defaultColor);
            row.originalPriceView.setTextColor(defaultColor);
            row.taxesView.setTextColor(defaultColor);

            row.quantityView.setTextColor(defaultColor);
            row.decreaseButton.setTextColor(defaultColor);
        }

        row.quantityView.setText(String.valueOf(service.getQuantity()));
        final boolean selected = this.selected.get(position, false);
        // Selection is applied last, so it does not depend on quantity.
        row.rowBackground.setSelected(selected);
    }

    @Override
    protected CharSequence getEmptyText() {
        return null;
    }

    private class ServiceRowViewHolder extends ItemViewHolder {
        CheckableRelativeLayout rowBackground;
        TextView nameView;

        TextView priceView;
        TextView originalPriceView;
        TextView taxesView;
        TextView quantityView;

        ViewGroup quantityControls;
        Button increaseButton;
        Button decreaseButton;

        public ServiceRowViewHolder(View rowView) {
            super(rowView);

            rowBackground = (CheckableRelativeLayout) rowView.findViewById(R.id.row_bg);

            nameView = (TextView) rowView.findViewById(R.id.name);

            priceView = (TextView) rowView.findViewById(R.id.price);
            originalPriceView = (TextView) rowView.findViewById(R.id.original_price);
            taxesView = (TextView) rowView.findViewById(R.id.taxes);

            quantityView = (TextView) rowView.findViewById(R.id.quantity);
            quantityControls = (ViewGroup) rowView.findViewById(R.id.quantity_control);

            increaseButton = (Button) rowView.findViewById(R.id.quantity_up);
            decreaseButton = (Button) rowView.findViewById(R.id.quantity_down);

            // Original prices are always drawn with strikethrough, set once when the holder is
            // created.
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing unless an item listener is set and the base class reports the
            // position as selectable.
            if (listener != null && isSelectable(getAdapterPosition())) {
                // When sectionOffset is 1, the previous selection is cleared first, so the tapped
                // row is the only one selected.
                if (sectionOffset == 1) clearSelection();

                final int position = getLayoutPosition();
                toggleSelection(position);
                listener.onItemClick(getItem(position));

            }
        }
    }

    /**
     * Walks every position up to getItemCount and collects the items whose stored flag is true.
     */
    public List<Service> getSelectedServices() {
        List<Service> selected = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (this.selected.get(i)) selected.add(getItem(i));
        }
        return selected;
    }
}
