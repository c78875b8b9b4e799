package reset;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.sqlcipher.database.SQLiteDatabase;

import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

/**
 * The custom reset: the user ticks which recorded data to delete (the kinds the CSV export
 * offers); settings such as scales, persons, locations, actions, events and periods stay.
 */
public class ResetDialogFragment extends DialogFragment {

    // Tables cleared for each choice, in the order of the labels below.
    private static final String[][] TABLES = {
            {"survey", "survey_person", "survey_factor"},
            {"sleep"},
            {"event_time"},
            {"episode"},
            {"usage"}};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = {getString(R.string.surveys), getString(R.string.sleep),
                getString(R.string.events), getString(R.string.periods), getString(R.string.usage)};
        final boolean[] checked = new boolean[labels.length];
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.db_reset)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> deleteChecked(checked))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void deleteChecked(boolean[] checked) {
        MoodDatabaseHelper helper = new MoodDatabaseHelper(requireContext());
        SQLiteDatabase db = helper.getWritableDatabase(MoodDatabaseHelper.getDatabasePassword());
        for (int i = 0; i < TABLES.length; i++) {
            if (!checked[i]) continue;
            for (String table : TABLES[i]) {
                db.delete(table, null, null);
            }
        }
        helper.close();
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).recordChange();
        }
    }
}
