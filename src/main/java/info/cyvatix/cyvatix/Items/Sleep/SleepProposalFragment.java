/*
 * Shows a sleep entry as an editable proposal: bed, sleep-start and wake times, interruption count
 * and duration, and a quality slider, then hands the edited values to the hosting context.
 * newInstance packs a SleepEntry into "HH:mm" argument strings, onCreate parses them back and
 * derives the minutes until sleep and the minutes slept, onCreateView builds buttons, time pickers
 * and the slider, and onViewCreated wires the two spinners. Every edit goes through a setter or
 * spinner listener that re-derives the minute totals, wraps them into one day and refreshes the
 * duration texts. saveProposal sends the current strings and numbers to the listener, which must
 * be the fragment's context.
 */
package info.cyvatix.cyvatix.Items.Sleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import info.cyvatix.cyvatix.R;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.util.AppUtils;
import app.util.TypefaceLoader;

import app.chart.ColorUtils2;

import app.model.SleepEntry;

public class SleepProposalFragment extends Fragment {

  /**
   * Bed, start and end times are each kept twice: as "HH:mm" text, which is what gets saved and
   * fed to the pickers, and as a parsed Time used for minute arithmetic.
   */
  String bedTimeText;
  Time bedTime = null;
  String startTimeText;
  Time startTime = null;
  String endTimeText;
  Time endTime = null;
  /**
   * Position in the interruption-count spinner; 0 means no interruptions and hides the duration
   * row.
   */
  int interruptCountIndex;
  /**
   * Interruption minutes subtracted from the sleeping time; forced to 0 while the count index is
   * 0.
   */
  int interruptDuration;
  int quality;
  /**
   * Minutes from bed time to sleep start, wrapped into one day so a start past midnight still
   * gives a positive gap.
   */
  int toSleepMinutes;
  /**
   * Minutes from sleep start to wake time minus interruptions, wrapped the same way.
   */
  int sleepingMinutes;
  Button bedButton;
  Button startButton;
  Button endButton;
  TextView startDurationText;
  TextView endDurationText;
  private Spinner interruptsSpinner;
  private Group interruptDurationGroup;
  private Spinner durationSpinner;
  /**
   * Boxed copy of the interrupt_durations resource, in minutes, so the ArrayAdapter can show it.
   */
  Integer[] durations;
  int durationIndex;
  private SleepProposalListener listener;
  private boolean use24h;
  /**
   * timeFormat renders times for display in the 12- or 24-hour pattern, while timeParser reads and
   * the picker callbacks write the fixed "HH:mm" form.
   */
  private SimpleDateFormat timeFormat;
  DateFormat timeParser;

  /**
   * Linear scan for the entry closest to duration; the strict "<" keeps the first of equally close
   * entries, so with 5, 10, 15 a value of 12 picks 10, and a value of 7 or 8 is settled by
   * distance alone.
   */
  private int nearestDurationIndex(int duration) {
    int minIndex = 0;
    int minDif = Math.abs(durations[0] - duration);
    for (int i = 1; i < durations.length; i++) {
      int durDif = Math.abs(durations[i] - duration);
      if (durDif < minDif) {
        minIndex = i;
        minDif = durDif;
      }
    }

    return minIndex;
  }

  public static SleepProposalFragment newInstance(SleepEntry sleep) {
    // Times travel to the fragment as "HH:mm" strings in the argument bundle, the same pattern
    // onCreate parses with.
    DateFormat tf = new SimpleDateFormat("HH:mm");
    SleepProposalFragment fragment = new SleepProposalFragment();
    Bundle args = new Bundle();
    args.putString("arg_bed", tf.format(sleep.getBedTime()));
    args.putString("arg_start", tf.format(sleep.getStartTime()));
    args.putString("arg_end", tf.format(sleep.getEndTime()));
    args.putInt("arg_qua", sleep.getQuality());
    args.putInt("arg_int", sleep.getInterruptCount());
    args.putInt("arg_dur", sleep.getInterruptDuration());
    fragment.setArguments(args);
    return fragment;
  }

  private void setupSpinners() {
    //noinspection ConstantConditions
    ArrayAdapter<CharSequence> intAdapter = ArrayAdapter.createFromResource(getContext(), R.array.interrupt_counts,
        android.R.layout.simple_spinner_item);
    intAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    interruptsSpinner.setAdapter(intAdapter);
    interruptsSpinner.setSelection(interruptCountIndex);
    interruptsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int oldIndex = interruptCountIndex;
        interruptCountIndex = i;
        if (i == 0) {
          interruptDurationGroup.setVisibility(View.GONE);
          interruptDuration = 0;
          // With no interruptions the sleep time is the plain start-to-end gap; the wrap turns a
          // past-midnight gap such as 23:30 to 07:00, which is -990, into 450 minutes.
          sleepingMinutes = (int) ((endTime.getTime() - startTime.getTime()) / 60000 - interruptDuration);
          if (sleepingMinutes < 0) {
            sleepingMinutes += 24 * 60;
          } else if (sleepingMinutes > (24 * 60)) {
            sleepingMinutes -= (24 * 60);
          }
          updateSleepDuration();
        } else {
          // Only on the switch from zero to some interruptions does the stored duration choice
          // start counting against the sleep time; moving between non-zero counts leaves the total
          // to the duration spinner.
          if (oldIndex == 0) {
            interruptDurationGroup.setVisibility(View.VISIBLE);
            interruptDuration = durations[durationIndex];
            sleepingMinutes = (int) ((endTime.getTime() - startTime.getTime()) / 60000 - interruptDuration);
            if (sleepingMinutes < 0) {
              sleepingMinutes += 24 * 60;
            } else if (sleepingMinutes > (24 * 60)) {
              sleepingMinutes -= (24 * 60);
            }
            updateSleepDuration();
          }

          if (durationSpinner.getAdapter() != null && i != oldIndex) {
            // This ties the duration choice to the interruption count index plus one. It is
            // skipped while the duration spinner has no adapter, because the count spinner is
            // wired before the duration adapter is set, and for the first call, which shows the
            // stored count and keeps the stored duration.
            durationIndex = interruptCountIndex + 1;
            durationSpinner.setSelection(durationIndex);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    // The durations list is built after the count listener is attached, but that listener only
    // reads it from its callbacks, not during attachment.
    int[] intDur = getResources().getIntArray(R.array.interrupt_durations);
    durations = new Integer[intDur.length];
    int idx = 0;
    for (int dur : intDur) {
      durations[idx++] = dur;
    }

    // Selects the listed value closest to the stored interruption minutes, since the stored value
    // need not be one of the listed choices.
    durationIndex = nearestDurationIndex(interruptDuration);

    //noinspection ConstantConditions
    ArrayAdapter<Integer> durAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
        durations);
    durAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    durationSpinner.setAdapter(durAdapter);
    durationSpinner.setSelection(durationIndex);
    durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        durationIndex = i;
        // While the count is 0 the chosen index is remembered, but interruptDuration stays 0 so
        // the sleep time is not reduced.
        if (interruptCountIndex != 0) {
          interruptDuration = durations[i];
        }
        sleepingMinutes = (int) ((endTime.getTime() - startTime.getTime()) / 60000 - interruptDuration);
        if (sleepingMinutes < 0) {
          sleepingMinutes += 24 * 60;
        } else if (sleepingMinutes > (24 * 60)) {
          sleepingMinutes -= (24 * 60);
        }
        updateSleepDuration();
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });
  }

  /**
   * Reparses the text, relabels the button and recomputes only the bed-to-start gap, since the
   * sleeping time does not depend on bed time.
   */
  private void setBedTime(String bedTimeText) {
    try {
      // On a parse failure the trace is printed and the earlier bedTime is kept.
      bedTime = new Time(timeParser.parse(bedTimeText).getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    bedButton.setText(timeFormat.format(bedTime));
    toSleepMinutes = (int) ((startTime.getTime() - bedTime.getTime()) / 60000);
    if (toSleepMinutes < 0) {
      toSleepMinutes += 24 * 60;
    } else if (toSleepMinutes > (24 * 60)) {
      toSleepMinutes -= (24 * 60);
    }
    updateToSleepText();
  }

  private void setEndTime(String endTimeText) {
    try {
      endTime = new Time(timeParser.parse(endTimeText).getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    endButton.setText(timeFormat.format(endTime));
    // Uses the current interruptDuration, so the total stays consistent with whatever the spinners
    // last set.
    sleepingMinutes = (int) ((endTime.getTime() - startTime.getTime()) / 60000 - interruptDuration);
    if (sleepingMinutes < 0) {
      sleepingMinutes += 24 * 60;
    } else if (sleepingMinutes > (24 * 60)) {
      sleepingMinutes -= (24 * 60);
    }
    updateSleepDuration();
  }

  /**
   * At or above 60 minutes the text uses an hours-and-minutes pattern, e.g. 450 gives 7 hours and
   * 30 minutes; below 60 it uses a minutes-only pattern, where % 60 leaves the value unchanged.
   */
  private void updateSleepDuration() {
    String endText;
    if (sleepingMinutes >= 60) {
      endText = String.format(getString(R.string.sleep_sleepingtime_hours),
          getResources().getQuantityString(R.plurals.count_hours, sleepingMinutes / 60, sleepingMinutes / 60),
          getResources().getQuantityString(R.plurals.count_minutes, sleepingMinutes % 60, sleepingMinutes % 60));
    } else {
      endText = String.format(getString(R.string.sleep_sleepingtime_minutes),
          getResources().getQuantityString(R.plurals.count_minutes, sleepingMinutes % 60, sleepingMinutes % 60));
    }
    endDurationText.setText(endText);
  }

  /**
   * A new start time moves both derived totals, so both texts are refreshed.
   */
  private void setStartTime(String startTimeText) {
    try {
      startTime = new Time(timeParser.parse(startTimeText).getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    startButton.setText(timeFormat.format(startTime));
    toSleepMinutes = (int) ((startTime.getTime() - bedTime.getTime()) / 60000);
    sleepingMinutes = (int) ((endTime.getTime() - startTime.getTime()) / 60000 - interruptDuration);
    if (toSleepMinutes < 0) {
      toSleepMinutes += 24 * 60;
    } else if (toSleepMinutes > (24 * 60)) {
      toSleepMinutes -= (24 * 60);
    }
    if (sleepingMinutes < 0) {
      sleepingMinutes += 24 * 60;
    } else if (sleepingMinutes > (24 * 60)) {
      sleepingMinutes -= (24 * 60);
    }
    updateToSleepText();
    updateSleepDuration();
  }

  /**
   * Same split as updateSleepDuration, applied to toSleepMinutes with the to-sleep string
   * resources.
   */
  private void updateToSleepText() {
    String startText;
    if (toSleepMinutes >= 60) {
      startText = String.format(getString(R.string.sleep_tosleep_hours),
          getResources().getQuantityString(R.plurals.count_hours, toSleepMinutes / 60, toSleepMinutes / 60),
          getResources().getQuantityString(R.plurals.count_minutes, toSleepMinutes % 60, toSleepMinutes % 60));
    } else {
      startText = String.format(getString(R.string.sleep_tosleep_minutes),
          getResources().getQuantityString(R.plurals.count_minutes, toSleepMinutes % 60, toSleepMinutes % 60));
    }
    startDurationText.setText(startText);
  }

  /**
   * Sends the "HH:mm" strings rather than the Time objects; does nothing once onDetach has cleared
   * the listener.
   */
  public void saveProposal() {
    if (listener != null) {
      listener.onProposalSaved(bedTimeText, startTimeText, endTimeText, interruptCountIndex, interruptDuration,
          quality);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments the text fields stay null and the parsing below cannot produce times, so
    // the fragment relies on being built by newInstance.
    if (getArguments() != null) {
      bedTimeText = getArguments().getString("arg_bed");
      startTimeText = getArguments().getString("arg_start");
      endTimeText = getArguments().getString("arg_end");
      interruptCountIndex = getArguments().getInt("arg_int");
      interruptDuration = getArguments().getInt("arg_dur");
      quality = getArguments().getInt("arg_qua");
    }

    // Because all three strings are parsed with the same pattern, they land on the same day, so
    // each raw difference lies within one day either way and a single wrap step suffices.
    timeParser = new SimpleDateFormat("HH:mm");
    try {
      bedTime = new Time(timeParser.parse(bedTimeText).getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    try {
      startTime = new Time(timeParser.parse(startTimeText).getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    try {
      endTime = new Time(timeParser.parse(endTimeText).getTime());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // Must run here, before onCreateView, because the view code formats these Time objects and
    // shows the derived texts at once.
    toSleepMinutes = (int) ((startTime.getTime() - bedTime.getTime()) / 60000);
    sleepingMinutes = (int) ((endTime.getTime() - startTime.getTime()) / 60000 - interruptDuration);
    if (toSleepMinutes < 0) {
      toSleepMinutes += 24 * 60;
    } else if (toSleepMinutes > (24 * 60)) {
      toSleepMinutes -= (24 * 60);
    }
    if (sleepingMinutes < 0) {
      sleepingMinutes += 24 * 60;
    } else if (sleepingMinutes > (24 * 60)) {
      sleepingMinutes -= (24 * 60);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_sleep_proposal, container, false);
    // The listener is taken from the context rather than a parent fragment, and a context without
    // it fails fast at view creation.
    if (getContext() instanceof SleepProposalListener) {
      listener = (SleepProposalListener) getContext();
    } else {
      throw new RuntimeException(
          getContext().toString() + " must implement SleepProposalListener");
    }

    //noinspection ConstantConditions
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
    // The 24-hour preference defaults to true and decides both the button labels and the picker
    // clock style.
    use24h = pref.getBoolean(getString(R.string.prefvalue_24h), true);
    if (use24h) {
      timeFormat = new SimpleDateFormat(getString(R.string.time_24h));
    } else {
      timeFormat = new SimpleDateFormat(getString(R.string.time_12h));
    }

    bedButton = view.findViewById(R.id.btn_sleep_bed);
    bedButton.setText(timeFormat.format(bedTime));
    bedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Assumes the helper returns {hour, minute}; the old values seed the picker and are later
        // used to measure how far bed time moved.
        int[] oldBedTime = AppUtils.timeStringToHourMinute(bedTimeText);

        MaterialTimePicker.Builder timeBuilder = new MaterialTimePicker.Builder();
        if (use24h) {
          timeBuilder.setTimeFormat(TimeFormat.CLOCK_24H);
        } else {
          timeBuilder.setTimeFormat(TimeFormat.CLOCK_12H);
        }
        timeBuilder.setHour(oldBedTime[0]);
        timeBuilder.setMinute(oldBedTime[1]);

        final MaterialTimePicker timePicker = timeBuilder.build();
        timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            int hour = timePicker.getHour();
            int minute = timePicker.getMinute();
            // Zero-padded "HH:mm" keeps the text parseable by timeParser and matches the stored
            // form.
            bedTimeText = String.format("%02d:%02d", hour, minute);
            setBedTime(bedTimeText);

            // shift start time accordingly
            int hourDiff = hour - oldBedTime[0];
            int minDiff = minute - oldBedTime[1];
            int[] startTimeArr = AppUtils.timeStringToHourMinute(startTimeText);
            startTimeArr[1] += minDiff;
            startTimeArr[0] += hourDiff;
            // Borrows an hour when the minute shift goes negative, e.g. bed 23:50 to 00:10 with
            // start 00:05 gives minutes -35 and hours -23, then 25 and -24, wrapped to 00:25.
            if (startTimeArr[1] < 0) {
              startTimeArr[1] += 60;
              startTimeArr[0] -= 1;
            }
            // Carries minutes of 60 or more into the hour before the hour wrap; the % 60 below
            // then drops the carried part.
            startTimeArr[0] += startTimeArr[1] / 60;
            if (startTimeArr[0] >= 24) {
              startTimeArr[0] -= 24;
            } else if (startTimeArr[0] < 0) {
              startTimeArr[0] += 24;
            }
            startTimeArr[1] = startTimeArr[1] % 60;
            startTimeText = String.format("%02d:%02d", startTimeArr[0], startTimeArr[1]);
            setStartTime(startTimeText);
          }
        });
        // The child fragment manager ties the picker dialog to this fragment's lifecycle.
        timePicker.show(getChildFragmentManager(), timePicker.toString());
      }
    });

    startButton = view.findViewById(R.id.btn_sleep_start);
    startButton.setText(timeFormat.format(startTime));
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Unlike the bed picker, accepting a new start time moves nothing else; setStartTime
        // recomputes both totals.
        int[] oldStartTime = AppUtils.timeStringToHourMinute(startTimeText);

        MaterialTimePicker.Builder timeBuilder = new MaterialTimePicker.Builder();
        if (use24h) {
          timeBuilder.setTimeFormat(TimeFormat.CLOCK_24H);
        } else {
          timeBuilder.setTimeFormat(TimeFormat.CLOCK_12H);
        }
        timeBuilder.setHour(oldStartTime[0]);
        timeBuilder.setMinute(oldStartTime[1]);

        final MaterialTimePicker timePicker = timeBuilder.build();
        timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            int hour = timePicker.getHour();
            int minute = timePicker.getMinute();
            startTimeText = String.format("%02d:%02d", hour, minute);
            setStartTime(startTimeText);
          }
        });
        timePicker.show(getChildFragmentManager(), timePicker.toString());
      }
    });

    endButton = view.findViewById(R.id.btn_sleep_end);
    endButton.setText(timeFormat.format(endTime));
    endButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int[] oldEndTime = AppUtils.timeStringToHourMinute(endTimeText);

        MaterialTimePicker.Builder timeBuilder = new MaterialTimePicker.Builder();
        if (use24h) {
          timeBuilder.setTimeFormat(TimeFormat.CLOCK_24H);
        } else {
          timeBuilder.setTimeFormat(TimeFormat.CLOCK_12H);
        }
        timeBuilder.setHour(oldEndTime[0]);
        timeBuilder.setMinute(oldEndTime[1]);

        final MaterialTimePicker timerPicker = timeBuilder.build();
        timerPicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            int hour = timerPicker.getHour();
            int minute = timerPicker.getMinute();
            // Only the end time changes, so only the sleeping time is recomputed, inside
            // setEndTime.
            endTimeText = String.format("%02d:%02d", hour, minute);
            setEndTime(endTimeText);
          }
        });
        timerPicker.show(getChildFragmentManager(), timerPicker.toString());
      }
    });

    interruptsSpinner = view.findViewById(R.id.spinner_sleep_interrupts);

    interruptDurationGroup = view.findViewById(R.id.group_sleep_interrupt_duration);
    durationSpinner = view.findViewById(R.id.spinner_sleep_interrupt_duration);

    final Slider sleepSlider = view.findViewById(R.id.seekbar_sleep_quality);
    sleepSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
      @Override
      public void onStartTrackingTouch(Slider slider) {

      }

      @Override
      public void onStopTrackingTouch(Slider slider) {
        // Quality is read only when the user lifts the finger, so values passed during a drag are
        // not stored.
        quality = (int) sleepSlider.getValue();
      }
    });

    // set user preferences
    boolean valueLabel = pref.getBoolean(getString(R.string.pref_key_slider_label), true);
    // The granularity preference is stored as a string and parsed here; codes 1 to 3 select step
    // 5, 10 or 20, and anything else falls to step 1.
    int sliderGranularity =
        Integer.parseInt(pref.getString(getString(R.string.pref_key_slider_granularity), "0"));

    if (!valueLabel) {
      sleepSlider.setLabelBehavior(LabelFormatter.LABEL_GONE);
    } else {
      sleepSlider.setLabelBehavior(LabelFormatter.LABEL_FLOATING);
    }

    switch (sliderGranularity) {
      case 1:
        sleepSlider.setStepSize(5);
        break;
      case 2:
        sleepSlider.setStepSize(10);
        break;
      case 3:
        sleepSlider.setStepSize(20);
        break;
      case 0:
      default:
        sleepSlider.setStepSize(1);
        break;
    }

    // Integer division snaps the stored quality down onto the step grid, e.g. 47 with step 5
    // becomes 45, so the value matches a step.
    sleepSlider.setValue(quality / (int) sleepSlider.getStepSize() * sleepSlider.getStepSize());
    int color = ContextCompat.getColor(getContext(), R.color.colorAccent);
    sleepSlider.setThumbTintList(ColorStateList.valueOf(color));
    sleepSlider.setTrackActiveTintList(ColorStateList.valueOf(color));
    sleepSlider.setTrackInactiveTintList(ColorStateList.valueOf(ColorUtils2.withAlpha(color, 0.25F)));
    sleepSlider.setTickActiveTintList(ColorStateList.valueOf(color));
    // The inactive ticks get zero alpha, so only ticks on the filled part of the track show.
    sleepSlider.setTickInactiveTintList(ColorStateList.valueOf(ColorUtils2.withAlpha(color, 0.0F)));

    TextView poorDesc = view.findViewById(R.id.tv_sleep_quality_poor);
    TextView goodDesc = view.findViewById(R.id.tv_sleep_quality_good);

    // Both quality end labels use an icon font loaded from assets, so their text is shown as
    // icons.
    Typeface iconTypeface = TypefaceLoader.loadTypeface(getActivity(), "fonts/MaterialIcons.ttf");
    goodDesc.setTypeface(iconTypeface);
    poorDesc.setTypeface(iconTypeface);

    startDurationText = view.findViewById(R.id.tv_sleep_start_dur);
    endDurationText = view.findViewById(R.id.tv_sleep_end_dur);
    // Shows the totals computed in onCreate now that the text views exist.
    updateToSleepText();
    updateSleepDuration();

    Button saveButton = view.findViewById(R.id.btn_sleep_save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveProposal();
      }
    });

    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The spinners are wired here, after onCreateView has found them and after onCreate has set
    // the stored count and duration that the initial selections use.
    setupSpinners();
  }

  public interface SleepProposalListener {
    /**
     * intCount is the spinner position of the interruption count, not a literal count, and intDur
     * is in minutes.
     */
    void onProposalSaved(String bedTime, String startTime, String endTime, int intCount, int intDur, int quality);
  }
}
