package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Date;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.alerts.Alert;

/**
 * Shows when an alert was active: its name as the title and its start and end time (times are in
 * seconds; an alert without an end time is still ongoing).
 */
public class AlertHistoryDialog extends DialogFragment {

    private final Alert alert;

    public AlertHistoryDialog(Alert alert) {
        this.alert = alert;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build(requireContext(), alert);
    }

    static Dialog build(Context context, Alert alert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.close, null);
        if (alert != null) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            String start = alert.getStartTime() != null
                    ? format.format(new Date(alert.getStartTime() * 1000L)) : "\u2013";
            String end = alert.getEndTime() != null && alert.getEndTime() != 0
                    ? format.format(new Date(alert.getEndTime() * 1000L)) : context.getString(R.string.ongoing);
            builder.setTitle(alert.getName()).setMessage(String.format("%s \u2013 %s", start, end));
        }
        return builder.create();
    }
}
