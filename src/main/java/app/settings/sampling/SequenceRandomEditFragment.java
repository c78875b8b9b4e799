/*
 * Edits one time window for random sampling: two time pickers set the start and end slot, seven
 * day toggles pick one day or, with the switch on, several, and a five-step seek bar picks the
 * probability value. The arguments fill both the working fields and a set of initial copies, and
 * the listeners change only the working fields. OK turns the initial and the new values into lists
 * of absolute slot numbers on a background task and hands both to the database helper. After that
 * it pops the back stack once in calendar mode, or up to twice otherwise.
 */
package app.settings.sampling;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SequenceRandomEditFragment extends Fragment {

    /**
     * Order fixes the day index: position 0 is the Monday button and 6 the Sunday one, matching
     * the day number read from the arguments and used in the slot arithmetic.
     */
    private static final Integer[] dayButtonIds = {R.id.btn_timesequence_edit_mon,
            R.id.btn_timesequence_edit_tue,
            R.id.btn_timesequence_edit_wed,
            R.id.btn_timesequence_edit_thu,
            R.id.btn_timesequence_edit_fri,
            R.id.btn_timesequence_edit_sat,
            R.id.btn_timesequence_edit_sun};
    /**
     * Working values changed by the pickers and toggles; selectedDay is the single day used when
     * multi-select is off.
     */
    private int startSlot, endSlot, selectedDay;
    /**
     * Values as passed in, kept so the save can still build the old slot range after the user
     * moves the pickers.
     */
    private int initialStartSlot, initialEndSlot, initialDay, initialProbability;
    private TimePicker startPicker, endPicker;
    private Button cancelButton, okButton;
    private CircularProgressIndicator progressIndicator;
    private SeekBar frequencySeekBar;
    /**
     * Stays at the passed-in value until the seek bar is moved, since only its change listener
     * writes it.
     */
    private int probability;
    private boolean multiSelectMode = false;
    /**
     * Per-day flags indexed like dayButtonIds; they are only read while multiSelectMode is on and
     * are emptied when it is switched off.
     */
    private boolean[] selectedDays = new boolean[7];
    private boolean use24HourFormat;
    private View.OnClickListener dayClickListener;
    private List<ToggleButton> dayToggles;
    private boolean isCalendarMode;

    public SequenceRandomEditFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the slots, day and probability under the keys onCreate reads; without the cal key the
     * fragment runs in non-calendar mode.
     */
    public static SequenceRandomEditFragment newInstance(int startSlot, int endSlot, int day, int probability) {
        SequenceRandomEditFragment fragment = new SequenceRandomEditFragment();
        Bundle args = new Bundle();
        args.putInt("start", startSlot);
        args.putInt("end", endSlot);
        args.putInt("day", day);
        args.putInt("prob", probability);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory method for calendar usage; the flag changes how far the back stack is popped after saving
     */
    public static SequenceRandomEditFragment newInstanceWithCalendar(int startSlot, int endSlot, int day, int probability, boolean isCalendarActivity) {
        SequenceRandomEditFragment fragment = new SequenceRandomEditFragment();
        Bundle args = new Bundle();
        args.putInt("start", startSlot);
        args.putInt("end", endSlot);
        args.putInt("day", day);
        args.putInt("prob", probability);
        args.putBoolean("cal", isCalendarActivity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps a stored probability to a seek bar position from 0 to 4; the five values divided by 60
     * give 9, 6, 4, 2 and 1, the same numbers written to the five labels. Any other value lands on
     * position 0.
     */
    private int probToProgress(int probability) {
        switch (probability) {
            case 540:
                return 0;
            case 360:
                return 1;
            case 240:
                return 2;
            case 120:
                return 3;
            case 60:
                return 4;
        }
        return 0;
    }

    /**
     * Inverse of probToProgress; a position outside 0 to 4 yields 0.
     */
    private int progressToProb(int probPosition) {
        switch (probPosition) {
            case 0:
                return 540;
            case 1:
                return 360;
            case 2:
                return 240;
            case 3:
                return 120;
            case 4:
                return 60;
        }
        return 0;
    }

    private int countSelectedDays() {
        int selected = 0;
        for (int i = 0; i < selectedDays.length; i++)
            if (selectedDays[i])
                selected += 1;
        return selected;
    }

    private void clearSelectedDays() {
        Arrays.fill(selectedDays, false);
    }

    /**
     * Checks only the toggle at dayNumber and unchecks the rest, so in single mode a click on an
     * already checked day leaves it checked. Needs dayToggles filled first.
     */
    private void selectDay(int dayNumber) {
        for(int i = 0; i < dayButtonIds.length; i++) {
            ToggleButton toggle = dayToggles.get(i);
            toggle.setChecked(i == dayNumber);
        }
        selectedDay = dayNumber;
    }

    /**
     * Tints thumb and track by position, from colorT_100 at 0 to colorT_900 at 4; any other
     * position applies the color value 0.
     */
    private void updateFrequencyColor(int freq) {
        int freqColor = 0;
        switch (freq) {
            case 0:
                freqColor = ContextCompat.getColor(getContext(), R.color.colorT_100);
                break;
            case 1:
                freqColor = ContextCompat.getColor(getContext(), R.color.colorT_300);
                break;
            case 2:
                freqColor = ContextCompat.getColor(getContext(), R.color.colorT_500);
                break;
            case 3:
                freqColor = ContextCompat.getColor(getContext(), R.color.colorT_700);
                break;
            case 4:
                freqColor = ContextCompat.getColor(getContext(), R.color.colorT_900);
                break;
        }
        frequencySeekBar.getThumb().setColorFilter(freqColor, PorterDuff.Mode.SRC_IN);
        frequencySeekBar.getProgressDrawable().setColorFilter(freqColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initial copies are taken here, so later edits do not change the old range passed to the
        // database helper.
        if (getArguments() != null) {
            startSlot = getArguments().getInt("start");
            endSlot = getArguments().getInt("end");
            selectedDay = getArguments().getInt("day");
            probability = getArguments().getInt("prob");
            isCalendarMode = getArguments().getBoolean("cal", false);
            initialStartSlot = startSlot;
            initialEndSlot = endSlot;
            initialDay = selectedDay;
            initialProbability = probability;
        }
        clearSelectedDays();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sequence_random_edit, container, false);
        // The time pickers switch to 24-hour view only when this preference is true, and it reads
        // as true when unset.
        use24HourFormat = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean(getString(R.string.prefvalue_24h), true);

        // The clicked button's index in dayButtonIds gives the day number. In multi-select mode
        // the toggle's new state is only recorded; otherwise the click moves the single selection
        // to this day.
        dayClickListener = v -> {
            int dayNumber = Arrays.asList(dayButtonIds).indexOf(v.getId());
            if (multiSelectMode)
                selectedDays[dayNumber] = dayToggles.get(dayNumber).isChecked();
            else
                selectDay(dayNumber);
        };

        SwitchMaterial multiSelSwitch = view.findViewById(R.id.switch_timesequence_edit);
        multiSelSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Leaving multi-select with more than one day checked is refused: the switch is set
            // back on, which fires this listener again with true and reloads selectedDays from the
            // toggles.
            if (!isChecked & countSelectedDays() > 1) {
                buttonView.setChecked(true);
                Toast.makeText(getActivity(), getString(R.string.deselectDays), Toast.LENGTH_LONG).show();
            } else {
                multiSelectMode = isChecked;
                if (isChecked) {
                    // Entering multi-select starts from whatever toggles are checked now, normally
                    // just the single selected day.
                    for (int i = 0; i < dayButtonIds.length; i++)
                        selectedDays[i] = dayToggles.get(i).isChecked();
                } else {
                    // The day left checked, or else the last single day, is the one saved again.
                    for (int i = 0; i < selectedDays.length; i++)
                        if (selectedDays[i])
                            selectedDay = i;
                    // When no day is flagged, selectedDay keeps its old value; with only index 4
                    // flagged, day 4 becomes the single selection before the flags are cleared.
                    selectDay(selectedDay);
                    clearSelectedDays();
                }
            }
        });

        dayToggles = new ArrayList<>(dayButtonIds.length);
        for (int id : dayButtonIds) {
            ToggleButton dayToggle = view.findViewById(id);
            dayToggle.setOnClickListener(dayClickListener);
            dayToggles.add(dayToggle);
        }

        // Runs only after dayToggles is filled, since selectDay reads every toggle.
        selectDay(selectedDay);

        startPicker = view.findViewById(R.id.tp_timesequence_edit_start);
        if (use24HourFormat) startPicker.setIs24HourView(true);
        AppUtils.setMinuteInterval(startPicker, 5);
        // The picker's minute value is handled as a five-minute index: 35 minutes is set as 7, and
        // the listener multiplies back, 7 * 5 = 35, before converting hour and minute to a slot.
        int[] startTimes = AppUtils.splitMinutes(AppUtils.slotToMinutes(startSlot));
        startPicker.setHour(startTimes[0]);
        startPicker.setMinute(startTimes[1]/5);
        startPicker.setOnTimeChangedListener((timePicker, hour, minute) -> startSlot = AppUtils.hourMinuteToSlot(hour, minute * 5));

        endPicker = view.findViewById(R.id.tp_timesequence_edit_end);
        if (use24HourFormat) endPicker.setIs24HourView(true);
        AppUtils.setMinuteInterval(endPicker, 5);
        int[] endTimes = AppUtils.splitMinutes(AppUtils.slotToMinutes(endSlot));
        endPicker.setHour(endTimes[0]);
        endPicker.setMinute(endTimes[1]/5);
        endPicker.setOnTimeChangedListener((timePicker, hour, minute) -> endSlot = AppUtils.hourMinuteToSlot(hour, minute * 5));

        TextView tv1 = view.findViewById(R.id.tv_timesequence_edit_time_1);
        TextView tv2 = view.findViewById(R.id.tv_timesequence_edit_time_2);
        TextView tv3 = view.findViewById(R.id.tv_timesequence_edit_time_3);
        TextView tv4 = view.findViewById(R.id.tv_timesequence_edit_time_4);
        TextView tv5 = view.findViewById(R.id.tv_timesequence_edit_time_5);

        tv1.setText(getString(R.string.inH, 9));
        tv2.setText(getString(R.string.inH, 6));
        tv3.setText(getString(R.string.inH, 4));
        tv4.setText(getString(R.string.inH, 2));
        tv5.setText(getString(R.string.inH, 1));

        frequencySeekBar = view.findViewById(R.id.sb_timesequence_edit_freq);
        // Progress and color are set before the listener is attached, so probability is not
        // rewritten here; a value outside the five known ones shows as position 0 but is saved
        // unchanged unless the bar is moved.
        frequencySeekBar.setProgress(probToProgress(probability));
        updateFrequencyColor(probToProgress(probability));
        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateFrequencyColor(progress);
                probability = progressToProb(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        progressIndicator = view.findViewById(R.id.pi_time_edit);

        cancelButton = view.findViewById(R.id.btn_timesequence_edit_cancel);
        // Cancel pops one entry and writes nothing to the database.
        cancelButton.setOnClickListener(v -> getParentFragmentManager().popBackStack());

        okButton = view.findViewById(R.id.btn_timesequence_edit_ok);
        okButton.setOnClickListener(v -> {
            // In multi-select mode at least one day must be checked; single mode always has
            // selectedDay.
            if (multiSelectMode & countSelectedDays() == 0)
                Toast.makeText(getActivity(), getString(R.string.noDaySelected), Toast.LENGTH_LONG).show();
            else {
                // Both buttons are hidden while the spinner shows, so the save cannot be started a
                // second time from them.
                cancelButton.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.VISIBLE);
                // The context is read here before the task starts, because the background code
                // builds its own database helper from it.
                new SaveSequenceTask(getContext()).execute();
            }
        });

        return view;
    }

    /**
     * Builds two lists of absolute slot numbers, day * 288 + slot, for the old range and the new
     * one, and passes both with the chosen probability to the database helper; the back stack pop
     * runs afterwards on the main thread.
     */
    private class SaveSequenceTask extends AsyncTask<Void, Void, Void> {

        Context appContext;

        public SaveSequenceTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(appContext);
            List<Integer> initialArea = new ArrayList<>();
            List<Integer> finalArea = new ArrayList<>();

            // each day holds 288 five-minute slots
            if (multiSelectMode) {
                for (int i = 0; i < selectedDays.length; i++) {
                    // The initial day's old range is always added, plus the old range on each
                    // selected day, so the original day's old slots are in the list even when that
                    // day is no longer selected.
                    if (selectedDays[i] | initialDay == i)
                        for (int j = i * 288 + initialStartSlot; j < i * 288 + initialEndSlot; j++) initialArea.add(j);
                    if (selectedDays[i])
                        for (int j = i * 288 + startSlot; j < i * 288 + endSlot; j++) finalArea.add(j);
                }
            }
            else {
                // Slots run from start inclusive to end exclusive; an end at or below the start
                // yields an empty list.
                for (int i = initialDay * 288 + initialStartSlot; i < initialDay * 288 + initialEndSlot; i++) initialArea.add(i);
                for (int i = selectedDay * 288 + startSlot; i < selectedDay * 288 + endSlot; i++) finalArea.add(i);
            }
            // Slots found in both lists are dropped from the old list, so the two lists never
            // overlap. Example: old day 1 slots 96 to 120 give 384 to 407, new slots 108 to 132
            // give 396 to 419, leaving 384 to 395 in the old list.
            Iterator<Integer> iter = initialArea.iterator();
            while (iter.hasNext()) {
                int mSlot = iter.next();
                if (finalArea.contains(mSlot)) iter.remove();
            }
            dbHelper.updateTimeProbabilities(initialArea, finalArea, probability,0);
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // A fragment already left has no manager and is not popped again.
            FragmentManager fm = isAdded() ? getParentFragmentManager() : null;
            // Outside calendar mode two entries are popped when the stack count allows; in
            // calendar mode only one is popped.
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                if (!isCalendarMode) fm.popBackStack();
                if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
            }
        }
    }
}
