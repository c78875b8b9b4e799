package insights;

import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a Material date range picker set to the fragment's current range. The picker works in UTC
 * midnights, so local times are re-read as UTC wall-clock times.
 */
class DateRangeClickListener implements View.OnClickListener {
    final BeforeAfterFragment fragment;
    final String dateRangeFormat;

    DateRangeClickListener(BeforeAfterFragment fragment, String dateRangeFormat) {
        this.fragment = fragment;
        this.dateRangeFormat = dateRangeFormat;
    }

    @Override
    public void onClick(View v) {
        // The "yyy" pattern still prints the full year. This format parses in UTC, while the
        // format below prints in local time, so each local date and time is read back as the same
        // wall clock in UTC.
        SimpleDateFormat isoDate = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat isoDateUTC = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker();
        try {
            builder.setSelection(new Pair<>(isoDate.parse(isoDateUTC.format(fragment.rangeStart.getTime())).getTime(), isoDate.parse(isoDateUTC.format(fragment.rangeEnd.getTime())).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final MaterialDatePicker picker = builder.build();
        // The same pair of formats is passed in swapped roles, so the picked UTC values convert
        // back to local dates.
        picker.addOnPositiveButtonClickListener(new DateRangePickedListener(this, isoDateUTC, isoDate));
        picker.show(fragment.getChildFragmentManager(), picker.toString());
    }
}
