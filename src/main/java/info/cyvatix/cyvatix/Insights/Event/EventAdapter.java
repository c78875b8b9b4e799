/*
 * Binds event items to RecyclerView rows that show an icon, a name and a rich-text line with the
 * date, usage count and occasion count. Two lists work together: events is what the rows show and
 * what getItemCount counts, and filteredEvents keeps the full set that filter searches and that
 * setEvents and setEventsSorted refill. onCreateViewHolder builds the date format that bindItem
 * uses, so binding relies on a holder having been created first. The sort key and direction never
 * reorder rows; bindItem uses them only to pick column colors.
 */
package info.cyvatix.cyvatix.Insights.Event;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.ColorUtils2;
import app.event.EventItem;
import app.util.AppUtils;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The displayed list. It is the same list object the constructor received, so filter and the
     * setters also clear and refill the caller's list.
     */
    private final List events;
    /**
     * Despite the name, this is the full unfiltered set; filter copies matches from here into
     * events.
     */
    private List filteredEvents;
    private final EventListFragment.OnEventClickListener listener;
    private EventListFragment.SortKey sortOrder;
    private boolean descending;
    private String defaultColor, highColor, lowColor;
    /**
     * Null until the first holder is created; set in onCreateViewHolder from the 24-hour
     * preference.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Colors become hex strings once, for the font tags. Starting at NAME ascending draws every
     * column in the default color until setEventsSorted sets another key.
     */
    public EventAdapter(List items, EventListFragment.OnEventClickListener listener, int defaultColor, int highColor, int lowColor) {
        this.events = items;
        this.listener = listener;
        filteredEvents = new ArrayList<EventItem>();
        filteredEvents.addAll(events);
        this.defaultColor = ColorUtils2.toHex(defaultColor);
        this.highColor = ColorUtils2.toHex(highColor);
        this.lowColor = ColorUtils2.toHex(lowColor);
        this.sortOrder = EventListFragment.SortKey.NAME;
        this.descending = false;
    }

    /**
     * An empty query restores every item. Otherwise only items whose name contains the query,
     * ignoring case, are kept, in their stored order; for example "run" keeps "Morning Run" and
     * "Running". A null query throws on isEmpty.
     */
    public void filter(String query) {
        this.events.clear();
        if (query.isEmpty()) {
            this.events.addAll(filteredEvents);
        } else {
            query = query.toLowerCase();
            for(Object obj: this.filteredEvents){
                EventItem item = (EventItem) obj;
                if(item.getName().toLowerCase().contains(query)){
                    this.events.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void bindItem(final EventViewHolder holder, int position) {

        // holder.event is kept so the click listener below reports the item bound to this row at
        // click time.
        holder.event = (EventItem) events.get(position);
        holder.labelView.setText(((EventItem) events.get(position)).getName());

        //Create dateTime string
        String strDate = "";

        // A timestamp of 0 is shown as "-". Otherwise the result of
        // AppUtils.dateTimeToEpochSeconds is multiplied by 1000 because Date takes milliseconds,
        // so 1,000 becomes 1,000,000.
        if (holder.event.getTimestamp() != 0) {
            strDate = dateFormat.format(new Date(AppUtils.dateTimeToEpochSeconds(holder.event.getTimestamp()) * 1000L));
        }
        else {
            strDate = "-";
        }

        // The column that matches the sort key gets the high color when descending and the
        // low color when ascending; the other columns keep the default color. For example, M1
        // ascending colors only the third column, the occasion count, low. An unhandled key
        // leaves all three null, which gives a font color of "null".
        String dateColor = null, usageColor = null, occasionColor = null;
        switch (sortOrder) {
            case LAST:
                dateColor = descending ? highColor : lowColor;
                usageColor = defaultColor;
                occasionColor = defaultColor;
                break;
            case M1:
                dateColor = defaultColor;
                usageColor = defaultColor;
                occasionColor = descending ? highColor : lowColor;
                break;
            case M3:
                dateColor = defaultColor;
                usageColor = descending ? highColor : lowColor;
                occasionColor = defaultColor;
                break;
            case NAME:
                dateColor = defaultColor;
                usageColor = defaultColor;
                occasionColor = defaultColor;
                break;
        }

        //Using html to create 'rich' text labels
        String html = String.format("<font color=\"%s\">%s</font>&#8195;&#8195;&#8195;<font color=\"%s\">%d</font>&#8195;&#8195;&#8195;<font color=\"%s\">%d</font>",
                dateColor, strDate,  usageColor, holder.event.getUsageCount(), occasionColor, holder.event.getOccasionCount());
        // The three columns are date, usage count and occasion count, each gap being three em
        // spaces. Both counts use %d, so they must be integer types. From API level N the legacy
        // mode flag is passed; older levels use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.detailsView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            holder.detailsView.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
        }

        //Load Material Icons font
        holder.iconView.setTextColor(Color.parseColor(((EventItem) events.get(position)).getColor()));
        // The icon is text drawn in the Material Icons font. The color set above goes through
        // Color.parseColor, which throws IllegalArgumentException for a string it can't parse.
        holder.iconView.setTypeface(TypefaceLoader.loadTypeface(holder.iconView.getContext(),"fonts/MaterialIcons.ttf"));
        holder.iconView.setText(((EventItem) events.get(position)).getIcon());

        // A new listener is set on each bind and reads holder.event when clicked, so a recycled
        // row reports its current item; a null listener ignores clicks.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEventClick(holder.event);
                }
            }
        });
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_event_details, parent, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The 24-hour setting defaults to true when never saved. The format is rebuilt for each
        // new holder and shared by all rows, so a changed setting shows once another holder is
        // created.
        if (sharedPreferences.getBoolean(context.getString(R.string.prefvalue_24h), true)) {
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_24h));
        }
        else {
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_12h));
        }
        return new EventViewHolder(view);
    }

    /**
     * Null or empty input returns early, so this can never empty the adapter.
     */
    public void setEvents(List values) {
        if (values == null)
            return;
        if (values.size() == 0)
            return;

        // Both lists are cleared before the new values are added, even if a search left events
        // empty, so no old items stay in filteredEvents.
        if (events != null) {
            events.clear();
            filteredEvents.clear();
        }
        events.addAll(values);
        filteredEvents.addAll(values);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Same as setEvents but also stores the key and direction for bindItem's coloring; values are
     * shown in the order given. Null or empty input leaves the previous key and direction in
     * place.
     */
    public void setEventsSorted(List values, EventListFragment.SortKey sortKey, boolean sortDescending) {
        if (values == null)
            return;
        if (values.size() == 0)
            return;

        if (events != null) {
            events.clear();
            filteredEvents.clear();
        }
        events.addAll(values);
        filteredEvents.addAll(values);
        this.sortOrder = sortKey;
        this.descending = sortDescending;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((EventViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops the stored context so the adapter no longer references it after detaching.
        context = null;
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView iconView;
        public final TextView labelView;
        public final TextView detailsView;

        public EventItem event;

        public EventViewHolder(View view) {
            super(view);
            rootView = view;
            iconView = (TextView) view.findViewById(R.id.tv_event_icon);
            labelView = (TextView) view.findViewById(R.id.tv_event_label);
            detailsView = (TextView) view.findViewById(R.id.tv_event_details);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }
}
