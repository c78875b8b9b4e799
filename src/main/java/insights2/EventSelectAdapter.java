/*
 * A RecyclerView adapter that lists EventItems as checkboxes tinted with each item's colour, each
 * beside an icon glyph drawn in a bundled icon font, and records the user's ticks in a boolean
 * array. It copies both the item list and the incoming checked-state array, so changes stay inside
 * the adapter until read back through getCheckedStates. The Context is captured when a view holder
 * is created and released on detach; bindItem relies on it to load the font.
 */
package insights2;

import app.event.EventItem;
import app.util.TypefaceLoader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Arrays;

public class EventSelectAdapter extends RecyclerView.Adapter {

    private ArrayList<EventItem> items;
    /**
     * Holds one flag per row, indexed by adapter position. getItemCount uses this array's length,
     * so it must not be longer than items, or binding a row past the end of the list throws.
     */
    private boolean[] checkedStates;
    private Context context;

    public EventSelectAdapter(ArrayList<EventItem> items, boolean[] checkedStates){
        this.items = new ArrayList<>(items);
        this.checkedStates = Arrays.copyOf(checkedStates, checkedStates.length);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectableEventViewHolder) holder, position);
    }

    @NonNull
    @Override
    public SelectableEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored here for the font loading in bindItem.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_event_selectable, parent, false);
        return new SelectableEventViewHolder(view);
    }

    public class SelectableEventViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public MaterialCheckBox checkBox;
        public TextView iconText;

        public SelectableEventViewHolder(View view){
            super(view);
            rootView = view;
            checkBox = (MaterialCheckBox) view.findViewById(R.id.cb_event_icon_selectable);
            iconText = (TextView) view.findViewById(R.id.tv_event_icon_selectable);
        }

        @Override
        public String toString(){
            return super.toString()+" '"+checkBox.getText()+"'";
        }

    }

    @Override
    public int getItemCount() {
        return checkedStates.length;
    }

    public void bindItem(SelectableEventViewHolder holder, final int position){

        holder.checkBox.setText(items.get(position).getName());
        // The checked and unchecked states get the same colour, so the box keeps the item's colour
        // either way. Color.parseColor throws IllegalArgumentException on a colour string it
        // cannot parse.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                }, new int[] {
                Color.parseColor(items.get(position).getColor()),
                Color.parseColor(items.get(position).getColor())
        });
        holder.checkBox.setButtonTintList(colorStateList);
        // drop the listener of a recycled holder so it does not write to its old position
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedStates[position]);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This uses the position captured at bind time and writes straight into the array,
                // so getCheckedStates sees the change at once.
                checkedStates[position] = isChecked;
            }
        });

        // The font is loaded from assets on every bind.
        Typeface iconFont = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        holder.iconText.setTypeface(iconFont);
        holder.iconText.setText(items.get(position).getIcon());
        holder.iconText.setTextColor(Color.parseColor(items.get(position).getColor()));
        holder.iconText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the icon goes through the checkbox's own click path, which fires the
                // listener above and so updates checkedStates.
                holder.checkBox.performClick();
            }
        });
    }

    public boolean[] getCheckedStates(){
        // Returns the adapter's own array rather than a copy, so changes made by the caller show
        // up in the rows.
        return checkedStates;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        context = null;
    }
}
