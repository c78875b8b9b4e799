/*
 * Feeds an expandable list in which each group is an EventItem and each child is one of its
 * occasions, shown as a formatted date. The constructor copies the list of groups, and
 * getGroupView and getChildView fill rows from it by position. Both view methods measure a row
 * once, storing the result in the shared groupHeight and childHeight fields, and report the sizes
 * to the HeightListener so the caller can size the list.
 */
package app.insights.adapters;

import app.event.EventItem;

import android.content.Context;
import android.graphics.Color;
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

public class EventsAdapter extends BaseExpandableListAdapter {

    /**
     * Immutable pair of row heights in pixels, one for group headers and one for date rows; either
     * may be 0 when that height is not known at the time it is reported.
     */
    public static class HeightChange {
        private int groupHeight, childHeight;

        public HeightChange(int group, int child) {
            this.groupHeight = group;
            this.childHeight = child;
        }

        public int getGroupHeight() {
            return groupHeight;
        }

        public int getChildHeight() {
            return childHeight;
        }
    }

    /**
     * Called from getChildView when the first child is measured, and from getGroupView only when
     * the measured group is the no-data placeholder.
     */
    public interface HeightListener {
        void onHeightMeasured(HeightChange change);
    }

    private SimpleDateFormat dateFormat;
    private ArrayList groups;
    private HeightListener heightListener;

    /**
     * Measure spec with size 0 and mode UNSPECIFIED, so measure() gives each view the height its
     * content asks for.
     */
    private final static int UNBOUNDED_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    /**
     * Zero means not yet measured; once set, a height is kept for the adapter's lifetime, so every
     * later row is taken to be the same size.
     */
    private int groupHeight = 0, childHeight = 0;

    public EventsAdapter(ArrayList groups, SimpleDateFormat dateFormat, HeightListener heightListener) {
        // The groups are copied into a new list, so later changes to the caller's list do not
        // reach the adapter.
        this.groups = new ArrayList(groups);
        this.dateFormat = dateFormat;
        this.heightListener = heightListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Groups must be EventItem objects; the child is the occasion at childPosition in that
        // group's list.
        return ((EventItem) groups.get(groupPosition)).getOccasions().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused for date rows.
        View view = inflater.inflate(R.layout.listitem_insights_history_weekly_report_event_date, parent, false);

        TextView date = view.findViewById(R.id.tv_weekly_report_event_date);
        // The occasion is unboxed as a long count of seconds and multiplied by 1000 into the
        // milliseconds Date expects, so 90 becomes 90000; a value that is not a Long throws
        // ClassCastException.
        date.setText(dateFormat.format(new Date((long) getChild(groupPosition, childPosition) * 1000)));

        // Only the first child measured while the height is still 0 is measured; the listener gets
        // the group height known at that moment, which is 0 if no group has been measured yet.
        if (childHeight == 0) {
            //Measure
            view.measure(UNBOUNDED_SPEC, UNBOUNDED_SPEC);

            //Set the class-wide childHeight value
            childHeight = view.getMeasuredHeight();

            heightListener.onHeightMeasured(new HeightChange(groupHeight, childHeight));

        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((EventItem) groups.get(groupPosition)).getOccasions().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new view is inflated only when none is passed back in; either way it is filled for
        // this group.
        Context context = parent.getContext();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_insights_history_weekly_report_event_header, null);
        }
        TextView label = convertView.findViewById(R.id.tv_weekly_report_event_label);
        TextView icon = convertView.findViewById(R.id.tv_weekly_report_event_icon);

        //There is a chance that there won't be any data at all
        boolean noData = false;
        // An id of -1 marks the placeholder group: the icon text shows the no-events string
        // instead of a glyph, and the label text is not set.
        if (((EventItem) getGroup(groupPosition)).getId() != -1) {
            icon.setText(((EventItem) getGroup(groupPosition)).getIcon());
            // Color.parseColor throws IllegalArgumentException on a color string it cannot read,
            // and nothing here catches it.
            icon.setTextColor(Color.parseColor(((EventItem) getGroup(groupPosition)).getColor()));
            // Style 0 is the normal style; the icon text is drawn as a glyph from the icon font.
            icon.setTypeface(TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf"), 0);
            label.setText(((EventItem) getGroup(groupPosition)).getName());
        } else {
            icon.setText(context.getString(R.string.no_events));
            noData = true;
        }

        // The header height is the taller of label and icon; a 48 px label and a 56 px icon give
        // 56.
        if (groupHeight == 0) {
            //Measure
            label.measure(UNBOUNDED_SPEC, UNBOUNDED_SPEC);
            icon.measure(UNBOUNDED_SPEC, UNBOUNDED_SPEC);

            //Set the class-wide groupHeight value
            groupHeight = Math.max(label.getMeasuredHeight(), icon.getMeasuredHeight());

            // For a group with data, the height is reported later by getChildView together with
            // the child height; only the placeholder reports here, with a child height of 0.
            if (noData) heightListener.onHeightMeasured(new HeightChange(groupHeight, 0));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves, so they change whenever the order of the list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
