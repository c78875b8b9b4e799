/*
 * Shows one day's app usage as a read-only list in an alert dialog, one row per app with its name
 * and formatted duration, titled with the day and, when given, the measured period on a second
 * line.
 */
package usage;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.usage.UsageEntry;
import app.util.DateUtils;
import info.cyvatix.cyvatix.R;

/**
 * Lists the apps used on one day with the time spent in each; the title is the day and the
 * message the measured period.
 */
public class UsageAppsDialog extends DialogFragment {
    private ArrayList<UsageEntry> apps = new ArrayList<>();
    private String day = "";
    private String period = "";

    /**
     * The fragment manager uses this constructor when it recreates the dialog; it keeps the empty
     * defaults, which give an empty list and a title of just the empty day.
     */
    public UsageAppsDialog() {
    }

    public UsageAppsDialog(ArrayList<UsageEntry> apps, String day, String period) {
        this.apps = apps;
        this.day = day;
        this.period = period;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] rows = new String[apps.size()];
        for (int i = 0; i < rows.length; i++) {
            UsageEntry app = apps.get(i);
            Long millis = app.getValueMillis();
            rows[i] = app.getName() + ": " + DateUtils.formatDuration(requireContext(),
                    millis == null ? 0 : millis / 60000.0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(period.isEmpty() ? day : day + "\n" + period)
                .setItems(rows, null)
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }
}
