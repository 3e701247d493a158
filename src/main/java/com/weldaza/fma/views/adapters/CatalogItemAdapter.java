/*
 * Shows point-of-sale catalog entries, each holding either a single item or a package, as rows of
 * a sectioned list. The constructor builds one locale-aware currency format from the session's
 * location settings, and bindItem reuses it for every row. bindItem branches on whether the
 * container holds an item and otherwise reads its package. Both branches set every label's
 * visibility, so a recycled row keeps nothing from its previous binding. A click reaches the
 * listener only after passing isSelectable, which a global flag can switch off.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.android.util.api.model.ProgramType;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

/**
 * POS adapter for displaying catalog items and packages as a list
 */
public class CatalogItemAdapter extends SectionedAdapter<CatalogItemOrPackageContainer> {

    /**
     * Built once in the constructor from the studio locale and the region-currency setting; every
     * positive price in every row is formatted through it.
     */
    private final NumberFormat priceFormat;

    /**
     * Create a new adapter with a list of catalog items or packages
     */
    public CatalogItemAdapter(final Context context, SessionManager sessionManager, List<CatalogItemOrPackageContainer> catalogItems) {
        // The namer returns the same upper-cased string for every entry, whatever the entry holds.
        super(context, R.layout.pos_header_row, android.R.id.text1, catalogItems, new SectionNamer<CatalogItemOrPackageContainer>() {
            @Override
            public String getSectionName(CatalogItemOrPackageContainer purchasableItem) {
                return context.getString(R.string.pos_select_pass).toUpperCase();
            }

        });

        // Build the price format according to the locale
        LocationMBOSettings settings = sessionManager.getLocationSettings();
        priceFormat = CurrencyFormats.getNumberFormat(settings.getStudioLocale(), settings.getUseRegionCurrency());
    }

    @Override
    public boolean isSelectable(int position) {
        // The global flag overrides the base rule: while catalogSelectionDisabled is true, no row
        // is selectable, so the holder's onClick never calls the listener.
        return !AppFlags.catalogSelectionDisabled && super.isSelectable(position);
    }

    @Override
    protected int getLayoutForType(int viewType) {
        // Items and packages share one row layout; the view type is not consulted.
        return R.layout.catalog_item_row;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(int viewType, View itemView) {
        // Delegates to the protected createHolder, which returns the concrete holder type that
        // bindItem casts to.
        return createHolder(viewType, itemView);
    }

    protected CatalogItemViewHolder createHolder(int viewType, View convertView) {
        return new CatalogItemViewHolder(convertView);
    }

    @Override
    protected void bindItem(int position,
                            RecyclerView.ViewHolder holder,
                            int layoutResId) {
        CatalogItemViewHolder viewHolder = (CatalogItemViewHolder) holder;
        CatalogItemOrPackageContainer container = getItem(position);
        // A container holding an item takes this branch; any other container is read through
        // getPackage in the branch below.
        if (container.getItem() != null) {
            CatalogItem item = container.getItem();
            // Item names are parsed as HTML, so entities and markup in them render as formatted
            // text; package names below are set as plain text.
            viewHolder.nameView.setText(Html.fromHtml(item.getName()));
            // Banker's rounding to two places before the zero check and formatting, e.g. 9.995
            // becomes 10.00 and 9.985 becomes 9.98.
            BigDecimal price = item.getSalePrice().setScale(2, BigDecimal.ROUND_HALF_EVEN);
            // show the deal label only for deals
            if (item.isDeal()) {
                viewHolder.dealLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dealLabel.setVisibility(View.GONE);
            }

            // Items never show the autopay label, but it is still hidden explicitly because the
            // row may have been recycled from a contract package.
            viewHolder.autopayLabel.setVisibility(View.GONE);

            // Only a strictly positive price is formatted; zero or a negative value shows the free
            // string instead.
            if (price.compareTo(BigDecimal.ZERO) > 0) {
                viewHolder.priceView.setText(priceFormat.format(price));
            } else {
                viewHolder.priceView.setText(R.string.pos_free);
            }

            CatalogItem.SeriesType type = item.getSeriesType();
            ProgramType programType = item.getProgramTypeEnum();
            // Series counts appear only for class or enrollment programs: a Time series reads as
            // unlimited and a Count series as a pluralized session count.
            if (programType == ProgramType.CLASS || programType == ProgramType.ENROLLMENT) {
                switch (type) {
                    case Time:
                        viewHolder.seriesCountView.setVisibility(View.VISIBLE);
                        viewHolder.seriesCountView.setText(R.string.pos_unlimited_series);
                        break;
                    case Count:
                        viewHolder.seriesCountView.setVisibility(View.VISIBLE);
                        int count = item.getSessionCount();
                        // The count is passed twice, once to pick the plural form and once as the
                        // format argument, e.g. a count of 5 selects the plural form and fills in
                        // 5.
                        String name = getContext().getResources().getQuantityString(R.plurals.plural_pos_series_classes, count, count);
                        viewHolder.seriesCountView.setText(name);
                        break;
                    default:
                        viewHolder.seriesCountView.setVisibility(View.GONE);
                        break;
                }
            } else {
                viewHolder.seriesCountView.setVisibility(View.GONE);
            }

        } else {
            CatalogPackage catalogPackage = container.getPackage();
            viewHolder.nameView.setText(catalogPackage.getName());
            BigDecimal price;
            // Contract packages are priced by their autopay price, used as returned without
            // rescaling; other packages use the discount price rounded to two places, as items
            // are.
            if (catalogPackage.isContract()) {
                price = catalogPackage.getPricing().getAutopayPrice();
            } else {
                price = catalogPackage.getPricing().getDiscountPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN);
            }

            if (price.compareTo(BigDecimal.ZERO) > 0) {
                viewHolder.priceView.setText(priceFormat.format(price));
            } else {
                viewHolder.priceView.setText(R.string.pos_free);
            }

            // The package branch sets the autopay, deal and series visibilities on every bind, as
            // the item branch does, so recycled rows are reset.
            viewHolder.autopayLabel.setVisibility(catalogPackage.isContract() ? View.VISIBLE : View.GONE);
            viewHolder.dealLabel.setVisibility(CartItemUtil.isDeal(catalogPackage) ? View.VISIBLE : View.GONE);
            viewHolder.seriesCountView.setVisibility(View.GONE);

        }
    }

    @Override
    protected CharSequence getEmptyText() {
        return getContext().getString(R.string.pos_empty_category);
    }

    @Override
    protected void bindFooter(int pos, RecyclerView.ViewHolder holder) {
        super.bindFooter(pos, holder);
        // After the base binding, the footer's height is forced to the fabHeightWithMargin
        // dimension, and a layout is requested so the new height takes effect.
        holder.itemView.getLayoutParams().height = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.fabHeightWithMargin);
        holder.itemView.requestLayout();

    }

    /**
     * UI holder class for managing row UI objects
     */
    private class CatalogItemViewHolder extends ItemViewHolder{
        RelativeLayout rowBackground;
        TextView nameView;
        TextView seriesCountView;
        TextView dealLabel;
        TextView autopayLabel;
        TextView priceView;

        CatalogItemViewHolder(View convertView) {
            super(convertView);
            rowBackground = (RelativeLayout) convertView.findViewById(R.id.row_bg);
            nameView = (TextView) convertView.findViewById(R.id.name);
            seriesCountView = (TextView) convertView.findViewById(R.id.series_count);
            dealLabel = (TextView) convertView.findViewById(R.id.deal_label);
            autopayLabel = (TextView) convertView.findViewById(R.id.autopay_label);
            priceView = (TextView) convertView.findViewById(R.id.price);
        }

        @Override
        public void onClick(View v) {
            // Clicks reach the listener only when one is set and the row's adapter position is
            // selectable, which includes the global disable flag.
            if (listener != null && isSelectable(getAdapterPosition())) {
                final CatalogItemOrPackageContainer container = getItem(getLayoutPosition());
                listener.onItemClick(container);
            }
        }
    }
}
