package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldaza.realfc.R;
import com.mindbodyonline.domain.ServiceCategory;

import java.util.List;

/**
 * Adapter class for populating a list with
 * instances representing local studio service categories.  Uses a sectioned adapter to add a header,
 * and a custom layout for the rows
 */
public class ServiceCategoryAdapter extends SectionedAdapter<ServiceCategory> {

    /**
     * Create a new adapter with a list of service categories
     *
     * @param context to use to build view objects
     * @param categories the service categories to show
     */
    public ServiceCategoryAdapter(final Context context, List<ServiceCategory> categories) {
        // Every category gets the same section name, so the list has a single header above all
        // rows. The name is uppercased using the default locale.
        super(context, R.layout.pos_header_row, android.R.id.text1, categories, new SectionNamer<ServiceCategory>() {
            @Override
            public String getSectionName(ServiceCategory category) {
                return context.getString(R.string.pos_categories).toUpperCase();
            }
        });
    }

    @Override
    protected int getLayoutForType(int viewType) {
        // One row layout is used whatever the view type.
        return R.layout.pos_category_row;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(int viewType, View itemView) {
        return new ServiceCategoryViewHolder(itemView);
    }

    @Override
    protected void bindItem(int position, RecyclerView.ViewHolder holder, int layoutResId) {
        ServiceCategoryViewHolder viewHolder = (ServiceCategoryViewHolder) holder;
        // Rows show only the category name.
        ServiceCategory category = getItem(position);

        // set the text on the category name text view
        viewHolder.nameView.setText(category.getName());
    }

    @Override
    protected CharSequence getEmptyText() {
        return null;
    }

    /**
     * UI holder class for managing row UI objects
     */
    private class ServiceCategoryViewHolder extends ItemViewHolder {
        private TextView nameView;

        ServiceCategoryViewHolder(View convertView) {
            super(convertView);
            nameView = (TextView) convertView.findViewById(R.id.name);
        }
    }
}
