/*
 * Lists session types in collapsible sections named after each upper-cased program name, with a
 * name line and an optional description per row. Section headers show a caret icon that points in
 * the reading direction of the default locale. Each bound row gets fixed padding, and its
 * description is hidden or held to a set number of lines according to maxLines.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.SessionType;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;
import java.util.Locale;

public class SessionTypeListAdapter extends SectionedAdapter<SessionType> {
    /**
     * Number of lines given to each description; 0 hides all descriptions.
     */
    private int maxLines;

    @Override
    protected RecyclerView.ViewHolder createItemHolder(final int viewType, final View itemView) {
        return createRowHolder(viewType, itemView);
    }

    public SessionTypeListAdapter(Context ctx, List<SessionType> data, int maxLines) {
        super(ctx, R.layout.collapsible_header_row, android.R.id.text1, data, new SectionNamer<SessionType>() {
            @Override
            public String getSectionName(SessionType item) {
                // A null program name gives an empty section name.
                return item.getProgramName() != null ?
                        item.getProgramName().toUpperCase() :
                        "";
            }
        });

        this.maxLines = maxLines;
        // Set after super returns but before any holder exists, so header holders read true when
        // they decide whether to show the icon.
        this.sectionsCollapsible = true;
    }

    @Override
    protected SectionHeaderViewHolder createSectionHolder(View headerView) {
        return new SessionHeaderViewHolder(headerView);
    }

    @Override
    protected int getLayoutForType(int type) {
        return R.layout.appointment_row;
    }
    protected SessionRowViewHolder createRowHolder(int type, View rowView) {
        return new SessionRowViewHolder(rowView);
    }

    @Override
    protected void bindItem(final int position, RecyclerView.ViewHolder rawHolder, int type) {
        final SessionType session = this.getItem(position);
        final SessionRowViewHolder row = (SessionRowViewHolder)rawHolder;
        // 10 dp is converted to pixels for the screen, so a density of 2.0 gives 20 px on each
        // side.
        final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
        row.rowView.setPadding(padding, padding, padding, padding);

        // name
        row.nameView.setText(Html.fromHtml(session.getName()));

        // description
        row.descriptionView.setText(Html.fromHtml(session.getDescription()));

        // The description is hidden when maxLines is 0 or when the HTML-rendered description is
        // empty.
        if (this.maxLines == 0 || TextUtils.isEmpty(row.descriptionView.getText()))
            row.descriptionView.setVisibility(View.GONE);
        else {
            row.descriptionView.setVisibility(View.VISIBLE);
            // setLines fixes the height at exactly maxLines lines, so rows with short descriptions
            // have the same height.
            row.descriptionView.setLines(this.maxLines);
        }
    }

    @Override
    protected CharSequence getEmptyText() {
        return null;
    }

    private class SessionHeaderViewHolder extends SectionHeaderViewHolder {

        IconTextView iconView;

        public SessionHeaderViewHolder(View headerView) {
            super(headerView);

            this.iconView = (IconTextView)headerView.findViewById(R.id.rightIcon);

            FontAwesomeIcons icon;
            // Right-to-left locales get a left-pointing caret and all others a right-pointing one.
            final boolean rtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
            if (rtl) {
                icon = FontAwesomeIcons.fa_caret_left;

            } else {
                icon = FontAwesomeIcons.fa_caret_right;
            }

            // Iconify renders a key in braces as the matching FontAwesome glyph.
            this.iconView.setText("{" + icon.key() + "}");
            this.iconView.setVisibility(sectionsCollapsible ? View.VISIBLE : View.GONE);
        }

        @Override
        protected View getIndicator() {
            // Hands the caret to the base header holder as its indicator view.
            return iconView;
        }

    }

    private class SessionRowViewHolder extends ItemViewHolder {

        View rowView;
        TextView nameView;
        TextView descriptionView;

        public SessionRowViewHolder(View rowView) {
            super(rowView);

            // Padding in bindItem goes on this inner row view, not on the holder's root view.
            this.rowView = rowView.findViewById(R.id.row);
            this.nameView = (TextView)rowView.findViewById(android.R.id.text1);
            this.descriptionView = (TextView)rowView.findViewById(R.id.appointment_description);
        }

    }
}
