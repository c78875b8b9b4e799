package insights2;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

/**
 * Adapter for listing reports available week by week.
 */
public class ReportListAdapter extends RecyclerView.Adapter {

    /**
     * Callbacks for week rows: weeks with data open a report, empty ones show a message.
     */
    public interface OnItemActionListener {
        void showNoDataMessage(int year, int week);

        void openReport(int year, int week);
    }

    /* ***************************************************************************
     * ***************************************************************************
     * ***                          Inner classes                              ***
     * ***************************************************************************
     * ***************************************************************************
     */
    /**
     * ViewHolder providing a reference to the item
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView textView;

        public ItemViewHolder(View view) {
            super(view);
            this.view = view;
            textView = view.findViewById(R.id.tv_listitem);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + textView.getText() + "'";
        }
    }

    private ArrayList items; // list of items
    /**
     * Both read from the theme in onCreateViewHolder, before any bind.
     */
    private int secondaryColor, primaryColor;
    private OnItemActionListener listener;

    /* ***************************************************************************
     * ***************************************************************************
     * ***                          Public methods                             ***
     * ***************************************************************************
     * ***************************************************************************
     */
    /**
     * Public constructor
     *
     * @param items the items to display
     * @param listener the listener for item clicks
     */
    public ReportListAdapter(ArrayList items, OnItemActionListener listener) {
        // Copied so setItems can clear and refill without changing the caller's list.
        this.items = new ArrayList(items);
        this.listener = listener;
    }

    /**
     * Bind item for the defined position to the item view holder
     *
     * @param holder the view holder instance
     * @param position the position to bind
     */
    public void bindItem(final ItemViewHolder holder, final int position) {

        // check for empty report
        holder.textView.setText(((WeeklyReportsFragment.WeekItem) items.get(position)).getLabel());
        // Holders are recycled, so both branches set the color and the click listener.
        if (((WeeklyReportsFragment.WeekItem) items.get(position)).isSelected()) {
            holder.textView.setTextColor(primaryColor);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rereads the item at click time by the bound position; the list can be
                    // swapped by setItems.
                    listener.openReport(((WeeklyReportsFragment.WeekItem) items.get(position)).getYear(), ((WeeklyReportsFragment.WeekItem) items.get(position)).getWeek());
                }
            });
        }
        else {
            holder.textView.setTextColor(secondaryColor);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.showNoDataMessage(((WeeklyReportsFragment.WeekItem) items.get(position)).getYear(), ((WeeklyReportsFragment.WeekItem) items.get(position)).getWeek());
                }
            });
        }
    }

    /**
     * Sets up the ViewHolder
     *
     * @param parent the parent ViewGroup
     * @param viewType the view type, not used
     * @return the new view holder
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.listitem_simple_centered, parent, false);

        // get the secondary text color from the theme
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        // resolveAttribute overwrites typedValue, so each color is read right after its lookup.
        secondaryColor = context.getColor(typedValue.resourceId);
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        primaryColor = context.getColor(typedValue.resourceId);

        return new ReportListAdapter.ItemViewHolder(v);
    }

    public void setItems(ArrayList items) {
        // Null or empty input is ignored and the old rows stay shown.
        if (items != null && items.size()!=0) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Bind the defined position in the view holder
     *
     * @param holder the view holder instance
     * @param position the position to bind
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Remove the listener to avoid memory leak
     *
     * @param recyclerView the RecyclerView, unused
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Null after detach, so a row click then would throw.
        listener = null;
    }
}
