/*
 * Shows a searchable single-choice list of Action rows, where an action's selected flag marks the
 * choice. allItems keeps every action and visibleItems the ones matching the query, both holding
 * the same Action objects, and RecyclerView positions index visibleItems. A click selects one
 * action and clears the others in both lists, setItems replaces the data while keeping the earlier
 * choice by id, and getSelectedItem reads the choice from allItems.
 */
package app.ui.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_ListItemRadio;

import java.util.ArrayList;

import app.actions.Action;

public class RadioListAdapter extends RecyclerView.Adapter <RadioListAdapter.RadioViewHolder>
{
  private ArrayList visibleItems;
  private ArrayList allItems;
  /**
   * Last query, lower-cased when not empty, reapplied by setItems after new data arrives.
   */
  private String filterText = "";

  public RadioListAdapter(ArrayList myDataset) {
    visibleItems = new ArrayList(myDataset);
    allItems = new ArrayList(myDataset);
  }

  //Takes a search query and applies filter
  public void filter(String text) {
    filterText = text;
    visibleItems.clear();
    if(filterText.isEmpty()){
      visibleItems.addAll(allItems);
    } else{
      // Example: a query of "Ca" keeps "Call" and "Cancel", and also keeps the selected action
      // even when its name does not match, so the current choice stays on screen.
      filterText = filterText.toLowerCase();
      for(Object item: allItems){
        //Keeps matching items and the selected item in the list
        Action exp = (Action) item;
        if(exp.getName().toLowerCase().contains(filterText) || exp.isSelected()) {
          visibleItems.add(item);
        }
      }
    }
    notifyDataSetChanged();
  }

  public Action getSelectedItem () {
    // Returns the first selected action in allItems order, or null when none is selected.
    for (Object item : allItems) {
      Action action = (Action) item;
      if (action.isSelected()) {
        return action;
      }
    }
    return null;
  }

  @Override
  //Inflates layout when view holders are created
  public RadioListAdapter.RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View toggleView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.listitem_radio, parent, false);
    return new RadioListAdapter.RadioViewHolder(toggleView);
  }

  //Populates holders and sets click behavior
  @Override
  public void onBindViewHolder(RadioViewHolder holder, final int position) {
    bindItem(holder, position);
  }

  public void bindItem(RadioViewHolder holder, final int position){
    // The holder keeps its bound Action so the listener targets the action the recycled row shows
    // at click time.
    holder.item = (Action) visibleItems.get(position);
    holder.toggleButton.setText(((Action) visibleItems.get(position)).getName());
    holder.toggleButton.setIcon(((Action) visibleItems.get(position)).getIcon());
    // The color string must parse with Color.parseColor, otherwise an IllegalArgumentException is
    // thrown during binding.
    holder.toggleButton.setColorIcon(Color.parseColor(((Action) visibleItems.get(position)).getColor()));
    holder.toggleButton.setSelected(((Action) visibleItems.get(position)).isSelected());

    final RadioListAdapter.RadioViewHolder finalHolder = holder;
    holder.toggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Selection is by id: the clicked action is set selected and every other one cleared, in
        // both lists, and notifyDataSetChanged then redraws each row's radio state.
        for (Object item: visibleItems) {
          Action action = (Action) item;
          if (action.getId() == finalHolder.item.getId()) {
            action.setSelected(true);
          } else {
            action.setSelected(false);
          }
        }
        for (Object item: allItems) {
          Action action = (Action) item;
          if (action.getId() == finalHolder.item.getId()) {
            action.setSelected(true);
          } else {
            action.setSelected(false);
          }
        }
        notifyDataSetChanged();
      }
    });
  }

  @Override
  public int getItemCount() {
    return visibleItems.size();
  }

  public void setItems (ArrayList items) {
    if (items == null || items.size() == 0) {
      return;
    }
    // -1 means no earlier choice; only the first selected action found is remembered.
    int selected = -1;
    if (allItems != null && allItems.size() > 0) {

      for (Object item: allItems) {
        Action action = (Action) item;
        if (action.isSelected()) {
          selected = action.getId();
          break;
        }
      }
      visibleItems.clear();
      allItems.clear();
    }
    visibleItems.addAll(items);
    // The incoming items' selected flags are replaced. Example: if id 4 was chosen and the new
    // items have ids 2, 4 and 9, only 4 ends up selected.
    for (Object item : visibleItems) {
      Action action = (Action) item;
      if (action.getId() == selected) {
        action.setSelected(true);
      } else {
        action.setSelected(false);
      }
    }
    // allItems mirrors the new data, then the stored query rebuilds visibleItems and notifies the
    // view.
    allItems.addAll(visibleItems);
    filter(filterText);
  }

  public class RadioViewHolder extends RecyclerView.ViewHolder {

    public final View rowView;
    public final Button_ListItemRadio toggleButton;
    public final MaterialRadioButton radioButton;
    public Action item;

    public RadioViewHolder(View v) {
      super(v);
      rowView = v;
      toggleButton = v.findViewById(R.id.btn_listitemradio);
      // The radio button lives inside the row's button view.
      radioButton = toggleButton.findViewById(R.id.btn_rb_rb);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + toggleButton.getText() + "'";
    }
  }
}
