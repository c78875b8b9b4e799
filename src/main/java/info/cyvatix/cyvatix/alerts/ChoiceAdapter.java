/*
 * Shows a list of labelled checkboxes whose checked state lives in a boolean array passed in by
 * the caller and read back through getChecked. A second flag array decides each row: a flagged row
 * is tinted with its item's own color and writes each toggle into the checked array, while an
 * unflagged row gets an extra suffix string and the theme's secondary text color, stays unchecked
 * and calls the listener when clicked. The row count is the checked array's length, so the item
 * list and flag array must be at least as long. onCreateViewHolder stores the context and
 * secondary color that binding an unflagged row needs.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

import app.range.ScaleSelection;

public class ChoiceAdapter extends RecyclerView.Adapter {

    /**
     * Elements are cast to ScaleSelection when bound, so any other element type throws
     * ClassCastException.
     */
    private ArrayList items;
    private boolean[] checked;
    private boolean[] pro;
    private ProItemListener listener;
    private int textColor;

    private Context context;

    public ChoiceAdapter(ArrayList items, boolean[] checked, boolean[] pro, ProItemListener listener) {
        this.items = items;
        this.checked = checked;
        this.pro = pro;
        this.listener = listener;
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public MaterialCheckBox checkBox;
        public ColorStateList defaultTextColors;
        public ChoiceViewHolder(View v){
            super(v);
            rootView = v;
            checkBox = v.findViewById(R.id.checkBox_listitem_settings);
            // Kept so that a recycled holder gets back its original text colors after an unflagged
            // row set the secondary color on it.
            defaultTextColors = checkBox.getTextColors();
        }

        @Override
        public String toString(){
            return super.toString() + " '"+checkBox.getText()+"'";
        }

    }

    public interface ProItemListener {
        public void onProItemClicked();
    }

    public boolean[] getChecked(){
        return checked;
    }

    public void bindItem(final ChoiceViewHolder holder, final int position){
        // Both listeners are cleared first because a recycled holder still carries the previous
        // row's listeners; without this the setChecked calls below would fire them and write into
        // another position or call the listener.
        holder.checkBox.setOnClickListener(null);
        holder.checkBox.setOnCheckedChangeListener(null);
        if(pro[position]){
            holder.checkBox.setText(((ScaleSelection) items.get(position)).getLabel());
            holder.checkBox.setTextColor(holder.defaultTextColors);
            // The unchecked and checked states get the same color, so the box tint does not change
            // when toggled; Color.parseColor throws IllegalArgumentException if the item's color
            // string is not a valid color.
            ColorStateList buttonStates = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                        Color.parseColor(((ScaleSelection) items.get(position)).getColor()),
                        Color.parseColor(((ScaleSelection) items.get(position)).getColor())
                    }
            );
            holder.checkBox.setButtonTintList(buttonStates);
            holder.checkBox.setChecked(checked[position]);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes straight into the array held since construction, so getChecked
                    // returns the toggles made here.
                    checked[position] = isChecked;
                }
            });
        } else {
            holder.checkBox.setText(((ScaleSelection) items.get(position)).getLabel() + context.getString(R.string.pro_subscript));
            holder.checkBox.setTextColor(textColor);
            holder.checkBox.setChecked(false);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProItemClicked();
                    // A click has already toggled the box by the time onClick runs, so it is
                    // forced back to unchecked.
                    holder.checkBox.setChecked(false);
                }
            });
        }
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.listitem_settings, viewGroup, false);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        textColor = context.getColor(typedValue.resourceId);
        return new ChoiceViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return checked.length;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ChoiceViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the listener and context once the adapter leaves its RecyclerView; the next
        // onCreateViewHolder sets context again, but the listener is not set again.
        listener = null;
        context = null;
    }
}
