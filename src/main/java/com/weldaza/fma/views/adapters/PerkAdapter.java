/*
 * Lists perks in a sectioned RecyclerView, grouped under uppercase headings for redeeming and
 * earning perks, and tracks which rows are selected. A tap on a row, handled in PerkViewHolder,
 * clears the previous selection, toggles the tapped position and reports the perk to the base
 * adapter's listener. bindItem then marks the row's view as selected. getSelectedPerk returns the
 * perk at the lowest selected position.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.Perk;
import com.weldaza.realfc.R;

import java.util.ArrayList;
import java.util.List;

public class PerkAdapter extends SectionedAdapter<Perk> {
    /**
     * Selection flags keyed by adapter position; a position with no entry reads as unselected.
     */
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    @Override
    protected RecyclerView.ViewHolder createItemHolder(int viewType, View view) {
        return newViewHolder(viewType, view);
    }

    public PerkAdapter(final Context context, List<Perk> entries) {
        super(context, R.layout.collapsible_header_row, android.R.id.text1, entries,
                new SectionNamer<Perk>() {
                    @Override
                    public String getSectionName(Perk item) {
                        // Redeem is checked first, so a perk flagged both ways goes under
                        // redeeming; a perk that is neither gets an empty heading.
                        if (item.isRedeem()) {
                            return context.getString(R.string.pkv_redeeming_perks).toUpperCase();
                        } else if (item.isEarn()) {
                            return context.getString(R.string.pkv_earning_perks).toUpperCase();
                        }
                        return "";
                    }
                });

        // single selection: a click clears any previous selection
        this.sectionOffset = 1;
    }

    public void clearSelection () {
        this.selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Flips one position and refreshes only that row; because the click handler clears the
     * selection first when sectionOffset is 1, at most one row ends up selected.
     */
    public void toggleSelection (int position) {
        boolean value = this.selectedPositions.get(position, false);
        this.selectedPositions.put(position, !value);
        notifyItemChanged(position);
    }

    /**
     * Scans positions upward from 0 and stops at the first selected one; returns null when nothing
     * is selected.
     */
    public Perk getSelectedPerk () {
        List<Perk> selectedPerksList = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (this.selectedPositions.get(i)) {
                selectedPerksList.add(getItem(i));
                break;
            }
        }

        return selectedPerksList.size() > 0 ? selectedPerksList.get(0) : null;
    }

    @Override
    protected int getLayoutForType(int type) {
        return R.layout.perk_row;
    }

    protected PerkViewHolder newViewHolder(int type, View view) {
        return new PerkViewHolder(view);
    }

    @Override
    protected void bindItem(int section, final RecyclerView.ViewHolder viewHolder, int position) {
        Perk item = getItem(section);
        PerkViewHolder holder = (PerkViewHolder) viewHolder;

        holder.titleView.setText(Html.fromHtml(item.getTitle()));
        // Earning perks show "+points", redeeming perks "-points", and any other perk the bare
        // number; for example, an earning perk worth 50 gives "+50".
        String pointsText = item.isEarn() ? "+" + item.getPoints()
                : item.isRedeem() ? "-" + item.getPoints()
                : item.getPoints() + "";
        holder.pointsView.setText(getContext().getString(R.string.pkv_perks_pts, pointsText));
        ((PerkViewHolder) viewHolder).itemView.setSelected(this.selectedPositions.get(section));
    }

    @Override
    protected CharSequence getEmptyText() {
        return null;
    }

    private class PerkViewHolder extends ItemViewHolder {

        TextView titleView;
        TextView pointsView;

        public PerkViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.perk_name);
            pointsView = (TextView) itemView.findViewById(R.id.perk_points);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Taps are ignored when no listener is set or the position is not selectable.
            if (listener != null && isSelectable(position)) {
                if (sectionOffset == 1) {
                    clearSelection();
                }

                toggleSelection(position);
                listener.onItemClick(getItem(position));
            }
        }
    }
}
