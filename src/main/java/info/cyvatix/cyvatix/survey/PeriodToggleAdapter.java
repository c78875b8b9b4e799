/*
 * Shows episodes as toggle buttons in a RecyclerView and narrows them with a case-insensitive
 * title filter. applyFilter rebuilds filteredItems from items whenever the filter or the item list
 * changes, and every position the RecyclerView asks for is an index into filteredItems. A bound
 * button starts selected when selectedIds holds the episode's number. A click writes the button's
 * state back to the episode's watched flag and reports it to the listener.
 */
package info.cyvatix.cyvatix.survey;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_PeriodToggle;

import app.period.Episode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PeriodToggleAdapter extends RecyclerView.Adapter {
    /**
     * Full list. The constructor keeps the caller's list object, while setItems replaces it with a
     * copy.
     */
    private List items;
    /**
     * What the RecyclerView sees. applyFilter rebuilds it, and getItemCount and bindItem read it
     * by position.
     */
    private List filteredItems;
    /**
     * Stored lower-cased; an empty string means no filtering.
     */
    private String filter = "";
    private SurveyPeriodFragment.SurveyPeriodListener listener;
    private ArrayList selectedIds;

    public PeriodToggleAdapter(List items, ArrayList selectedIds, SurveyPeriodFragment.SurveyPeriodListener listener) {
        this.filteredItems = new ArrayList(items);
        this.listener = listener;
        this.selectedIds = selectedIds;
        this.items = items;
    }

    /**
     * Clears and refills filteredItems in the order of items. Example: with titles "Pilot" and
     * "Finale" and filter "pil", only Pilot is kept, plus any watched episode.
     */
    private void applyFilter() {
        this.filteredItems.clear();
        if (filter.isEmpty()) {
            this.filteredItems.addAll(items);
        } else {
            Iterator it = items.iterator();

            while (it.hasNext()) {
                Episode episode = (Episode) it.next();

                // selected entries stay visible whatever the filter
                if (episode.isWatched() || episode.getTitle().toLowerCase().contains(filter)) {
                    this.filteredItems.add(episode);
                }
            }
        }
        // Any position may have shifted, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public void setFilter(String thisFilter){
        // Lower-casing here matches the lower-cased titles in applyFilter, so "PIL" and "pil"
        // filter alike. thisFilter must not be null.
        this.filter = new String(thisFilter.toLowerCase());
        applyFilter();
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    public class PeriodViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final Button_PeriodToggle toggleButton;
        public Episode item;
        public final MaterialCheckBox checkBox;

        public PeriodViewHolder(View view) {
            super(view);
            rootView = view;
            toggleButton = view.findViewById(R.id.btn_p_t);
            // The checkbox is looked up inside the toggle button's view, so the layout must nest
            // it there.
            checkBox = toggleButton.findViewById(R.id.cb_p_t);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + toggleButton.getText() + "'";
        }
    }

    public void setItems(List newItems) {
        // A null or empty list is ignored, and the current items and filter result stay as they
        // were.
        if (newItems == null || newItems.size() == 0)
            return;
        this.items = new ArrayList(newItems);
        applyFilter();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PeriodViewHolder typedHolder = (PeriodViewHolder) holder;

        bindItem(typedHolder, position);
    }

    public void bindItem(PeriodViewHolder holder, int position) {
        final PeriodViewHolder typedHolder = holder;
        holder.item = (Episode) filteredItems.get(position);
        holder.toggleButton.setText(holder.item.getTitle());
        holder.toggleButton.setIcon(holder.item.getSummary());
        // Membership is tested with equals on the episode number, so selectedIds must hold values
        // of the same boxed type that getEpisodeNumber yields.
        boolean isSelected = selectedIds.contains(holder.item.getEpisodeNumber());
        holder.toggleButton.setSelectedAtStart(isSelected);
        if (isSelected) {
            // The L suffix makes the product a long; an end time of 90 becomes 90000.
            holder.toggleButton.setSince(holder.item.getEndTime() * 1000L);
        } else {
            holder.toggleButton.setSubTextVisible(false);
        }
        // Color.parseColor throws IllegalArgumentException unless getAirDate returns a colour
        // string such as "#RRGGBB".
        holder.toggleButton.setColorIcon(Color.parseColor(holder.item.getAirDate()));
        holder.toggleButton.setSelected(holder.item.isWatched());
        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click changes nothing in the data.
                if (listener != null) {
                    // holder.item and the entry found in filteredItems are equal, so this write
                    // and the next one update the watched flag that applyFilter tests.
                    typedHolder.item.setWatched(typedHolder.toggleButton.getSelected());
                    listener.onPeriodChanged(typedHolder.item.getEpisodeNumber(), typedHolder.toggleButton.getSelected());
                    ((Episode) filteredItems.get(filteredItems.indexOf(typedHolder.item))).setWatched(typedHolder.toggleButton.getSelected());
                    // only the first entry of the full list is checked
                    Iterator it = items.iterator();
                    if (it.hasNext()) {
                        Episode thisEpisode = (Episode) it.next();
                        if (thisEpisode.getEpisodeNumber() == typedHolder.item.getEpisodeNumber()) {
                            thisEpisode.setWatched(typedHolder.toggleButton.getSelected());
                        }
                    }
                }
            }
        });
        holder.toggleButton.updateState();
    }

    @NonNull
    @Override
    public PeriodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_period_checkable, parent, false);
        return new PeriodViewHolder(view);
    }

}
