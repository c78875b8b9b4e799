package app.insights;

import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a date range picker preset to the fragment's current range. The picked range is handed to
 * DateRangePickerListener.
 */
class DateRangeClickListener implements View.OnClickListener {

    final InsightFeelFilterCompareFragment fragment;
    final String title;

    DateRangeClickListener(InsightFeelFilterCompareFragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;

    }

    @Override
    public void onClick(View view) {
        // Set date pattern
        SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat convertFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        try {
            // Convert the fragment's local start and end into the UTC millis the picker expects.
            // Local 10:00 in a UTC+2 zone becomes "…10:00:00" and is read back as 10:00 UTC. On a
            // ParseException the picker opens with no preset range.
            builder.setSelection(new Pair<>(sdf.parse(convertFormat.format(fragment.startDate.getTime())).getTime(),
                    sdf.parse(convertFormat.format(fragment.endDate.getTime())).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        MaterialDatePicker<Pair<Long, Long>> datePicker = builder.build();

        // Add listener
        datePicker.addOnPositiveButtonClickListener(
                new DateRangePickerListener(this, convertFormat, sdf));
        // Show
        datePicker.show(fragment.getChildFragmentManager(), datePicker.toString());
    }

}
