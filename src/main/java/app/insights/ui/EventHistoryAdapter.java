/*
 * Feeds an expandable list where each group is an EventItem and each child is one of its
 * occasions, a Long count of seconds shown as a formatted date. Besides building rows, it measures
 * the first header and the first date row it builds with an unbounded measure spec, and reports
 * the heights through OnHeightMeasuredListener so the owner can size the list. The heights are
 * cached in the headerHeight and childHeight fields, so after a non-zero result neither is
 * measured again.
 */
package app.insights.ui;

import app.event.EventItem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.util.TypefaceLoader;

public class EventHistoryAdapter extends BaseExpandableListAdapter {

    /**
     * Pair of pixel heights handed to the listener; the report for a placeholder header passes
     * zero as the child height.
     */
    public static class MeasuredHeights {
        private int groupHeight;
        private int childHeight;
        public MeasuredHeights(int groupHeight, int childHeight) {
            this.groupHeight = groupHeight;
            this.childHeight = childHeight;
        }
        public int getGroupHeight() { return groupHeight;}
        public int getChildHeight() { return childHeight;}
    }

    public interface OnHeightMeasuredListener {
        void onHeightMeasured(MeasuredHeights measured);
    }

    private ArrayList groups;
    private SimpleDateFormat dateFormat;

    private OnHeightMeasuredListener listener;

    private int headerHeight = 0;
    private int childHeight = 0;

    /**
     * Measure spec with no size limit, so measure() yields each view's natural height rather than
     * one bounded by the list.
     */
    private static final int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(
            0 /* any */, View.MeasureSpec.UNSPECIFIED);

    public EventHistoryAdapter(ArrayList groups, SimpleDateFormat dateFormat,
                               OnHeightMeasuredListener listener) {
        // Shallow copy: later changes to the caller's list do not change the group count, but the
        // EventItem objects themselves are shared.
        this.groups = new ArrayList(groups);
        this.dateFormat = dateFormat;
        this.listener = listener;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return ((EventItem)groups.get(groupPosition)).getOccasions().get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; the recycled view argument is not reused for child
        // rows.
        View v = inflater.inflate(R.layout.listitem_insights_history_weekly_report_event_date, parent, false);
        TextView dateText = (TextView) v.findViewById(R.id.tv_weekly_report_event_date);
        // Occasions are seconds, and multiplying by 1000L gives the milliseconds Date expects; for
        // example, 86400 becomes 86400000.
        String formatted = dateFormat.format(new Date(1000L * ((Long)getChild(groupPosition, childPosition)).longValue()));
        dateText.setText(formatted);
        // Only the first child row built is measured. The report carries whatever headerHeight
        // holds at that moment, which is zero if no header has been measured yet.
        if (childHeight == 0) {
            v.measure(unspecifiedSpec, unspecifiedSpec);
            childHeight = v.getMeasuredHeight();
            listener.onHeightMeasured(new MeasuredHeights(headerHeight, childHeight));
        }
        return v;
    }

    public int getChildrenCount(int groupPosition) {
        return ((EventItem)groups.get(groupPosition)).getOccasions().size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        Context context = parent.getContext();
        // Unlike child rows, header rows reuse the recycled view when one is passed.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_insights_history_weekly_report_event_header, null);
        }
        boolean emptyHeader = false;
        TextView eventText = (TextView) view.findViewById(R.id.tv_weekly_report_event_label);
        TextView iconText = (TextView) view.findViewById(R.id.tv_weekly_report_event_icon);
        // An id of -1 marks the placeholder group: the no-events text goes into the icon view, and
        // the label keeps whatever text the inflated or recycled view had.
        if (((EventItem)getGroup(groupPosition)).getId() != -1) {
            iconText.setText(((EventItem)getGroup(groupPosition)).getIcon());
            iconText.setTextColor(Color.parseColor(((EventItem)getGroup(groupPosition)).getColor()));
            Typeface iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
            iconText.setTypeface(iconTypeface, Typeface.NORMAL);
            eventText.setText(((EventItem)getGroup(groupPosition)).getName());
        } else {
            iconText.setText(context.getString(R.string.no_events));
            emptyHeader = true;
        }
        // The header height is the taller of label and icon, so 48 and 56 pixels give 56. The
        // listener is called here only for a placeholder header; for a real group the header
        // height is reported later, with the first child measurement.
        if (headerHeight == 0) {
            eventText.measure(unspecifiedSpec, unspecifiedSpec);
            iconText.measure(unspecifiedSpec, unspecifiedSpec);
            headerHeight = eventText.getMeasuredHeight();
            int iconHeight = iconText.getMeasuredHeight();
            headerHeight = Math.max(headerHeight, iconHeight);
            if (emptyHeader) {
                listener.onHeightMeasured(new MeasuredHeights(headerHeight, 0));
            }
        }
        return view;
    }

    /**
     * Ids are plain positions, so they are not stable when the data changes.
     */
    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
