/*
 * Lists actions on the settings screen, keeping a full list and a filtered list that the
 * RecyclerView renders. The text filter and the type filter rebuild the shown list from the full
 * one. While selection mode is on, selected actions stay shown even if they do not match. A long
 * click starts selection; after that, plain clicks toggle actions instead of passing them to the
 * pick listener, and each toggle reports the new count. The clear button forwards an unused action
 * for removal; for an action with a non-zero usage count it only shows a toast.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import app.actions.Action;
import app.actions.ActionType;
import app.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that lists {@link Action}s in the settings,
 * with text and type filtering and multi-selection started by a long click.
 */
public class ActionSettingsAdapter extends RecyclerView.Adapter {

    /**
     * Checked for null on each plain click. While it is null, plain clicks do nothing, including
     * toggling during selection mode.
     */
    private ActionSettingsFragment.ActionPickListener pickListener;
    /**
     * Receives clear requests and, after every toggle, the selection count. It is called without a
     * null check.
     */
    private ActionListener selectionListener;
    /**
     * Master list that every filter draws from, so visibleItems always holds a subset of it.
     */
    private List allItems;
    /**
     * What the RecyclerView renders; the positions passed to bindItem index this list.
     */
    private final List visibleItems;
    /**
     * Ids of the selected actions, with no duplicates: an id is added only when it is absent, or
     * when selection mode starts with an empty list.
     */
    private ArrayList selectedIds;
    /**
     * toggleSelection and clearAll keep this true exactly when selectedIds is non-empty.
     */
    private boolean selectionMode = false;
    /**
     * Taken from the parent in onCreateViewHolder, so bindItem and applySelectedBackground work
     * only after a view holder has been created.
     */
    private Context context;

    public ActionSettingsAdapter(List items, ActionSettingsFragment.ActionPickListener pickListener, ActionListener deleteListener) {
        // Both lists start as separate copies of the given list, so filtering visibleItems never
        // removes anything from allItems.
        this.visibleItems = new ArrayList<>(items);

        this.pickListener = pickListener;

        this.allItems = new ArrayList();
        allItems.addAll(visibleItems);

        this.selectionListener = deleteListener;
        this.selectedIds = new ArrayList<>();
    }

    public interface ActionListener {
        void onClearItem(Action action);
        void onSelectionChanged(int count);
    }

    /**
     * Example: a long click on id 7 turns selection on with [7] and reports 1. A click on id 9
     * gives [7, 9] and reports 2. Clicks on 7 and then 9 empty the list, turn selection off and
     * report 0, so the next plain click picks again.
     */
    private void toggleSelection(ActionViewHolder holder) {
        Integer id = holder.item.getId();
        if (!selectionMode) {
            selectionMode = true;
            selectedIds.add(id);
            applySelectedBackground(holder, true);
        } else {
            if (selectedIds.contains(id)) {
                // id is an Integer, so this calls remove(Object) and drops the id by value rather
                // than treating it as an index.
                selectedIds.remove(id);
                applySelectedBackground(holder, false);
                if (selectedIds.isEmpty()) {
                    selectionMode = false;
                }
            } else {
                selectedIds.add(id);
                applySelectedBackground(holder, true);
            }
        }
        selectionListener.onSelectionChanged(selectedIds.size());
    }

    private void applySelectedBackground(ActionViewHolder holder, boolean selected) {
        if (selected) {
            holder.root.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_listitem_selected));
        } else {
            holder.root.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_selectable));
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Also resets the selection. setItems ignores an empty list, so this is the way to empty the
     * adapter.
     */
    public void clearAll() {
        visibleItems.clear();
        allItems.clear();
        this.selectionMode = false;
        this.selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Matches a case-insensitive substring of the name, lower-casing with the default locale;
     * query must not be null. Example: "Run" keeps "Morning run" and "RUNNING". An empty query
     * shows every action.
     */
    public void filterByText(String query) {
        visibleItems.clear();
        if (query.isEmpty()) {
            visibleItems.addAll(allItems);
        } else {
            String searchQuery = query.toLowerCase();
            for(Action actionItem : (List<Action>)allItems) {
                if(actionItem.getName().toLowerCase().contains(searchQuery) || (selectionMode && selectedIds.contains(actionItem.getId()))) {
                    visibleItems.add(actionItem);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps actions whose type equals one of selectedTypes, plus selected actions while selection
     * mode is on. Example: with types {A} and a selected action of type B, every A-type action and
     * that B action are shown. An empty array shows only the selected actions, or nothing outside
     * selection mode.
     */
    public void filterByTypes(ActionType[] selectedTypes) {
        visibleItems.clear();
        for(Action action : (List<Action>)allItems) {
            if(Arrays.asList(selectedTypes).contains(action.getType()) || (selectionMode && selectedIds.contains(action.getId()))) {
                visibleItems.add(action);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes a caller makes alter the selection
     * the adapter uses.
     */
    public ArrayList getSelectedIds() {
        return this.selectedIds;
    }


    public class ActionViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView iconView;
        public final TextView labelView;
        public final Button_MaterialIcons clearButton;

        public Action item;

        public ActionViewHolder(View view) {
            super(view);
            root = view;
            iconView = view.findViewById(R.id.tv_action_icon);
            labelView =view.findViewById(R.id.tv_action_label);
            clearButton = view.findViewById(R.id.btn_action_clear);
        }

        @Override
        public String toString() {
            // Appends the shown label to the default description.
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_action_settings, parent, false);

        return new ActionViewHolder(view);
    }

    /**
     * A null or empty list is ignored and leaves the current items in place. Otherwise both lists
     * are replaced with the new items, which drops any text or type filter. selectedIds and
     * selectionMode are left as they were.
     */
    public void setItems(List items) {
        if(items == null || items.size() == 0)return;

        if (visibleItems != null) {
            visibleItems.clear();
            allItems.clear();
        }
        visibleItems.addAll(items);
        allItems.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ActionViewHolder instances.
        bindItem((ActionViewHolder) holder, position);
    }

    public void bindItem(ActionViewHolder holder, int pos) {
        // holder.item is set first because the handlers below and applySelectedBackground read it
        // when they run. A recycled holder therefore acts on the action it currently shows.
        holder.item = (Action) visibleItems.get(pos);

        holder.labelView.setText(((Action)visibleItems.get(pos)).getName());
        // getColor must return a string Color.parseColor accepts, such as a #RRGGBB value;
        // otherwise it throws IllegalArgumentException.
        holder.iconView.setTextColor(Color.parseColor(((Action)visibleItems.get(pos)).getColor()));
        Typeface font = TypefaceLoader.loadTypeface(holder.iconView.getContext(), "fonts/MaterialIcons.ttf");
        holder.iconView.setTypeface(font);

        // The icon is text drawn in the Material Icons font set just above.
        holder.iconView.setText(((Action)visibleItems.get(pos)).getIcon());
        holder.root.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_selectable));


        // While selection mode is on, a plain click toggles the action. Otherwise it passes the
        // action to the pick listener.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickListener != null) {
                    if(selectionMode) {
                        toggleSelection(holder);
                    } else {
                        pickListener.onSettingsActionSelected(holder.item);
                    }
                }
            }
        });

        // Returning true consumes the long click, so the plain click handler does not also fire.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleSelection(holder);
                return true;
            }
        });

        // A non-zero usage count gives a grey note icon whose click only shows a toast saying the
        // action cannot be deleted. Otherwise the clear icon forwards the action to onClearItem.
        if (holder.item.getUsageCount() != 0) {
            holder.clearButton.setText(context.getString(R.string.ic_event_note));
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, context.getString(R.string.cannot_delete_used_action), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            holder.clearButton.setText(context.getString(R.string.ic_clear));
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.colorD0_1100));
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectionListener.onClearItem(holder.item);
                }
            });
        }



        // Recomputed on every bind because a recycled holder keeps the background of the item it
        // showed before.
        applySelectedBackground(holder, selectionMode && selectedIds.contains(holder.item.getId()));


    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the listeners and context once the adapter is detached from its RecyclerView.
        this.pickListener = null;
        this.selectionListener = null;
        this.context = null;
    }

}
