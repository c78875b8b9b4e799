/*
 * Shows a searchable list of Person rows, each drawn as a toggle whose checked state is stored in
 * the person's starred flag. allItems holds every person and visibleItems holds the ones passing
 * the current query, both holding the same Person objects, and RecyclerView positions index
 * visibleItems. filter rebuilds visibleItems from allItems, setItems swaps in new data while
 * carrying starred state over by sort key, and getCheckedItems reads starred persons from
 * allItems.
 */
package app.ui.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import app.model.Person;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_ListItemToggleWithInitialSelection;

import java.util.ArrayList;

public class IconToggleListAdapter extends RecyclerView.Adapter <IconToggleListAdapter.IconToggleViewHolder>
{
  private ArrayList visibleItems;
  private ArrayList allItems;
  /**
   * Indexed by each person's code in bindItem, so every code must be a valid index into this
   * array.
   */
  private String[] iconNames;
  private Typeface typeface;
  /**
   * Keeps the last query, lower-cased when not empty, so setItems can reapply it after new data
   * arrives.
   */
  String filterText = "";

  public IconToggleListAdapter(ArrayList myDataset, Typeface typeface, String[] iconNames) {
    // The ArrayList copy constructor copies references, so a flag changed on a Person through one
    // list is seen through the other.
    visibleItems = new ArrayList(myDataset);
    allItems = new ArrayList(myDataset);
    this.iconNames = iconNames;
    this.typeface = typeface;
  }

  //Takes a search query and applies filter
  public void filter(String text) {
    filterText = text;
    visibleItems.clear();
    if(filterText.isEmpty()){
      visibleItems.addAll(allItems);
    } else{
      // Matching is a case-insensitive substring test: a query of "An" becomes "an" and keeps
      // "Anna" and "Joan", while "Bob" stays only if starred or pinned.
      filterText = filterText.toLowerCase();
      for(Object item: allItems){
        //Keeps matching items, checked items and initially selected items in the list
        Person exp = (Person) item;
        if(exp.getName().toLowerCase().contains(filterText) || exp.isStarred() || exp.isPinned()) {
          visibleItems.add(item);
        }
      }
    }
    notifyDataSetChanged();
  }

  public ArrayList getCheckedItems () {
    ArrayList checkedItems = new ArrayList();
    // Returns starred persons in allItems order, whatever the current query.
    for (Object item: allItems) {
      Person fi = (Person) item;
      if (fi.isStarred()) {
        checkedItems.add(fi);
      }
    }
    return checkedItems;
  }

  @Override
  //Inflates layout when view holders are created
  public IconToggleListAdapter.IconToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View toggleView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.listitem_toggle_with_initial_selection, parent, false);
    return new IconToggleListAdapter.IconToggleViewHolder(toggleView);
  }

  //Populates holders and sets click behavior
  @Override
  public void onBindViewHolder(IconToggleViewHolder holder, final int position) {
    bindItem(holder, position);
  }

  public void bindItem(IconToggleViewHolder holder, final int position){
    // The holder keeps its bound Person so the click listener acts on whichever person the
    // recycled holder shows when clicked, not on the position passed here.
    holder.item = (Person) visibleItems.get(position);
    holder.toggleButton.setText(((Person) visibleItems.get(position)).getName());
    holder.toggleButton.set_typeface(typeface);
    holder.toggleButton.setIcon(iconNames[((Person) visibleItems.get(position)).getCode()]);
    // The color string must be one Color.parseColor accepts, such as "#FF5722"; any other value
    // makes it throw IllegalArgumentException.
    holder.toggleButton.setColorIcon(Color.parseColor(((Person) visibleItems.get(position)).getColor()));
    // Pinned persons get the initial-selection look and are never dropped by filter.
    holder.toggleButton.setSelectedAtStart(((Person) visibleItems.get(position)).isPinned());
    holder.toggleButton.setSelected(((Person) visibleItems.get(position)).isStarred());

    final IconToggleViewHolder finalHolder = holder;
    holder.toggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Copies the checkbox state into the starred flag of the first person with this sort key
        // in each list; with duplicate sort keys only the first match per list changes.
        int id = finalHolder.item.getSortKey();
        boolean checked = finalHolder.checkBox.isChecked();
        for (Object item: visibleItems) {
          Person person = (Person) item;
          if (person.getSortKey() == id) {
            person.setStarred(checked);
            break;
          }
        }
        for (Object item: allItems) {
          Person person = (Person) item;
          if (person.getSortKey() == id) {
            person.setStarred(checked);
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
    // Collects sort keys of persons starred before the swap, since the incoming items' own starred
    // flags are overwritten below. Example: old starred keys 3 and 7 with new keys 3 and 5 leave 3
    // starred and 5 unstarred.
    ArrayList selectedItems = new ArrayList();
    if (allItems != null && allItems.size() > 0) {

      for (Object item: allItems) {
        Person person = (Person) item;
        if (person.isStarred()) {
          selectedItems.add(person.getSortKey());
        }
      }
      visibleItems.clear();
      allItems.clear();
    }
    visibleItems.addAll(items);
    for (Object item : visibleItems) {
      Person person = (Person) item;
      if (selectedItems.contains(person.getSortKey())) {
        person.setStarred(true);
      } else {
        person.setStarred(false);
      }
    }
    // allItems now mirrors the new data; reapplying the stored query rebuilds visibleItems and
    // notifies the view.
    allItems.addAll(visibleItems);
    filter(filterText);
  }

  public class IconToggleViewHolder extends RecyclerView.ViewHolder {

    public final View rowView;
    public final Button_ListItemToggleWithInitialSelection toggleButton;
    public final MaterialCheckBox checkBox;
    public Person item;

    public IconToggleViewHolder(View v) {
      super(v);
      rowView = v;
      toggleButton = v.findViewById(R.id.btn_toggle_with_initial_selection);
      // The checkbox is looked up inside the toggle button, and its checked state is what the
      // click listener copies into the model.
      checkBox = toggleButton.findViewById(R.id.cb_toggle);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + toggleButton.getText() + "'";
    }
  }
}
