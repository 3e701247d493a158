/*
 * Lists purchased sale items in sections, each headed by the uppercase month and year of the sale
 * date. Item rows show the description, price, tax, total, quantity, day and location, with money
 * formatted by a NumberFormat built from the session's location settings. Tax and quantity rows
 * are hidden when they add nothing. Each new holder tints its date box: it takes the enabled-state
 * layers of its own drawable, recolors them, and then restores the drawable's state.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.realfc.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PurchaseListAdapter extends SectionedAdapter<SaleItem> {

    /**
     * "EEE" gives the abbreviated weekday name and "dd" the zero-padded day of month, both in the
     * default locale.
     */
    private final DateFormat dayNameFormat = new SimpleDateFormat("EEE");
    private final DateFormat dayNumberFormat = new SimpleDateFormat("dd");
    /**
     * Fixed once in the constructor from the studio locale and the region-currency setting, then
     * used for every amount.
     */
    private final NumberFormat currencyFormat;

    @Override
    protected RecyclerView.ViewHolder createItemHolder(int type, View v) {
        return newViewHolder(type, v);
    }

    public PurchaseListAdapter(Context context, SessionManager session, List<SaleItem> list) {
        super(context, R.layout.collapsible_header_row, android.R.id.text1, list, new SectionedAdapter.SectionNamer<SaleItem>() {
            private DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

            @Override
            public String getSectionName(SaleItem item) {
                // Items with no sale or no sale date get an empty section name. Otherwise a sale
                // in May of some year yields "MAY" plus the four-digit year.
                return item.getSale() != null && item.getSale().getSaleDate() != null ? monthFormat.format(item.getSale().getSaleDate()).toUpperCase() : "";

            }
        });

        // The settings object is dereferenced directly, so the session must already hold location
        // settings when the adapter is built.
        LocationMBOSettings settings = session.getLocationSettings();
        this.currencyFormat = CurrencyFormats.getNumberFormat(settings.getStudioLocale(), settings.getUseRegionCurrency());
    }

    @Override
    protected int getLayoutForType(int type) {
        // Every item type uses the same row layout.
        return R.layout.profile_mypurchases_row;
    }

    protected PurchaseViewHolder newViewHolder(int type, View v) {
        PurchaseViewHolder h = new PurchaseViewHolder(v);
        return h;
    }

    @Override
    protected void bindItem(int cursorPosition, RecyclerView.ViewHolder holder, int viewType) {
        SaleItem saleItem = getItem(cursorPosition);
        PurchaseViewHolder h = (PurchaseViewHolder) holder;

        h.nameView.setText(saleItem.getDescription());
        h.totalView.setText(currencyFormat.format(saleItem.getAmountPaid()));
        h.priceView.setText(currencyFormat.format(saleItem.getPrice()));

        h.taxView.setText(currencyFormat.format(saleItem.getTax()));
        // The tax row shows only when tax is strictly positive, so zero or negative tax hides it.
        h.taxRow.setVisibility(saleItem.getTax().floatValue() > 0 ? View.VISIBLE : View.GONE);

        h.quantityView.setText(String.valueOf(saleItem.getQuantity()));
        // A quantity of 1 or less hides the quantity row, so only multi-unit purchases show a
        // count.
        h.quantityRow.setVisibility(saleItem.getQuantity() > 1 ? View.VISIBLE : View.GONE);

        // Both date fields come from the sale's date-time. For example, a Tuesday the 5th shows
        // "Tue" and "05".
        Date date = saleItem.getSale().getSaleDateTime();
        h.dayNameView.setText(dayNameFormat.format(date));
        h.dateView.setText(dayNumberFormat.format(date));
        // Falls back to an empty string when the sale or its location is missing, which also
        // clears text left by a recycled row.
        String location = saleItem.getSale() != null && saleItem.getSale().getLocation() != null ? saleItem.getSale().getLocation().getName() : "";
        h.locationView.setText(location);
    }

    private class PurchaseViewHolder extends ItemViewHolder {
        TextView nameView;
        TextView dayNameView;
        TextView totalView;
        TextView dateView;
        TextView taxView;
        TextView priceView;
        TextView quantityView;
        TextView locationView;
        TableRow taxRow;
        TableRow quantityRow;

        public PurchaseViewHolder(View vw) {
            super(vw);
            totalView = (TextView) vw.findViewById(R.id.item_price_total);
            dayNameView = (TextView) vw.findViewById(R.id.item_day_name);
            nameView = (TextView) vw.findViewById(R.id.item_name);
            dateView = (TextView) vw.findViewById(R.id.item_date);
            taxView = (TextView) vw.findViewById(R.id.item_tax);
            taxRow = (TableRow) vw.findViewById(R.id.item_row_tax);
            priceView = (TextView) vw.findViewById(R.id.item_price);
            quantityView = (TextView) vw.findViewById(R.id.item_qty);
            quantityRow = (TableRow) vw.findViewById(R.id.item_row_qty);
            locationView = (TextView) vw.findViewById(R.id.item_location);


            Context context = getContext();
            Resources resources = context.getResources();
            View v = vw.findViewById(R.id.row_date_layout);
            // The cast requires row_left_bg to be a state-list drawable.
            StateListDrawable drawableItem = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.row_left_bg);
            v.setBackgroundDrawable(drawableItem);

            // Tint the layers of the enabled state, then restore the original state
            int[] states = drawableItem.getState();
            // The state-list is switched to the enabled state so getCurrent returns the enabled
            // layer-list. mutate then gives this holder its own copy, so recoloring does not
            // change other drawables loaded from the same resource.
            drawableItem.setState(new int[]{android.R.attr.state_enabled});
            LayerDrawable layer = (LayerDrawable) drawableItem.getCurrent().mutate();

            // The layer-list must contain GradientDrawable layers with the ids border and
            // background. Each is mutated before it is recolored.
            GradientDrawable borderGradient = (GradientDrawable) layer.findDrawableByLayerId(R.id.border).mutate();
            GradientDrawable backgroundGradient = (GradientDrawable) layer.findDrawableByLayerId(R.id.background).mutate();

            int baseColor = ContextCompat.getColor(context, android.R.color.black);
            // The border factor is 1 - colorScale*0.8 and the background factor is 1 - colorScale.
            // With a colorScale of 0.5, that gives 0.6 for the border and 0.5 for the background.
            int borderColor = ColorUtils.shade(baseColor, 1 - AppFlags.colorScale * 0.8f);
            int backgroundColor = ColorUtils.shade(baseColor, 1 - AppFlags.colorScale);
            // Draws a dashed stroke. The width dimension is truncated to whole pixels, while dash
            // width and gap keep their float values.
            borderGradient.setStroke((int) resources.getDimension(R.dimen.schedule_time_border_width), borderColor,
                    resources.getDimension(R.dimen.schedule_time_border_dash_width),
                    resources.getDimension(R.dimen.schedule_time_border_dash_gap)
            );
            backgroundGradient.setColor(backgroundColor);

            // Restores the state saved before tinting, so the view goes on showing its real state
            // rather than the forced enabled one.
            drawableItem.setState(states);

        }
    }

    @Override
    protected CharSequence getEmptyText() {
        return null;
    }
}
