/*
 * Lists events on the settings screen, keeping a full list and a filtered list that the
 * RecyclerView renders. filterByText rebuilds the shown list from the full one. While selection
 * mode is on, it keeps selected events even if they do not match. A long click starts selection;
 * during it, plain clicks toggle events instead of passing them to the pick listener, and each
 * toggle reports the new count. The clear button forwards an event to onClearItem at once. When
 * the event has a non-zero timestamp, it forwards to onConfirmDelete only after the user accepts a
 * warning dialog.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import app.event.EventItem;
import app.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that lists {@link EventItem}s in the settings,
 * with text filtering and multi-selection started by a long click.
 */
public class EventSettingsAdapter extends RecyclerView.Adapter {

    /**
     * Checked for null on each plain click. While it is null, plain clicks do nothing, including
     * toggling during selection mode.
     */
    private EventSettingsFragment.SettingsEventListener pickListener;
    /**
     * Called without a null check for clear requests, confirmed deletes and selection counts.
     */
    private EventListener selectionListener;
    /**
     * Master list that filterByText draws from, so visibleItems always holds a subset of it.
     */
    private List allItems;
    /**
     * What the RecyclerView renders; the positions passed to bindItem index this list.
     */
    private final List visibleItems;
    /**
     * Ids of the selected events, with no duplicates: an id is added only when it is absent, or
     * when selection mode starts with an empty list.
     */
    private ArrayList selectedIds;
    /**
     * toggleSelection and clearAll keep this true exactly when selectedIds is non-empty.
     */
    private boolean selectionMode = false;
    /**
     * Taken from the parent in onCreateViewHolder. bindItem and the dialog builder depend on it,
     * so a holder must be created before any bind.
     */
    private Context context;

    public EventSettingsAdapter(List items, EventSettingsFragment.SettingsEventListener pickListener, EventListener deleteListener) {
        // Both lists start as separate copies of the given list, so filtering visibleItems never
        // removes anything from allItems.
        this.visibleItems = new ArrayList<>(items);

        this.pickListener = pickListener;
        this.selectionListener = deleteListener;

        this.allItems = new ArrayList<>(items);
        this.selectedIds = new ArrayList<>();
    }

    /**
     * onClearItem serves events with a zero timestamp and onConfirmDelete serves those accepted in
     * the warning dialog. onSelectionChanged receives the count after each toggle, which is 0 when
     * the last event is deselected.
     */
    public interface EventListener {
        void onClearItem(EventItem item);
        void onConfirmDelete(EventItem item);
        void onSelectionChanged(int count);
    }

    /**
     * Example: a long click on id 4 turns selection on with [4] and reports 1. A click on id 6
     * gives [4, 6] and reports 2. Clicks on 4 and then 6 empty the list, turn selection off and
     * report 0, so plain clicks pick events again.
     */
    private void toggleSelection(EventSettingsAdapter.EventViewHolder holder) {
        Integer id = holder.item.getId();
        if (!selectionMode) {
            selectionMode = true;
            selectedIds.add(id);
            applySelectedBackground(holder, true);
        } else {
            if (selectedIds.contains(id)) {
                // id is an Integer, so this calls remove(Object) and drops the id by value rather
                // than as an index.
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

    private void applySelectedBackground(EventViewHolder holder, boolean selected) {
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
     * query must not be null. Example: "meet" keeps "Team Meeting" but drops "Lunch" unless Lunch
     * is selected during selection mode. An empty query shows every event.
     */
    public void filterByText(String query) {
        visibleItems.clear();
        if (query.isEmpty()) {
            visibleItems.addAll(allItems);
        } else {
            String searchQuery = query.toLowerCase();
            Iterator iterator = allItems.iterator();
            while (iterator.hasNext()) {
                EventItem eventItem = (EventItem) iterator.next();
                if (eventItem.getName().toLowerCase().contains(searchQuery) || (selectionMode && selectedIds.contains(eventItem.getId()))) {
                    visibleItems.add(eventItem);
                }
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


    public class EventViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView iconView;
        public final TextView labelView;
        public final Button_MaterialIcons clearButton;

        public EventItem item;

        public EventViewHolder(View view) {
            super(view);
            root = view;
            iconView = view.findViewById(R.id.tv_event_icon);
            labelView = view.findViewById(R.id.tv_event_label);
            clearButton = view.findViewById(R.id.btn_event_clear);
        }

        @Override
        public String toString() {
            // Appends the shown label to the default description.
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_event_settings, parent, false);

        return new EventViewHolder(view);
    }

    /**
     * A null or empty list is ignored and leaves the current items in place. Otherwise both lists
     * are replaced, which drops any text filter; the selection is left as it was.
     */
    public void setItems(List items) {
        if(items == null || items.size() == 0)return;

        // When allItems is empty, visibleItems is empty too, since it is only ever filled from
        // allItems or with the same items. Skipping the clear in that case changes nothing.
        if (allItems != null && allItems.size() > 0) {
            visibleItems.clear();
            allItems.clear();
        }
        visibleItems.addAll(items);
        allItems.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates EventViewHolder instances.
            bindItem((EventViewHolder) holder, position);
    }

    public void bindItem(EventViewHolder holder, int pos) {
        // holder.item is set first because the handlers below and applySelectedBackground read it
        // when they run, so a recycled holder acts on the event it now shows.
        holder.item = (EventItem) visibleItems.get(pos);

        holder.labelView.setText(((EventItem)visibleItems.get(pos)).getName());
        // getColor must return a string Color.parseColor accepts, such as a #RRGGBB value;
        // otherwise it throws IllegalArgumentException.
        holder.iconView.setTextColor(Color.parseColor(((EventItem)visibleItems.get(pos)).getColor()));
        Typeface font = TypefaceLoader.loadTypeface(holder.iconView.getContext(),"fonts/MaterialIcons.ttf");
        holder.iconView.setTypeface(font);
        holder.iconView.setText(((EventItem)visibleItems.get(pos)).getIcon());

        // While selection mode is on, a plain click toggles the event. Otherwise it passes the
        // event to the pick listener.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickListener != null) {
                    if(selectionMode) {
                        toggleSelection(holder);
                    } else {
                        pickListener.onEventChosen(holder.item);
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

        // A non-zero timestamp gives a grey note icon whose click asks for confirmation. Otherwise
        // the clear icon forwards the event to onClearItem directly.
        if (holder.item.getTimestamp() != 0) {
            holder.clearButton.setText(context.getString(R.string.ic_event_note));
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the positive button reports the event, through onConfirmDelete. The
                    // negative button has no listener, so it just closes the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.warning))
                            .setMessage(context.getString(R.string.ask_delete_used_event))
                            .setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    selectionListener.onConfirmDelete(holder.item);
                                }
                            })
                            .setNegativeButton(context.getString(R.string.cancel), null)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .show();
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


        // The only place bind sets the background. It is recomputed each time because a recycled
        // holder keeps the look of its previous item.
        applySelectedBackground(holder, selectionMode && selectedIds.contains(holder.item.getId()));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the listeners and context once the adapter is detached from its RecyclerView.
        this.pickListener = null;
        this.context = null;
        this.selectionListener = null;

    }

}
