/*
 * Shows occasions as rows of a formatted date and an icon, and reports taps on associated
 * occasions to an OccasionClickListener. onCreateViewHolder reads the 24-hour preference and
 * builds the shared date format before inflating a row. bindOccasion uses that format, so rows
 * follow the setting read at the latest holder creation. addOccasions swaps in new data and
 * redraws the whole list.
 */
package insights;

import app.event.Occasion;
import app.util.TypefaceLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OccasionsAdapter extends RecyclerView.Adapter<OccasionsAdapter.OccasionViewHolder> {

    /**
     * Context of the parent view, kept from the latest onCreateViewHolder and cleared on detach.
     */
    private Context context;

    /**
     * Shared by all rows and rebuilt on each onCreateViewHolder.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Raw list whose elements are cast to Occasion; addOccasions may replace it with a new list.
     */
    private List occasions;
    private final OccasionClickListener listener;

    public class OccasionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the occasion bound last. The click listener reads it when the row is tapped, so a
         * recycled holder reports its current occasion.
         */
        public Occasion occasion;
        public final View itemView;
        public final TextView iconView;
        public final TextView labelView;

        public OccasionViewHolder(final View view) {
            super(view);
            itemView = view;
            iconView = (TextView) view.findViewById(R.id.tv_listitem_icon);
            labelView = (TextView) view.findViewById(R.id.tv_listitem_label);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }

    }

    public OccasionsAdapter(List occasions, OccasionClickListener listener) {
        this.occasions = occasions;
        this.listener = listener;
    }

    public interface OccasionClickListener {
        void onOccasionSelected(Occasion occasion);
    }

    public void bindOccasion(OccasionViewHolder holder, int position) {
        holder.occasion = (Occasion) occasions.get(position);
        // dateFormat is set in onCreateViewHolder, which runs before this holder's first bind.
        holder.labelView.setText(dateFormat.format(((Occasion) occasions.get(position)).getDate()));

        // The icon font is loaded through TypefaceLoader on every bind.
        holder.iconView.setTypeface(TypefaceLoader.loadTypeface(holder.iconView.getContext(), "fonts/MaterialIcons.ttf"));
        // Only associated occasions get a visible icon and a click listener.
        if (!holder.occasion.isAssociated()) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        // Notify the listener that an occasion has been selected.
                        listener.onOccasionSelected(holder.occasion);
                    }
                }
            });
        }
    }

    @Override
    public OccasionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Defaults to the 24-hour format when the preference has not been stored.
        boolean is24h = sharedPref.getBoolean(context.getString(R.string.prefvalue_24h), true);

        if (is24h) {
            this.dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_24h));
        } else {
            this.dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_12h));
        }

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listitem_occasion, viewGroup, false);
        return new OccasionViewHolder(view);
    }

    public void addOccasions(List moreOccasions) {
        // Null or empty input leaves both the list and the display unchanged.
        if (moreOccasions == null || moreOccasions.size() == 0) {
            return;
        }
        // A non-empty list is replaced instead of being appended to
        if (occasions != null) {
            if (occasions.size() > 0) {
                occasions = new ArrayList();
            }
        }

        // When occasions was empty, the new items are appended to it in place, so the list passed
        // to the constructor also receives them.
        occasions.addAll(moreOccasions);

        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return occasions.size();
    }

    @Override
    public void onBindViewHolder(OccasionViewHolder holder, int pos) {
        bindOccasion(holder, pos);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops the stored context when the adapter leaves its RecyclerView.
        context = null;
    }

}
