/*
 * Lists factors on the settings screen, keeping a full list and a filtered list that the
 * RecyclerView renders. filterByText rebuilds the shown list from the full one. While selection
 * mode is on, it keeps selected factors even if they do not match. A long click starts selection;
 * during it, plain clicks toggle factors instead of passing them to the pick listener, and each
 * toggle reports the new count. Both clear paths end in onDeleteItem: at once for a factor with a
 * zero timestamp, and only after a confirmation dialog otherwise.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import factors.Factor;
import app.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that lists {@link Factor}s in the settings,
 * with text filtering and multi-selection started by a long click.
 */
public class FactorSettingsAdapter extends RecyclerView.Adapter {

    /**
     * Checked for null on each plain click. While it is null, plain clicks do nothing, including
     * toggling during selection mode.
     */
    private SettingsFactorFragment.OnFactorListListener pickListener;
    /**
     * Called without a null check for deletes and selection counts.
     */
    private FactorListener selectionListener;
    /**
     * Master list that filterByText draws from, so visibleItems always holds a subset of it.
     */
    private List allItems;
    /**
     * What the RecyclerView renders; the positions passed to bindItem index this list.
     */
    private final List visibleItems;
    /**
     * Ids of the selected factors, with no duplicates: an id is added only when it is absent, or
     * when selection mode starts with an empty list.
     */
    private ArrayList selectedIds;
    /**
     * toggleSelection and clearAll keep this true exactly when selectedIds is non-empty.
     */
    private boolean selectionMode = false;
    /**
     * Taken from the parent in onCreateViewHolder. bindItem and the dialog builder depend on it,
     * so a holder must be created before any bind.
     */
    private Context context;

    public FactorSettingsAdapter(List items, SettingsFactorFragment.OnFactorListListener pickListener, FactorListener deleteListener) {
        // Both lists start as separate copies of the given list, so filtering visibleItems never
        // removes anything from allItems.
        this.visibleItems = new ArrayList<>(items);

        this.pickListener = pickListener;
        this.selectionListener = deleteListener;

        this.allItems = new ArrayList<>(items);
        this.selectedIds = new ArrayList<>();
    }

    /**
     * onDeleteItem receives a factor from either clear path. onSelectionChanged receives the count
     * after each toggle, which is 0 when the last factor is deselected.
     */
    public interface FactorListener {
        void onDeleteItem(Factor factor);
        void onSelectionChanged(int count);
    }

    /**
     * Example: a long click on id 2 turns selection on with [2] and reports 1. A click on id 8
     * gives [2, 8] and reports 2. Clicks on 2 and then 8 empty the list, turn selection off and
     * report 0, so plain clicks choose factors again.
     */
    private void toggleSelection(FactorViewHolder holder) {
        Integer id = holder.item.getId();
        if (!selectionMode) {
            selectionMode = true;
            selectedIds.add(id);
            applySelectedBackground(holder, true);
        } else {
            if (selectedIds.contains(id)) {
                // id is an Integer, so this calls remove(Object) and drops the id by value rather
                // than as an index.
                selectedIds.remove(id);
                applySelectedBackground(holder, false);
                if (selectedIds.isEmpty()) {
                    selectionMode = false;
                }
            } else {
                selectedIds.add(id);
                applySelectedBackground(holder, true);
            }
        }
        selectionListener.onSelectionChanged(selectedIds.size());
    }

    private void applySelectedBackground(FactorViewHolder holder, boolean selected) {
        if (selected) {
            holder.root.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_listitem_selected));
        } else {
            holder.root.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_selectable));
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Also resets the selection. setItems ignores an empty list, so this is the way to empty the
     * adapter.
     */
    public void clearAll() {
        visibleItems.clear();
        allItems.clear();
        this.selectionMode = false;
        this.selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Matches a case-insensitive substring of the name, lower-casing with the default locale;
     * query must not be null. Example: "sleep" keeps "Sleep quality" and "Poor sleep". While
     * selection mode is on, selected factors stay even if they do not match. An empty query shows
     * every factor.
     */
    public void filterByText(String query) {
        visibleItems.clear();
        if (query.isEmpty()) {
            visibleItems.addAll(allItems);
        } else {
            String searchQuery = query.toLowerCase();
            Iterator iterator = allItems.iterator();
            while (iterator.hasNext()) {
                Factor factor = (Factor) iterator.next();
                if (factor.getName().toLowerCase().contains(searchQuery) || (selectionMode && selectedIds.contains(factor.getId()))) {
                    visibleItems.add(factor);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes a caller makes alter the selection
     * the adapter uses.
     */
    public ArrayList getSelectedIds() {
        return this.selectedIds;
    }


    /**
     * Static, so it holds no reference to the adapter; the handlers reach adapter state through
     * the closures created in bindItem.
     */
    public static class FactorViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView iconView;
        public final TextView labelView;
        public final Button_MaterialIcons clearButton;

        public Factor item;

        public FactorViewHolder(View view) {
            super(view);
            root = view;
            iconView = view.findViewById(R.id.tv_factor_icon);
            labelView =view.findViewById(R.id.tv_factor_label);
            clearButton = view.findViewById(R.id.btn_factor_clear);
        }

        @Override
        public String toString() {
            // Appends the shown label to the default description.
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }

    @Override
    public FactorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_factor_settings, parent, false);

        return new FactorViewHolder(view);
    }

    /**
     * A null or empty list is ignored and leaves the current items in place. Otherwise both lists
     * are replaced, which drops any text filter; the selection is left as it was.
     */
    public void setItems(List items) {
        if(items == null || items.size() == 0)return;

        // visibleItems is only filled from allItems or with the same items, so this test is true
        // exactly when allItems is non-empty. When both are empty, skipping the clear changes
        // nothing.
        if (visibleItems.size() > 0 || allItems.size() > 0) {
            visibleItems.clear();
            allItems.clear();
        }
        visibleItems.addAll(items);
        allItems.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates FactorViewHolder instances.
            bindItem((FactorViewHolder) holder, position);
    }

    public void bindItem(FactorViewHolder holder, int pos) {
        // holder.item is set first because the handlers below and applySelectedBackground read it
        // when they run, so a recycled holder acts on the factor it now shows.
        holder.item = (Factor) visibleItems.get(pos);

        holder.labelView.setText(((Factor)visibleItems.get(pos)).getName());
        // getColor must return a string Color.parseColor accepts, such as a #RRGGBB value;
        // otherwise it throws IllegalArgumentException.
        holder.iconView.setTextColor(Color.parseColor(((Factor)visibleItems.get(pos)).getColor()));
        Typeface font = TypefaceLoader.loadTypeface(holder.iconView.getContext(), "fonts/MaterialIcons.ttf");
        holder.iconView.setTypeface(font);
        holder.iconView.setText(((Factor)visibleItems.get(pos)).getIcon());

        // While selection mode is on, a plain click toggles the factor. Otherwise it passes the
        // factor to the pick listener.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickListener != null) {
                    if(selectionMode) {
                        toggleSelection(holder);
                    } else {
                        pickListener.onFactorChosen(holder.item);
                    }
                }
            }
        });

        // Returning true consumes the long click, so the plain click handler does not also fire.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleSelection(holder);
                return true;
            }
        });

        // A non-zero timestamp gives a grey note icon whose click asks before deleting. Otherwise
        // the clear icon deletes at once.
        if (holder.item.getTimestamp() != 0) {
            holder.clearButton.setText(context.getString(R.string.ic_event_note));
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The positive button calls onDeleteItem, the same call as the direct path
                    // below, so the dialog is the only difference. The empty negative handler just
                    // lets the dialog close.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.delete_used_factor)
                            .setMessage(R.string.delete_used_factor_explained)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    selectionListener.onDeleteItem(holder.item);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                }
            });
        } else {
            holder.clearButton.setText(context.getString(R.string.ic_clear));
            holder.clearButton.setTextColor(ContextCompat.getColor(context, R.color.colorD0_1100));
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectionListener.onDeleteItem(holder.item);
                }
            });
        }


        // Recomputed on every bind because a recycled holder keeps the background of the item it
        // showed before.
        applySelectedBackground(holder, selectionMode && selectedIds.contains(holder.item.getId()));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the listeners and context once the adapter is detached from its RecyclerView.
        this.pickListener = null;
        this.context = null;
        this.selectionListener = null;
    }

}
