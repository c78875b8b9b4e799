/*
 * Opens a Material date range picker for a new episode when the add button is clicked. The default
 * selection and the upper bound come from the current time, shifted so the local calendar day is
 * read as the UTC day the picker works in. The chosen range goes to DateRangeSelectListener, along
 * with both formats, a one-element Calendar holder that it and its dialog listeners share, and the
 * blank episode to fill and add.
 */
package app.period;

import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;

import info.cyvatix.cyvatix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class AddEpisodeClickListener implements View.OnClickListener
{
    /**
     * Later listeners reach the episode list and the RecyclerView of this fragment through this
     * field.
     */
    final CreatePeriodEpisodesFragment fragment;
    AddEpisodeClickListener(CreatePeriodEpisodesFragment episodesFragment)
    {
        this.fragment = episodesFragment;
    }
    @Override
    public void onClick(View v) {


        //Create a new reference to the (default) new episode
        PeriodEpisode newEpisode = new PeriodEpisode();


        // Both formats share one pattern. This one reads and writes UTC and the other uses the
        // device zone, so formatting with one and parsing with the other moves wall-clock fields
        // between zones.
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat sdfLOCAL = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

        // It is wrapped in an array so the range listener and both dialog listeners move the same
        // Calendar.
        Calendar[] calendars = {Calendar.getInstance()};

        // 7 × 24 × 60 × 60 × 1000 ms.
        long sevenDaysInMillis = 604800000;

        MaterialDatePicker.Builder<Pair<Long, Long>> builder= MaterialDatePicker.Builder.dateRangePicker();

        try {
            // Example: at UTC+2, a local 09:30 formats to text reading 09:30, which parses as
            // 09:30 UTC, two hours past the real instant, so the picker shows the local day. If
            // parsing fails, the picker gets no preset range.
            Pair<Long, Long> dates = new Pair<>((sdfUTC.parse(sdfLOCAL.format(calendars[0].getTimeInMillis()-sevenDaysInMillis))).getTime()
                    ,(sdfUTC.parse(sdfLOCAL.format(calendars[0].getTimeInMillis()))).getTime());
            builder.setSelection(dates);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        CalendarConstraints.Builder cBuilder = new CalendarConstraints.Builder();

        try {
            // If parsing fails, neither the end nor the validator is set.
            cBuilder.setEnd((sdfUTC.parse(sdfLOCAL.format(calendars[0].getTimeInMillis()))).getTime());
            // The validator enables only days up to the shifted current time, so future days
            // cannot be chosen.
            cBuilder.setValidator(DateValidatorPointBackward.before((sdfUTC.parse(sdfLOCAL.format(calendars[0].getTimeInMillis())).getTime())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        builder.setCalendarConstraints(cBuilder.build());

        builder.setTitleText(this.fragment.getString(R.string.new_episode));

        final MaterialDatePicker<Pair<Long,Long>> picker = builder.build();

        // The episode is only passed on here; the range listener or one of its dialog listeners
        // adds it to the list.
        picker.addOnPositiveButtonClickListener(new DateRangeSelectListener(this, sdfLOCAL, sdfUTC, calendars, newEpisode));

        picker.show(fragment.getChildFragmentManager(), picker.toString());
    }
}
