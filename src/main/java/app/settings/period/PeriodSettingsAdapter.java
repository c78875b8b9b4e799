/*
 * Backs a RecyclerView of Episode rows with a full list, a filtered visible list and a selection
 * of episode numbers. Taps, long presses and the per-row button are turned into
 * PeriodActionListener calls. A long press toggles selection, a tap either toggles or reports a
 * click, and the row button asks for delete or clear. Filtering by title keeps selected rows
 * visible, and because selection is stored by episode number it survives filtering.
 * onCreateViewHolder must run before any binding because it supplies the context used for colors,
 * drawables and dialogs.
 */
package app.settings.period;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.period.Episode;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import java.util.ArrayList;
import java.util.List;

import app.util.TypefaceLoader;

public class PeriodSettingsAdapter extends RecyclerView.Adapter {

    /**
     * True from the first toggle until the selection empties again. While true, taps toggle
     * instead of opening the item, and filterItems keeps selected rows visible.
     */
    private boolean selectionMode;
    /**
     * Full item list that filterItems searches; visibleItems is rebuilt from it.
     */
    private List allItems;
    /**
     * Taken from the parent in onCreateViewHolder and cleared when the adapter leaves its
     * RecyclerView. Binding, backgrounds and the delete dialog all use it.
     */
    private Context context;
    /**
     * What the RecyclerView shows: getItemCount and bind positions refer to this list.
     */
    private final  List visibleItems;
    private PeriodActionListener listener;
    /**
     * Episode numbers of the selected rows as boxed Integers rather than positions, so a selection
     * stays valid when filtering hides or shifts rows.
     */
    private ArrayList selectedIds;

    /**
     * Both lists are independent copies of items, so later changes to items are not seen here.
     */
    public PeriodSettingsAdapter(List items, PeriodActionListener listener) {
        this.selectionMode = false;
        visibleItems = new ArrayList(items);
        this.listener = listener;
        allItems = new ArrayList<>(items);
        selectedIds = new ArrayList<>();
    }


    /**
     * Toggles the row's episode number, repaints the row and reports the new count each time.
     * Trace: a long press on 7 while idle turns the mode on with [7] and reports 1. Tapping 9
     * gives [7, 9] and reports 2, and tapping 7 gives [9] and reports 1. Tapping 9 then empties
     * the list, turns the mode off and reports 0.
     */
    private void toggleSelection(PeriodViewHolder holder) {
        Integer episodeNumber = holder.period.getEpisodeNumber();

        if (!selectionMode) {
            selectionMode = true;
            selectedIds.add(episodeNumber);
            updateSelectionBackground(holder, true);
        } else if (selectedIds.contains(episodeNumber)) {
            // episodeNumber is a boxed Integer, so this calls remove(Object) and deletes that
            // value; an int argument would remove by index instead.
            selectedIds.remove(episodeNumber);
            updateSelectionBackground(holder, false);
            if (selectedIds.isEmpty()) {
                selectionMode = false;
            }
        } else {
            selectedIds.add(episodeNumber);
            updateSelectionBackground(holder, true);
        }
        listener.onSelectionCountChanged(selectedIds.size());
    }

    /**
     * Needs context from onCreateViewHolder. Selected and plain rows differ only in their
     * background drawable.
     */
    private void updateSelectionBackground(PeriodViewHolder holder, boolean selected) {
        if (selected) {
            holder.root.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_listitem_selected));
        } else {
            holder.root.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_selectable));
        }
    }

    /**
     * Resets both lists, the mode and the selection together, so no leftover selected number keeps
     * a row visible after new items arrive.
     */
    public void clearAll() {
        visibleItems.clear();
        allItems.clear();
        selectionMode = false; // Startzustand wiederherstellen
        selectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Rebuilds visibleItems from allItems, keeping the order of allItems. An empty query shows all
     * items. Otherwise a row stays when its title contains the query, ignoring case, or when it is
     * selected while selection mode is on. Example: the query "WEE" becomes "wee" and keeps "Week
     * 1"; a selected "Month 2" also stays. The query must not be null.
     */
    public void filterItems(String query) {
        visibleItems.clear();

        if (query.isEmpty()) {
            visibleItems.addAll(allItems);
        } else {
            String filterPattern = query.toLowerCase();
            for (int i = 0; i < allItems.size(); i++) {
                Episode item = (Episode) allItems.get(i);

                if (item.getTitle().toLowerCase().contains(filterPattern)) {
                    visibleItems.add(item);
                } else if (selectionMode && selectedIds.contains(item.getEpisodeNumber())) {
                    // Element zur Auswahl hinzufügen, obwohl es nicht den Suchkriterien entspricht
                    visibleItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Returns the adapter's own list, so callers see later toggles, and any change they make
     * alters the selection.
     */
    public ArrayList getSelectedIds() {
        return selectedIds;
    }

    /**
     * Fills the row from visibleItems at position and reattaches every handler, since a recycled
     * holder still carries the previous row's listeners. getAirDate must hold a string that
     * Color.parseColor accepts, such as "#FF0000", or binding throws IllegalArgumentException.
     * getSummary is drawn as text in the MaterialIcons font.
     */
    public void bindItem(final PeriodViewHolder holder, final int position){
        holder.period = (Episode) visibleItems.get(position);
        holder.labelView.setText(((Episode) visibleItems.get(position)).getTitle());

        holder.iconView.setTextColor(Color.parseColor(((Episode) visibleItems.get(position)).getAirDate()));
        holder.iconView.setTypeface(TypefaceLoader.loadTypeface(holder.iconView.getContext(), "fonts/MaterialIcons.ttf"));

        holder.iconView.setText(((Episode) visibleItems.get(position)).getSummary());

        // Handlers read holder.period when they fire, so they act on the item the holder was last
        // bound to. With no listener, as after detach, a tap does nothing.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){

                    if (selectionMode){
                        toggleSelection(holder);
                    } else {
                        listener.onItemClicked(holder.period);
                    }
                }
            }
        });

        // A long press toggles even outside selection mode and returns true, so no tap is
        // delivered after it.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleSelection(holder);
                return true;
            }
        });

        // A start time other than -1 shows the note icon and asks for confirmation before
        // onDeleteRequested. A start time of -1 shows the clear icon and calls onClearRequested
        // directly, with no dialog.
        if (holder.period.getStartTime()!= -1){
            holder.clearButton.setText(context.getString(R.string.ic_event_note));
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.warning))
                            .setMessage(context.getString(R.string.ask_delete_used_period))
                            .setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.onDeleteRequested(holder.period);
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
                public void onClick(View v) {
                    listener.onClearRequested(holder.period);
                }
            });
        }
        // The background is repainted on every bind because a recycled row may still show the
        // previous item's selected state.
        boolean isSelected = selectionMode && selectedIds.contains(holder.period.getEpisodeNumber());
        updateSelectionBackground(holder, isSelected);
    }


    @Override
    public PeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View listItem;
        // Stored for later binds and dialogs; all rows share the parent's context.
        context = parent.getContext();
        listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_period_settings, parent, false);
        return new PeriodViewHolder(listItem);
    }

    public void setItems(List items) {

        // Null or empty input leaves the current items untouched, so clearAll is the way to empty
        // the adapter. The selection is not touched here.
        if (items == null || items.size() == 0){
            return;
        }
        if (visibleItems != null){
                visibleItems.clear();
                allItems.clear();
        }
            visibleItems.addAll(items);
            allItems.addAll(items);
            notifyDataSetChanged();

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PeriodViewHolder) holder, position);
    }


    /**
     * Drops context and listener when the adapter leaves its RecyclerView; after that, the tap
     * handler's null check ignores taps.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        context = null;
        listener = null;
    }

    /**
     * Callbacks the host supplies: the count after each toggle, a tap outside selection mode, a
     * confirmed delete for rows with a start time, and a clear for rows without one.
     */
    public interface PeriodActionListener {
        void onSelectionCountChanged(int size);

        void onItemClicked(Episode period);

        void onDeleteRequested(Episode period);

        void onClearRequested(Episode period);
    }


    /**
     * Non-static inner class holding one row's views. period is set on each bind and read by that
     * row's handlers.
     */
    public class PeriodViewHolder extends RecyclerView.ViewHolder {

        public final View root;
        public final Button_MaterialIcons clearButton;
        public final TextView labelView;
        public final TextView iconView;
        public Episode period;

        public PeriodViewHolder(View view) {
            super(view);
            root = view;
            this.iconView = (TextView) view.findViewById(R.id.tv_period_icon);
            labelView = (TextView) view.findViewById(R.id.tv_period_label);
            clearButton = (Button_MaterialIcons) view.findViewById(R.id.btn_period_clear);
        }

        @Override
        public String toString() {
            // Adds the label text to the default description for logs and debugging.
            return super.toString() + " '" + labelView.getText() + "'";
        }


    }
}
