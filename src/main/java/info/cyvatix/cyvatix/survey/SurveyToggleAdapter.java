/*
 * Backs a RecyclerView of factor toggle buttons that can be filtered by a search text. allItems
 * keeps the full list, while items holds the filtered view, which applyFilter rebuilds after
 * setQuery or setItems. A tap on a toggle copies the button's selected state into the Factor's
 * archived flag and reports the factor id and state to the FactorListListener.
 */
package info.cyvatix.cyvatix.survey;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import factors.Factor;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_ListItemToggle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SurveyToggleAdapter extends RecyclerView.Adapter{

	/**
	 * Always stored in lower case, so matching in applyFilter ignores letter case.
	 */
	private String query = "";
	private List items;
	private List allItems;
	private SurveyFactorsFragment.FactorListListener listener;

	/**
	 * Generate a SurveyToggleAdapter for a list of survey items
	 * @param items list of toggle items to bind to a recycler view
	 * @param listener SurveyFactorsFragment.FactorListListener that would handle interactions with the ToggleButtons
	 */
	public SurveyToggleAdapter(List items, SurveyFactorsFragment.FactorListListener listener) {
		// Both lists are copies, so items can be cleared and refilled without touching the
		// caller's list or allItems.
		this.items = new ArrayList(items);

		this.listener = listener;

		allItems = new ArrayList(this.items);
	}

	/**
	 * Applies the search query criteria to filter items.
	 * If the filter is empty, {@link #items items} will be replaced with a copy of {@link #allItems allItems}
	 */
	private void applyFilter() {

		items.clear();
		List results = new ArrayList();
		if (query.isEmpty()) {
			items.addAll(allItems);
		} else {
			for (Factor f : (List<Factor>) allItems) {
				// Archived factors, which show as selected, stay visible whatever the query. For
				// example, with the query "run", an unselected "Running" and a selected "Sleep"
				// are both shown.
				if (f.isArchived() || f.getName().toLowerCase().contains(query)) {
					items.add(f);
				}
			}
		}

		this.notifyDataSetChanged();
	}

	public void setQuery(String query) {
		// Lowercasing here matches the lowercased names in applyFilter.
		this.query = new String(query.toLowerCase());
		applyFilter();

	}

	@Override
	public int getItemCount() {return items.size();}


	public void bindItem(@NonNull final ToggleViewHolder holder, int position) {
		holder.item = (Factor) items.get(position);
		holder.toggleButton.setText((((Factor) items.get(position)).getName()));
		holder.toggleButton.setIcon((((Factor) items.get(position)).getIcon()));
		holder.toggleButton.setColorIcon(Color.parseColor(((Factor) items.get(position)).getColor()));
		// The toggle state mirrors the Factor's archived flag.
		holder.toggleButton.setSelected(((Factor) items.get(position)).isArchived());

		holder.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, a tap changes the button but not the Factor.
				if (null != listener) {
					// Notify the active callbacks interface (the activity, if the
					// fragment is attached to one) that an item has been selected.
					holder.item.setArchived(holder.toggleButton.getSelected());
					listener.onFactorChanged(holder.item.getId(), holder.toggleButton.getSelected());
					((Factor) items.get(items.indexOf(holder.item))).setArchived(holder.toggleButton.getSelected());

					Iterator iterator = allItems.iterator();
					if (iterator.hasNext()) {
						Factor factor = (Factor) iterator.next();
						if (factor.getId() == holder.item.getId()) {
							factor.setArchived(holder.toggleButton.getSelected());
						}
					}
				}
			}
		});

	}

	@NonNull
	@Override
	public ToggleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.listitem_toggle, parent, false);
		return new ToggleViewHolder(view);
	}

	public void setItems(List items) {

		// A null or empty list is ignored, so the previous items stay in place.
		if (items != null && items.size() != 0) {
			allItems = new ArrayList(items);
			applyFilter();
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindItem((ToggleViewHolder) holder, position);
	}

	public class ToggleViewHolder extends RecyclerView.ViewHolder {
		public final Button_ListItemToggle toggleButton;
		public final View itemView;
		public final MaterialCheckBox checkBox;
		public Factor item;


		public ToggleViewHolder(View view) {
			super(view);
			this.itemView = view;
			toggleButton = itemView.findViewById(R.id.btn_f_t);
			// The checkbox is looked up inside the toggle button, not in the row itself.
			checkBox = toggleButton.findViewById(R.id.cb_toggle);
		}

		@Override
		public String toString() {
			// Adds the button text, so a holder can be identified in logs.
			return super.toString() + " '" + toggleButton.getText() + "'";
		}
	}
}
