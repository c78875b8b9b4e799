/*
 * Backs a RecyclerView of insight history rows with a private copy of TableRow items. Each row's
 * date label and four ready-made text and colour pairs are bound into a list item layout. The list
 * can be replaced through addItems or emptied through clear, and each of these refreshes the whole
 * list with notifyDataSetChanged.
 */
package insights2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

/**
 * Shows one history row per TableRow, with text and colour for value, spread, dynamics and
 * count.
 */
public class InsightsHistoryAdapter extends RecyclerView.Adapter {

    /**
     * This field is only replaced with a new list, never modified in place, so the list passed to
     * the constructor stays unchanged.
     */
    ArrayList<InsightHistoryNumbersFragment.TableRow> items;

    public InsightsHistoryAdapter(ArrayList<InsightHistoryNumbersFragment.TableRow> items){
        this.items = new ArrayList<>(items);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((InsightsHistoryViewHolder) holder, position);
    }

    @NonNull
    @Override
    public InsightsHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_insights_history_numbers, parent, false);
        return new InsightsHistoryViewHolder(view);
    }

    public class InsightsHistoryViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView dateText;
        public TextView valueText;
        public TextView spreadText;
        public TextView dynamicsText;
        public TextView countText;
        /**
         * Holds the row most recently bound to this holder; it is reassigned on every bind.
         */
        public InsightHistoryNumbersFragment.TableRow item;

        public InsightsHistoryViewHolder(View view){
            super(view);
            rootView = view;
            dateText = (TextView) view.findViewById(R.id.tv_insights_history_numbers_date_list);
            valueText = (TextView) view.findViewById(R.id.tv_insights_history_numbers_value_list);
            spreadText = (TextView) view.findViewById(R.id.tv_insights_history_numbers_spread_list);
            dynamicsText = (TextView) view.findViewById(R.id.tv_insights_history_numbers_dynamics_list);
            countText = (TextView) view.findViewById(R.id.tv_insights_history_numbers_count_list);
        }

        @Override
        public String toString(){
            return super.toString()+" '"+dateText.getText()+"'";
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(InsightsHistoryViewHolder holder, final int position){
        // The text and colours arrive already computed on the TableRow; this method only copies
        // them onto the five views.
        holder.item = items.get(position);
        holder.dateText.setText(holder.item.getLabel());
        holder.valueText.setText(holder.item.getMeanText());
        holder.valueText.setTextColor(holder.item.getMeanColor());
        holder.spreadText.setText(holder.item.getStdText());
        holder.spreadText.setTextColor(holder.item.getStdColor());
        holder.dynamicsText.setText(holder.item.getChangeText());
        holder.dynamicsText.setTextColor(holder.item.getChangeColor());
        holder.countText.setText(holder.item.getCountText());
        holder.countText.setTextColor(holder.item.getCountColor());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Replaces the shown rows with newItems. A null or empty argument leaves the list untouched. A
     * non-empty current list is swapped for a fresh one before adding, so rows never accumulate;
     * for example, with 5 rows shown, adding 3 leaves 3.
     */
    public void addItems(ArrayList <InsightHistoryNumbersFragment.TableRow> newItems){
        if (newItems == null || newItems.size() == 0){
            return;
        }
        if (items != null && items.size() > 0){
            items = new ArrayList<>();
        }
        items.addAll(newItems);
        // Every row is redrawn, since any position may have changed.
        notifyDataSetChanged();
    }

    public void clear(){
        // Empties the list, so getItemCount returns 0 and the refresh removes every row.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }
}
