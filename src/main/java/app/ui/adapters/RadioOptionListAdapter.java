/*
 * Shows a searchable single-choice list of LocationItem rows, with each item's selected flag
 * marking the choice. Every item sits in allItems and those matching the query in visibleItems,
 * both lists holding the same objects, and RecyclerView positions index visibleItems. Clicking a
 * row selects that item by id and clears all others, setItems swaps in new items while keeping the
 * earlier choice by id, and getSelectedItem reads the choice from allItems.
 */
package app.ui.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.location.LocationItem;

import com.google.android.material.radiobutton.MaterialRadioButton;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_ListItemRadio;

import java.util.ArrayList;

public class RadioOptionListAdapter extends RecyclerView.Adapter <RadioOptionListAdapter.RadioOptionViewHolder>
{
  private ArrayList visibleItems;
  private ArrayList allItems;
  /**
   * Last query, lower-cased when not empty, kept so setItems can reapply it.
   */
  private String filterText = "";

  public RadioOptionListAdapter(ArrayList myDataset) {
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
      // Example: a query of "Park" becomes "park" and keeps "Central Park" as well as the selected
      // item, whatever its name, so the choice is never filtered out.
      filterText = filterText.toLowerCase();
      for(Object item: allItems){
        //Keeps matching items and the selected item in the list
        LocationItem exp = (LocationItem) item;
        if(exp.getName().toLowerCase().contains(filterText) || exp.isSelected()) {
          visibleItems.add(item);
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Returns the first selected item in allItems order, or null when there is no choice.
   */
  public LocationItem getSelectedItem () {
    for (Object item : allItems) {
      LocationItem locationItem = (LocationItem) item;
      if (locationItem.isSelected()) {
        return locationItem;
      }
    }
    return null;
  }

  @Override
  //Inflates layout when view holders are created
  public RadioOptionListAdapter.RadioOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View toggleView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.listitem_radio, parent, false);
    return new RadioOptionListAdapter.RadioOptionViewHolder(toggleView);
  }

  //Populates holders and sets click behavior
  @Override
  public void onBindViewHolder(RadioOptionViewHolder holder, final int position) {
    bindItem(holder, position);
  }

  public void bindItem(RadioOptionViewHolder holder, final int position){
    // Storing the bound item on the holder lets the listener act on the item the recycled row
    // shows when clicked.
    holder.item = (LocationItem) visibleItems.get(position);
    holder.radioButtonView.setText(((LocationItem) visibleItems.get(position)).getName());
    holder.radioButtonView.setIcon(((LocationItem) visibleItems.get(position)).getIcon());
    // Color.parseColor throws IllegalArgumentException for a color string it cannot read, which
    // would break binding of this row.
    holder.radioButtonView.setColorIcon(Color.parseColor(((LocationItem) visibleItems.get(position)).getColor()));
    holder.radioButtonView.setSelected(((LocationItem) visibleItems.get(position)).isSelected());

    final RadioOptionViewHolder finalHolder = holder;
    holder.radioButtonView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The clicked item's id becomes the only selected one in the visible and full lists, and
        // notifyDataSetChanged redraws every radio button to match.
        for (Object item: visibleItems) {
          LocationItem action = (LocationItem) item;
          if (action.getId() == finalHolder.item.getId()) {
            action.setSelected(true);
          } else {
            action.setSelected(false);
          }
        }
        for (Object item: allItems) {
          LocationItem action = (LocationItem) item;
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
    // -1 marks no earlier choice; the first selected item's id wins if several are selected.
    int selected = -1;
    if (allItems != null && allItems.size() > 0) {

      for (Object item: allItems) {
        LocationItem action = (LocationItem) item;
        if (action.isSelected()) {
          selected = action.getId();
          break;
        }
      }
      visibleItems.clear();
      allItems.clear();
    }
    visibleItems.addAll(items);
    // Selected flags on the incoming items are overwritten. Example: previously chosen id 12 and
    // new ids 5, 12 and 20 leave only 12 selected; with no earlier choice none are selected unless
    // an item's id is -1.
    for (Object item : visibleItems) {
      LocationItem action = (LocationItem) item;
      if (action.getId() == selected) {
        action.setSelected(true);
      } else {
        action.setSelected(false);
      }
    }
    // The full list now equals the new items; filter reapplies the stored query and notifies the
    // view.
    allItems.addAll(visibleItems);
    filter(filterText);
  }

  public class RadioOptionViewHolder extends RecyclerView.ViewHolder {

    public final View rowView;
    public final Button_ListItemRadio radioButtonView;
    public final MaterialRadioButton radioButton;
    public LocationItem item;

    public RadioOptionViewHolder(View v) {
      super(v);
      rowView = v;
      radioButtonView = v.findViewById(R.id.btn_listitemradio);
      // The radio button is found inside the row's button view.
      radioButton = radioButtonView.findViewById(R.id.btn_rb_rb);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + radioButtonView.getText() + "'";
    }
  }
}
