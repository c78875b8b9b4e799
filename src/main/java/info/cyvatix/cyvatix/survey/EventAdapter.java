/*
 * Shows events as a colored icon glyph with a name and reports taps to an OnEventClickListener.
 * Two lists work together: items is what is displayed, and allItems holds the full set that
 * filter rebuilds items from, so filtering never loses entries. setItems refills both and redraws
 * the whole list.
 */
package info.cyvatix.cyvatix.survey;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.event.EventItem;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link EventItem} and makes a call to the
 * interface.
 */
public class EventAdapter
        extends RecyclerView.Adapter {

    /**
     * Filled by copying the constructor argument, so filtering never changes the caller's list.
     */
    private final List items = new ArrayList();
    private OnEventClickListener listener;
    /**
     * Holds every event; filter reads from it and never changes it.
     */
    private List allItems;

    public EventAdapter(List<EventItem> items, OnEventClickListener listener) {
        this.items.addAll(items);
        this.listener = listener;
        allItems = new ArrayList();
        allItems.addAll(this.items);
    }

    public interface OnEventClickListener {
        void onEventClicked(EventItem item);
    }

    /**
     * Empty text restores all events; otherwise an event is kept when its lowercased name contains
     * the lowercased text, so "gym" keeps "Gym class" but drops "Walk".
     */
    public void filter(String filterText) {
        items.clear();
        if (filterText.isEmpty()) {
            items.addAll(allItems);
        }
        else {
            filterText = filterText.toLowerCase();
            for (EventItem item : (List<EventItem>)allItems){
                if (item.getName().toLowerCase().contains(filterText)) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void bindEvent(final EventViewHolder holder, final int position) {
        holder.event = (EventItem) items.get(position);
        holder.labelView.setText(((EventItem) items.get(position)).getName());
        // Color.parseColor throws IllegalArgumentException if getColor returns a string it cannot
        // parse.
        holder.iconView.setTextColor(Color.parseColor(((EventItem) items.get(position)).getColor()));

        // Font
        Typeface typeface = TypefaceLoader.loadTypeface(holder.iconView.getContext(), "fonts/MaterialIcons.ttf");
        holder.iconView.setTypeface(typeface);

        // The icon text is set after the Material Icons typeface, so it is drawn in that font.
        holder.iconView.setText(((EventItem) items.get(position)).getIcon());
        // The click reads holder.event when tapped, so a recycled holder reports the event it is
        // bound to at that moment; listener is null after detachment, which the check covers.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the listener that an item has been selected.
                    listener.onEventClicked(holder.event);
                }
            }
        });
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_event, parent, false);
        return new EventViewHolder(view);
    }

    public void setItems(List<EventItem> events) {
        // Both lists are cleared; events is then appended to both and
        // the full list redrawn.
        if (null != items) {
            items.clear();
            allItems.clear();
        }
        items.addAll(events);
        allItems.addAll(events);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEvent((EventViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Remove activity listener
        super.onDetachedFromRecyclerView(recyclerView);
        this.listener = null;
    }

    public class EventViewHolder extends RecyclerView.ViewHolder{
        public final View root;
        public final TextView iconView;
        public final TextView labelView;
        public EventItem event;

        public EventViewHolder(View view) {
            super(view);
            root = view;
            iconView = view.findViewById(R.id.tv_event_icon);
            labelView = view.findViewById(R.id.tv_event_label);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }
}
