/*
 * Shows locations as a colored icon glyph with a name and hands a tapped location to
 * SurveyLocationsFragment.LocationListener through onLocationPicked. items is the list passed in, not
 * a copy, so filter clears and refills the caller's own list, while allItems is a copy taken
 * at construction that every filter rebuilds from. With no setItems here, the full set is fixed
 * when the adapter is built.
 */
package info.cyvatix.cyvatix.survey;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.location.LocationItem;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link LocationItem} and makes a call to the
 * interface.
 */
public class LocationAdapter
        extends RecyclerView.Adapter {

    /**
     * Same object as the constructor argument; every change filter makes here is visible to
     * whoever built the adapter.
     */
    private final List items;
    private final SurveyLocationsFragment.LocationListener listener;
    /**
     * Copy of all locations taken at construction and never modified afterwards.
     */
    private List allItems;

    public LocationAdapter(List<LocationItem> items, SurveyLocationsFragment.LocationListener listener) {
        this.items = items;
        this.listener = listener;
        allItems = new ArrayList();
        allItems.addAll(this.items);
    }

    /**
     * Empty text restores every location; otherwise a location is kept when its lowercased name
     * contains the lowercased text, so "office" keeps "Home Office" but drops "Park".
     */
    public void filter(String filterText) {
        items.clear();
        if (filterText.isEmpty()) {
            items.addAll(allItems);
        }
        else {
            filterText = filterText.toLowerCase();
            for (LocationItem item : (List<LocationItem>)allItems){
                if (item.getName().toLowerCase().contains(filterText)) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void bindLocation(final LocationViewHolder holder, final int position) {

        holder.location = (LocationItem) items.get(position);

        holder.labelView.setText(((LocationItem) items.get(position)).getName());
        // Color.parseColor throws IllegalArgumentException if getColor returns a string it cannot
        // parse.
        holder.iconView.setTextColor(Color.parseColor(((LocationItem) items.get(position)).getColor()));

        // Font
        Typeface typeface = TypefaceLoader.loadTypeface(holder.iconView.getContext(), "fonts/MaterialIcons.ttf");
        holder.iconView.setTypeface(typeface);

        holder.iconView.setText(((LocationItem) items.get(position)).getIcon());

        // The holder's current location is read at tap time; listener is final, so the null check
        // matters only when null was passed to the constructor.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the listener that an item has been selected.
                    listener.onLocationPicked(holder.location);
                }
            }
        });
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLocation((LocationViewHolder) holder, position);
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder{
        public final View root;
        public final TextView iconView;
        public final TextView labelView;
        public LocationItem location;

        public LocationViewHolder(View view) {
            super(view);
            root = view;
            iconView = view.findViewById(R.id.tv_location_icon);
            labelView = view.findViewById(R.id.tv_location_label);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }
}
