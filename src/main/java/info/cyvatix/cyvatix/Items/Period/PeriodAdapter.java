/*
 * Adapter that shows periods as toggle buttons and lets the user switch each one on or off. It
 * keeps the complete list and a filtered copy, and applyFilter rebuilds the copy whenever the
 * items or the search text change. Each bound row reads its selected-at-start state from the id
 * list shared with the owning fragment, and its current state from the period's watched flag. A
 * click writes the new state back into the period and reports it to the listener.
 */
package info.cyvatix.cyvatix.Items.Period;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import app.period.Episode;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_PeriodToggle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * The adapter for a recyclerview list of period instances
 *
 */
public class PeriodAdapter extends RecyclerView.Adapter {

    // region CLASS VARIABLES

    /**
     * List of items to be displayed, after filtering has been applied
     */
    private List visibleItems;

    /**
     * Complete list of all items, without any filtering
     */
    private List allItems;

    /**
     * Episode numbers that start out selected; this is the same list object the fragment fills, so
     * rows bound after loading see its contents.
     */
    private ArrayList selectedIds;

    /**
     * filterText is used to store the search text for filtering
     */
    private String filterText = "";



    /**
     * Receives onPeriodToggled on clicks; while it is null, clicks update neither the periods nor
     * anyone else.
     */
    private PeriodStartEndFragment.PeriodStartEndListener listener;

    // endregion CLASS VARIABLES

    // region CONSTRUCTORS

    public PeriodAdapter(List items, ArrayList ids, PeriodStartEndFragment.PeriodStartEndListener listener) {
        // visibleItems is a copy, and allItems is the caller's own list until setItems replaces it
        // with a copy.
        this.visibleItems = new ArrayList<>(items);
        this.listener = listener;
        this.selectedIds = ids;
        allItems = items;
    }

    // endregion CONSTRUCTORS

    // region HELPER METHODS

    /**
     *
     * Updates the visibleItems whenever the list or the filter string have been updated
     * Called by setItems() and setFilterText()
     *
     */
    private void applyFilter(){
        // Rebuilt in place from allItems, so the visible order always follows the order of the
        // complete list.
        visibleItems.clear();
        if(filterText.isEmpty()){
            visibleItems.addAll(allItems);
        } else {
            for(Episode p : (List<Episode>)allItems){
                // With a search text, a period is kept when it is watched or its lower-cased title
                // contains the text; e.g. "wor" keeps "Work" and every toggled-on period, whatever
                // its title.
                if(p.isWatched() || p.getTitle().toLowerCase().contains(filterText)){
                    visibleItems.add(p);
                }
            }
        }
        // Full refresh, since any number of rows may have appeared or vanished.
        notifyDataSetChanged();
    }

    /**
     *
     * Sets a new filter which will then be applied to the list
     *
     * @param text the text to search for
     */
    public void setFilterText(String text){
        // Lower-cased once here, so the match in applyFilter ignores case on both sides.
        filterText = new String(text.toLowerCase());
        applyFilter();
    }

    // endregion HELPER METHODS

    // region OVERRIDE METHODS

    /**
     *
     *  Used by the Recyclerview to know how many entries there are in total should be displayed
     *
     */
    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     *
     * Creates a new view holder for every entry
     *
     */
    @Override
    public PeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Not attached here; RecyclerView attaches the row itself.
        View v = inflater.inflate(R.layout.listitem_period_checkable, parent, false);


        return new PeriodViewHolder(v);
    }

    /**
     *
     * Replaces the complete list and applies the current filter
     *
     * @param items     list of the new items to display
     */
    public void setItems(List items) {
        // A null or empty list is ignored, so the shown items can't be cleared through this
        // method.
        if(items == null || items.size() == 0){
            return;
        }
        // Copied, so later changes to the caller's list only appear after the next setItems.
        allItems = new ArrayList(items);
        applyFilter();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PeriodViewHolder) holder, position);
    }

    public void bindItem(final PeriodViewHolder holder, final int position){
        // Kept on the holder so the click listener acts on the period this row shows now, not on
        // whatever later sits at the first bound position.
        holder.item = (Episode) visibleItems.get(position);

        holder.toggleButton.setText(((Episode) visibleItems.get(position)).getTitle());
        holder.toggleButton.setIcon(((Episode) visibleItems.get(position)).getSummary());
        // The starting state depends on the shared id list and the episode number, not on the
        // watched flag.
        boolean selected = selectedIds.contains(holder.item.getEpisodeNumber());
        holder.toggleButton.setSelectedAtStart(selected);
        if(selected){
            // The end time is scaled by 1000 as a long before being passed, e.g. 90 becomes 90000.
            holder.toggleButton.setSince(holder.item.getEndTime() * 1000L);
        }else{
            holder.toggleButton.setSubTextVisible(false);
        }
        // parseColor needs a string like the "#RRGGBB" value that CreatePeriodFragment stores.
        holder.toggleButton.setColorIcon(Color.parseColor((((Episode) visibleItems.get(position)).getAirDate())));
        // The current on/off state comes from the watched flag, which the filter and saveChanges
        // also read.
        holder.toggleButton.setSelected(((Episode) visibleItems.get(position)).isWatched());

        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fire Event
                if(listener != null){
                    // The button's state after the click is stored in the period before the
                    // listener is told.
                    holder.item.setWatched(holder.toggleButton.getSelected());

                    listener.onPeriodToggled(holder.item.getEpisodeNumber(), holder.toggleButton.getSelected());
                    ((Episode) visibleItems.get(visibleItems.indexOf(holder.item))).setWatched(holder.toggleButton.getSelected());
                    // Sync the first entry of the complete list if it is this period
                    Iterator iterator = allItems.iterator();
                    if(iterator.hasNext()){
                        Episode e = (Episode) iterator.next();
                        if(e.getEpisodeNumber() == holder.item.getEpisodeNumber()){
                            e.setWatched(holder.toggleButton.getSelected());
                        }
                    }
                }
            }
        });
        // Called last, after every setter for this row has run.
        holder.toggleButton.updateState();
    }

    // endregion OVERRIDE METHODS

    // region INNER CLASSES

    /**
     * Inner class to represent single data items, holding the views of the
     * item layout.
     */
    public class PeriodViewHolder extends RecyclerView.ViewHolder {

        // region CONSTRUCTORS

        public PeriodViewHolder(View v) {
            super(v);


            rowView = v;
            toggleButton = (Button_PeriodToggle) v.findViewById(R.id.btn_p_t);
            // The check box is looked up inside the toggle button's own view tree.
            checkBox = (MaterialCheckBox) toggleButton.findViewById(R.id.cb_p_t);
        }

        // endregion CONSTRUCTORS

        // region PROPERTIES

        public Episode item;
        /**
         * The view of our layout xml
         */
        public final View rowView;

        public final Button_PeriodToggle toggleButton;

        public final MaterialCheckBox checkBox;

        // endregion PROPERTIES

        // region OVERRIDDEN METHODS

        /**
         * Overrides the toString of the View
         */
        @Override
        public String toString() {
            // Appends the button text, in quotes, to the default description.
            return super.toString() + " '" + toggleButton.getText() + "'";
        }

        // endregion OVERRIDDEN METHODS
    }

    // endregion INNER CLASSES
}
