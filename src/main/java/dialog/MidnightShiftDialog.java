package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;

import info.cyvatix.cyvatix.R;

/**
 * Lets the user choose the hour at which the day axis starts (0 to 23); each choice is shown as a
 * time in the given format. OK reports the chosen hour.
 */
public class MidnightShiftDialog extends DialogFragment {

    public interface MidnightShiftListener {
        void onMidnightShiftSelected(int shift);
    }

    private int shift;
    private MidnightShiftListener listener;
    private long timeZoneOffset;
    private SimpleDateFormat timeFormat;

    public MidnightShiftDialog() {
    }

    public MidnightShiftDialog(int shift, MidnightShiftListener listener, long timeZoneOffset,
                               SimpleDateFormat timeFormat) {
        this.shift = shift;
        this.listener = listener;
        this.timeZoneOffset = timeZoneOffset;
        this.timeFormat = timeFormat;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] hours = new String[24];
        for (int h = 0; h < 24; h++) {
            // The same conversion the time axis uses, so the labels match the chart.
            hours[h] = timeFormat == null ? String.valueOf(h)
                    : timeFormat.format(h * 60L * 60 * 1000 - timeZoneOffset);
        }
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(hours, shift, (dialog, which) -> shift = which)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onMidnightShiftSelected(shift);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
