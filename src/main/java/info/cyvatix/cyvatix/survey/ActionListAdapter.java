/*
 * Shows actions as icon-and-label rows in a RecyclerView, narrowed by action type and by a
 * case-insensitive label search, and passes a tapped action to the
 * OnSurveyAction2InteractionListener through onAnswerSaved. allItems holds every action and
 * visibleItems the rows on screen. Each setter stores its input and calls applyFilters, which
 * clears visibleItems, applies the type filter, then the query, and calls notifyDataSetChanged.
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

public class ActionListAdapter extends RecyclerView.Adapter {
  private final List visibleItems;
  private final SurveyAction2Fragment.OnSurveyAction2InteractionListener listener;
  private List allItems;
  private List selectedFilters;
  private String query = "";

  public ActionListAdapter(
      List items, SurveyAction2Fragment.OnSurveyAction2InteractionListener actionSelectionListener) {

    // Copying items into both lists means every action shows before any search or filter, and
    // later changes to the caller's list do not reach the adapter.
    this.visibleItems = new ArrayList<>(items);
    this.listener = actionSelectionListener;
    this.allItems = new ArrayList<>(items);
    this.selectedFilters = new ArrayList<>();
  }

  public class ActionListViewHolder extends RecyclerView.ViewHolder {
    public final View root;
    public final TextView iconView;
    public final TextView labelView;
    public Action item;

    public ActionListViewHolder(View view) {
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
   * With no selected types every action passes the first stage; with types, an action passes only
   * if its getType() is in the list, and with a non-empty query its lowercased label must also
   * contain the query.
   */
  private void applyFilters() {

    this.visibleItems.clear();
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
        if (action.getLabel().toLowerCase().contains(query)) visibleItems.add(action);
      }
    }
    this.notifyDataSetChanged();
  }

  public void setQuery(String query) {
    // Lowercasing once here lets applyFilters compare against lowercased labels; a null query
    // throws before anything changes.
    this.query = new String(query.toLowerCase());
    applyFilters();
  }

  public void setFilters(ActionType[] filters) {

    // Passing an empty array removes type filtering.
    this.selectedFilters = Arrays.asList(filters);
    applyFilters();
  }

  public void bindItem(final ActionListAdapter.ActionListViewHolder holder, int position) {

    // holder.item is what the click listener sends, so it has to be set on every bind as holders
    // are reused for other positions.
    holder.item = (Action) this.visibleItems.get(position);
    holder.labelView.setText(((Action) this.visibleItems.get(position)).getLabel());
    holder.iconView.setTextColor(
        Color.parseColor(((Action) this.visibleItems.get(position)).getColor()));
    holder.iconView.setTypeface(
        TypefaceLoader.loadTypeface(holder.iconView.getContext(), "fonts/MaterialIcons.ttf"));
    holder.iconView.setText(((Action) this.visibleItems.get(position)).getIcon());

    holder.root.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (null != listener) {
              listener.onAnswerSaved(holder.item);
            }
          }
        });
  }

  @Override
  public int getItemCount() {
    return visibleItems.size();
  }

  @Override
  public ActionListAdapter.ActionListViewHolder onCreateViewHolder(
      ViewGroup parent, int viewType) {

    final View root =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.listitem_action, parent, false);
    return new ActionListViewHolder(root);
  }

  /**
   * Null or empty input is ignored, keeping the current actions on screen.
   */
  public void replaceItems(List actionItems) {
    if (actionItems == null) return;
    if (actionItems.size() == 0) return;

    if (actionItems.size() == 0) {
      return;
    }

    // Replace all items
    this.allItems.clear();
    this.allItems.addAll(actionItems);

    applyFilters();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((ActionListViewHolder) holder, position);
  }
}
