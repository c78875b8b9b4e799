/*
 * Feeds an expandable list from an ordered list of group names and a map from each name to an
 * ArrayList of ScaleItem objects. Each child row is a freshly inflated checkbox, labelled by
 * ScaleItem.toString and tinted with the item's color. Toggling it writes the new state into that
 * same ScaleItem and hands the whole map to ScaleListCallback.onColorsChanged. The group at
 * position 2 uses a second layout whose edit and reset buttons report only the child position;
 * every other group gets a color button that reports both positions. updateCustomItem and
 * setItemColor change the shared items in place and then redraw.
 */
package app.settings.sampling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScaleListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Group names in display order; the index is the group position. Each name must be a key of
     * itemsByGroup holding an ArrayList, or the casts and lookups below fail.
     */
    private List groups;
    /**
     * Kept by reference, so changes made here are visible to the caller, and the callbacks receive
     * this same map object.
     */
    private HashMap itemsByGroup;
    private ScaleListCallback callback;

    public ScaleListAdapter(Context context, List groups, HashMap itemsByGroup, ScaleListCallback callback) {
        this.context = context;
        this.groups = groups;
        this.itemsByGroup = itemsByGroup;
        this.callback = callback;
    }

    @Override
    public ScaleItem getChild(int groupPosition, int childPosition) {
        // Two-step lookup: position to group name through groups, then name to item list through
        // the map, then index into that list.
        return (ScaleItem) ((ArrayList) this.itemsByGroup.get(this.groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, and hasStableIds reports them as not stable.
        return childPosition;
    }

    /**
     * Always edits group position 2, the group drawn with the custom layout. The summary argument
     * is stored with setSubtitle, and the same list is fetched once per setter.
     */
    public void updateCustomItem(int position, String title, String summary, String color) {
        ((ScaleItem) ((ArrayList) this.itemsByGroup.get(this.groups.get(2))).get(position)).setTitle(title);
        ((ScaleItem) ((ArrayList) this.itemsByGroup.get(this.groups.get(2))).get(position)).setSubtitle(summary);
        ((ScaleItem) ((ArrayList) this.itemsByGroup.get(this.groups.get(2))).get(position)).setColor(color);
        // Redraws every visible row so the checkbox label and tint are rebuilt from the updated
        // item.
        this.notifyDataSetChanged();
    }

    public void setItemColor(int groupPosition, int position, String color) {
        ((ScaleItem) ((ArrayList) this.itemsByGroup.get(this.groups.get(groupPosition))).get(position)).setColor(color);
        this.notifyDataSetChanged();
    }


    /**
     * convertView is never reused: each call inflates a new row. The listeners attached here are
     * therefore bound to this row's own final groupPosition and childPosition.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View rowView;

        LayoutInflater inflater;
        MaterialCheckBox cb;
        Button_MaterialIcons editButton;
        Button_MaterialIcons resetButton;

        // Group position 2 is the custom group, matching the hard-coded index in updateCustomItem.
        if (groupPosition != 2) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listitem_settings_scale_color,
                    parent, false);

            cb = rowView.findViewById(R.id.checkBox_listitem_settings);
            cb.setText(getChild(groupPosition, childPosition).toString());
            // Uses the same color for the unchecked and checked states. Color.parseColor accepts
            // strings such as "#3F51B5" and throws IllegalArgumentException on one it cannot
            // parse.
            cb.setButtonTintList(
                    new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    new int[]{android.R.attr.state_checked}
                            }, new int[]{
                            Color.parseColor(getChild(groupPosition, childPosition).getColor()),
                            Color.parseColor(getChild(groupPosition, childPosition).getColor())
                    }));
            // Applied before the listener is attached, so restoring the stored state does not fire
            // onCheckedChanged and report a change.
            cb.setChecked(getChild(groupPosition, childPosition).getChecked());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                              @Override
                                              public void onCheckedChanged(CompoundButton buttonView,
                                                                           boolean isChecked) {
                                                  // keep up with the data in ScaleItem objects:
                                                  ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                                                  ScaleItem item = scaleItems.get(childPosition);
                                                  item.setChecked(isChecked); // checked value has changed
                                                  // Puts the same list object back under the same key;
                                                  // the item was already changed in place above.
                                                  itemsByGroup.put(getGroup(groupPosition), scaleItems);
                                                  Log.d("TAG_la_settings_scales", "checked changed at pos = " + childPosition);
                                                  Log.d("TAG_la_settings_scales", "new value =" + scaleItems.get(childPosition).getChecked());
                                                  // Reports the entire map, not just the toggled item.
                                                  callback.onColorsChanged(itemsByGroup);
                                              }
                                          }
            );

            editButton = rowView.findViewById(R.id.btn_listitem_settings_scale_color);
            editButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Color rows report both positions, so the callback
                                                  // can later call setItemColor with them.
                                                  callback.onColorClicked(groupPosition, childPosition);
                                              }
                                          }
            );
        } else {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listitem_settings_scale_custom, parent, false);
            cb = rowView.findViewById(R.id.checkBox_listitem_settings_scale_custom);
            cb.setText(getChild(groupPosition, childPosition).toString());
            cb.setButtonTintList(
                    new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    new int[]{android.R.attr.state_checked}
                            }, new int[]{
                            Color.parseColor(getChild(groupPosition, childPosition).getColor()),
                            Color.parseColor(getChild(groupPosition, childPosition).getColor())
                    }));
            cb.setChecked(getChild(groupPosition, childPosition).getChecked());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                              @Override
                                              public void onCheckedChanged(CompoundButton buttonView,
                                                                           boolean isChecked) {
                                                  // keep up with the data in ScaleItem objects:
                                                  ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                                                  ScaleItem item = scaleItems.get(childPosition);
                                                  item.setChecked(isChecked); // checked value has changed
                                                  itemsByGroup.put(getGroup(groupPosition), scaleItems);
                                                  Log.d("TAG_la_settings_scales", "checked changed at pos = " + childPosition);
                                                  Log.d("TAG_la_settings_scales", "new value =" + scaleItems.get(childPosition).getChecked());
                                                  callback.onColorsChanged(itemsByGroup);
                                              }
                                          }
            );

            editButton = rowView.findViewById(R.id.btn_listitem_settings_scale_custom_edit);
            editButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Only the child position is passed; the group is
                                                  // implied to be position 2, the one updateCustomItem
                                                  // edits.
                                                  callback.onCustomEdit(childPosition);
                                              }
                                          }
            );

            resetButton = rowView.findViewById(R.id.btn_listitem_settings_scale_custom_reset);
            resetButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // Reset, like edit, identifies the custom item by
                                                   // its child position alone.
                                                   callback.onCustomReset(childPosition);
                                               }
                                           }
            );
        }

        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Same lookup as getChild; throws if a group name has no list in the map.
        return ((ArrayList) this.itemsByGroup.get(this.groups.get(groupPosition))).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return (String) this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = getGroup(groupPosition);
        // Unlike child rows, header views are reused when the list offers one; a fresh one is
        // inflated without a parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_header, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.tv_list_header);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        // The header text comes from a format string with the group title as its argument, one
        // string for each expansion state.
        if (isExpanded) {
            lblListHeader.setText(context.getString(R.string.expanded_, headerTitle));
        } else {
            lblListHeader.setText(context.getString(R.string.collapsed_, headerTitle));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable as a whole; all interaction goes through the checkbox and
        // buttons inside them.
        return false;
    }

    /**
     * Receives every row event: checked-state changes with the full map, and clicks on the color,
     * edit and reset buttons with their positions.
     */
    public interface ScaleListCallback {
        void onColorsChanged(HashMap itemsByGroup);

        void onColorClicked(int groupPosition, int childPosition);

        void onCustomEdit(int position);

        void onCustomReset(int position);
    }
}
