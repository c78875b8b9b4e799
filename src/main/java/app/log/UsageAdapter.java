package app.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.util.DateUtils;
import usage.DailyUsage2;

/**
 * Adapter to display {@link DailyUsage2} objects in a {@link RecyclerView}
 */
public class UsageAdapter extends RecyclerView.Adapter
{
    /**
     * Stored data to display
     */
    private ArrayList<DailyUsage2> usages;

    /**
     * Listener for further interaction with the displayed usages.
     */
    private UsageClickListener listener;

    /**
     * Date formatter to format stored date information into readable date strings.
     */
    private SimpleDateFormat storedDateFormat;

    /**
     * Date formatter to display pretty date strings.
     */
    private SimpleDateFormat displayDateFormat;

    /**
     * Text to display when there is no recorded usage.
     */
    private String emptyText;

    /**
     * Context for this adapter
     */
    private Context context;

    /**
     * Create a new adapter with initial data and listener for clicks.
     *
     * @param listener Listener to report clicked usages
     * @param usages   Initial data
     */
    public UsageAdapter(UsageClickListener listener, ArrayList<DailyUsage2> usages)
    {
        this.listener = listener;
        this.usages = usages;
    }

    /**
     * Bind a daily usage to the UI.
     *
     * @param usageViewHolder Context for rendering the usage in the UI
     * @param position        Position of the usage to indicate which usage should be rendered
     */
    public void bindUsage(UsageViewHolder usageViewHolder, final int position)
    {
        usageViewHolder.usage = usages.get(position);
        // A null getDate() marks the placeholder item, which shows the empty text and no duration.
        if (usageViewHolder.usage.getDate() != null)
        {
            try
            {
                usageViewHolder.dateView.setText(displayDateFormat.format(
                        storedDateFormat.parse(usageViewHolder.usage.getDate())));
            } catch (ParseException e)
            {
                // If the stored date cannot be parsed, the date view keeps whatever text it had
                // before.
                e.printStackTrace();
            }
            // duration is stored in milliseconds and shown in minutes
            usageViewHolder.durationView.setText(
                    DateUtils.formatDuration(context, usageViewHolder.usage.getDuration() / 60000.0));
        } else
        {
            usageViewHolder.dateView.setText(emptyText);
            usageViewHolder.durationView.setText("");
        }
        usageViewHolder.root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The placeholder item has no day, so its clicks are not reported.
                if (listener != null && usageViewHolder.usage.getDate() != null)
                {
                    listener.onUsageClick(usageViewHolder.usage.getDate());
                }
            }
        });
    }

    @Override
    public UsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_log_usage, parent, false);
        // Formats and the empty text need a Context, so they are built here, and bindUsage depends
        // on that.
        context = parent.getContext();
        storedDateFormat = new SimpleDateFormat(context.getString(R.string.date_year_month_day));
        displayDateFormat = new SimpleDateFormat(context.getString(R.string.date));
        emptyText = context.getString(R.string.no_usage);
        return new UsageViewHolder(v);
    }

    /**
     * Set new data for the adapter. Note that the new data array will overwrite the existing one.
     *
     * @param usages Daily usages to display
     */
    public void setUsages(ArrayList<DailyUsage2> usages)
    {
        // The list is copied, so later changes to the caller's list do not affect what is shown.
        this.usages = new ArrayList(usages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return usages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        UsageViewHolder viewHolder = (UsageViewHolder) holder;
        bindUsage(viewHolder, position);
    }

    /**
     * Define callback behavior when a usage is selected
     */
    public interface UsageClickListener
    {
        /**
         * Called upon selection of a usage item.
         *
         * @param date String representation of the selected usage date.
         */
        void onUsageClick(String date);
    }

    /**
     * The holder for one usage row. usage is replaced on every bind, and the click listener reads
     * it at click time.
     */
    public class UsageViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Root of ViewHolder for easy access
         */
        public final View root;

        /**
         * Date of the usage.
         */
        public TextView dateView;

        /**
         * Duration of the usage.
         */
        public TextView durationView;

        /**
         * Holds the backing usage data.
         */
        public DailyUsage2 usage;

        public UsageViewHolder(View v)
        {
            super(v);
            root = v;
            dateView = v.findViewById(R.id.tv_log_usage_date);
            durationView = v.findViewById(R.id.tv_log_usage_duration);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + dateView.getText() + "'";
        }
    }
}
