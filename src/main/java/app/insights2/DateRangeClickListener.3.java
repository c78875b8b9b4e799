package app.insights2;

import android.view.View;
import android.widget.Button;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a date-range picker set to the fragment's current range and writes the chosen range back
 * through DateRangeSelectionListener.
 */
class DateRangeClickListener implements View.OnClickListener {
    final SleepBeforeFragment fragment;
    final Button button;
    final String label;

    DateRangeClickListener(SleepBeforeFragment fragment, String label, Button button) {
        this.fragment = fragment;
        this.label = label;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        // The picker works in UTC milliseconds. A local date is formatted as text and read back as
        // UTC, so the same calendar day and clock time show up in the picker.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker();
        try {
            builder.setSelection( new Pair<>(
                    dateFormat.parse(localDateFormat.format(fragment.startDate.getTime())).getTime(),
                    dateFormat.parse(localDateFormat.format(fragment.endDate.getTime())).getTime()));
        } catch (ParseException e) {
            // When parsing fails the picker opens with no preset selection.
            e.printStackTrace();
        }
        MaterialDatePicker materialDatePicker = builder.build();
        materialDatePicker.addOnPositiveButtonClickListener(new DateRangeSelectionListener(this, localDateFormat, dateFormat));
        // A child fragment manager ties the picker's lifetime to this fragment.
        materialDatePicker.show(this.fragment.getChildFragmentManager(), materialDatePicker.toString());
    }
}
