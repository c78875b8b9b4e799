/*
 * Lets the user pick which additional items are collected, grouped under three headings: items
 * asked in standard surveys, items asked in separate surveys, and items collected automatically.
 * onAttach loads the scales from MoodDatabaseHelper, splits them by fixed list positions into the
 * three groups, builds the adapter and records a starting 0/1 array per group in selectedValues.
 * onCreateView then binds that adapter, so onAttach must run first. The adapter reports changes
 * through onScalesChanged, which rebuilds selectedValues and sets the changed flag that
 * handleBackPressed checks before leaving. Saving writes selectedValues to the database on a
 * background thread, stores the sleep and usage flags in shared preferences, and re-arms the daily
 * sleep alarm when sampling is on.
 */
package app.settings.sampling;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.sampling.AdditionalNotSavedDialog;
import info.cyvatix.cyvatix.settings.sampling.SettingsSamplingActivity;
import info.cyvatix.cyvatix.survey.AlarmSleepReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class SettingsSamplingAdditionalFragment extends Fragment implements ScaleSettingsAdapter.ScaleSettingsCallback {

    /**
     * Set only by onScalesChanged and never cleared here; while true, back press shows the
     * not-saved dialog instead of leaving.
     */
    private boolean changed = false;
    /**
     * Keys are group titles in display order; each value is an int array holding one 0 or 1 per
     * item, in the same order as that group's item list.
     */
    private LinkedHashMap selectedValues;
    private Button cancelButton;
    private Button okButton;
    private ExpandableListView listView;
    /**
     * Three headings whose order matters: positions 0 to 2 are used by expandGroup and as keys
     * into groupItems and selectedValues.
     */
    List groupTitles;
    /**
     * Maps each title to its ArrayList of ScaleItem; saveSettings reads the sleep and usage flags
     * from these live items, not from selectedValues.
     */
    LinkedHashMap groupItems;
    private ScaleSettingsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_settings_sampling_additional,
                container, false);

        //Expandable list view containing list of scales and checkboxes
        listView = root.findViewById(R.id.xlistview_settings_sampling_additional);
        // The adapter was built in onAttach, which runs before this method.
        listView.setAdapter(adapter);
        // These three calls assume exactly three groups, as built in onAttach.
        listView.expandGroup(0);
        listView.expandGroup(1);
        listView.expandGroup(2);

        cancelButton = root.findViewById(R.id.btn_settings_sampling_scales_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel pops without saving, whatever the changed flag says.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        okButton = root.findViewById(R.id.btn_settings_sampling_scales_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSave();
            }
        });

        return root;
    }


    // Callback function passed from the settings adapter when selection is changed
    @Override
    public void onScalesChanged(LinkedHashMap sels) {

        // Rebuilds every group's array from the adapter's map rather than patching one entry. The
        // map must hold an ArrayList for each title in groupTitles, or the cast or size call
        // fails.
        changed = true;
        LinkedHashMap tempSels = sels;

        for (int i = 0; i < groupTitles.size(); i++) {
            // Example: a group whose items are checked, unchecked, checked becomes [1, 0, 1].
            int[] boolTemp = new int[((ArrayList) tempSels.get(groupTitles.get(i))).size()];
            int itemIndex = 0;
            for (Object o : (ArrayList) tempSels.get(groupTitles.get(i))) {
                boolTemp[itemIndex] = ((ScaleItem) o).getChecked() ? 1 : 0;
                itemIndex++;
            }
            // Putting an existing key replaces its array but keeps the LinkedHashMap's original
            // key order.
            selectedValues.put(groupTitles.get(i), boolTemp);
        }
    }

    // Callback from the adapter when location is selected; checks the location permission
    @Override
    public void onLocationSelected() {
        // The result is ignored; the only effect is the rationale dialog when location is not
        // granted.
        hasLocationPermission();
    }

    // Popup dialog when back button is pressed and selections have not been saved
    // Options presented to the user are 'discard' or 'keep'
    public void onNotSavedResult(int val) {
        // 0 discards and 1 saves; any other value leaves the fragment open.
        switch(val) {
            case 0: // Discard
                getParentFragmentManager().popBackStack();
                break;
            case 1: // Keep
                confirmSave();
                break;
        }
    }

    // Handles back press if data has changed
    public void handleBackPressed() {
        // Nothing changed since attach, so there is nothing to lose and the fragment leaves at
        // once.
        if (!changed) {
            getParentFragmentManager().popBackStack();
        } else {
            AdditionalNotSavedDialog dialog = new AdditionalNotSavedDialog();
            dialog.show(this.getChildFragmentManager(), "dialog_not_saved");
        }
    }

    // Final confirmation before database record is updated
    private void confirmSave() {
        // Saves without a further prompt; both the OK button and the Keep choice come through
        // here.
        saveAndClose();
    }

    // Persist selections to database, preferences and removes fragment from the stack
    private void saveAndClose() {

        // Saving comes before the pop so the settings are written while the fragment can still
        // reach its context and resources.
        saveSettings(selectedValues);

        getActivity().getSupportFragmentManager().popBackStack();
    }

    // Builds the selection state from the checked value of each item
    private void buildSelectionMap() {
        // Same 0/1 conversion as onScalesChanged, but from the items as loaded from the database,
        // so saving with no edits writes back the current state.
        for (int i = 0; i < groupTitles.size(); i++) {
            int[] boolTemp = new int[((ArrayList) groupItems.get(groupTitles.get(i))).size()];
            int itemIndex = 0;
            for (Object o : (ArrayList) groupItems.get(groupTitles.get(i))) {
                boolTemp[itemIndex] = ((ScaleItem) o).getChecked() ? 1 : 0;
                itemIndex++;
            }
            selectedValues.put(groupTitles.get(i), boolTemp);
        }
    }

    // Checks to see if app is allowed to use location services
    private boolean hasLocationPermission() {

        // Permission counts as missing only when both fine and coarse location are denied; either
        // one being granted is enough.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            showPermissionRationale(this.getString(R.string.LocationPermission));
            return false;
        } else {
            return true;
        }
    }

    // Launches dialog explaining location permission
    private void showPermissionRationale(final String message) {
        final Activity activity = getActivity();
        // getActivity() is null once the fragment is detached; the dialog is then skipped.
        if (activity != null) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request code 1 is the value handled in onRequestPermissionsResult;
                            // only fine location is requested.
                            int PERMISSION_REQUEST_CODE = 1;
                            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, listener)
                    .setNegativeButton(R.string.cancel, listener).create()
                    .show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // All list state is built here, before onCreateView binds the adapter.
        selectedValues = new LinkedHashMap();
        groupTitles = new ArrayList<String>();
        groupTitles.add(getString(R.string.in_standard_surveys));
        groupTitles.add(getString(R.string.in_separate_surveys));
        groupTitles.add(getString(R.string.automatically));

        MoodDatabaseHelper dbh = new MoodDatabaseHelper(context);

        groupItems = new LinkedHashMap();
        // The split below needs at least eleven scales: indexes 0 to 7 and 10 are standard, 8 goes
        // to separate surveys, 9 is automatic.
        ArrayList<ScaleItem> dbInfo = dbh.getAllScales(0);
        // subList(0,8) covers indexes 0 through 7 and is copied into a new list, so adding index
        // 10 does not change dbInfo.
        ArrayList<ScaleItem> standardItems = new ArrayList<>(dbInfo.subList(0,8));
        standardItems.add(dbInfo.get(10));
        ArrayList<ScaleItem> extraItems = new ArrayList<>();
        extraItems.add(dbInfo.get(8));
        ArrayList<ScaleItem> autoItems = new ArrayList<>();
        autoItems.add(dbInfo.get(9));
        groupItems.put(groupTitles.get(0), standardItems);
        groupItems.put(groupTitles.get(1), extraItems);
        groupItems.put(groupTitles.get(2), autoItems);
        // The cast requires the hosting activity to be a SettingsSamplingActivity; this fragment
        // receives the adapter's callbacks.
        adapter = new ScaleSettingsAdapter((SettingsSamplingActivity) getActivity(), groupTitles, groupItems, this, this.getChildFragmentManager());

        // Gives a starting selection so a save without edits still has data for every group.
        buildSelectionMap();
    }

    // Called after confirmation that new permission was accepted, otherwise handle -> permission denied
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only logs the outcome; the selection itself is not changed either way.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted
                    Log.d("SettingSampAdd","ACCESS_LOCATION permission Granted");

                } else {
                    Log.e("SettingSampAdd","WRITE_EXTERNAL_STORAGE permission Denied");
                }
                return;
            }
            default: {
                // Codes other than 1 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the title is restored when the user returns to this screen.
        super.onResume();

        // Replace the toolbar title
        ((BaseActivity) getActivity())
                .setActionBarTitle(getString(R.string.select_additional_to_collect));
    }

    // Saves the selections to the database and preferences and reschedules the sleep alarm
    public void saveSettings(LinkedHashMap sels) {

        // Writes selections to the database, stores the sleep and usage flags, then re-arms or
        // clears the sleep alarm when sampling is on.
        final LinkedHashMap selections = sels;

        //save to database
        final MoodDatabaseHelper dbh = new MoodDatabaseHelper(getContext());

        // The database update runs on its own thread, so it may finish after this method returns
        // and after the fragment is popped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbh.updateMiscScales(selections, 0);
            }
        }).start();

        SharedPreferences sharedPreferences = (getContext())
                .getSharedPreferences(
                        getContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();

        // Sleep flag is the first item of the separate-surveys group, which is scale index 8 from
        // onAttach.
        boolean sleepSel = (boolean) ((ScaleItem) ((ArrayList) groupItems.get(getString(R.string.in_separate_surveys))).get(0)).getChecked();
        editor.putBoolean(getContext().getString(R.string.prefvalue_sleep_selected), sleepSel);

        // Usage flag is the single automatic item, scale index 9, stored under a literal key.
        boolean usageSel = (boolean) ((ScaleItem) ((ArrayList) groupItems.get(getString(R.string.automatically))).get(0)).getChecked();
        editor.putBoolean("CONST_USAGE_ACTIVE", usageSel);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        // edit the sleep reciever if needed
        boolean sampSel = sharedPreferences
                .getBoolean(getContext().getString(R.string.preference_sampling_on), false);

        // With sampling off, the sleep alarm is neither cancelled nor set here.
        if(sampSel) {
            AlarmManager am = (AlarmManager) (getContext()).getSystemService(Context.ALARM_SERVICE);

            // Intent for the sleep alarm
            Intent intent = new Intent(getContext().getApplicationContext(), AlarmSleepReceiver.class);
            // The same request code and receiver identify one PendingIntent, so cancel below
            // removes an alarm set earlier with them; if sleep is unchecked the alarm stays
            // cancelled.
            PendingIntent pi =
                    PendingIntent.getBroadcast(getContext().getApplicationContext(), 19780814, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Cancel if already set
            am.cancel(pi);

            // Get the sleep time
            if(sleepSel) {
                // Falls back to "09:00" when no sleep time is stored.
                String sleepTimeStr = sharedPreferences
                        .getString(getContext().getString(R.string.prefvalue_sleep_time), "09:00");
                int[] parsedSleep = AppUtils.timeStringToHourMinute(sleepTimeStr);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Only hour and minute change; date, seconds and milliseconds stay as of now.
                calendar.set(Calendar.HOUR_OF_DAY, parsedSleep[0]);
                calendar.set(Calendar.MINUTE, parsedSleep[1]);

                Calendar now = Calendar.getInstance();

                // If the calendar is before now, then set it for tomorrow instead
                long deltaTime = calendar.getTimeInMillis() - now.getTimeInMillis();

                // Example: at 22:30 with sleep time 09:00, today's 09:00 gives a negative delta,
                // so the alarm starts tomorrow at 09:00.
                if (deltaTime < 0) {
                    calendar.add(Calendar.DATE, 1);
                }

                // Inexact repeating lets the system shift each daily delivery to batch alarms.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            }
        }
    }

    // Explains the usage access permission and opens its settings
    @Override
    public void showUsagePaywall() {

        // Show warning popup
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // OK opens the system usage access settings screen; cancel only closes the dialog.
        builder.setMessage(getString(R.string.usage_permission_reason))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();


    }

    @Override
    public void showPaywall(int id) {
        // Only the photo scale id sets a message; any other id shows the title with an empty
        // message.
        String warning = "";

        switch(id) {
            case R.string.scale_misc_11_photo_id:
                warning = getString(R.string.pro_only_photo);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.pro_only_title))
                .setMessage(warning);
        // OK opens the purchase dialog, so the host must be a BaseActivity.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((BaseActivity) getActivity()).showPurchaseDialog(0);
            }
        });
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                //pass
            }
        });

        builder.create().show();
    }

}
