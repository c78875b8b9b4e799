/*
 * Feeds an ExpandableListView with period groups and their episodes: each group header shows an
 * icon and a title, or a no-episodes message, and each child row shows an episode's start and end
 * dates. Groups are copied into a private list at construction and read by position. Each group is
 * cast to Episode, its getItems() list supplies the children, and each child is cast to
 * PeriodEpisode when bound. While binding, the adapter measures the first header and the first
 * child it builds, keeps those heights in fields and reports them through HeightListener, so the
 * caller can size the list from them.
 */
package app.insights.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.period.PeriodEpisode;
import app.period.Episode;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.util.TypefaceLoader;

public class PeriodExpandableAdapter extends BaseExpandableListAdapter {

    private ArrayList groups;
    private HeightListener heightListener;

    private SimpleDateFormat dateFormat;
    private String unknownDateText;
    /**
     * Measured pixel heights of one header and one child row; 0 means not measured yet, so each is
     * measured again on later binds until it holds a non-zero value.
     */
    private int headerHeight = 0, childHeight = 0;

    /**
     * Size 0 with mode UNSPECIFIED, so measure() lets a view take its natural size with no limit
     * from a parent.
     */
    private static final int emptyMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    public PeriodExpandableAdapter(ArrayList groups, SimpleDateFormat dateFormat,
                            String unknownDateText, HeightListener heightListener) {
        // Shallow copy: adding or removing entries in the caller's list afterwards does not change
        // the groups shown.
        this.groups = new ArrayList(groups);
        this.dateFormat = dateFormat;
        this.heightListener = heightListener;
        this.unknownDateText = unknownDateText;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group at this position must be an Episode; its getItems() list is indexed by child
        // position.
        return ((Episode) groups.get(groupPosition)).getItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds() returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.listitem_insights_history_weekly_report_period_episode, viewGroup, false);

        TextView dateView = view.findViewById(R.id.tv_weekly_report_period_date);
        // The stored times are multiplied by 1000 before building a Date, so they are taken as
        // seconds since the epoch; e.g. 86,400 becomes 86,400,000 ms.
        String startDate = dateFormat.format(new Date(((PeriodEpisode) getChild(groupPosition,
                childPosition)).getStartTime() * 1000));
        Long endTime = ((PeriodEpisode) getChild(groupPosition, childPosition)).getEndTime();
        // A null or zero end time is shown as unknownDateText, so the row reads the start date, an
        // en dash and that text.
        String endDate = endTime != null && endTime != 0 ? dateFormat.format(new Date(endTime * 1000))
                                                         : unknownDateText;
        dateView.setText(String.format("%s – %s", startDate, endDate));

        // Only a child built while childHeight is still 0 is measured; the report carries whatever
        // headerHeight holds then, which is 0 if no header has been measured yet.
        if(childHeight == 0) {
            view.measure(emptyMeasureSpec, emptyMeasureSpec);
            childHeight = view.getMeasuredHeight();
            heightListener.onHeightMeasured(new ItemHeights(headerHeight, childHeight));
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((Episode) groups.get(groupPosition)).getItems().size();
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
    public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {
        // A recycled header view is filled again for this group; only a missing one is inflated.
        Context context = viewGroup.getContext();
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_insights_history_weekly_report_period_header, null);
        }

        TextView label = view.findViewById(R.id.tv_weekly_report_period_label);
        TextView icon = view.findViewById(R.id.tv_weekly_report_period_icon);
        boolean noEpisodes;

        // An episode number of -1 marks a group with nothing to show; any other value fills the
        // icon and the title from the group.
        if(((Episode) getGroup(groupPosition)).getEpisodeNumber() != -1) {
            noEpisodes = false;
            icon.setText(((Episode) getGroup(groupPosition)).getSummary());
            // Color.parseColor throws IllegalArgumentException if getAirDate() does not return a
            // colour string it can parse.
            icon.setTextColor(Color.parseColor(((Episode) getGroup(groupPosition)).getAirDate()));
            // The icon text is drawn with the MaterialIcons font that TypefaceLoader loads from
            // the app's assets path.
            icon.setTypeface(TypefaceLoader.loadTypeface(context,
                    "fonts/MaterialIcons.ttf"), Typeface.NORMAL);
            label.setText(((Episode) getGroup(groupPosition)).getTitle());
        } else {
            noEpisodes = true;
            icon.setText(context.getString(R.string.no_episodes));
        }

        if(headerHeight == 0) {
            label.measure(emptyMeasureSpec, emptyMeasureSpec);
            icon.measure(emptyMeasureSpec, emptyMeasureSpec);
            // The header height is the taller of the two text views, e.g. a label of 48 px and an
            // icon of 56 px give 56.
            headerHeight = Math.max(label.getMeasuredHeight(), icon.getMeasuredHeight());
            // Without children no child height will follow, so report the header height alone
            if(noEpisodes) heightListener.onHeightMeasured(new ItemHeights(headerHeight, 0));
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    /**
     * Receives the measured heights each time the adapter reports them during binding.
     */
    public interface HeightListener {
        void onHeightMeasured(ItemHeights itemHeights);
    }

    /**
     * Pair of measured heights handed to HeightListener; a child height of 0 means no child row
     * was measured.
     */
    public static class ItemHeights {
        private int headerHeight, childHeight;

        public ItemHeights(int header, int child) {
            headerHeight = header;
            childHeight = child;
        }

        public int getHeaderHeight() {
            return headerHeight;
        }

        public int getChildHeight() {
            return childHeight;
        }
    }
}
