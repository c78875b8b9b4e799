/*
 * Shows affirmations as draggable rows. Touching a row's icon asks the listener to start a drag,
 * tapping the row reports its item, and move callbacks reorder the list. The list is held by
 * reference, so swaps act on the caller's list, and the caller must add an item at index 0 before
 * calling insertAtTop. onCreateViewHolder caches the context, icon typeface and primary text
 * colour that bindItem uses. Detaching from the RecyclerView drops the context and listener.
 */
package affirmation.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.util.Collections;
import java.util.List;

import app.util.TypefaceLoader;
import itemtouch.ItemTouchAdapter;
import itemtouch.ItemTouchViewHolder;

public class DragSortAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

	public class DragViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
		public View root;
		public AffirmationItem affirmation;
		public TextView textView;
		public TextView iconView;
		public ConstraintLayout container;

		public DragViewHolder(View view) {
			super(view);
			root = view;
			container = (ConstraintLayout) root.findViewById(R.id.cl_listitem_drag);
			iconView = (TextView) root.findViewById(R.id.tv_listitem_sort_icon);
			textView = (TextView) root.findViewById(R.id.tv_listitem_text);
		}

		@Override
		public void onItemClear() {
			// Restores full opacity when a drag ends, undoing the half-transparent look that
			// onItemSelected sets.
			root.setAlpha(1.0f);
		}

		@Override
		public void onItemSelected() {
			root.setAlpha(0.5f);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + textView.getText() + "'";
		}
	}

	private final String TAG = "LA_AffirmationTexts";
	private List items;
	private Context context;

	public interface DragListener {

		public void onStartDrag(DragViewHolder viewHolder);

		public void onItemClicked(AffirmationItem item);
	}

	private DragListener listener;

	private Typeface iconTypeface;
	private int textColor;

	public DragSortAdapter(List items, DragListener listener) {
		this.items = items;
		this.listener = listener;
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// Swaps the two entries, which gives the same result as moving one step. For example,
		// moving 0 to 1 in [A, B, C] gives [B, A, C].
		Collections.swap(items, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
		return false;
	}

	@Override
	public void onItemDismiss(int position) {
	}

	public void insertAtTop() {
		notifyItemInserted(0);
	}

	public void bindItem(final DragViewHolder holder, int position) {
		holder.affirmation = (AffirmationItem) items.get(position);
		holder.iconView.setTypeface(iconTypeface);
		// A drag starts when a finger goes down on the icon. Returning true consumes every event
		// on the icon, so that touch does not also count as a row click.
		holder.iconView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						listener.onStartDrag(holder);
					}
					break;
				}
				return true;
			}
		});
		holder.textView.setText(holder.affirmation.getText());
		// context is set in onCreateViewHolder, which always runs before any bind.
		holder.textView.setTextColor(holder.affirmation.isSelected() ? ContextCompat.getColor(context, R.color.colorAccent) : textColor);
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("LA_AffirmationTexts", "onClick");
				listener.onItemClicked(holder.affirmation);
			}
		});
	}

	@Override
	public DragViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_simple_drag, parent, false);

		context = parent.getContext();
		// Loaded again for each new holder, and bindItem applies it to the icon view.
		iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
		TypedValue typedValue = new TypedValue();
		Resources.Theme currentTheme = context.getTheme();
		currentTheme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
		textColor = context.getColor(typedValue.resourceId);

		return new DragViewHolder(view);
	}

	public void setItems(List items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((DragViewHolder) holder, position);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Drops the held context and listener. The listener is only ever set in the constructor.
		context = null;
		listener = null;
	}
}
