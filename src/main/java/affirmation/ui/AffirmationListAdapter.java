/*
 * Shows affirmation texts in a RecyclerView, collapsed to one line, and expands or collapses a row
 * when it is tapped. The adapter keeps its own copy of the item list, which setItems replaces as a
 * whole. onCreateViewHolder reads the placeholder string that bindItem shows for items whose text
 * is null or empty.
 */
package affirmation.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

public class AffirmationListAdapter extends RecyclerView.Adapter {

	/**
	 * A private copy, so changes to the caller's list appear only after setItems. Every element
	 * must be an AffirmationItem or bindItem throws ClassCastException.
	 */
	private List items;

	private String emptyText = "";

	public class AffirmationViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public AffirmationItem affirmation;
		public TextView textView;
		public ConstraintLayout container;

		/**
		 * Per-holder state, reset to collapsed on each bind so a recycled view does not carry the
		 * expanded choice to another item.
		 */
		public boolean singleLine = true;

		public AffirmationViewHolder(View view) {
			super(view);
			root = view;
			container = root.findViewById(R.id.cl_listitem);
			textView = (TextView) root.findViewById(R.id.tv_listitem);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + textView.getText() + "'";
		}
	}

	public AffirmationListAdapter(List items) {
		this.items = new ArrayList(items);
	}

	public void bindItem(final AffirmationViewHolder holder, int position) {
		holder.affirmation = (AffirmationItem) items.get(position);
		holder.singleLine = true;
		// Null or empty text shows the placeholder and clears any click listener from an
		// earlier bind.
		if (holder.affirmation.getText() != null && !holder.affirmation.getText().isEmpty()) {
			holder.textView.setText(holder.affirmation.getText());
			// Adds an ellipsis at the end of text that is cut off while the row is collapsed.
			holder.textView.setEllipsize(TextUtils.TruncateAt.END);
			holder.textView.setSingleLine(holder.singleLine);
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap flips the holder's state: collapsed (true) becomes expanded (false)
					// and shows every line, and the next tap collapses it again.
					holder.singleLine = !holder.singleLine;
					holder.textView.setSingleLine(holder.singleLine);
				}
			});
		} else {
			holder.textView.setText(emptyText);
			holder.textView.setSingleLine(holder.singleLine);
			holder.container.setOnClickListener(null);
		}
	}

	@Override
	public AffirmationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_simple, parent, false);
		// Read here because the parent's context is first available when a holder is created, and
		// creation always comes before any bind of that holder.
		emptyText = parent.getContext().getString(R.string.no_affirmations);
		return new AffirmationViewHolder(view);
	}

	public void setItems(List items) {
		this.items = new ArrayList(items);
		// Redraws every row, since no per-item difference is worked out.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((AffirmationViewHolder) holder, position);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
	}
}
