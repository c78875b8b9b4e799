/*
 * Shows a dialog that logs or edits one night's sleep: bed time, the time sleep started, wake
 * time, interruptions and a quality score. A factory method packs a SleepEntry's values into
 * fragment arguments as "HH:mm" strings and ints. onCreateDialog unpacks them, parses the times,
 * computes the derived durations, inflates the layout, and then calls bindViews and setupSpinners
 * in that order. Time pickers, spinners and the slider write into shared fields, and each change
 * recomputes the time-to-sleep and time-asleep labels, wrapping past midnight. Save inserts or
 * updates a database row dated the day after the display date and then notifies the host through
 * SleepChangeListener.
 */
package info.cyvatix.cyvatix.Log;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import app.chart.ColorUtils2;
import app.database.MoodDatabaseHelper;
import app.model.SleepEntry;
import app.util.AppUtils;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity this fragment attaches to must implement SleepChangeListener, or onAttach throws a
 * ClassCastException.
 */
public class DialogLogSleep extends DialogFragment
{
    /**
     * Set in onAttach, set again in onCreateDialog from getActivity, and cleared in onDetach, so
     * it is non-null only while the fragment is attached.
     */
    SleepChangeListener listener;

    /**
     * Parses the displayDate argument when saving, using the app's date pattern resource, so
     * displayDate must match that pattern.
     */
    private SimpleDateFormat displayDateFormat;
    private SimpleDateFormat isoDateFormat;
    /**
     * Parser for the internal "HH:mm" strings. Each parse gives a date on the same base day, so
     * subtracting two results gives the minute gap within one day.
     */
    DateFormat timeParser;
    /**
     * Display format for the three time buttons; it follows the 12/24-hour preference read in
     * onAttach or onCreateDialog.
     */
    private SimpleDateFormat timeFormat;

    boolean isNew;
    /**
     * Defaults to 24-hour when the preference cannot be read. prefLoaded records whether a read
     * succeeded, so onCreateDialog retries only when onAttach failed.
     */
    private boolean is24Hour = true;
    private boolean prefLoaded = false;

    /**
     * Parsed forms of the three time strings, used only for minute arithmetic and for button
     * labels; they are refreshed every time the matching string changes.
     */
    Time bedTimeValue = null,
            startTimeValue = null,
            endTimeValue = null;

    /**
     * Always "HH:mm" 24-hour strings whatever the display format. These are the values saved to
     * the database and used to seed the time pickers.
     */
    String bedTime,
            startTime,
            endTime;
    /**
     * May hold the title argument; when it is empty, onCreateDialog falls back to displayDate.
     */
    String title;
    String displayDate;
    /**
     * Slider value, updated only when a drag ends and saved as is.
     */
    int quality;
    /**
     * Position in the interrupt-count spinner. It is saved directly as the interrupt count, and
     * position 0 means no interruptions.
     */
    int interruptCountIndex;
    /**
     * Minutes from start to end, minus interruptDuration, brought back into 0..1439 by adding one
     * day when negative.
     */
    int sleepingMinutes;
    /**
     * Minutes of interruption subtracted from sleeping time. It is forced to 0 while the count
     * spinner is at position 0.
     */
    int interruptDuration;
    /**
     * Minutes from bed time to start, with the same one-day wrap.
     */
    int toSleepMinutes;
    /**
     * Remembered duration-spinner position. It keeps its value while the count is 0, so selecting
     * a count again restores the earlier duration.
     */
    int interruptDurationIndex;
    /**
     * Boxed copy of the duration resource array, so ArrayAdapter<Integer> can display it. It stays
     * null until setupSpinners runs.
     */
    Integer[] interruptDurations;

    TextView toSleepText;
    TextView sleepingText;
    Button bedButton;
    Button startButton;
    Button endButton;

    private Spinner interruptCountSpinner;
    private Spinner interruptDurationSpinner;

    private Group interruptDurationGroup;

    /**
     * Callback the host implements to refresh its data after a save; it is not called on cancel.
     */
    public interface SleepChangeListener
    {
        void onSleepChanged();
    }

    public DialogLogSleep()
    {
    }

    /**
     * Returns the index of the duration closest to target by linear scan. Ties keep the lower
     * index because the comparison is strict. With durations 5, 10, 15 and target 12 the gaps are
     * 7, 2, 3, so it returns 1. It needs interruptDurations filled and non-empty, which
     * setupSpinners does before its first call.
     */
    private int nearestDurationIndex(int target)
    {
        int bestIdx = 0;
        int bestDiff = Math.abs(interruptDurations[0] - target);
        for (int i = 1; i < interruptDurations.length; i++) {
            int diff = Math.abs(interruptDurations[i] - target);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Builds the dialog from an existing or default entry. Times are written with a fixed "HH:mm"
     * pattern so they match timeParser. The argument keys must stay in step with those read in
     * onCreateDialog.
     */
    public static DialogLogSleep newInstance(SleepEntry s, String title, String displayDate,
                                             boolean isNew)
    {
        DialogLogSleep frag = new DialogLogSleep();
        DateFormat format = new SimpleDateFormat("HH:mm");
        Bundle bundle = new Bundle();
        bundle.putString("arg_bed", format.format(s.getBedTime()));
        bundle.putString("arg_start", format.format(s.getStartTime()));
        bundle.putString("arg_end", format.format(s.getEndTime()));
        bundle.putInt("arg_qua", s.getQuality());
        bundle.putInt("arg_int", s.getInterrupts());
        bundle.putInt("arg_dur", s.getInterruptDuration());
        bundle.putBoolean("arg_new", isNew);
        bundle.putString("arg_display_date", displayDate);
        bundle.putString("title", title);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Same as newInstance without a title argument. onCreateDialog then reads the title as "" and
     * uses displayDate instead.
     */
    public static DialogLogSleep newInstanceUntitled(SleepEntry s, String displayDate, boolean isNew)
    {
        DialogLogSleep frag = new DialogLogSleep();
        DateFormat format = new SimpleDateFormat("HH:mm");
        Bundle bundle = new Bundle();
        bundle.putString("arg_bed", format.format(s.getBedTime()));
        bundle.putString("arg_start", format.format(s.getStartTime()));
        bundle.putString("arg_end", format.format(s.getEndTime()));
        bundle.putInt("arg_qua", s.getQuality());
        bundle.putInt("arg_int", s.getInterrupts());
        bundle.putInt("arg_dur", s.getInterruptDuration());
        bundle.putBoolean("arg_new", isNew);
        bundle.putString("arg_display_date", displayDate);
        frag.setArguments(bundle);
        return frag;
    }


    /**
     * Needs bindViews to have run first, because it uses the spinner and group references and
     * calls updateSleepingText, which needs sleepingText. It also relies on the parsed start and
     * end times from onCreateDialog.
     */
    private void setupSpinners()
    {
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getContext(),
                        R.array.interrupt_counts,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        // The initial selection is set before the listener is attached. The listener can still run
        // once after layout, which simply recomputes the same values.
        interruptCountSpinner.setAdapter(adapter);
        interruptCountSpinner.setSelection(interruptCountIndex);
        interruptCountSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id)
                    {
                        // The previous position is kept so the code can tell a move from "none" to
                        // "some" interruptions from a move between two non-zero counts.
                        int oldInterruptCountIndex = interruptCountIndex;
                        interruptCountIndex = position;
                        // Choosing no interruptions hides the duration row and drops its minutes.
                        // Example: start 23:30, end 07:00 gives -990, which wraps to 450 minutes.
                        if (position == 0) {
                            interruptDurationGroup.setVisibility(View.GONE);
                            interruptDuration = 0;
                            sleepingMinutes = (int) (((
                                    endTimeValue.getTime() -
                                            startTimeValue.getTime()) /
                                    (60 * 1000)) - interruptDuration);
                            if (sleepingMinutes < 0) sleepingMinutes += (24 * 60);
                            updateSleepingText();
                        } else {
                            // Leaving position 0 restores the minutes of the remembered duration
                            // position. A move between two non-zero counts keeps the current
                            // duration and skips the recalculation.
                            if (oldInterruptCountIndex == 0) {
                                interruptDurationGroup.setVisibility(View.VISIBLE);
                                interruptDuration =
                                        interruptDurations[interruptDurationIndex];
                                sleepingMinutes = (int) (((
                                        endTimeValue.getTime() -
                                                startTimeValue.getTime()) /
                                        (60 * 1000)) - interruptDuration);
                                if (sleepingMinutes < 0) sleepingMinutes += (24 * 60);
                                updateSleepingText();
                            }
                            // The duration spinner has no adapter until the end of setupSpinners.
                            // This guard skips re-syncing its selection if the listener runs
                            // before then.
                            if (interruptDurationSpinner.getAdapter() != null) {
                                interruptDurationIndex = nearestDurationIndex(interruptDuration);
                                interruptDurationSpinner.setSelection(
                                        interruptDurationIndex);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                }
        );

        // The resource ints are boxed one by one; the array length decides how many choices the
        // duration spinner shows.
        int[] durations = getResources().getIntArray(R.array.interrupt_durations);
        interruptDurations = new Integer[durations.length];
        int d = 0;
        for (int dur : durations) interruptDurations[d++] = dur;
        // The stored duration may not be one of the listed values, so the spinner starts on the
        // nearest one. The field keeps the stored minutes until the user picks a value.
        interruptDurationIndex = nearestDurationIndex(interruptDuration);

        ArrayAdapter<Integer> durationAdapter =
                new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_spinner_item,
                        interruptDurations);
        durationAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        interruptDurationSpinner.setAdapter(durationAdapter);
        interruptDurationSpinner.setSelection(interruptDurationIndex);
        interruptDurationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id)
                    {
                        // The index is always recorded, but the minutes only take effect while
                        // interruptions are counted, so a count of 0 keeps interruptDuration at 0.
                        interruptDurationIndex = position;
                        if (interruptCountIndex != 0)
                            interruptDuration = interruptDurations[position];

                        // Sleeping time is recomputed with the interruption removed. Example:
                        // start 23:30, end 07:00, 15 minutes of interruption gives -990 - 15 =
                        // -1005, which wraps to 435, that is 7 h 15 min.
                        sleepingMinutes = (int) (((endTimeValue.getTime() -
                                startTimeValue.getTime()) /
                                (60 * 1000)) - interruptDuration);
                        if (sleepingMinutes < 0) sleepingMinutes += (24 * 60);
                        updateSleepingText();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                }
        );
    }

    /**
     * Parses the new bed time, relabels its button and recomputes only the time to sleep, because
     * the sleeping time does not depend on bed time. If parsing fails, the previous parsed value
     * is kept.
     */
    private void setBedTime(String time)
    {
        try {
            bedTimeValue = new Time(timeParser.parse(time).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        bedButton.setText(timeFormat.format(bedTimeValue));

        // A start before the bed time on the clock counts as the next day. Example: bed 23:50,
        // start 00:10 gives -1420, plus 1440 = 20 minutes.
        toSleepMinutes = (int) ((startTimeValue.getTime() -
                bedTimeValue.getTime()) / (60 * 1000));
        if (toSleepMinutes < 0) toSleepMinutes += (24 * 60);
        updateToSleepText();
    }

    /**
     * Parses the new wake time, relabels its button and recomputes only the sleeping time, keeping
     * the current interruption minutes.
     */
    private void setEndTime(String time)
    {
        try {
            endTimeValue = new Time(timeParser.parse(time).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        endButton.setText(timeFormat.format(endTimeValue));

        sleepingMinutes = (int) (((endTimeValue.getTime() -
                startTimeValue.getTime()) / (60 * 1000)) - interruptDuration);
        if (sleepingMinutes < 0) sleepingMinutes += (24 * 60);
        updateSleepingText();
    }

    /**
     * At 60 minutes or more it uses the hours-and-minutes template, otherwise the minutes-only
     * one. Each getQuantityString call picks the plural form from the count and fills in the same
     * number. Example: 435 gives 7 hours and 15 minutes.
     */
    private void updateSleepingText()
    {
        if (sleepingMinutes >= 60) {
            String output = getString(R.string.sleep_sleepingtime_hours);
            output =
                    String.format(output,
                            getResources()
                                    .getQuantityString(R.plurals.count_hours,
                                            sleepingMinutes /
                                                    60,
                                            sleepingMinutes /
                                                    60),
                            getResources()
                                    .getQuantityString(R.plurals.count_minutes,
                                            sleepingMinutes %
                                                    60,
                                            sleepingMinutes %
                                                    60));
            sleepingText.setText(output);
        } else {
            String output = getString(R.string.sleep_sleepingtime_minutes);
            output = String.format(output,
                    getResources()
                            .getQuantityString(R.plurals.count_minutes,
                                    sleepingMinutes %
                                            60,
                                    sleepingMinutes %
                                            60));
            sleepingText.setText(output);
        }
    }

    /**
     * The start time takes part in both durations, so both are recomputed and both labels
     * refreshed, each wrapping separately when negative.
     */
    private void setStartTime(String time)
    {
        try {
            startTimeValue = new Time(timeParser.parse(time).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        startButton.setText(timeFormat.format(startTimeValue));

        toSleepMinutes = (int) ((startTimeValue.getTime() -
                bedTimeValue.getTime()) / (60 * 1000));
        sleepingMinutes = (int) (((endTimeValue.getTime() -
                startTimeValue.getTime()) / (60 * 1000)) - interruptDuration);
        if (toSleepMinutes < 0) toSleepMinutes += (24 * 60);
        if (sleepingMinutes < 0) sleepingMinutes += (24 * 60);

        updateToSleepText();
        updateSleepingText();
    }

    /**
     * Same layout as updateSleepingText, using the time-to-sleep templates. Example: 20 minutes
     * takes the minutes-only branch.
     */
    private void updateToSleepText()
    {
        if (toSleepMinutes >= 60) {
            String output = getString(R.string.sleep_tosleep_hours);
            output = String.format(output,
                    getResources()
                            .getQuantityString(R.plurals.count_hours,
                                    toSleepMinutes / 60,
                                    toSleepMinutes / 60),
                    getResources()
                            .getQuantityString(R.plurals.count_minutes,
                                    toSleepMinutes % 60,
                                    toSleepMinutes % 60));
            toSleepText.setText(output);
        } else {
            String output = getString(R.string.sleep_tosleep_minutes);
            output = String.format(output,
                    getResources()
                            .getQuantityString(R.plurals.count_minutes,
                                    toSleepMinutes % 60,
                                    toSleepMinutes % 60));
            toSleepText.setText(output);
        }
    }

    /**
     * Needs timeFormat and the three parsed times to be set before it runs. It assigns the
     * spinner, group and label references that setupSpinners and the update methods use later.
     */
    private void bindViews(View rootView)
    {
        bedButton = rootView.findViewById(R.id.btn_log_sleep_bed);
        bedButton.setText(timeFormat.format(bedTimeValue));
        bedButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The picker opens on the current stored bed time. bed is final so the
                        // confirm handler can measure how far the user moved it.
                        final int[] bed = AppUtils.timeStringToHourMinute(bedTime);
                        MaterialTimePicker.Builder builder =
                                new MaterialTimePicker.Builder();
                        if (is24Hour)
                            builder.setTimeFormat(TimeFormat.CLOCK_24H);
                        else
                            builder.setTimeFormat(TimeFormat.CLOCK_12H);
                        builder.setHour(bed[0]);
                        builder.setMinute(bed[1]);
                        final MaterialTimePicker picker = builder.build();
                        picker.addOnPositiveButtonClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        int hour = picker.getHour();
                                        int minute = picker.getMinute();
                                        // The picker always reports a 24-hour hour, so the stored
                                        // string stays "HH:mm" even in 12-hour display mode.
                                        bedTime = String.format("%02d:%02d",
                                                hour, minute);
                                        // setBedTime runs with the old start time first;
                                        // setStartTime below then recomputes both durations with
                                        // the shifted start.
                                        setBedTime(bedTime);
                                        // shift the sleep start by the same amount as the bed time
                                        int diffh = hour - bed[0];
                                        int diffm = minute - bed[1];
                                        int[] start =
                                                AppUtils.timeStringToHourMinute(startTime);
                                        start[1] += diffm;
                                        start[0] += diffh;
                                        // floorDiv and floorMod, unlike / and %, carry correctly
                                        // when the minutes go negative. Example: minute -10
                                        // borrows one hour and becomes 50.
                                        start[0] += Math.floorDiv(start[1], 60);
                                        start[0] = Math.floorMod(start[0], 24);
                                        start[1] = Math.floorMod(start[1], 60);
                                        startTime = String.format("%02d:%02d",
                                                start[0], start[1]);
                                        setStartTime(startTime);
                                    }
                                }
                        );
                        // The picker is shown through the child fragment manager, so it belongs to
                        // this dialog fragment.
                        picker.show(getChildFragmentManager(), picker.toString());
                    }
                }
        );

        startButton = rootView.findViewById(R.id.btn_log_sleep_start);
        startButton.setText(timeFormat.format(startTimeValue));
        startButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Moving the start does not shift the bed or end times; only the durations
                        // change.
                        final int[] start = AppUtils.timeStringToHourMinute(startTime);
                        MaterialTimePicker.Builder builder =
                                new MaterialTimePicker.Builder();
                        if (is24Hour)
                            builder.setTimeFormat(TimeFormat.CLOCK_24H);
                        else
                            builder.setTimeFormat(TimeFormat.CLOCK_12H);
                        builder.setHour(start[0]);
                        builder.setMinute(start[1]);
                        final MaterialTimePicker picker = builder.build();

                        picker.addOnPositiveButtonClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Stored in 24-hour "HH:mm" form regardless of how the
                                        // picker displays it.
                                        startTime = String.format("%02d:%02d",
                                                picker.getHour(), picker.getMinute());
                                        setStartTime(startTime);
                                    }
                                }
                        );
                        picker.show(getChildFragmentManager(), picker.toString());
                    }
                }
        );

        endButton = rootView.findViewById(R.id.btn_log_sleep_end);
        endButton.setText(timeFormat.format(endTimeValue));
        endButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // End-time picker, seeded from the stored wake time and 12/24-hour mode
                        // like the others.
                        final int[] end = AppUtils.timeStringToHourMinute(endTime);
                        MaterialTimePicker.Builder builder =
                                new MaterialTimePicker.Builder();
                        if (is24Hour)
                            builder.setTimeFormat(TimeFormat.CLOCK_24H);
                        else
                            builder.setTimeFormat(TimeFormat.CLOCK_12H);
                        builder.setHour(end[0]);
                        builder.setMinute(end[1]);
                        final MaterialTimePicker picker = builder.build();
                        picker.addOnPositiveButtonClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The new end time changes only the sleeping time, through
                                        // setEndTime.
                                        endTime = String.format("%02d:%02d",
                                                picker.getHour(), picker.getMinute());
                                        setEndTime(endTime);
                                    }
                                }
                        );
                        picker.show(getChildFragmentManager(), picker.toString());
                    }
                }
        );

        interruptCountSpinner = rootView.findViewById(R.id.spinner_log_sleep_interrupts);
        interruptDurationSpinner =
                rootView.findViewById(R.id.spinner_log_sleep_interrupt_duration);
        interruptDurationGroup =
                rootView.findViewById(R.id.group_log_sleep_interrupt_duration);

        // Quality slider. Its value is read back only when a touch ends, so quality changes only
        // on a finished drag.
        final Slider slider = rootView.findViewById(R.id.seekbar_log_sleep_quality);

        slider.addOnSliderTouchListener(
                new Slider.OnSliderTouchListener()
                {
                    @Override
                    public void onStartTrackingTouch(@NonNull Slider slider)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(@NonNull Slider slider)
                    {
                        // The float value is truncated to an int before saving.
                        quality = (int) slider.getValue();
                    }
                }
        );

        //check shared preferences, use defaults if not set
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Floating labels stay on unless the preference turns them off.
        boolean sliderLabels = prefs.getBoolean(getString(R.string.pref_key_slider_label),
                true);
        // The granularity preference is stored as a string and parsed here. A missing preference
        // gives "0", which falls to the default step of 1.
        int sliderGranularity =
                Integer.parseInt(
                        prefs.getString(getString(R.string.pref_key_slider_granularity),
                                "0"));

        //set up slider UI
        if (!sliderLabels)
            slider.setLabelBehavior(LabelFormatter.LABEL_GONE);
        else
            slider.setLabelBehavior(LabelFormatter.LABEL_FLOATING);

        switch (sliderGranularity) {
            case 1:
                slider.setStepSize(5);
                break;
            case 2:
                slider.setStepSize(10);
                break;
            case 3:
                slider.setStepSize(20);
                break;
            default:
                slider.setStepSize(1);
                break;
        }
        // Snaps the stored quality down to a multiple of the step using integer division. Example:
        // quality 47 with step 5 gives 9 × 5 = 45.
        slider.setValue(((quality / (int) slider.getStepSize())) * slider.getStepSize());

        int color = ContextCompat.getColor(getContext(), R.color.colorAccent);
        slider.setThumbTintList(ColorStateList.valueOf(color));
        slider.setTrackActiveTintList(ColorStateList.valueOf(color));
        // The inactive track uses the accent colour at quarter opacity. Inactive ticks get zero
        // alpha, so only ticks on the active part show.
        slider.setTrackInactiveTintList(
                ColorStateList.valueOf(ColorUtils2.withAlpha(color, 0.25f)));
        slider.setTickActiveTintList(ColorStateList.valueOf(color));
        slider.setTickInactiveTintList(
                ColorStateList.valueOf(ColorUtils2.withAlpha(color, 0.0f)));

        // Set Good/Poor icons
        TextView poorTextView = rootView.findViewById(R.id.tv_log_sleep_quality_poor);
        TextView goodTextView = rootView.findViewById(R.id.tv_log_sleep_quality_good);
        // The Good/Poor labels use an icon font from the assets, so their text draws as icons.
        Typeface material = TypefaceLoader
                .loadTypeface(getActivity(),
                        "fonts/MaterialIcons.ttf");
        goodTextView.setTypeface(material);
        poorTextView.setTypeface(material);

        toSleepText = rootView.findViewById(R.id.tv_log_sleep_start_dur);
        sleepingText = rootView.findViewById(R.id.tv_log_sleep_end_dur);
        // Both labels are filled from the durations computed in onCreateDialog before any user
        // change.
        updateToSleepText();
        updateSleepingText();
    }

    /**
     * Fails early with a clear message when the host does not implement SleepChangeListener. It
     * then tries to read the 12/24-hour preference through BaseActivity.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try {
            listener = (SleepChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DialogLogSleep.SleepChangeListener");
        }

        try {
            is24Hour = ((BaseActivity) context).getPrefs()
                    .getBoolean(getString(R.string.prefvalue_24h), true);
            prefLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // timeFormat is always built here, using the default 24-hour mode if the read failed.
        if (is24Hour)
            timeFormat = new SimpleDateFormat(context.getString(R.string.time_24h));
        else
            timeFormat = new SimpleDateFormat(context.getString(R.string.time_12h));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        // Copies every argument into fields. title defaults to "" when absent, so the title check
        // below does not need a null test.
        if (getArguments() != null) {
            bedTime = getArguments().getString("arg_bed");
            startTime = getArguments().getString("arg_start");
            endTime = getArguments().getString("arg_end");
            interruptCountIndex = getArguments().getInt("arg_int");
            interruptDuration = getArguments().getInt("arg_dur");
            quality = getArguments().getInt("arg_qua");
            isNew = getArguments().getBoolean("arg_new");
            displayDate = getArguments().getString("arg_display_date");
            title = getArguments().getString("title", "");
        }

        // Fallback when the preferences could not be read in onAttach
        if (!prefLoaded) {
            try {
                is24Hour = ((BaseActivity) getActivity()).getPrefs()
                        .getBoolean(getString(R.string.prefvalue_24h), true);
                prefLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (is24Hour)
                timeFormat = new SimpleDateFormat(getString(R.string.time_24h));
            else
                timeFormat = new SimpleDateFormat(getString(R.string.time_12h));
        }

        // The parsers are created here, after arguments are read and before any parsing, so they
        // exist before bindViews and the save handler use them.
        displayDateFormat = new SimpleDateFormat(getString(R.string.date));
        timeParser = new SimpleDateFormat("HH:mm");
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Each time is parsed on its own; a failed parse is logged and leaves that field unset.
        try {
            bedTimeValue = new Time(timeParser.parse(bedTime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            startTimeValue = new Time(timeParser.parse(startTime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            endTimeValue = new Time(timeParser.parse(endTime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Initial durations use the same wrap rule as the setters. Example: bed 22:30, start 23:00
        // gives 30 minutes.
        toSleepMinutes = (int) ((startTimeValue.getTime() -
                bedTimeValue.getTime()) / (60 * 1000));
        sleepingMinutes = (int) (((endTimeValue.getTime() -
                startTimeValue.getTime()) / (60 * 1000)) - interruptDuration);
        if (toSleepMinutes < 0) toSleepMinutes += (24 * 60);
        if (sleepingMinutes < 0) sleepingMinutes += (24 * 60);

        // Takes the listener from the activity again, so the save handler uses the current
        // activity.
        listener = (SleepChangeListener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog supplies the container through setView.
        View dialogView = inflater.inflate(R.layout.dialog_log_sleep, null);
        bindViews(dialogView);
        // Must follow bindViews, which sets the spinner and group references used here.
        setupSpinners();

        builder.setView(dialogView);

        final String saveclose = getString(R.string.save_close);

        // An untitled dialog uses the display date as its title. New entries use the "new"
        // template around that title.
        if (title.equals("")) title = new String(displayDate);
        builder.setTitle(isNew ? String.format(getString(R.string.new_), title)
                : new String(title))
                .setPositiveButton(saveclose,
                        (di, which) -> {
                            // A new entry is inserted with a timestamp, ISO date and weekday
                            // index, all taken from the day after displayDate.
                            if (isNew) {
                                MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
                                Date date = null;
                                try {
                                    date = displayDateFormat.parse(displayDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                // The saved row is dated one calendar day after displayDate.
                                // Calendar handles month and year rollover, so Jan 31 becomes Feb
                                // 1.
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                date = calendar.getTime();
                                int dow = AppUtils.dayOfWeekToIndex(calendar
                                        .get(Calendar.DAY_OF_WEEK));
                                String iso = isoDateFormat.format(date);
                                long timestamp = AppUtils.dateToLong(date);

                                // Values are saved as held in the fields: 24-hour time strings,
                                // the count spinner position as the interrupt count, interruption
                                // minutes, quality and a final 0.
                                db.insertSleep(timestamp,
                                        iso,
                                        dow,
                                        bedTime,
                                        startTime,
                                        endTime,
                                        interruptCountIndex,
                                        interruptDuration,
                                        quality,
                                        0);
                                listener.onSleepChanged();
                            } else {
                                // An existing entry is updated by its ISO date, worked out the
                                // same way as for an insert: one day after displayDate.
                                MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
                                Date date = null;
                                try {
                                    date = displayDateFormat.parse(displayDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                date = calendar.getTime();
                                String iso = isoDateFormat.format(date);
                                db.updateSleep(iso,
                                        bedTime,
                                        startTime,
                                        endTime,
                                        interruptCountIndex,
                                        interruptDuration,
                                        quality,
                                        0);
                                listener.onSleepChanged();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), (DialogInterface di, int which) -> {});

        Dialog d = builder.create();
        // Taps outside the dialog do not close it, so edits are dropped only through Cancel or
        // back.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onDetach()
    {
        // Drops the reference to the activity so it is not held after detach.
        listener = null;
        super.onDetach();
    }
}
