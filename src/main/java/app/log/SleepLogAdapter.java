package app.log;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

/**
 * Creates views for each sleep entry
 */
public class SleepLogAdapter extends RecyclerView.Adapter {

    /**
     * Listener to notify selection changes.
     */
    private SleepClickListener listener;

    /**
     * Define callback behavior when a sleep log is selected
     */
    public interface SleepClickListener {

        /**
         * Called upon selection
         * @param index Index of the entry selected
         */
        void onSleepLogClick(int index);

    }

    /**
     * The holder for one sleep row. sleepLog is replaced on every bind.
     */
    public class SleepViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root of ViewHolder for easy access
         */
        public final View root;

        /**
         * Label of the sleep entry.
         */
        public TextView dateView;

        /**
         * Additional text of the sleep entry.
         */
        public TextView durationView;

        /**
         * Data object for the represented item.
         */
        public SleepLogFragment.SleepItem sleepLog;

        /**
         * Create a new sleep view holder and set references for easy access.
         *
         * @param v Base view for this item
         */
        public SleepViewHolder(View v) {
            super(v);
            root = v;
            dateView = v.findViewById(R.id.tv_log_sleep_date);
            durationView = v.findViewById(R.id.tv_log_sleep_duration);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + dateView.getText() + "'";
        }
    }

    /**
     * Color for active items.
     */
    private int activeColor;

    /**
     * Color for inactive items
     */
    private int inactiveColor;

    /**
     * Sleep entries in this adapter
     */
    private ArrayList sleepLogs;

    /**
     * Create a new adapter for sleep entries.
     * @param sleepLogs Data to display
     * @param activeColor Color for active items
     * @param inactiveColor Color for inactive items
     * @param listener Listener to act upon selection
     */
    public SleepLogAdapter(ArrayList sleepLogs, int activeColor, int inactiveColor, SleepClickListener listener) {
        super();
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        // The caller's list is kept by reference, not copied, so setSleepLogs changes the caller's
        // list too.
        this.sleepLogs = sleepLogs;
        this.listener = listener;
    }

    /**
     * Define the contents of a particular sleep item.
     *
     * @param sleepHolder UI element of the bound sleep entry
     * @param position    Index of the sleep entry
     */
    public void bindSleepLog(SleepViewHolder sleepHolder, final int position) {
        sleepHolder.sleepLog = (SleepLogFragment.SleepItem) sleepLogs.get(position);
        sleepHolder.dateView.setText(sleepHolder.sleepLog.getLabel());
        // An item without an entry shows only its label, in the inactive color, with the duration
        // line hidden.
        if (sleepHolder.sleepLog.getEntry() != null) {
            sleepHolder.dateView.setTextColor(activeColor);
            sleepHolder.durationView.setVisibility(View.VISIBLE);
            sleepHolder.durationView.setText(sleepHolder.sleepLog.getNote());
            // The duration line takes its color from the item, not from the adapter colors.
            sleepHolder.durationView.setTextColor(sleepHolder.sleepLog.getColor());
        } else {
            sleepHolder.dateView.setTextColor(inactiveColor);
            sleepHolder.durationView.setVisibility(View.GONE);
        }
        sleepHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The position captured at bind time is reported; it goes stale if
                            // items move without a rebind.
                            listener.onSleepLogClick(position);
                        }
                    }
                });
    }

    @Override
    public SleepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_log_sleep, parent, false);
        return new SleepViewHolder(v);
    }

    /**
     * Set the sleep log entries to display by this adapter.
     * @param sleepLogs Entries to display
     */
    public void setSleepLogs(ArrayList sleepLogs) {
        // The list is cleared before adding, which replaces its contents. addAll still fails if
        // sleepLogs was null from the constructor.
        if (this.sleepLogs != null && this.sleepLogs.size() > 0) {
            this.sleepLogs.clear();
        }
        this.sleepLogs.addAll(sleepLogs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sleepLogs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SleepViewHolder viewHolder = (SleepViewHolder)holder;
        bindSleepLog(viewHolder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears the listener so rows no longer call into it after the adapter is detached.
        listener = null;
    }
}
