/*
 * Opens a Material date-range picker when the episodes page's add button is tapped. The picker
 * starts with the last seven days selected and blocks days after now. It also creates the blank
 * PeriodEpisode and the one-element Calendar array that PickerConfirmListener and the dialog
 * listeners after it fill in and add to the fragment's list.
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

class DatePickClickListener implements View.OnClickListener{

    final EpisodesFragment fragment;

    DatePickClickListener(EpisodesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PeriodEpisode episode = new PeriodEpisode();
        // The two formats together shift an instant. Formatting in local time and parsing as UTC
        // gives millis whose UTC clock reads like the local clock, which is the form the picker's
        // UTC dates take.
        SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyy/MM/dd HH:mm:ss",
                Locale.getDefault());
        dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss",
                Locale.getDefault());
        // A one-element array, so each later listener shares and resets this single Calendar.
        Calendar[] calendars = new Calendar[] {Calendar.getInstance()};
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        try {
            // Seven days is 1000*3600*24*7 = 604,800,000 ms, which still fits in an int. If
            // parsing fails, the picker opens with no preset range.
            builder.setSelection(new androidx.core.util.Pair<>(dateFormatUTC.parse(dateFormat.format(calendars[0].getTimeInMillis() - (1000*3600*24*7))).getTime(),
                    dateFormatUTC.parse(dateFormat.format(calendars[0].getTimeInMillis())).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
        try {
            // Ends the calendar at the current month and disables days after the shifted current
            // time.
            constraintsBuilder.setEnd(dateFormatUTC.parse(dateFormat.format(calendars[0].getTimeInMillis())).getTime());
            constraintsBuilder.setValidator(DateValidatorPointBackward.before(dateFormatUTC.parse(dateFormat.format(calendars[0].getTimeInMillis())).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        builder.setCalendarConstraints(constraintsBuilder.build());
        builder.setTitleText(fragment.getString(R.string.new_episode));
        MaterialDatePicker<Pair<Long, Long>> datePicker = builder.build();
        datePicker.addOnPositiveButtonClickListener(new PickerConfirmListener(this, dateFormat, dateFormatUTC, calendars, episode));
        datePicker.show(fragment.getChildFragmentManager(), datePicker.toString());

    }
}
