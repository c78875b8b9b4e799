package info.cyvatix.cyvatix.Insights.Feel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconToggle;
import info.cyvatix.cyvatix.utils.ui_elements.IconStyle;

import java.util.ArrayList;
import java.util.List;

import app.insights.ToggleConfig;

/**
 * A {@link RecyclerView.Adapter} which is constructed from and uses {@link ToggleConfig}'s to provide
 * the configuration of its items. It gives its container access to selection/deselection of all items.
 *
 * It also adds functionality to filter its list using the {@link #filterItems(String)} method. An instance keeps a copy
 * of the original content, from which the filtered list is built.
 */
public class SelectLocationAdapter extends RecyclerView.Adapter
{

    private Context context;
    private List<ToggleConfig> items;
    private List<ToggleConfig> allItems;
    private SelectionListener listener;


    /**
     * Public constructor.
     *
     * @param items the items to be represented in the list
     * @param selectionListener a listener capturing item selection events
     */
    public SelectLocationAdapter(List<ToggleConfig> items, SelectionListener selectionListener)
    {
        // items and allItems are separate lists that hold the same ToggleConfig objects. A filter
        // can therefore drop entries from items without losing them from allItems.
        this.items = new ArrayList<>(items);
        this.listener = selectionListener;
        allItems = new ArrayList<>(this.items);
    }


    /**
     * Toggle on all selected items and toggle off all other items.
     *
     * @param selectedItemIds the IDs of the items to be toggled on
     */
    public void applySelection(List<Integer> selectedItemIds)
    {
        // Both lists are updated so that the selection survives a later filterItems call, which
        // rebuilds items from allItems.
        for(ToggleConfig item : items)
            item.setSelected(selectedItemIds.contains(item.getId()));

        for(ToggleConfig item : allItems)
            item.setSelected(selectedItemIds.contains(item.getId()));

        notifyDataSetChanged();
    }


    /**
     * Provide the number of items this {@link RecyclerView.Adapter} supplies
     *
     * @return the number of items
     */
    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Set up an item and bind it to the list adapter.
     *
     * @param holder the {@link ItemViewHolder} encapsulating the item state
     * @param position the position of the item in the {@link RecyclerView}
     */
    public void bindItem(final ItemViewHolder holder, int position)
    {
        // The bound item is stored on the holder so the click handler acts on whatever item this
        // recycled view shows now, not on the position it was first bound to.
        holder.item = items.get(position);
        holder.button.setText(holder.item.getName());
        holder.button.setIcon(holder.item.getIcon());
        // Color.parseColor throws IllegalArgumentException if the item's color string is not a
        // recognised color.
        holder.button.setColorIcon(Color.parseColor(holder.item.getColor()));
        holder.button.setSelected(holder.item.isSelected());
        // context is set in onCreateViewHolder, which always runs before a holder is bound.
        holder.button.setIconFont(context, IconStyle.material);

        // Each bind installs a new listener, which replaces the one from the previous item shown
        // in this view.
        holder.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once onDetachedFromRecyclerView has cleared the listener, clicks no longer
                // update the stored selection of any list.
                if(listener != null)
                {
                    listener.onItemToggled(holder.item.getId(), holder.button.isSelected());
                    holder.item.setSelected(holder.button.isSelected());
                    // indexOf matches by equals. Every item shown in items must also be in
                    // allItems, or get(-1) throws IndexOutOfBoundsException.
                    items.get(items.indexOf(holder.item)).setSelected(holder.button.isSelected());
                    allItems.get(allItems.indexOf(holder.item)).setSelected(holder.button.isSelected());
                }
            }
        });
    }


    /**
     * Create a new {@link ItemViewHolder}, to be bound to the list item.
     *
     * @param parent the item's parent view
     * @param viewType the type of the parent view
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        this.context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.listitem_selectable, parent, false);
        return new ItemViewHolder(v);
    }


    /**
     * Select all items at once
     */
    public void selectAll()
    {
        // Only IDs whose state actually changes are collected. The listener therefore hears about
        // newly selected items only.
        ArrayList<Integer> selectedItems = new ArrayList<>();

        // This acts on items, so only entries that pass the current filter are selected. Hidden
        // entries keep their state.
        for(ToggleConfig item : items)
        {
            if(!item.isSelected())
                selectedItems.add(item.getId());

            item.setSelected(true);
            allItems.get(allItems.indexOf(item)).setSelected(true);
        }

        notifyDataSetChanged();

        // No callback is made when nothing changed. listener is not null-checked here, so it must
        // still be set when this is called.
        if(selectedItems.size() > 0)
            listener.onSelectAll(selectedItems);
    }


    /**
     * Fill the list's content from a list of {@link ToggleConfig}'s. If the list already has content,
     * it is replaced and all items which were there before are lost.
     *
     * @param items a list of {@link ToggleConfig}'s
     */
    public void setItems(List<ToggleConfig> items)
    {
        // A null or empty argument leaves the current content in place; it does not clear the
        // list.
        if(items == null || items.size() == 0)
            return;

        // New lists are created so that the previous content, including entries hidden by a
        // filter in allItems, is replaced.
        if(this.items !=null)
        {
            this.items = new ArrayList<>();
            this.allItems = new ArrayList<>();
        }

        this.items.addAll(items);
        notifyDataSetChanged();
        this.allItems.addAll(items);
    }


    /**
     * Filter the list by a search string. A list of the {@link ToggleConfig}'s whose names contain
     * the search string (ignoring case) is shown; an empty search string shows all items.
     *
     * @param str the search string
     */
    public void filterItems(String str)
    {
        // Each call rebuilds items from allItems, so successive searches do not narrow each other.
        // str must not be null.
        items.clear();
        List<ToggleConfig> selectedItems = new ArrayList<ToggleConfig>();

        if(str.isEmpty())
        {
            items.addAll(allItems);
        }

        else
        {
            // Both sides are lowercased, so the match ignores case. For example, "AR" matches
            // "Park" but not "Home".
            str = str.toLowerCase();

            for (ToggleConfig item : allItems)
            {
                if(item.getName().toLowerCase().contains(str))
                    selectedItems.add(item);
            }

            items.addAll(selectedItems);
        }

        notifyDataSetChanged();
    }


    /**
     * Toggle the selection state for all items
     */
    public void toggleSelection()
    {
        ArrayList<Integer> selectedItems = new ArrayList<>();
        ArrayList<Integer> deselectedItems = new ArrayList<>();

        // Only visible items are flipped. onSelectionChanged is always called, even with two empty
        // lists.
        for(ToggleConfig item : items)
        {
            if(item.isSelected())
            {
                deselectedItems.add(item.getId());
                item.setSelected(false);
                allItems.get(allItems.indexOf(item)).setSelected(false);
            }

            else
            {
                selectedItems.add(item.getId());
                item.setSelected(true);
                allItems.get(allItems.indexOf(item)).setSelected(true);
            }
        }

        notifyDataSetChanged();
        listener.onSelectionChanged(selectedItems, deselectedItems);
    }


    /**
     * Deselect all items at once
     */
    public void deselectAll()
    {
        ArrayList<Integer> selectedItems = new ArrayList<>();

        // Same scope as selectAll: items hidden by the filter keep their selection.
        for(ToggleConfig item : items)
        {
            if(item.isSelected())
                selectedItems.add(item.getId());

            item.setSelected(false);
            allItems.get(allItems.indexOf(item)).setSelected(false);
        }

        notifyDataSetChanged();

        if(selectedItems.size() > 0)
            listener.onDeselectAll(selectedItems);
    }


    public interface SelectionListener
    {
        /**
         * Act on selection or deselection of items
         *
         * @param selectedItems item ID's to be selected
         * @param deselectedItems item ID's to be deselected
         */
        void onSelectionChanged(ArrayList<Integer> selectedItems, ArrayList<Integer> deselectedItems);

        /**
         * Act on selection of all items
         *
         * @param selectedItems the item ID's which were deselected before being set to
         *                      'selected' due to a 'select all' event
         */
        void onSelectAll(ArrayList<Integer> selectedItems);

        /**
         * Act on deselection of all items
         *
         * @param deselectedItems the item ID's which were selected before being set to
         *                      'deselected' due to a 'deselect all' event
         */
        void onDeselectAll(ArrayList<Integer> deselectedItems);

        /**
         * Act on toggle selection of a single item. In contrast to {@link #onSelectionChanged(ArrayList, ArrayList)},
         * this method is called for a single item only.
         *
         * @param itemId the item's ID
         * @param newState the new selection state of the item
         */
        void onItemToggled(Integer itemId, boolean newState);
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public ToggleConfig item;
        public View itemView;
        public Button_IconToggle button;


        public ItemViewHolder(View view)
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


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
    {
        bindItem((ItemViewHolder) viewHolder, i);
    }


    /**
     * Dropping listener and context releases the references the adapter holds once it is detached.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        this.listener = null;
        this.context = null;
    }

}
