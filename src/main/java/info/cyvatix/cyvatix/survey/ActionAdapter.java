/*
 * Feeds a RecyclerView with actions, one row each showing a colored icon glyph and a label, and
 * reports a tapped action to the listener through onAnswerSelected. The full list is kept in
 * allItems and the rows on screen in visibleItems. setQuery, setFilters and replaceItems each
 * store one input and then call applyFilters, which rebuilds visibleItems and notifies the view,
 * so an action appears only if it passes both the type filter and the text query.
 */
package info.cyvatix.cyvatix.survey;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.actions.Action;
import app.actions.ActionType;
import info.cyvatix.cyvatix.R;
import app.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionAdapter extends RecyclerView.Adapter {
    /**
     * Final so the same list object is cleared and refilled in place; getItemCount and bindItem
     * read it by position.
     */
    private final List visibleItems;
    private final SurveyActionFragment.OnActionInteractionListener listener;
    private List allItems;
    private List selectedFilters;
    private String query = "";

    public ActionAdapter(List items, SurveyActionFragment.OnActionInteractionListener actionPickListener) {

        // Both lists start as separate copies of items, so every action is shown until a query or
        // filter is set.
        this.visibleItems = new ArrayList<>(items);
        this.listener = actionPickListener;
        this.allItems = new ArrayList<>(items);
        this.selectedFilters = new ArrayList<>();
    }

    public class ActionViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView iconView;
        public final TextView labelView;
        public Action item;

        public ActionViewHolder(View view) {
            super(view);

            this.root = view;
            this.iconView = (TextView) view.findViewById(R.id.tv_action_icon);
            this.labelView = (TextView) view.findViewById(R.id.tv_action_label);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }

    /**
     * A null or empty filter list keeps every action, otherwise only actions whose getType() is in
     * selectedFilters; a non-empty query then keeps only those whose lowercased label contains it.
     */
    private void applyFilters() {

        visibleItems.clear();
        final List filteredItems = new ArrayList<>();


        if (this.selectedFilters == null || this.selectedFilters.isEmpty()) {
            filteredItems.addAll(this.allItems);
        } else {

            for (Action action : (List<Action>) this.allItems) {
                if (this.selectedFilters.contains(action.getType())) {
                    filteredItems.add(action);
                }
            }
        }

        if (query.isEmpty()) {
            this.visibleItems.addAll(filteredItems);
        } else {
            for (Action action : (ArrayList<Action>) filteredItems) {
                // The query was lowercased in setQuery, so matching ignores case: query "Walk"
                // becomes "walk" and matches the label "Evening walk".
                if (action.getLabel().toLowerCase().contains(query)) visibleItems.add(action);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * query must not be null, since it is lowercased before storing; an empty string turns text
     * filtering off.
     */
    public void setQuery(String query) {
        this.query = new String(query.toLowerCase());
        applyFilters();
    }

    /**
     * An empty array clears the type filter and shows every action again.
     */
    public void setFilters(ActionType[] filters) {

        this.selectedFilters = Arrays.asList(filters);
        applyFilters();
    }

    public void bindItem(final ActionAdapter.ActionViewHolder holder, int position) {

        // The click handler below reads holder.item at tap time, so a recycled holder reports the
        // action it was last bound to.
        holder.item = (Action) this.visibleItems.get(position);
        holder.labelView.setText(((Action) this.visibleItems.get(position)).getLabel());
        holder.iconView.setTextColor(
                Color.parseColor(((Action) this.visibleItems.get(position)).getColor()));
        holder.iconView.setTypeface(
                TypefaceLoader.loadTypeface(
                        holder.iconView.getContext(), "fonts/MaterialIcons.ttf"));
        holder.iconView.setText(((Action) this.visibleItems.get(position)).getIcon());

        holder.root.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (null != listener) {
                            listener.onAnswerSelected(holder.item);
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public ActionAdapter.ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View root =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_action, parent, false);
        return new ActionViewHolder(root);
    }

    /**
     * A null or empty list leaves the current actions untouched; otherwise allItems is replaced
     * and the current query and filters are applied to the new actions.
     */
    public void replaceItems(List actionItems) {
        if (actionItems == null) return;
        if (actionItems.size() == 0) return;

        // Replace all items
        this.allItems.clear();
        this.allItems.addAll(actionItems);

        applyFilters();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ActionViewHolder) holder, position);
    }
}
