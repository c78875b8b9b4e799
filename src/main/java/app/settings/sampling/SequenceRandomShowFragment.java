/*
 * Shows one stored sampling window from its arguments: the weekday name, the start and end times,
 * and a count derived from the probability. Start and end are built as HH:mm text and, when the
 * 12-hour preference is set, parsed and reformatted with the display pattern. Delete resets the
 * window's slot range through the database helper and pops the back stack, Edit replaces this
 * fragment with an editor preloaded with the same values, and OK only pops.
 */
package app.settings.sampling;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SequenceRandomShowFragment extends Fragment {

    /**
     * Day 0 is Monday through 6 for Sunday, matching the day text switch.
     */
    private int startSlot, endSlot, day, probability;

    /**
     * Parses the HH:mm text built from the slots so it can be reformatted; it is package-private
     * and created in onCreate.
     */
    DateFormat timeFormat;
    private SimpleDateFormat displayFormat;
    private boolean use24HourFormat = true;
    /**
     * Set once the preference has been read; onCreateView tries again when onAttach could not read
     * it.
     */
    private boolean formatInitialized = false;

    /**
     * Absolute slots are day * 288 + slot, and both are passed one lower: day 2 with slots 96 to
     * 120 gives 672 and 696, sent as 671 and 695, the same numbers the delete button logs.
     */
    private void deleteSlots() {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        int firstSlot = day * 288 + startSlot;
        int lastSlot = day * 288 + endSlot;
        dbHelper.resetTimeProbabilities(firstSlot - 1, lastSlot - 1,0);
    }

    public SequenceRandomShowFragment() {
        // Required empty public constructor
    }

    public static SequenceRandomShowFragment newInstance(int startSlot, int endSlot, int day, int probability) {
        SequenceRandomShowFragment fragment = new SequenceRandomShowFragment();
        Bundle args = new Bundle();
        args.putInt("start", startSlot);
        args.putInt("end", endSlot);
        args.putInt("day", day);
        args.putInt("prob", probability);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast needs the host to be a BaseActivity; on any exception the stack trace is
        // printed and the 24-hour default stays.
        try {
            use24HourFormat = ((BaseActivity) context).getPrefs().getBoolean(getString(R.string.prefvalue_24h), true);
            formatInitialized = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // A display pattern is chosen even when the preference could not be read.
        if (use24HourFormat)
            displayFormat = new SimpleDateFormat(context.getString(R.string.time_24h));
        else
            displayFormat = new SimpleDateFormat(context.getString(R.string.time_12h));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            startSlot = getArguments().getInt("start");
            endSlot = getArguments().getInt("end");
            day = getArguments().getInt("day");
            probability = getArguments().getInt("prob");
        }
        timeFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sequence_random_show, container, false);

        TextView dayText = view.findViewById(R.id.tv_timesequence_show_day);
        // A day outside 0 to 6 leaves the text as inflated.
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

        TextView startTimeText = view.findViewById(R.id.tv_timesequence_show_start);
        String startTimePreformatted = AppUtils.formatMinutesAsHourMinute(AppUtils.slotToMinutes(startSlot));
        String startTimeFormatted = startTimePreformatted;
        if (!formatInitialized) {
            try {
                use24HourFormat = ((BaseActivity) getActivity()).getPrefs().getBoolean(getString(R.string.prefvalue_24h), true);
                formatInitialized = true;
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            if (use24HourFormat)
                displayFormat = new SimpleDateFormat(getString(R.string.time_24h));
            else
                displayFormat = new SimpleDateFormat(getString(R.string.time_12h));
        }
        // Only the 12-hour case parses: the HH:mm text becomes a java.sql.Time and is formatted
        // with the 12-hour pattern; on a parse failure the HH:mm text is shown.
        if (!use24HourFormat) {
            try {
                Time startTime = new Time(timeFormat.parse(startTimePreformatted).getTime());
                startTimeFormatted = displayFormat.format(startTime);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        startTimeText.setText(startTimeFormatted);

        String endTimePreformatted = AppUtils.formatMinutesAsHourMinute(AppUtils.slotToMinutes(endSlot));
        String endTimeFormatted = endTimePreformatted;
        TextView endTimeText = view.findViewById(R.id.tv_timesequence_show_end);
        if (!use24HourFormat) {
            try {
                Time endTime = new Time(timeFormat.parse(endTimePreformatted).getTime());
                endTimeFormatted = displayFormat.format(endTime);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        endTimeText.setText(endTimeFormatted);

        TextView intensityText = view.findViewById(R.id.tv_timesequence_show_intensity);
        // Integer division by 60 gives both the plural count and the shown number, so 240 becomes
        // 4 and values under 60 give 0.
        intensityText.setText(getResources().getQuantityString(R.plurals.prbo_desc, probability/60, probability/60));

        Button delButton = view.findViewById(R.id.btn_timesequence_show_delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DELETE", String.valueOf(day * 288 + startSlot - 1) + " to " + String.valueOf(day * 288 + endSlot - 1));
                deleteSlots();
                // The reset runs on the main thread and finishes before the pop.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button editButton = view.findViewById(R.id.btn_timesequence_show_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                // The editor gets this fragment's values and goes on the back stack, so its Cancel
                // returns here.
                transaction.replace(R.id.container_settings, SequenceRandomEditFragment.newInstance(startSlot, endSlot, day, probability));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        Button okButton = view.findViewById(R.id.btn_timesequence_show_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without any change to the stored slots.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
