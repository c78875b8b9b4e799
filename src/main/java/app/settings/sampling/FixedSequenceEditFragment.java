/*
 * Lets the user create or edit one weekly fixed sampling time and save it to the database. The
 * time is made of one or more week days, a start time in five-minute steps and a random delay
 * option. newInstance packs the values into arguments and onCreate unpacks them. onCreateView
 * wires the day toggles, the multi-day switch, the time picker and the five-step seek bar so their
 * listeners keep day, hour, minute, randomOption and selectedDays current. OK passes those fields
 * to saveSequence, which saves and pops the back stack. selectDay and updateSeekColor touch views,
 * so they run only after onCreateView has filled dayButtons and frequencySeekBar.
 */
package app.settings.sampling;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment to edit a fixed schedule
 */
public class FixedSequenceEditFragment extends Fragment {

    // All static variables
    private static final String PARAM_ID = "param_id";
    /**
     * Argument keys shared by newInstance and onCreate; if the names differ, onCreate silently
     * falls back to its defaults.
     */
    private static final String PARAM_DAY = "param_day";
    private static final String PARAM_HOUR = "param_hour";
    private static final String PARAM_MINUTE = "param_minute";
    private static final String PARAM_RANDOM = "param_random";
    private static final String PARAM_CREATE = "param_create";

    /**
     * Toggle ids in Monday-to-Sunday order. An id's position here is the day index used by day,
     * selectedDays and dayButtons, so 0 is Monday and 6 is Sunday.
     */
    private static final Integer[] dayButtonIds = {
        R.id.btn_time_fixed_edit_mon,
        R.id.btn_time_fixed_edit_tue,
        R.id.btn_time_fixed_edit_wed,
        R.id.btn_time_fixed_edit_thu,
        R.id.btn_time_fixed_edit_fri,
        R.id.btn_time_fixed_edit_sat,
        R.id.btn_time_fixed_edit_sun,
    };

    // All non-static fragment variables
    private boolean selectMultiple = false;
    /**
     * Checked state per day index, meaningful only while selectMultiple is on; in single-day mode
     * the chosen day is kept in day instead.
     */
    private boolean[] selectedDays = new boolean[7];

    private int sequenceId;
    private int day;
    private int hour;
    private int minute;
    private FixedRandomOption randomOption;
    /**
     * True when adding a new entry. It decides whether saveSequence passes an id and how many back
     * stack entries it pops.
     */
    private boolean create;

    private boolean use24Hour = true;

    Date startTime;

    private View.OnClickListener dayClickListener;
    /**
     * ToggleButtons in the same order as dayButtonIds, filled in onCreateView, so list position
     * equals day index.
     */
    private List dayButtons;
    private TimePicker timePicker;
    private SeekBar frequencySeekBar;
    private CircularProgressIndicator progressIndicator;
    private Button cancelButton;
    private Button okButton;

    /**
     * Default constructor
     */
    public FixedSequenceEditFragment() { }

    /**
     * Creates a new instance
     *
     * @param sequenceId   unique ID
     * @param day          week day
     * @param hour         start hour
     * @param minute       start minute
     * @param randomOption random sampling offset in minutes
     * @param create       indicator whether new instance or editing existing one
     * @return New instance
     */
    public static FixedSequenceEditFragment newInstance(int sequenceId, int day, int hour, int minute, int randomOption, boolean create) {
        // randomOption is expected in minutes (0, 15, 30, 60 or 120) because onCreate converts it
        // with fromInteger; any other value ends up as FIXED_0.
        FixedSequenceEditFragment fragment = new FixedSequenceEditFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, sequenceId);
        args.putInt(PARAM_DAY, day);
        args.putInt(PARAM_HOUR, hour);
        args.putInt(PARAM_MINUTE, minute);
        args.putInt(PARAM_RANDOM, randomOption);
        args.putBoolean(PARAM_CREATE, create);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The defaults apply only to missing keys: id -1, Monday, 12:00, no delay, create
            // mode.
            sequenceId = getArguments().getInt(PARAM_ID, -1);
            day = getArguments().getInt(PARAM_DAY, 0);
            hour = getArguments().getInt(PARAM_HOUR, 12);
            minute = getArguments().getInt(PARAM_MINUTE, 0);
            randomOption = FixedRandomOption.fromInteger(getArguments().getInt(PARAM_RANDOM, 0));
            create = getArguments().getBoolean(PARAM_CREATE, true);

            // startTime is today's date with the given hour and minute.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            startTime = cal.getTime();
        }

        // Clear all day selections
        clearSelectedDays();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sequence_fixed_edit, container, false);

        // Get preferences value for 12/24 hour
        use24Hour = ((BaseActivity) getActivity()).getPrefs().getBoolean(
            getString(R.string.prefvalue_24h), true);

        // Day selection listener
        dayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked button's position in dayButtonIds is the day index, e.g. the
                // Wednesday button gives 2.
                int idx = Arrays.asList(dayButtonIds).indexOf(view.getId());

                // In multi-day mode each toggle flips on its own and its new state is copied into
                // selectedDays. In single mode the click checks only this day and unchecks the
                // rest.
                if (selectMultiple) {
                    selectedDays[idx] = ((ToggleButton) dayButtons.get(idx)).isChecked();
                } else {
                    selectDay(idx);
                }
            }
        };

        // Multiple-day selection switch listener
        SwitchMaterial daySwitch = view.findViewById(R.id.switch_time_fixed_edit);
        daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Leaving multi-day mode is refused while more than one day is checked. The switch
                // is turned back on, which runs this listener again with isChecked true, and a
                // toast asks the user to deselect days.
                if (!isChecked && (countSelectedDays() > 1)) {
                    compoundButton.setChecked(true);
                    Toast.makeText(getActivity(), getString(R.string.deselectDays), Toast.LENGTH_LONG).show();
                } else {
                    selectMultiple = isChecked;
                    // If multiple-day selection, store current set selection
                    if (isChecked) {
                        // Seeds selectedDays from the toggles, so the day checked in single mode
                        // stays selected when switching to multi mode.
                        for (int i = 0; i < dayButtonIds.length; i++) {
                            selectedDays[i] = ((ToggleButton) dayButtons.get(i)).isChecked();
                        }
                    // else clear all selections
                    } else {
                        // With at most one day still checked, day becomes its index. If none is
                        // checked, day keeps its previous value, and selectDay re-checks it so
                        // single mode always shows exactly one day.
                        for (int i = 0; i < selectedDays.length; i++) {
                            if (selectedDays[i]) {
                                day = i;
                            }
                        }
                        selectDay(day);
                        clearSelectedDays();
                    }
                }
            }
        });

        dayButtons = new ArrayList(dayButtonIds.length);
        for (int id : dayButtonIds) {
            ToggleButton dayBtn = view.findViewById(id);
            dayBtn.setOnClickListener(dayClickListener);
            dayButtons.add(dayBtn);
        }
        // Starts in single mode with only the argument day checked.
        selectDay(day);

        timePicker = view.findViewById(R.id.tp_time_fixed_edit_start);
        if (use24Hour) {
            timePicker.setIs24HourView(true);
        }
        AppUtils.setMinuteInterval(timePicker, 5);
        timePicker.setHour(hour);
        // The picker works in 5-minute steps, so its minute value is a step index: 35 minutes is
        // set as 7, and a picked index 7 is stored back as 35. A minute that is not a multiple of
        // five is rounded down, e.g. 37 shows as 35.
        timePicker.setMinute(minute/5);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                FixedSequenceEditFragment.this.hour = hour;
                FixedSequenceEditFragment.this.minute = minute*5;
            }
        });

        // Slider text
        TextView time1Text = view.findViewById(R.id.tv_time_fixed_edit_time_1);
        TextView time2Text = view.findViewById(R.id.tv_time_fixed_edit_time_2);
        TextView time3Text = view.findViewById(R.id.tv_time_fixed_edit_time_3);
        TextView time4Text = view.findViewById(R.id.tv_time_fixed_edit_time_4);
        TextView time5Text = view.findViewById(R.id.tv_time_fixed_edit_time_5);
        time1Text.setText(getString(R.string.none));
        time2Text.setText(getResources().getQuantityString(R.plurals.count_minutes, 15, 15));
        time3Text.setText(getResources().getQuantityString(R.plurals.count_minutes, 30, 30));
        time4Text.setText(getResources().getQuantityString(R.plurals.count_hours, 1, 1));
        time5Text.setText(getResources().getQuantityString(R.plurals.count_hours, 2, 2));

        // Sequence frequency selection
        frequencySeekBar = view.findViewById(R.id.sb_time_fixed_edit_freq);
        // The seek bar position is the option's index 0 to 4, e.g. FIXED_60 sits at 3; the
        // listener maps positions back with fromId.
        frequencySeekBar.setProgress(frequencyToProgress(randomOption));
        updateSeekColor(randomOption);
        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                randomOption = FixedRandomOption.fromId(progress);
                updateSeekColor(randomOption);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Progress
        progressIndicator = view.findViewById(R.id.pi_time_fixed_edit);

        // Cancel button
        cancelButton = view.findViewById(R.id.btn_time_fixed_edit_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving anything.
                getParentFragmentManager().popBackStack();
            }
        });

        // OK button
        okButton = view.findViewById(R.id.btn_time_fixed_edit_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check if days have been selected
                if (selectMultiple & (countSelectedDays() == 0)) {
                    // With multi-day mode on and no day checked there is nothing to save, so this
                    // returns with the buttons still visible for correction.
                    Toast.makeText(getActivity(), getString(R.string.noDaySelected), Toast.LENGTH_LONG).show();
                    return;
                }

                // Set buttons invisible and show progress
                cancelButton.setVisibility(View.INVISIBLE);
                // The buttons are replaced by the progress indicator while saveSequence runs.
                okButton.setVisibility(View.INVISIBLE);
                progressIndicator.setVisibility(View.VISIBLE);
                saveSequence();
            }
        });

        return view;
    }

    /**
     * Get number of selected days
     *
     * @return number of selected days
     */
    private int countSelectedDays() {
        int count = 0;
        for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Clears the selection of days
     */
    private void clearSelectedDays() {
        // Clear all selections
        Arrays.fill(selectedDays, false);
    }

    /**
     * Get the corresponding SeekBar progress value
     *
     * @param option random sampling offset
     * @return SeekBar value
     */
    private int frequencyToProgress(FixedRandomOption option) {
        // Inverse of FixedRandomOption.fromId, giving the seek bar position of an option.
        switch (option) {
            case FIXED_0:
            default:
                return 0;
            case FIXED_15:
                return 1;
            case FIXED_30:
                return 2;
            case FIXED_60:
                return 3;
            case FIXED_120:
                return 4;
        }
    }

    /**
     * Saves the new/altered sequence to database
     */
    private void saveSequence() {
        // Save to database
        MoodDatabaseHelper db;
        db = new MoodDatabaseHelper(getContext());
        ArrayList<Integer> days = new ArrayList<>();
        // In multi mode days holds every checked index in ascending order, e.g. Monday, Wednesday
        // and Friday give [0, 2, 4]. Otherwise it holds only day.
        if (selectMultiple) {
            for (int i = 0; i < 7; i++) {
                if (selectedDays[i]) {
                    days.add(i);
                }
            }
        } else {
            days.add(day);
        }
        // Passes a null id when creating and the existing sequenceId when editing. The delay is
        // converted back to minutes, e.g. FIXED_30 gives 30.
        db.saveTimeFixed(create ? null : sequenceId, days, hour, minute, randomOption.get_random_minutes(), 0);

        // Go back to previous page
        FragmentManager manager = getParentFragmentManager();
        if (manager != null) {
            final int count = manager.getBackStackEntryCount();
            if (count > 0) {
                // An edit is opened from FixedSequenceShowFragment with addToBackStack, so two
                // pops return past both the editor and that screen; creating pops only once. Each
                // pop is attempted only when the manager reports entries on the stack.
                if (!create) {
                    manager.popBackStack();
                }
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                }
            }
        }
    }

    /**
     * Select a specific day and unselect others
     *
     * @param idx Index of day to select
     */
    private void selectDay(int idx) {
        // Checks only the button at idx and unchecks all the others; an index outside 0 to 6
        // leaves every button unchecked.
        for (int i = 0; i < dayButtonIds.length; i++) {
            ((ToggleButton) dayButtons.get(i)).setChecked(i == idx);
        }
        day = idx;
    }

    /**
     * Update the colour scheme on the sampling interval slider
     *
     * @param option random sampling offset
     */
    private void updateSeekColor(FixedRandomOption option) {
        int mainColor;
        switch (option) {
            case FIXED_15:
                mainColor = ContextCompat.getColor(getContext(), R.color.colorD0_900);
                break;
            case FIXED_30:
                mainColor = ContextCompat.getColor(getContext(), R.color.colorD0_700);
                break;
            case FIXED_60:
                mainColor = ContextCompat.getColor(getContext(), R.color.colorD0_500);
                break;
            case FIXED_120:
                mainColor = ContextCompat.getColor(getContext(), R.color.colorD0_300);
                break;
            default:
                mainColor = ContextCompat.getColor(getContext(), R.color.colorD0_1100);
        }
        // SRC_IN tints the thumb and the progress track in the same colour, which deepens as the
        // delay shrinks.
        frequencySeekBar.getThumb().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        frequencySeekBar.getProgressDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
}
