/*
 * Feeds a RecyclerView with event rows, each a name plus a colored icon glyph, and forwards a tap
 * on a row to the selection listener. It keeps two lists: visibleEvents, the one the view shows,
 * and allEvents, the full set that filtering reads from. filter and setEvents rewrite
 * visibleEvents and then refresh the whole view.
 */
package info.cyvatix.cyvatix.Items.Event;

import app.event.EventItem;
import app.util.TypefaceLoader;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link EventItem} and makes a call to the
 * specified {@link RecordEventListFragment.EventSelectionListener}.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    /**
     * The caller's list itself, not a copy, so filtering and setEvents also change the list the
     * caller holds.
     */
    private final List visibleEvents;
    /**
     * Private copy of every event and the source for filter. It is built in the constructor and
     * refilled by setEvents.
     */
    private List allEvents;
    private final RecordEventListFragment.EventSelectionListener listener;

    public EventListAdapter(List events, RecordEventListFragment.EventSelectionListener listener) {
        visibleEvents = events;
        this.listener = listener;
        allEvents = new ArrayList();
        allEvents.addAll(events);
    }

    public void filter(String query) {
        // show only the events whose name contains the query
        visibleEvents.clear();
        // Only the exact empty string restores every event; a query made of spaces is matched as
        // text.
        boolean isWhitespace = query.isEmpty();
        if (isWhitespace) {
            visibleEvents.addAll(allEvents);
        } else {
            // Case-insensitive substring match using the default locale. For example, "run" keeps
            // "Morning Run" but drops "Yoga".
            query = query.toLowerCase();
            for (EventItem e : (List<EventItem>) allEvents) {
                if (e.getName().toLowerCase().contains(query)) {
                    visibleEvents.add(e);
                }

            }
        }
        // refresh data displayed in recycler view
        notifyDataSetChanged();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_event, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        bindEvent(holder, position);
    }

    public void setEvents(List newEvents){
        // Null or empty input is ignored and the current rows stay.
        if (newEvents == null || newEvents.size()==0) {
            return;
        }
        if (visibleEvents!=null) {
            visibleEvents.clear();
            allEvents.clear();
        }
        visibleEvents.addAll(newEvents);
        allEvents.addAll(newEvents);
        notifyDataSetChanged();
    }

    public void bindEvent(final EventViewHolder holder, final int position){
        // The item is stored on the holder, so the click handler reports the event bound at tap
        // time even after the holder is recycled for another position.
        holder.event = (EventItem) visibleEvents.get(position);
        holder.labelView.setText(((EventItem)visibleEvents.get(position)).getName());
        // Color.parseColor throws IllegalArgumentException for a malformed color string.
        holder.iconView.setTextColor(Color.parseColor(((EventItem)visibleEvents.get(position)).getColor()));
        holder.iconView.setTypeface(
                TypefaceLoader.loadTypeface(holder.iconView.getContext(),
                        "fonts/MaterialIcons.ttf"));
        holder.iconView.setText(((EventItem)visibleEvents.get(position)).getIcon());
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener can be null when the fragment passed none.
                if (null != listener) {
                    listener.onEventSelected(holder.event);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return visibleEvents.size();
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView labelView;
        public final TextView iconView;
        public EventItem event;

        public EventViewHolder(View view) {
            super(view);
            root = view;
            iconView = (TextView) view.findViewById(R.id.tv_event_icon);
            labelView = (TextView) view.findViewById(R.id.tv_event_label);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }
}
