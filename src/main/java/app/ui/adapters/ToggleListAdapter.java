/*
 * Shows a searchable list of Factor rows as toggles, storing each row's checked state in the
 * factor's archived flag. allItems holds every factor and visibleItems those passing the current
 * query, both holding the same Factor objects, and RecyclerView positions index visibleItems.
 * filter rebuilds visibleItems, setItems replaces the data while carrying archived state over by
 * id, and getCheckedItems collects archived factors from allItems.
 */
package app.ui.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import factors.Factor;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_ListItemToggleWithInitialSelection;

import java.util.ArrayList;

public class ToggleListAdapter extends RecyclerView.Adapter <ToggleListAdapter.ToggleViewHolder>
{
  private ArrayList visibleItems;
  private ArrayList allItems;
  private Typeface typeface;
  /**
   * Last query, lower-cased when not empty, reapplied by setItems after new data is set.
   */
  String filterText = "";

  public ToggleListAdapter(ArrayList myDataset, Typeface type) {
    // Both lists copy the dataset's references, so a flag set on a Factor through one list shows
    // through the other.
    visibleItems = new ArrayList(myDataset);
    allItems = new ArrayList(myDataset);
    typeface = type;
  }

  //Takes a search query and applies filter
  public void filter(String text) {
    filterText = text;
    visibleItems.clear();
    if(filterText.isEmpty()){
      visibleItems.addAll(allItems);
    } else{
      // Example: a query of "Sle" becomes "sle" and keeps "Sleep"; any other factor stays only
      // when archived or pinned, so checked rows never disappear while searching.
      filterText = filterText.toLowerCase();
      for(Object item: allItems){
        //Keeps matching items, checked items and initially selected items in the list
        Factor exp = (Factor) item;
        if(exp.getName().toLowerCase().contains(filterText) || exp.isArchived() || exp.isPinned()) {
          visibleItems.add(item);
        }
      }
    }
    notifyDataSetChanged();
  }

  public ArrayList getCheckedItems () {
    ArrayList checkedItems = new ArrayList();
    // Returns archived factors in allItems order, whatever the current query.
    for (Object item: allItems) {
      Factor fi = (Factor) item;
      if (fi.isArchived()) {
        checkedItems.add(fi);
      }
    }
    return checkedItems;
  }

  @Override
  //Inflates layout when view holders are created
  public ToggleListAdapter.ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View toggleView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.listitem_toggle_with_initial_selection, parent, false);
    return new ToggleListAdapter.ToggleViewHolder(toggleView);
  }

  //Populates holders and sets click behavior
  @Override
  public void onBindViewHolder(ToggleViewHolder holder, final int position) {
    bindItem(holder, position);
  }

  public void bindItem(ToggleViewHolder holder, final int position){
    // The holder remembers its bound Factor so the click listener reads the id of whatever factor
    // the recycled row shows at click time.
    holder.item = (Factor) visibleItems.get(position);
    holder.toggleButton.setText(((Factor) visibleItems.get(position)).getName());
    holder.toggleButton.set_typeface(typeface);
    holder.toggleButton.setIcon(((Factor) visibleItems.get(position)).getIcon());
    // Color.parseColor throws IllegalArgumentException for a color string it cannot read.
    holder.toggleButton.setColorIcon(Color.parseColor(((Factor) visibleItems.get(position)).getColor()));
    // Pinned factors get the initial-selection look and are always kept by filter.
    holder.toggleButton.setSelectedAtStart(((Factor) visibleItems.get(position)).isPinned());
    holder.toggleButton.setSelected(((Factor) visibleItems.get(position)).isArchived());

    final ToggleViewHolder finalHolder = holder;
    holder.toggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The checkbox state is copied into the archived flag of the first factor with this id in
        // each list; with duplicate ids later copies are left unchanged.
        int id = finalHolder.item.getId();
        boolean checked = finalHolder.checkBox.isChecked();
        for (Object item: visibleItems) {
          Factor factor = (Factor) item;
          if (factor.getId() == id) {
            factor.setArchived(checked);
            break;
          }
        }
        for (Object item: allItems) {
          Factor factor = (Factor) item;
          if (factor.getId() == id) {
            factor.setArchived(checked);
            break;
          }
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return visibleItems.size();
  }

  public void setItems (ArrayList items) {
    // A null or empty list is ignored and the current rows stay.
    if (items == null || items.size() == 0) {
      return;
    }
    // Holds ids of factors archived before the swap, because the incoming factors' own archived
    // flags are overwritten below. Example: old archived ids 2 and 8 and new ids 2 and 6 leave 2
    // archived and 6 not.
    ArrayList selectedItems = new ArrayList();
    if (allItems != null && allItems.size() > 0) {

      for (Object item: allItems) {
        Factor factor = (Factor) item;
        if (factor.isArchived()) {
          selectedItems.add(factor.getId());
        }
      }
      visibleItems.clear();
      allItems.clear();
    }
    visibleItems.addAll(items);
    for (Object item : visibleItems) {
      Factor factor = (Factor) item;
      if (selectedItems.contains(factor.getId())) {
        factor.setArchived(true);
      } else {
        factor.setArchived(false);
      }
    }
    // allItems mirrors the new data, then the stored query rebuilds visibleItems and notifies the
    // view.
    allItems.addAll(visibleItems);
    filter(filterText);
  }

  public class ToggleViewHolder extends RecyclerView.ViewHolder {

    public final View rowView;
    public final Button_ListItemToggleWithInitialSelection toggleButton;
    public final MaterialCheckBox checkBox;
    public Factor item;

    public ToggleViewHolder(View v) {
      super(v);
      rowView = v;
      toggleButton = v.findViewById(R.id.btn_toggle_with_initial_selection);
      // The checkbox is looked up inside the toggle button; its checked state is what the click
      // listener writes into the archived flag.
      checkBox = toggleButton.findViewById(R.id.cb_toggle);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + toggleButton.getText() + "'";
    }
  }
}
