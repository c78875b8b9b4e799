/*
 * Shows one stored fixed sampling time taken from its arguments, namely the week day, start time
 * and random delay, and offers delete, edit and close actions. newInstance packs the values,
 * onCreate unpacks them and builds startTime, and onCreateView formats them into text views using
 * the user's 12- or 24-hour preference. Delete removes the database entry and pops back. Edit
 * replaces this screen with FixedSequenceEditFragment in editing mode, turning the delay option
 * back into minutes, the form that fragment reads.
 */
package app.settings.sampling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment to show a fixed schedule
 */
public class FixedSequenceShowFragment extends Fragment {

    // All static variables
    private static final String PARAM_ID = "param_id";
    /**
     * Argument keys; they must match between newInstance and onCreate.
     */
    private static final String PARAM_DAY = "param_day";
    private static final String PARAM_HOUR = "param_hour";
    private static final String PARAM_MINUTE = "param_minute";
    private static final String PARAM_RANDOM = "param_random";

    // All non-static fragment variables
    private int sequenceId;
    private int day;
    private int hour;
    private int minute;
    private FixedRandomOption randomOption;

    private boolean use24Hour = true;
    private SimpleDateFormat timeFormat;

    /**
     * Carries only the start hour and minute for display; the date part is not used.
     */
    Date startTime;

    /**
     * Delete sequence from database
     */
    private void deleteSequence() {
        // Removes the entry identified by sequenceId from the database.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        db.deleteTimeFixedClone(sequenceId, 0);
    }

    /**
     * Creates a new instance
     *
     * @param sequenceId   unique ID
     * @param day          week day
     * @param hour         start hour
     * @param minute       start minute
     * @param randomOption random sampling offset in minutes
     * @return New instance
     */
    public static FixedSequenceShowFragment newInstance(int sequenceId, int day, int hour, int minute, int randomOption) {
        // randomOption is in minutes and is mapped with fromInteger, so a value such as 45 shows
        // as no delay.
        FixedSequenceShowFragment fragment = new FixedSequenceShowFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, sequenceId);
        args.putInt(PARAM_DAY, day);
        args.putInt(PARAM_HOUR, hour);
        args.putInt(PARAM_MINUTE, minute);
        args.putInt(PARAM_RANDOM, randomOption);
        fragment.setArguments(args);
        return fragment;
    }

    public FixedSequenceShowFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // No defaults are given, so any missing key reads as 0: Monday, 00:00 and no delay.
            sequenceId = getArguments().getInt(PARAM_ID);
            day = getArguments().getInt(PARAM_DAY);
            hour = getArguments().getInt(PARAM_HOUR);
            minute = getArguments().getInt(PARAM_MINUTE);
            randomOption = FixedRandomOption.fromInteger(getArguments().getInt(PARAM_RANDOM));
        }

        // Convert hour and minute to time string to show in UI
        Calendar cal = Calendar.getInstance();
        // Only hour and minute are overwritten; the other fields keep the current date and time.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        startTime = cal.getTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sequence_fixed_show, container, false);

        // Check for 24 hour preference
        use24Hour = ((BaseActivity) getActivity()).getPrefs().getBoolean(
            getString(R.string.prefvalue_24h), true);

        // Show time
        if (use24Hour) {
            // The pattern comes from string resources, chosen by the stored 24-hour preference,
            // which defaults to true.
            timeFormat = new SimpleDateFormat(getString(R.string.time_24h));
        } else {
            timeFormat = new SimpleDateFormat(getString(R.string.time_12h));
        }
        TextView timeText = view.findViewById(R.id.tv_time_fixed_show_start);
        timeText.setText(timeFormat.format(startTime));

        // Show weekday
        TextView dayText = view.findViewById(R.id.tv_time_fixed_show_day);
        // Index 0 is Monday, matching the editor's button order; a value outside 0 to 6 leaves the
        // layout's own text.
        switch (day) {
            case 0:
                dayText.setText(getString(R.string.monday));
                break;
            case 1:
                dayText.setText(getString(R.string.tuesday));
                break;
            case 2:
                dayText.setText(getString(R.string.wednesday));
                break;
            case 3:
                dayText.setText(getString(R.string.thursday));
                break;
            case 4:
                dayText.setText(getString(R.string.friday));
                break;
            case 5:
                dayText.setText(getString(R.string.saturday));
                break;
            case 6:
                dayText.setText(getString(R.string.sunday));
                break;
        }

        // Show random sampling offset
        TextView randomText = view.findViewById(R.id.tv_time_fixed_show_random);
        String randString = null;
        // Every enum constant has a case, so randString is always set before use.
        switch (randomOption) {
            case FIXED_0:
                randString = getString(R.string.none);
                break;
            case FIXED_15:
                randString = getResources().getQuantityString(R.plurals.count_minutes_long, 15, 15);
                break;
            case FIXED_30:
                randString = getResources().getQuantityString(R.plurals.count_minutes_long, 30, 30);
                break;
            case FIXED_60:
                randString = getResources().getQuantityString(R.plurals.count_hours_long, 1, 1);
                break;
            case FIXED_120:
                randString = getResources().getQuantityString(R.plurals.count_hours_long, 2, 2);
                break;
        }
        randomText.setText(randString);

        // Delete button
        Button deleteButton = view.findViewById(R.id.btn_time_fixed_show_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is deleted before leaving, and the screen closes without confirmation.
                deleteSequence();
                getParentFragmentManager().popBackStack();
            }
        });

        // Edit button
        Button editButton = view.findViewById(R.id.btn_time_fixed_show_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // Enter, exit, pop-enter and pop-exit animations, so going back slides the other
                // way.
                ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                // Passes false for create so the editor updates this sequenceId and pops past this
                // screen when it saves.
                ft.replace(R.id.container_settings, FixedSequenceEditFragment.newInstance(sequenceId, day, hour, minute, randomOption.get_random_minutes(), false));
                // Keeping the transaction on the back stack lets the editor's cancel return here.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // OK button
        Button okButton = view.findViewById(R.id.btn_time_fixed_show_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragmentManager().popBackStack();
            }
        });

        return view;
    }
}
