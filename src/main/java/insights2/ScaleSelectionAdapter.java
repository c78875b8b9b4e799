package insights2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

import app.range.ScaleSelection;

/**
 * Adapter for scale selection in a dialog.
 */
public class ScaleSelectionAdapter extends RecyclerView.Adapter {

    public interface OnProRequiredListener {
        void onProRequired();
    }

    /* ***************************************************************************
     * ***************************************************************************
     * ***                          Inner classes                              ***
     * ***************************************************************************
     * ***************************************************************************
     */
    /**
     * ViewHolder providing a reference to the item
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public MaterialCheckBox checkBox;
        public ColorStateList defaultTextColors;

        public ItemViewHolder(View view) {
            super(view);
            this.view = view;
            checkBox = view.findViewById(R.id.checkBox_listitem_settings);
            defaultTextColors = checkBox.getTextColors();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + checkBox.getText() + "'";
        }
    }

    /**
     * Indexed in step with checked and enabled; every position below checked.length must exist
     * here.
     */
    private ArrayList items; // list of settings data
    private Context context; // host context
    /**
     * Read from the theme in onCreateViewHolder, so it is set before any bind.
     */
    private int textColor; // color of disabled settings
    private OnProRequiredListener listener;
    /**
     * Shared with the caller, not copied: toggles write straight into the caller's checked array.
     */
    private boolean[] checked, enabled; // selected and available scales

    /* ***************************************************************************
     * ***************************************************************************
     * ***                          Public methods                             ***
     * ***************************************************************************
     * ***************************************************************************
     */
    /**
     * Public constructor
     *
     * @param items the items to display
     */
    public ScaleSelectionAdapter(ArrayList items, boolean[] checked, boolean[] enabled, OnProRequiredListener listener) {
        this.items = items;
        this.checked = checked;
        this.enabled = enabled;
        this.listener = listener;
    }

    /**
     * getter for boolean scale selection
     *
     * @return the boolean list of selection
     */
    public boolean[] getChecked() {
        return checked;
    }

    /**
     * Bind item for the defined position to the item view holder
     *
     * @param holder the instance of the ViewHolder
     * @param position the position of the setting in the list of settings
     */
    public void bindItem(final ItemViewHolder holder, final int position) {
        // Holders are recycled, so each branch resets the listeners and the text color left by
        // the other branch.
        if (enabled[position]) {
            holder.checkBox.setText(((ScaleSelection) items.get(position)).getName());
            holder.checkBox.setTextColor(holder.defaultTextColors);
            holder.checkBox.setOnClickListener(null);
            // Both states get the scale's own color, so the box tint does not change when ticked;
            // getColor must be a string Color.parseColor accepts or this throws.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}},
                    new int[]{
                            Color.parseColor(((ScaleSelection) items.get(position)).getColor()),
                            Color.parseColor(((ScaleSelection) items.get(position)).getColor())}
            );
            holder.checkBox.setButtonTintList(colorStateList);

            // Set before the listener is attached so restoring the saved state does not fire the
            // previous row's listener into checked.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(checked[position]);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Captures position at bind time; writes the selection by that index.
                    checked[position] = isChecked;
                }
            });
        }
        else {
            //if disabled, show that it's a pro option and open pro dialog if clicked on
            holder.checkBox.setText(((ScaleSelection) items.get(position)).getName() + context.getString(R.string.pro_subscript));
            holder.checkBox.setTextColor(textColor);
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(false);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listener is cleared on detach, so a click after that would hit null.
                    listener.onProRequired();
                    // Undoes the tick the click just made, keeping pro rows unchecked.
                    holder.checkBox.setChecked(false);
                }
            });
        }
    }

    /**
     * Sets up the ViewHolder
     *
     * @param parent the parent ViewGroup
     * @param viewType the view type, not used
     * @return the new view holder
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        context = parent.getContext();
        // Context is kept here because bindItem needs it for the pro suffix string.
        View v = LayoutInflater.from(context).inflate(R.layout.listitem_settings, parent, false);

        // get the secondary text color from the theme
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        // Uses resourceId, so the theme attribute must resolve to a color resource, not a raw
        // color value.
        textColor = context.getColor(typedValue.resourceId);

        return new ItemViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Count comes from checked, so items and enabled must be at least this long.
        return checked.length;
    }

    /**
     * Bind the defined position in the view holder
     *
     * @param holder the view holder instance
     * @param position the position to bind
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Remove the listener to avoid memory leak
     *
     * @param recyclerView the RecyclerView, unused
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Dropping the context as well means any bind after detach would fail on getString.
        listener = null;
        context = null;
    }
}
