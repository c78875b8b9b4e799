package info.cyvatix.cyvatix.Insights.Feel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.BusinessRelation;
import app.model.FamilyRelation;
import app.model.Gender;
import app.model.IntimateRelation;
import app.model.MiscRelation;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconToggle;
import info.cyvatix.cyvatix.utils.ui_elements.IconStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.insights.FlaggedSetting;

/**
 *
 * A {@link RecyclerView.Adapter} which is constructed from and uses
 * {@link FlaggedSetting}'s to provide the configuration of its items. It gives its container access
 * to selection/deselection of all items. It also implements a 'reset filter' functionality, based on
 * a backup of the original content.
 *
 * <p>In order to facilitate filtering, the members {@link #filteredItems} and {@link #allItems}
 * have been created. In the former, only those of the items passing the filter are written. The
 * separate copy {@link #allItems} is meant to restore the entire information pool upon calling
 * {@link #resetFilter()}. {@link #items} is the list which will actually be rendered.</p>
 *
 * <ul>
 *     <li>If the filter is reset, {@link #items} will be filled from {@link #allItems}</li>
 *     <li>If a search is performed, {@link #items} will be filled from {@link #filteredItems}</li>
 *     <li> Selection events will set the 'starred' property of items in all three lists</li>
 * </ul>
 *
 */
public class CategoryFilterAdapter extends RecyclerView.Adapter
{

    private Context context;
    private List<FlaggedSetting> items;
    private List<FlaggedSetting> filteredItems;
    private List<FlaggedSetting> allItems;
    private final String[] iconNames;
    private CategorySelectionListener listener;


    /**
     * Public constructor.
     *
     * @param items the items to be represented in the list
     * @param categoryIcons the icon font characters representing the item categories
     * @param selectionListener a listener capturing item selection events
     */
    public CategoryFilterAdapter(List<FlaggedSetting> items, String[] categoryIcons, CategorySelectionListener selectionListener)
    {
        // All three lists hold the same FlaggedSetting objects. Throughout, items is a subset of
        // filteredItems, which is a subset of allItems, so the indexOf lookups below find a match.
        this.items = new ArrayList<>(items);
        this.iconNames = categoryIcons;
        this.listener = selectionListener;
        this.filteredItems = new ArrayList<>(this.items);
        allItems = new ArrayList<>(this.items);
    }


    /**
     * Toggle on all selected items and toggle off all other items.
     *
     * @param selectedItemIds the IDs of the items to be toggled on
     */
    public void applySelection(List<Integer> selectedItemIds)
    {
        // All three lists are updated so the starred state survives resetFilter, filterItems and
        // the category filters.
        for(FlaggedSetting item : items)
            item.setStarred(selectedItemIds.contains(item.getSortKey()));

        for(FlaggedSetting item : filteredItems)
            item.setStarred(selectedItemIds.contains(item.getSortKey()));

        for(FlaggedSetting item : allItems)
            item.setStarred(selectedItemIds.contains(item.getSortKey()));

        notifyDataSetChanged();
    }


    /**
     * Provide the number of items in this {@link RecyclerView.Adapter}'s list
     *
     * @return the number of items
     */
    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Reset the filter to the complete information content, as saved in {@link #allItems}
     */
    public void resetFilter()
    {
        // This discards both the category filter and any text search. filteredItems is restored
        // too, so a later search covers every item again.
        items.clear();
        filteredItems.clear();
        items.addAll(allItems);
        filteredItems.addAll(allItems);
        notifyDataSetChanged();
    }


    /**
     * Filter the list by a search string. A list of the {@link FlaggedSetting}'s whose names contain
     * the search string (ignoring case) is shown; an empty search string shows all filtered items.
     *
     * @param str the search string
     */
    public void filterItems(String str)
    {
        // The search runs within filteredItems, not allItems, so it narrows the current category
        // result. For example, if categories leave "Anna" and "Ben", "an" shows only "Anna", and
        // "" shows both again.
        items.clear();
        List<FlaggedSetting> selectedItems = new ArrayList<FlaggedSetting>();

        if(str.isEmpty())
        {
            items.addAll(filteredItems);
        }

        else
        {
            // Lowercasing both sides makes the match case-insensitive.
            str = str.toLowerCase();

            for (FlaggedSetting item : filteredItems)
            {
                if(item.getName().toLowerCase().contains(str))
                    selectedItems.add(item);
            }

            items.addAll(selectedItems);
        }

        notifyDataSetChanged();
    }


    /**
     * Filter the list by the marked status, as well as by all supported categories
     *
     * @param showSelected items whose marked status equals this value pass the filter
     * @param genders the gender categories to be filtered for
     * @param familyRelations the family relationship categories to be filtered for
     * @param intimateRelations the intimate relationship categories to be filtered for
     * @param businessRelations the business relationship categories to be filtered for
     * @param miscRelations the miscellaneous relationship categories to be filtered for
     */
    public void filterByCriteria(
            boolean showSelected,
            Gender[] genders,
            FamilyRelation[] familyRelations,
            IntimateRelation[] intimateRelations,
            BusinessRelation[] businessRelations,
            MiscRelation[] miscRelations
    )
    {
        // Both lists are rebuilt from allItems, so this replaces any earlier category filter or
        // search rather than narrowing it.
        items.clear();
        filteredItems.clear();

        ArrayList<FlaggedSetting> itemsToBeAdded = new ArrayList<>();

        for(FlaggedSetting item : allItems)
        {
            // The conditions are joined by OR, so an item passes if any single one holds. An
            // unmarked item with showSelected true still passes if its gender is in genders.
            // isVisible (specific person) is a separate property from the starred state toggled by this adapter.
            // Every array must be non-null, since Arrays.asList throws NullPointerException on
            // null. An empty array matches nothing.
            if(
                (showSelected == item.isVisible()) ||
                (Arrays.asList(genders).contains(item.getGender())) ||
                (Arrays.asList(familyRelations).contains(item.getFamilyRelation())) ||
                (Arrays.asList(intimateRelations).contains(item.getIntimateRelation())) ||
                (Arrays.asList(businessRelations).contains(item.getBusinessRelation())) ||
                (Arrays.asList(miscRelations).contains(item.getMiscRelation()))
            )
            {
                itemsToBeAdded.add(item);
            }
        }

        // filteredItems receives the same result so that a later filterItems searches within it.
        items.addAll(itemsToBeAdded);
        filteredItems.addAll(itemsToBeAdded);

        notifyDataSetChanged();
    }


    /**
     * Filter the list by all supported categories
     *
     * @param genders the gender categories to be filtered for
     * @param familyRelations the family relationship categories to be filtered for
     * @param intimateRelations the intimate relationship categories to be filtered for
     * @param businessRelations the business relationship categories to be filtered for
     * @param miscRelations the miscellaneous relationship categories to be filtered for
     */
    public void filterByCategories(Gender[] genders, FamilyRelation[] familyRelations, IntimateRelation[] intimateRelations, BusinessRelation[] businessRelations, MiscRelation[] miscRelations)
    {
        items.clear();
        filteredItems.clear();

        ArrayList<FlaggedSetting> itemsToBeAdded = new ArrayList<>();

        for(FlaggedSetting item : allItems)
        {
            // Matching is OR across the categories. If all five arrays are empty, the list becomes
            // empty.
            if(
                    (Arrays.asList(genders).contains(item.getGender())) ||
                    (Arrays.asList(familyRelations).contains(item.getFamilyRelation())) ||
                    (Arrays.asList(intimateRelations).contains(item.getIntimateRelation())) ||
                    (Arrays.asList(businessRelations).contains(item.getBusinessRelation())) ||
                    (Arrays.asList(miscRelations).contains(item.getMiscRelation()))
            )
            {
                itemsToBeAdded.add(item);
            }
        }

        filteredItems.addAll(itemsToBeAdded);
        items.addAll(itemsToBeAdded);

        notifyDataSetChanged();
    }


    /**
     * Set up an item and bind it to the list adapter.
     *
     * @param holder the {@link CategoryFilterAdapter.CategoryItemViewHolder} encapsulating the item state
     * @param position the position of the item in the {@link RecyclerView}
     */
    public void bindItem(final CategoryItemViewHolder holder, int position)
    {
        holder.item = items.get(position);
        holder.button.setText(holder.item.getName());
        // getIconIndex must be a valid index into iconNames, or ArrayIndexOutOfBoundsException is
        // thrown.
        holder.button.setIcon(iconNames[holder.item.getCode()]);
        holder.button.setColorIcon(Color.parseColor(holder.item.getColor()));
        holder.button.setSelected(holder.item.isStarred());
        // context is set in onCreateViewHolder, which always runs before a holder is bound.
        holder.button.setIconFont(context, IconStyle.avatar);

        holder.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once onDetachedFromRecyclerView has cleared the listener, clicks no longer
                // update the starred state of any list.
                if(listener != null)
                {
                    listener.onItemToggled(holder.item.getSortKey(), holder.button.isSelected());

                    /* current object of the holder */
                    holder.item.setStarred(holder.button.isSelected());

                    /* linked object in 'items' */
                    items.get(items.indexOf(holder.item)).setStarred(holder.button.isSelected());

                    /* linked object in 'filteredItems' */
                    filteredItems.get(filteredItems.indexOf(holder.item)).setStarred(holder.button.isSelected());

                    /* linked object in 'allItems' */
                    allItems.get(allItems.indexOf(holder.item)).setStarred(holder.button.isSelected());
                }
            }
        });
    }


    /**
     * Create a new {@link CategoryFilterAdapter.CategoryItemViewHolder}, to be bound to the list item.
     *
     * @param parent the item's parent view
     * @param viewType the type of the parent view
     */
    @Override
    public CategoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        this.context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.listitem_selectable, parent, false);
        return new CategoryItemViewHolder(v);
    }


    /**
     * Select all items at once
     */
    public void selectAll()
    {
        // Only visible items are starred; entries hidden by a search or category filter keep their
        // state. Only IDs that actually change are reported.
        ArrayList<Integer> selectedItems = new ArrayList<>();

        for(FlaggedSetting item : items)
        {
            if(!item.isStarred())
                selectedItems.add(item.getSortKey());

            item.setStarred(true);
            filteredItems.get(filteredItems.indexOf(item)).setStarred(true);
            allItems.get(allItems.indexOf(item)).setStarred(true);
        }

        notifyDataSetChanged();

        // No callback is made when nothing changed. listener is not null-checked here, so it must
        // still be set.
        if(selectedItems.size() > 0)
            listener.onSelectAll(selectedItems);
    }


    /**
     * Fill the list's content from a list of {@link FlaggedSetting}'s. If the list already has content,
     * it is replaced and all items which were there before are lost.
     *
     * @param items a list of {@link FlaggedSetting}'s
     */
    public void setItems(List<FlaggedSetting> items)
    {
        // A null or empty argument leaves the current content in place.
        if(items == null || items.size() == 0)
            return;

        // New lists are created only when allItems is non-empty. Otherwise all three lists are
        // already empty and the new entries are simply appended.
        if(this.allItems !=null && this.allItems.size() > 0)
        {
            this.items = new ArrayList<>();
            this.allItems = new ArrayList<>();
            this.filteredItems = new ArrayList<>();
        }

        this.items.addAll(items);
        notifyDataSetChanged();
        this.filteredItems.addAll(items);
        this.allItems.addAll(items);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates CategoryItemViewHolder instances.
        bindItem((CategoryItemViewHolder) viewHolder, i);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        this.listener = null;
        this.context = null;
    }


    /**
     * Toggle selection for all items
     */
    public void toggleSelection()
    {
        ArrayList<Integer> deselectedItems = new ArrayList<>();
        ArrayList<Integer> selectedItems = new ArrayList<>();

        // Only visible items are flipped. onToggleSelection is always called, even with two empty
        // lists, and listener must be set.
        for(FlaggedSetting item : items)
        {
            if(item.isStarred())
            {
                deselectedItems.add(item.getSortKey());
                item.setStarred(false);
                filteredItems.get(filteredItems.indexOf(item)).setStarred(false);
                allItems.get(allItems.indexOf(item)).setStarred(false);
            }

            else
            {
                selectedItems.add(item.getSortKey());
                item.setStarred(true);
                filteredItems.get(filteredItems.indexOf(item)).setStarred(true);
                allItems.get(allItems.indexOf(item)).setStarred(true);
            }
        }

        notifyDataSetChanged();
        listener.onToggleSelection(selectedItems, deselectedItems);
    }


    /**
     * Deselect all items at once
     */
    public void deselectAll()
    {
        ArrayList<Integer> selectedItems = new ArrayList<>();

        // Items hidden by a filter keep their starred state. The callback is made only if at least
        // one item was starred.
        for(FlaggedSetting item : items)
        {
            if(item.isStarred())
                selectedItems.add(item.getSortKey());

            item.setStarred(false);
            filteredItems.get(filteredItems.indexOf(item)).setStarred(false);
            allItems.get(allItems.indexOf(item)).setStarred(false);
        }

        notifyDataSetChanged();

        if(selectedItems.size() > 0)
            listener.onDeselectAll(selectedItems);
    }


    public interface CategorySelectionListener
    {
        /**
         * Act on selection of all items
         *
         * @param selectedItems the item ID's which were deselected before being set to
         *                      'selected' due to a 'select all' event
         */
        void onSelectAll(ArrayList<Integer> selectedItems);

        /**
         * Act on selection or deselection of items
         *
         * @param selectedItems item ID's to be selected
         * @param deselectedItems item ID's to be deselected
         */
        void onToggleSelection(ArrayList<Integer> selectedItems, ArrayList<Integer> deselectedItems);

        /**
         * Act on deselection of all items
         *
         * @param deselectedItems the item ID's which were selected before being set to
         *                      'deselected' due to a 'deselect all' event
         */
        void onDeselectAll(ArrayList<Integer> deselectedItems);

        /**
         * Act on toggle selection of a single item. In contrast to {@link #onToggleSelection(ArrayList, ArrayList)},
         * this method is called for a single item only.
         *
         * @param itemId the item's ID
         * @param newState the new selection state of the item
         */
        void onItemToggled(Integer itemId, boolean newState);
    }


    public class CategoryItemViewHolder extends RecyclerView.ViewHolder
    {
        public FlaggedSetting item;
        public View itemView;
        public Button_IconToggle button;


        public CategoryItemViewHolder(View view)
        {
            super(view);
            itemView = view;
            button = (Button_IconToggle) view.findViewById(R.id.btn_lis);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + button.getText() + "'";
        }
    }

}
