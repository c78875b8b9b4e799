/*
 * Shows SelectablePerson entries as toggle buttons and tracks which are enabled across three
 * lists. originalItems holds every item given, allItems the subset left by the category filter,
 * and visibleItems the part of allItems that matches the search text. The list copies are shallow,
 * so all three lists share the same item objects. Each filter keeps visibleItems inside allItems
 * and allItems inside originalItems, which the indexOf lookups in the selection methods rely on.
 * The bulk selection methods change only visible items and report the changed ids to the
 * SelectionListener.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.actions.ActionType;
import app.insights.SelectablePerson;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconToggle;
import info.cyvatix.cyvatix.utils.ui_elements.IconStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectableItemAdapter extends RecyclerView.Adapter<SelectableItemAdapter.PersonViewHolder> {
    private List originalItems;
    private List visibleItems;
    private List allItems;
    /**
     * Taken from the parent in onCreateViewHolder and used by bindItem for the icon font.
     */
    private Context context;
    /**
     * Set in the constructor and cleared in onDetachedFromRecyclerView.
     */
    private SelectionListener listener;

    /**
     * Each method receives only the ids that changed, not the whole selection.
     */
    public interface SelectionListener {
        void onSelectionChanged(ArrayList selectedIds, ArrayList deselectedIds);
        void onItemsSelected(ArrayList selectedIds);
        void onItemsDeselected(ArrayList deselectedIds);
        void onItemToggled(Integer code, boolean isSelected);
    }

    public class PersonViewHolder extends RecyclerView.ViewHolder {
        public Button_IconToggle button;
        public SelectablePerson item;
        public View itemView;

        public PersonViewHolder(View view) {
            super(view);
            itemView = view;

            button = (Button_IconToggle)view.findViewById(R.id.btn_lis);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + button.getText() + "'";
        }
    }

    /**
     * The given list is copied three times, so filtering never changes the caller's list; the
     * items themselves are shared.
     */
    public SelectableItemAdapter(List actions, SelectionListener listener) {
        this.visibleItems = new ArrayList(actions);
        this.listener = listener;
        this.allItems = new ArrayList(visibleItems);
        this.originalItems = new ArrayList(visibleItems);
    }

    /**
     * An item ends up enabled only when its id is in selectedIds, and items whose id is missing
     * are switched off. Example: ids [2] over items 1 and 2 leaves only item 2 selected.
     */
    public void applySelectedIds(List selectedIds) {
        for (SelectablePerson option : (List<SelectablePerson>)visibleItems)
            option.setEnabled(selectedIds.contains(option.getId()));

        for (SelectablePerson option : (List<SelectablePerson>)allItems)
            option.setEnabled(selectedIds.contains(option.getId()));

        for (SelectablePerson option : (List<SelectablePerson>)originalItems)
            option.setEnabled(selectedIds.contains(option.getId()));

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Drops both the category filter and the text filter, restoring every item from originalItems.
     */
    public void resetItems() {
        visibleItems.clear();
        allItems.clear();
        visibleItems.addAll(originalItems);
        allItems.addAll(originalItems);

        notifyDataSetChanged();
    }

    /**
     * Narrows only within allItems, so the category filter stays in place. Matching is a
     * case-insensitive substring test, so "an" matches "Anna". Empty text shows all of allItems.
     */
    public void filterByText(String text) {
        visibleItems.clear();
        ArrayList filteredList = new ArrayList();

        if (text.isEmpty()) {
            visibleItems.addAll(allItems);
        } else {
            text = text.toLowerCase();

            for (SelectablePerson action: (List<SelectablePerson>)allItems) {
                if (action.getName().toLowerCase().contains(text))
                    filteredList.add(action);
            }
            visibleItems.addAll(filteredList);
        }

        notifyDataSetChanged();
    }

    /**
     * Rebuilds allItems from originalItems, so it starts over from every item and drops any text
     * filter. An empty array leaves nothing visible.
     */
    public void filterByCategories(ActionType[] actionTypes) {
        visibleItems.clear();
        allItems.clear();
        ArrayList filteredList = new ArrayList();

        for (SelectablePerson action : (List<SelectablePerson>)originalItems)
            if (Arrays.asList(actionTypes).contains(action.getCategory()))
                filteredList.add(action);

        allItems.addAll(filteredList);
        visibleItems.addAll(filteredList);
        notifyDataSetChanged();
    }

    /**
     * Requires onCreateViewHolder to have set context. Color.parseColor throws
     * IllegalArgumentException if the item's colour string cannot be parsed.
     */
    public void bindItem(final PersonViewHolder holder, int position) {
        holder.item = (SelectablePerson)visibleItems.get(position);

        holder.button.setText(holder.item.getName());
        holder.button.setIcon(holder.item.getIcon());
        holder.button.setColorIcon(Color.parseColor(holder.item.getColor()));
        holder.button.setSelected(holder.item.isEnabled());
        holder.button.setIconFont(context, IconStyle.material);

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Reports the button's selected state as read at click time, then writes that
                    // same state into the item in each list.
                    listener.onItemToggled(holder.item.getId(), holder.button.isSelected());

                    // keep the same item in sync across all three lists
                    holder.item.setEnabled(holder.button.isSelected());
                    ((SelectablePerson)visibleItems.get(visibleItems.indexOf(holder.item)))
                            .setEnabled(holder.button.isSelected());
                    ((SelectablePerson)allItems.get(allItems.indexOf(holder.item)))
                            .setEnabled(holder.button.isSelected());
                    ((SelectablePerson)originalItems.get(originalItems.indexOf(holder.item)))
                            .setEnabled(holder.button.isSelected());
                }
            }
        });
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_selectable, parent, false);
        return new PersonViewHolder(view);
    }

    /**
     * Example: visible A off and B on reports only A's id, and both end enabled. Items hidden by a
     * filter keep their state, and the listener is skipped when nothing changed.
     */
    public void selectAll() {
        ArrayList selectedIds = new ArrayList();
        for (SelectablePerson action : (List<SelectablePerson>)visibleItems) {
            if (!action.isEnabled())
                selectedIds.add(action.getId());
            action.setEnabled(true);
            ((SelectablePerson)allItems.get(allItems.indexOf(action))).setEnabled(true);
            ((SelectablePerson)originalItems.get(originalItems.indexOf(action))).setEnabled(true);
        }

        notifyDataSetChanged();
        if (selectedIds.size() > 0)
            listener.onItemsSelected(selectedIds);
    }

    /**
     * Null or empty input changes nothing. When items already exist, all three lists are replaced
     * by new ones holding only the given items, which drops any filter; otherwise the items are
     * appended to the current lists.
     */
    public void setItems(List actions) {
        if ((actions != null) && (actions.size() != 0)) {
            if ((originalItems != null) && (originalItems.size() > 0)) {
                visibleItems = new ArrayList();
                originalItems = new ArrayList();
                allItems = new ArrayList();
            }

            visibleItems.addAll(actions);
            notifyDataSetChanged();

            allItems.addAll(actions);
            originalItems.addAll(actions);
        }
    }

    /**
     * Flips every visible item. Unlike selectAll and deselectAll, it calls the listener even when
     * both id lists are empty, for example when no item is visible.
     */
    public void toggleSelection() {
        ArrayList selectedIds = new ArrayList();
        ArrayList deselectedIds = new ArrayList();

        for (SelectablePerson action : (List<SelectablePerson>)visibleItems) {
            if (action.isEnabled()) {
                deselectedIds.add(action.getId());
                action.setEnabled(false);
                ((SelectablePerson)allItems.get(allItems.indexOf(action))).setEnabled(false);
                ((SelectablePerson)originalItems.get(originalItems.indexOf(action))).setEnabled(false);
            } else {
                selectedIds.add(action.getId());
                action.setEnabled(true);
                ((SelectablePerson)allItems.get(allItems.indexOf(action))).setEnabled(true);
                ((SelectablePerson)originalItems.get(originalItems.indexOf(action))).setEnabled(true);
            }
        }

        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds, deselectedIds);
    }

    @Override
    public void onBindViewHolder(final PersonViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Drops listener and context once detached; a later click handled in bindItem then does
     * nothing.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.listener = null;
        this.context = null;
    }

    /**
     * Example: visible A on and B off reports only A's id. The listener runs only if at least one
     * item was on.
     */
    public void deselectAll() {
        ArrayList deselectedIds = new ArrayList();
        for (SelectablePerson action : (List<SelectablePerson>)visibleItems) {
            if (action.isEnabled())
                deselectedIds.add(action.getId());
            action.setEnabled(false);
            ((SelectablePerson)allItems.get(allItems.indexOf(action))).setEnabled(false);
            ((SelectablePerson)originalItems.get(originalItems.indexOf(action))).setEnabled(false);
        }

        notifyDataSetChanged();
        if (deselectedIds.size() > 0)
            listener.onItemsDeselected(deselectedIds);
    }
}
