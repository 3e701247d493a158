/*
 * Base adapter that groups items of type T into named sections and flattens them into one
 * RecyclerView list of header rows and item rows. Items enter through addItems, which asks the
 * SectionNamer for each item's section and stores it in sections. rebuildDisplay then copies
 * sections into displayedSections, emptying hidden sections and passing the others through
 * filterItems when a filter exists. getItemCount, getItem and getItemViewType all walk
 * displayedSections in insertion order, so any change to sections must be followed by
 * rebuildDisplay before the notify call. Without a namer every item lands in one NULL_HEADER
 * section and positions map straight to items with no header row; subclasses supply item layouts,
 * holders and binding.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldaza.realfc.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SectionedAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, LoadMoreListener {

    /**
     * sections holds every added item by section name, and displayedSections is what positions are
     * computed from; both are LinkedHashMaps, so sections keep the order in which they were first
     * added.
     */
    private Map<String, ArrayList<T>> sections, displayedSections;
    private Context context;
    private @LayoutRes int itemLayoutRes, loadingLayoutRes;
    private @IdRes int headerTextId, progressBarId;
    /**
     * Static, so one lock is shared by every adapter instance; it guards edits to sections and the
     * rebuild of displayedSections.
     */
    private static Object LOCK = new Object();
    private SectionNamer<T> sectionNamer;

    protected ItemClickListener<T> listener;

    /**
     * Names listed here are shown as headers with no items (see rebuildDisplay and toggleSection),
     * and only while sectionsCollapsible is true.
     */
    private List<String> expandedSections = new ArrayList<>();

    /**
     * getItemViewType returns one of these four; ITEM_TYPE is passed to getLayoutForType and
     * createItemHolder for every item row.
     */
    private static final int FOOTER_TYPE = -54;
    private static final int SECTION_TYPE = -55;
    private static final int EMPTY_FOOTER_TYPE = -56;
    private static final int ITEM_TYPE = -59;

    /**
     * addItem rejects this as a namer result, so a real section cannot switch the adapter into
     * single-list mode.
     */
    private static final String NULL_HEADER = "NULL_HEADER"; // hackishly used to show a single list whose header row is hidden
    /**
     * Added only to displayedSections, as an empty section, so rebuildDisplay, which clears that
     * map, drops it.
     */
    private static final String LOADING_MORE_HEADER = "LOADING_MORE_HEADER"; //hackishly used to fake a section when showing a progress bar at the end
    private int sectionPadding = 0;
    protected int sectionOffset = 0;
    protected boolean sectionsCollapsible = false;
    private boolean headersEnabled = true;

    private int loadMorePosition = 0;
    private boolean loadingMore = false;

    @LayoutRes
    protected int getEmptyFooterLayout() {
        return R.layout.view_empty_footer;
    }

    public SectionedAdapter(Context context, List<T> list, SectionNamer<T> sectionNamer) {
        this(context, android.R.layout.simple_list_item_1, android.R.id.text1, list, sectionNamer);
    }

    public SectionedAdapter(Context context, @LayoutRes int itemLayoutRes, int headerTextId, List<T> list, SectionNamer<T> sectionNamer) {
        this(context, itemLayoutRes, headerTextId, R.layout.listview_footer_loading, R.id.pull_to_refresh_progress, list, sectionNamer);
    }

    public SectionedAdapter(Context context, @LayoutRes int itemLayoutRes, int headerTextId, @LayoutRes int loadingLayoutRes, @IdRes int progressBarId, List<T> list, SectionNamer<T> sectionNamer) {
        this.itemLayoutRes = itemLayoutRes;
        this.headerTextId = headerTextId;
        this.loadingLayoutRes = loadingLayoutRes;
        this.progressBarId = progressBarId;
        this.context = context;
        this.displayedSections = new LinkedHashMap<>();
        this.sections = new LinkedHashMap<>();
        this.sectionNamer = sectionNamer;
        // 10 dp converted to pixels for the current display density.
        this.sectionPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // Items are grouped before the display is built; addItems already rebuilds for a non-null
        // list, and this extra rebuild also covers a null one.
        addItems(list, false);
        rebuildDisplay();
    }

    protected void rebuildDisplay() {
        synchronized (LOCK) {
            // getFilter returns null in this class, so this branch is taken; a subclass that
            // returns a filter gets each visible section passed through filterItems.
            if (getFilter() == null) {
                displayedSections.clear();
                if (sectionsCollapsible) {
                    for (String sectionName : sections.keySet()) {
                        // A section listed in expandedSections keeps its header but gets a fresh
                        // empty list, which hides its items; other sections share the stored list
                        // object.
                        ArrayList<T> s = isSectionExpanded(sectionName) ? new ArrayList<T>() : sections.get(sectionName);
                        displayedSections.put(sectionName, s);
                    }

                } else {
                    displayedSections.putAll(sections);
                }
            } else {
                displayedSections.clear();
                for (String sectionName : sections.keySet()) {
                    ArrayList<T> items = isSectionExpanded(sectionName) ? new ArrayList<T>() : filterItems(sections.get(sectionName));
                    displayedSections.put(sectionName, items);
                }
            }
        }
    }

    /**
     * Always false while sections are not collapsible, so names left in expandedSections have no
     * effect then.
     */
    protected boolean isSectionExpanded(String section) {
        return sectionsCollapsible && expandedSections.contains(section);

    }

    abstract protected int getLayoutForType(int type);

    abstract protected CharSequence getEmptyText();

    abstract protected void bindItem(int position, RecyclerView.ViewHolder holder, int type);

    abstract protected RecyclerView.ViewHolder createItemHolder(int type, View view);

    /**
     * The default keeps every item and returns the same list object.
     */
    protected ArrayList<T> filterItems(ArrayList<T> items) {
        return items;
    }

    /**
     * Keys are upper-cased and existing ones skipped, so this pre-creates empty sections that show
     * as headers before any items arrive; items reach them only if the namer returns the same
     * upper-case name.
     */
    public void addSections(String[] sections) {
        for (String section : sections) {
            String sectionKey = section.toUpperCase();
            if (!this.sections.containsKey(sectionKey)) {
                ArrayList<T> newSection = new ArrayList<>();
                this.sections.put(sectionKey, newSection);
            }
        }
        rebuildDisplay();

        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        // Sectioned mode, taken when no NULL_HEADER section exists: each section takes one header
        // row followed by its displayed items.
        if (!displayedSections.containsKey("NULL_HEADER")) {
            int sectionUpTo = 0;            // Keeps track of the current length of the adapter up to the current section
            int count = 0;                    // Keeps track of what section number we're on
            for (String key : displayedSections.keySet()) {                // Loop through all the keys (Strings) in the adapter
                // With section A holding 2 items and B holding 1, rows are 0 A header, 1 and 2 A
                // items, 3 B header, 4 B item. For position 4: in A, 4 is not 0, count becomes 1,
                // remainingDistance is 3, A's 2 items fall short and sectionUpTo becomes 2; in B,
                // 4 is not 3, count becomes 2, remainingDistance is 0 and B's item 0 is returned.
                if (position == count + sectionUpTo)                    // Check to see if the position is the position of a section
                {
                    // A header comes back as its String name cast to T; getItemViewType tells it
                    // apart with instanceof String.
                    return (T) key;
                } else {
                    count++;                            // For each section, add 1 to count to indicate how many sections execution has looped through
                    ArrayList<T> items = displayedSections.get(key);    // Get the current section to iterate through
                    int remainingDistance = position - (sectionUpTo + count);    // The remaining distance will tell us if we have passed the position
                    if (items.size() >= remainingDistance + 1)        // The position falls inside this section's items
                    {
                        return items.get(remainingDistance);        // Return the item because we've looped on a section that has reached the position
                    } else {
                        sectionUpTo += items.size();                // Add how many items were in the subList so we can keep accurate sectionUpTo
                    }
                }
            }
            // Reached only when position lies past every row.
            return null;
        } else {
            // Single-list mode: positions index items directly, and the loading marker is the one
            // extra row after the last item, matching getItemCount.
            if (displayedSections.containsKey(LOADING_MORE_HEADER) && position == displayedSections.get(NULL_HEADER).size()) {
                return (T) LOADING_MORE_HEADER;
            } else {
                return displayedSections.get(NULL_HEADER).get(position);
            }
        }
    }

    /**
     * Scans sections, not displayedSections, so hidden or filtered items still count; picks the
     * last non-empty section in insertion order and returns its last item, or null when every
     * section is empty.
     */
    public T getLastItem() {
        String lastSection = null;
        for (String section : sections.keySet()) {
            if (!sections.get(section).isEmpty()) {
                lastSection = section;
            }
        }
        if (lastSection != null) {
            List<T> items = sections.get(lastSection);
            if (!items.isEmpty()) {
                return items.get(items.size() - 1);

            }
        }
        return null;
    }

    protected Set<String> getSectionNames() {
        return sections.keySet();
    }

    /**
     * Subclasses can override this to block clicks on some rows; ItemViewHolder checks it before
     * calling the listener.
     */
    public boolean isSelectable(int position) {
        return true;
    }

    @Override
    public int getItemCount() {
        int total = 0;

        if (!displayedSections.isEmpty()) {
            if (displayedSections.containsKey(NULL_HEADER)) {        // Check to see if it's the hackish header if it is, then just get the size of the current list
                total = displayedSections.get(NULL_HEADER).size();
                if (displayedSections.containsKey(LOADING_MORE_HEADER)) {
                    total++;
                }
            } else {
                // Each section contributes one header row plus its displayed items, so a hidden
                // section counts as 1.
                for (String key : displayedSections.keySet()) {
                    total++; // For the header;
                    total = total + displayedSections.get(key).size();// Then add the size of the current list so you get the adapter size up to now
                }
            }
        }

        return loadingMore ? total + 1 : total;
    }

    @Override
    public int getItemViewType(int position) {
        // Handle footer item type
        if (position == getItemCount() - 1 && loadingMore) {
            return FOOTER_TYPE;
        }

        // Any other row is classified by what getItem returns for it.
        Object item = getItem(position);
        if (item instanceof String) {        // A String is a section name or the loading-more marker
            if (item.equals(LOADING_MORE_HEADER)) {
                // The loading marker is a section key in sectioned mode and the extra last row in
                // single-list mode; both reach this point as a String.
                return EMPTY_FOOTER_TYPE;
            } else {
                return SECTION_TYPE;
            }
        }
        return ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // FOOTER_TYPE inflates getEmptyFooterLayout and EMPTY_FOOTER_TYPE inflates the loading
        // layout; all other types go to the subclass.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == FOOTER_TYPE) {
            return createFooterViewHolder(inflater.inflate(getEmptyFooterLayout(), parent, false));
        } else if (viewType == SECTION_TYPE) {
            return createSectionHolder(inflater.inflate(getSectionLayout(), parent, false));
        } else if (viewType == EMPTY_FOOTER_TYPE) {
            return createLoadingViewHolder(inflater.inflate(getLoadingLayout(), parent, false));
        } else {
            return createItemHolder(viewType, inflater.inflate(getLayoutForType(viewType), parent, false));
        }
    }

    private RecyclerView.ViewHolder createLoadingViewHolder(View inflate) {
        return new LoadingViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from position, so bindItem receives ITEM_TYPE for every item row.
        int type = getItemViewType(position);
        if (type == FOOTER_TYPE) {
            bindFooter(position, holder);
        } else if (type == SECTION_TYPE) {
            bindSectionHeader(position, holder);
        } else if (type == EMPTY_FOOTER_TYPE) {
            bindEmptyFooter(position, holder);
        } else {
            bindItem(position, holder, type);
        }
    }

    protected void bindFooter(int position, RecyclerView.ViewHolder holder) {
    }

    private void bindEmptyFooter(int position, RecyclerView.ViewHolder holder) {
    }

    protected void bindSectionHeader(int position, RecyclerView.ViewHolder holder) {
        // For a header position getItem returns the section name.
        String section = (String) getItem(position);
        SectionHeaderViewHolder h = (SectionHeaderViewHolder) holder;
        // The single-list header, and every header while headers are disabled, is hidden rather than removed.
        if (NULL_HEADER.equals(section) || !headersEnabled) {
            h.itemView.setVisibility(View.GONE);
        } else {
            h.itemView.setVisibility(View.VISIBLE);
            h.rotateIndicator(isSectionExpanded(section));
            // The first row gets no top gap; every later header gets sectionPadding above it.
            h.itemView.setPadding(0, position == 0 ? 0 : sectionPadding, 0, 0);
            h.headerText.setText(section);
            // The displayed list is empty for a hidden section too; the isCollapsed argument keeps
            // the empty text from showing in that case.
            h.bindHeader(displayedSections.get(section).isEmpty(), isSectionExpanded(section));
        }
    }

    protected SectionHeaderViewHolder createSectionHolder(View inflate) {
        return new SectionHeaderViewHolder(inflate);
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(View inflate) {
        return new FooterViewHolder(inflate);
    }

    protected int getSectionLayout() {
        return itemLayoutRes;
    }

    protected int getSectionTextId() {
        return headerTextId;
    }

    public int getLoadingLayout() {
        return loadingLayoutRes;
    }

    public int getProgressBarId() {
        return progressBarId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Clears items and section names but leaves expandedSections as it is.
     */
    public void clearSections() {
        synchronized (LOCK) {
            this.sections.clear();
            rebuildDisplay();
        }
        notifyDataSetChanged();
    }

    public void addAll(Collection<T> newList) {
        addItems(newList, false);

    }

    public void addAll(Collection<T> newList, boolean skipDuplicate) {
        addItems(newList, skipDuplicate);
    }

    /**
     * A null collection is ignored entirely, with no rebuild or notify; otherwise the whole list
     * is redrawn once, after all items are added.
     */
    private void addItems(Collection<T> items, boolean skipDuplicate) {
        if (items != null) {
            for (T item : items) {
                addItem(item, skipDuplicate);
            }
            rebuildDisplay();
            notifyDataSetChanged();
        }
    }

    /**
     * Sections are created on first use, in the order in which their first item arrives.
     */
    private void addItem(T item, boolean skipDuplicate) {
        synchronized (LOCK) {
            String section = NULL_HEADER;
            if (sectionNamer != null) {
                section = sectionNamer.getSectionName(item);
                // A namer result of NULL_HEADER would switch getItem and getItemCount into
                // single-list mode, so it is rejected with a RuntimeException.
                if (NULL_HEADER.equals(section)) {
                    throw new RuntimeException("Section name cannot be '" + NULL_HEADER + "'");
                }
            }

            ArrayList<T> list = this.sections.get(section);
            if (list == null) {
                list = new ArrayList<T>();
                this.sections.put(section, list);
            }
            // With skipDuplicate set, an item equal by equals to one already in its section is
            // dropped; equal items in other sections are still added.
            if (!skipDuplicate || !list.contains(item)) {
                list.add(item);
            }
        }
    }

    /**
     * Puts every section name into expandedSections, which rebuildDisplay turns into headers with
     * no items while sectionsCollapsible is true.
     */
    public void collapseAll() {
        this.expandedSections.clear();
        this.expandedSections.addAll(getSectionNames());
        this.rebuildDisplay();
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next rebuildDisplay; no rebuild or notify happens here.
     */
    public void setSectionsCollapsible(boolean sectionsCollapsible) {
        this.sectionsCollapsible = sectionsCollapsible;
    }

    /**
     * Returning null keeps rebuildDisplay on its unfiltered branch.
     */
    @Override
    public Filter getFilter() {
        return null;
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setFocusable(true);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // getLayoutPosition is the row as currently drawn, and getItem maps it back through
            // displayedSections.
            if (listener != null && isSelectable(getLayoutPosition())) {
                listener.onItemClick((T) getItem(getLayoutPosition()));
            }
        }
    }

    protected class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;
        TextView countText;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(getSectionTextId());
            countText = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The section is identified by the header's text, which bindSectionHeader
                        // set from the section key.
                        String sectionName = headerText.getText().toString();
                        if (!listener.isSectionLocked(sectionName) && sectionsCollapsible) {
                            // The row count is read from the stored section before the toggle and
                            // rebuild.
                            int removeCount = sections.get(sectionName).size();
                            boolean isCollapsed = toggleSection(headerText.getText().toString());

                            rebuildDisplay();

                            // Item rows start right after this header: a header at position 3 with
                            // 4 items reports rows 4 to 7.
                            int hiddenIndex = getAdapterPosition() + 1;
                            if (isCollapsed) {
                                notifyItemRangeRemoved(hiddenIndex, removeCount);
                            } else {
                                notifyItemRangeInserted(hiddenIndex, removeCount);
                            }
                        }
                    }
                }
            });
        }

        @Nullable
        protected View getIndicator() {
            return null;
        }

        public void rotateIndicator(boolean isCollapsed) {
            View indicator = getIndicator();
            if (indicator != null) {
                // 0 degrees for a section in expandedSections and 90 otherwise; rotateUp and
                // rotateDown animate to the same angles.
                indicator.setRotation(isCollapsed ? 0 : 90);
            }
        }

        public void bindHeader(boolean emptyList, boolean isCollapsed) {
            if (countText != null) {
                // Shown only for a section with no displayed items, a non-null empty text and no
                // collapsing; the text is set even when the view stays gone.
                countText.setVisibility(emptyList && getEmptyText() != null && !isCollapsed ? View.VISIBLE : View.GONE);
                countText.setText(getEmptyText());
            }
        }

        /**
         * Returns true when the section is now in expandedSections, so its items are hidden, and
         * false when it was removed; the indicator animates to match.
         */
        private boolean toggleSection(String sectionName) {
            boolean isCollapsed;
            if (isSectionExpanded(sectionName)) {
                expandedSections.remove(sectionName);
                rotateUp(getIndicator());
                isCollapsed = false;
            } else {
                expandedSections.add(sectionName);
                rotateDown(getIndicator());
                isCollapsed = true;
            }
            return isCollapsed;
        }

        public void rotateUp(View indicator) {
            if (indicator != null)
                indicator.animate().setDuration(150).rotation(90);
        }

        public void rotateDown(View indicator) {
            if (indicator != null)
                indicator.animate().setDuration(150).rotation(0);
        }
    }


    private class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View inflate) {
            super(inflate);
        }
    }

    protected class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View inflate) {
            super(inflate);
            // Found by the id given to the constructor; the field is null if the loading layout
            // has no such view.
            progressBar = inflate.findViewById(getProgressBarId());
        }
    }

    public interface ItemClickListener<T> {

        public void onItemClick(T item);

        /**
         * Checked by the header click handler; returning true stops the section from toggling.
         */
        public boolean isSectionLocked(String section);
    }

    public interface SectionNamer<T> {
        String getSectionName(T t);
    }

    public void setItemClickListener(ItemClickListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Redraws everything so that bindSectionHeader can hide or show each header.
     */
    public void setHeadersEnabled(boolean headersEnabled) {
        this.headersEnabled = headersEnabled;
        notifyDataSetChanged();
    }

    public void setSectionOffset(int sectionOffset) {
        this.sectionOffset = sectionOffset;
    }

    @Override
    public void setLoadingMore(boolean loadingMore) {
        // Adds the loading marker only once, as a last, empty entry in displayedSections, so
        // getItemCount grows by one in either mode.
        if (loadingMore) {
            if (!displayedSections.containsKey(LOADING_MORE_HEADER)) {
                loadMorePosition = getItemCount() - 1;
                displayedSections.put(LOADING_MORE_HEADER, new ArrayList<T>());
                notifyItemInserted(loadMorePosition);
            }
        } else {
            // Removes the marker if it is present and resets loadMorePosition.
            if (displayedSections.containsKey(LOADING_MORE_HEADER)) {
                displayedSections.remove(LOADING_MORE_HEADER);
                notifyItemRemoved(loadMorePosition + 1);
                loadMorePosition = 0;
            }
        }
    }
}
