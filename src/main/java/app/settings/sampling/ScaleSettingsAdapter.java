/*
 * Drives an expandable settings list whose groups are names in display order and whose children
 * are ScaleItem objects held in a LinkedHashMap by group name. Every child row is a freshly
 * inflated checkbox plus a button, and the item's key picks the checked-change behaviour. The
 * primary action also clears the secondary action; usage and photo rows can refuse a check and
 * raise a paywall callback; location fires an extra callback; and the sleep row reveals a time
 * button backed by a time picker. Accepted changes are written into the ScaleItem, and the whole
 * map is passed to onScalesChanged. Row drawing shares state through fields: the secondary row's
 * enabled state comes from primaryChecked as set by the latest primary row draw or toggle.
 */
package app.settings.sampling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.sampling.SettingsSamplingActivity;
import app.util.AppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ScaleSettingsAdapter extends BaseExpandableListAdapter {

    /**
     * Used both as a Context and for isProUser when gating the photo row.
     */
    private SettingsSamplingActivity context;
    private List groups;
    private LinkedHashMap itemsByGroup;
    /**
     * Checked state of the primary-action item as last drawn or toggled; read when the
     * secondary-action row is drawn.
     */
    private Boolean primaryChecked;
    /**
     * Group and child position of the row keyed scale_misc_04_action_secondary_id. It is set only
     * when that row is drawn.
     */
    private int[] sleepHourMinute;
    /**
     * Stored sleep time as an "HH:mm" string. It is loaded from preferences each time the sleep
     * row is drawn and replaced when the picker is confirmed.
     */
    private String sleepTime;
    /**
     * Checked state of the sleep item; decides whether the time button is shown.
     */
    private Boolean sleepChecked;
    /**
     * Read once in the constructor; it selects both the display pattern and the picker's clock
     * mode.
     */
    private boolean use24Hour;
    private ScaleSettingsCallback callback;
    private FragmentManager fragmentManager;
    /**
     * Display pattern, 24-hour or 12-hour according to use24Hour.
     */
    private final SimpleDateFormat timeFormat;
    /**
     * Parses the stored value, which is always kept in 24-hour "HH:mm" form whatever the display
     * setting.
     */
    private final DateFormat parseFormat;

    public ScaleSettingsAdapter(SettingsSamplingActivity context, List groups, LinkedHashMap itemsByGroup, ScaleSettingsCallback callback, FragmentManager fragmentManager) {
        this.context = context;
        this.groups = groups;
        this.itemsByGroup = itemsByGroup;
        this.callback = callback;
        this.fragmentManager = fragmentManager;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing preference means 24-hour display.
        use24Hour = pref.getBoolean(context.getString(R.string.prefvalue_24h), true);
        if (use24Hour) {
            timeFormat = new SimpleDateFormat(context.getString(R.string.time_24h)); // 24h format
        } else {
            timeFormat = new SimpleDateFormat(context.getString(R.string.time_12h)); // 12h format
        }
        parseFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
    public ScaleItem getChild(int groupPosition, int childPosition) {
        // Group position to name through groups, then name to ArrayList through the map, then
        // index into the list.
        return (ScaleItem) ((ArrayList) this.itemsByGroup.get(this.groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * convertView is ignored; every call inflates a new row and attaches new listeners bound to
     * this row's positions.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View rowView;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.listitem_settings,
                parent, false);

        final MaterialCheckBox cb = rowView.findViewById(R.id.checkBox_listitem_settings);
        final Button button = rowView.findViewById(R.id.btn_listitem_settings);

        cb.setText(getChild(groupPosition, childPosition).toString());
        cb.setButtonTintList(
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        }, new int[]{
                        Color.parseColor(ScaleSettingsAdapter.this.getChild(groupPosition, childPosition).getColor()),
                        Color.parseColor(ScaleSettingsAdapter.this.getChild(groupPosition, childPosition).getColor())
                }));
        // Set before any listener is attached, so restoring the stored state never triggers a
        // change callback.
        cb.setChecked(getChild(groupPosition, childPosition).getChecked());

        // Keys are matched against string resources. Each row takes exactly one branch of this
        // chain; the secondary-action check after the chain applies in addition.
        if (getChild(groupPosition, childPosition).getKey().equals(context.getString(R.string.scale_misc_03_action_primary_id))) {
            // Recorded during drawing so that a secondary-action row drawn later can copy it.
            primaryChecked = getChild(groupPosition, childPosition).getChecked();
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // keep up with the data in ScaleItem objects:
                    ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                    ScaleItem item = scaleItems.get(childPosition);
                    item.setChecked(isChecked); // checked value has changed
                    itemsByGroup.put(getGroup(groupPosition), scaleItems);
                    // Updated before the redraw below, so the secondary row is drawn enabled or
                    // disabled to match.
                    primaryChecked = isChecked;
                    if (!primaryChecked) {
                        // Unchecking primary also unchecks the secondary item, found by its key
                        // whether or not its row has been drawn yet.
                        for (int g = 0; g < getGroupCount(); g++) {
                            for (int c = 0; c < getChildrenCount(g); c++) {
                                if (getChild(g, c).getKey().equals(context.getString(R.string.scale_misc_04_action_secondary_id))) {
                                    getChild(g, c).setChecked(false);
                                }
                            }
                        }
                    }
                    // Redraws all rows so the secondary row re-reads primaryChecked and its
                    // cleared item; only then is the map reported.
                    notifyDataSetChanged();
                    callback.onScalesChanged(itemsByGroup);
                }
            });
        } else if (getChild(groupPosition, childPosition).getKey().equals(context.getString(R.string.scale_misc_10_usage_id))) {
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    if (isChecked) {
                        // Without usage-stats permission, the checkbox is turned back off, this
                        // branch leaves the item as it was, and the usage paywall is requested
                        // instead of onScalesChanged.
                        if (!AppUtils.hasUsageStatsPermission(context)) {
                            buttonView.setChecked(false);
                            callback.showUsagePaywall();
                        } else {
                            // keep up with the data in ScaleItem objects:
                            ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                            ScaleItem item = scaleItems.get(childPosition);
                            item.setChecked(isChecked); // checked value has changed
                            itemsByGroup.put(getGroup(groupPosition), scaleItems);
                            Log.d("TAG_la_settings_scales", "checked changed at pos = " + childPosition);
                            Log.d("TAG_la_settings_scales", "new value =" + scaleItems.get(childPosition).getChecked());
                            callback.onScalesChanged(itemsByGroup);
                        }
                    } else {
                        // keep up with the data in ScaleItem objects:
                        ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                        ScaleItem item = scaleItems.get(childPosition);
                        item.setChecked(isChecked); // checked value has changed
                        itemsByGroup.put(getGroup(groupPosition), scaleItems);
                        Log.d("TAG_la_settings_scales", "checked changed at pos = " + childPosition);
                        Log.d("TAG_la_settings_scales", "new value =" + scaleItems.get(childPosition).getChecked());
                        callback.onScalesChanged(itemsByGroup);
                    }
                }
            });
        } else if (getChild(groupPosition, childPosition).getKey().equals(context.getString(R.string.scale_misc_09_sleep_id))) {
            // Copied from the item so the button visibility below and the listener share one flag.
            sleepChecked = getChild(groupPosition, childPosition).getChecked();

            // The sleep time lives in a named preference file, not the default preferences read in
            // the constructor; "09:00" is used when none is stored.
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            sleepTime = sharedPref.getString(context.getString(R.string.prefvalue_sleep_time), "09:00");

            // Computed once per draw and captured by the picker listener, so the picker opens at
            // the stored time; index 0 feeds the hour and index 1 the minute.
            final int[] hourMinute = AppUtils.timeStringToHourMinute(sleepTime);

            // Falls back to the raw stored string when it cannot be parsed as HH:mm.
            String timeStr = new String(sleepTime);
            try {
                // Parses the 24-hour string into a time of day and re-formats it with the display
                // pattern, so "21:30" appears in 12-hour form when use24Hour is false.
                java.sql.Time timeValue = new java.sql.Time(parseFormat.parse(sleepTime).getTime());
                timeStr = timeFormat.format(timeValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            button.setText(timeStr);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final MaterialTimePicker.Builder builder =
                            new MaterialTimePicker.Builder();

                    // The picker's clock mode follows the same preference as the button text.
                    if (use24Hour) {
                        builder.setTimeFormat(TimeFormat.CLOCK_24H);
                    } else {
                        builder.setTimeFormat(TimeFormat.CLOCK_12H);
                    }
                    builder.setHour(hourMinute[0]);
                    builder.setMinute(hourMinute[1]);
                    builder.setTitleText(context.getString(R.string.sleep_picker_title));

                    final MaterialTimePicker picker = builder.build();
                    picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int hour = picker.getHour();
                            int minute = picker.getMinute();
                            // Zero-padded 24-hour form: hour 7 and minute 5 become "07:05", which
                            // parseFormat reads back on the next draw.
                            sleepTime = String.format("%02d:%02d", hour, minute);

                            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(context.getString(R.string.prefvalue_sleep_time), sleepTime);
                            // commit writes synchronously. The sleep time is kept only in
                            // preferences and is not passed to onScalesChanged.
                            editor.commit();

                            // The redraw re-reads the preference at row draw, so the button shows
                            // the new time.
                            notifyDataSetChanged();
                        }
                    });
                    // The picker is shown as a dialog fragment tagged with its own toString value.
                    picker.show(fragmentManager, picker.toString());
                }
            });


            // The time button is only visible while the sleep item is checked.
            if (sleepChecked) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // keep up with the data in ScaleItem objects:
                    ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                    ScaleItem item = scaleItems.get(childPosition);
                    item.setChecked(isChecked); // checked value has changed
                    itemsByGroup.put(getGroup(groupPosition), scaleItems);
                    // Updated before the redraw, so the button's visibility follows the new state.
                    sleepChecked = isChecked;
                    notifyDataSetChanged();
                    callback.onScalesChanged(itemsByGroup);
                }
            });

        } else if (getChild(groupPosition, childPosition).getKey().equals(context.getString(R.string.scale_misc_01_location_id))) {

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
                    callback.onScalesChanged(itemsByGroup);
                    // Called after the map is reported, and only when the location item becomes
                    // checked.
                    if (isChecked) callback.onLocationSelected();
                }
            });
        } else if (getChild(groupPosition, childPosition).getKey().equals(context.getString(R.string.scale_misc_11_photo_id))) {

            // Non-pro users see the pro marker appended to the label.
            if (!context.isProUser()) {
                cb.setText(getChild(groupPosition, childPosition).toString() + context.getString(R.string.pro_subscript));
            }

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking is always accepted; checking is stored only for a pro user.
                    if (!isChecked) {
                        // keep up with the data in ScaleItem objects:
                        ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                        ScaleItem item = scaleItems.get(childPosition);
                        item.setChecked(isChecked); // checked value has changed
                        itemsByGroup.put(getGroup(groupPosition), scaleItems);
                        Log.d("TAG_la_settings_scales", "checked changed at pos = " + childPosition);
                        Log.d("TAG_la_settings_scales", "new value =" + scaleItems.get(childPosition).getChecked());
                        callback.onScalesChanged(itemsByGroup);
                    } else {
                        if (context.isProUser()) {
                            // keep up with the data in ScaleItem objects:
                            ArrayList<ScaleItem> scaleItems = (ArrayList<ScaleItem>) itemsByGroup.get(getGroup(groupPosition));
                            ScaleItem item = scaleItems.get(childPosition);
                            item.setChecked(isChecked); // checked value has changed
                            itemsByGroup.put(getGroup(groupPosition), scaleItems);
                            Log.d("TAG_la_settings_scales", "checked changed at pos = " + childPosition);
                            Log.d("TAG_la_settings_scales", "new value =" + scaleItems.get(childPosition).getChecked());
                            callback.onScalesChanged(itemsByGroup);
                        } else {
                            buttonView.setChecked(false); // show the paywall
                            // The paywall callback gets the string resource id of this row's key
                            // to identify the feature.
                            callback.showPaywall(R.string.scale_misc_11_photo_id);
                        }
                    }
                }
            });
        } else {
            // Rows with no special key just record the new state and report the map.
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
                    callback.onScalesChanged(itemsByGroup);
                }
            });
        }
        // Runs after the branch chain, so the secondary row keeps its listener from the chain. It
        // is enabled and clickable only while primaryChecked, as it stands when this row is drawn,
        // is true.
        if (getChild(groupPosition, childPosition).getKey().equals(context.getString(R.string.scale_misc_04_action_secondary_id))) {
            sleepHourMinute = new int[]{groupPosition, childPosition};
            cb.setEnabled(primaryChecked);
            cb.setClickable(primaryChecked);
        }

        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if a group name has no list in the map.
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
        // Header views are reused when offered, unlike child rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_header, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.tv_list_header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        if (isExpanded) {
            // Final header text: a format string with the group title as argument, one per
            // expansion state.
            lblListHeader.setText(context.getString(R.string.expanded_, headerTitle));
        } else {
            lblListHeader.setText(context.getString(R.string.collapsed_, headerTitle));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are reported as not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Interaction happens through the checkbox and button inside each row, not by selecting
        // the row.
        return false;
    }

    /**
     * onScalesChanged gets the whole map after each accepted change; the other methods are
     * requests raised by the location, photo and usage rows.
     */
    public interface ScaleSettingsCallback {
        void onScalesChanged(LinkedHashMap itemsByGroup);

        void onLocationSelected();

        void showPaywall(int id);

        void showUsagePaywall();

    }

}
