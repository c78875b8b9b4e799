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
 * Opens a date range picker seeded with the fragment's current range. It keeps the label and
 * button so the selection can update them.
 */
class DateRangeClickListener implements View.OnClickListener {

    final String label;
    final SleepWeekdaysFragment fragment;
    final Button button;

    DateRangeClickListener(SleepWeekdaysFragment fragment, String label, Button button) {
        this.fragment = fragment;
        this.label = label;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        SimpleDateFormat utcDatetimeFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        utcDatetimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat localDatetimeFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

        MaterialDatePicker.Builder dateRangeBuilder = MaterialDatePicker.Builder.dateRangePicker();
        try {
            // The picker works in UTC midnight milliseconds. Formatting in local time and parsing
            // as UTC keeps the same calendar wall time, so the dates shown match the local dates.
            dateRangeBuilder.setSelection(new Pair<>(utcDatetimeFormat.parse(localDatetimeFormat.format(fragment.startDate.getTime())).getTime(),
                    utcDatetimeFormat.parse(localDatetimeFormat.format(fragment.endDate.getTime())).getTime()));
        }catch (ParseException e) {
            // If parsing fails, the picker opens with no preset selection.
            e.printStackTrace();
        }

        MaterialDatePicker dateRangePicker = dateRangeBuilder.build();

            dateRangePicker.addOnPositiveButtonClickListener(new DateRangeSelectionListener(this, localDatetimeFormat, utcDatetimeFormat));

            dateRangePicker.show(fragment.getChildFragmentManager(), dateRangePicker.toString());
    }

}
