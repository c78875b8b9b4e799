package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.alerts.Alert;

/**
 * Shows the activation times of the alert with the given id (the alert's threshold field, which
 * the alert lists pass as its id).
 */
public class AlertHistory extends DialogFragment {

    private final int alertId;

    public AlertHistory(int alertId) {
        this.alertId = alertId;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Alert found = null;
        for (Object alert : new MoodDatabaseHelper(requireContext()).getAlerts(0)) {
            if (((Alert) alert).getThreshold() == alertId) {
                found = (Alert) alert;
            }
        }
        return AlertHistoryDialog.build(requireContext(), found);
    }
}
