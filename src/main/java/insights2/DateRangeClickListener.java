package insights2;

import android.view.View;
import android.widget.Button;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a date range picker seeded with the fragment's current range.
 */
class DateRangeClickListener implements View.OnClickListener {

    final InsightsHistoryFragment fragment;
    final String format;
    final Button button;

    DateRangeClickListener(InsightsHistoryFragment fragment, String format, Button button) {
        this.fragment = fragment;
        this.format = format;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The picker works with UTC midnights. Formatting the local time and parsing it back as
        // UTC keeps the same calendar day and clock time, e.g. local 10:00 on 5 Mar becomes 10:00
        // UTC on 5 Mar.
        SimpleDateFormat originFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        originFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat format = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker();
        // Load default selection range into picker
        try {
            long start = originFormat.parse(
                    format.format(fragment.startDate.getTime())).getTime();
            long end = originFormat.parse(
                    format.format(fragment.endDate.getTime())).getTime();
            // If parsing fails, the picker just opens with no preselected range.
            builder.setSelection(new Pair<>(start, end));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        MaterialDatePicker picker = builder.build();
        picker.addOnPositiveButtonClickListener(
                new DateRangePickerListener(this, format, originFormat));
        picker.show(fragment.getChildFragmentManager(), picker.toString());
    }
}
