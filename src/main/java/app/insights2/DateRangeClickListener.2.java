package app.insights2;

import android.view.View;
import android.widget.Button;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a Material date-range picker prefilled with the fragment's current range.
 */
class DateRangeClickListener implements View.OnClickListener{
    final SleepAfterFragment fragment;
    final String pattern;
    final Button button;

    DateRangeClickListener(SleepAfterFragment fragment, String pattern, Button button) {
        this.fragment = fragment;
        this.pattern = pattern;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // The picker works in UTC-midnight millis. Each local date is formatted as local wall time
        // and read back as UTC to keep the same calendar day, e.g. local 00:00 on 3 May becomes
        // UTC 00:00 on 3 May. If parsing fails the picker opens with no preselected range.
        SimpleDateFormat UTCMillisFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        UTCMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat localMillisFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        MaterialDatePicker.Builder<androidx.core.util.Pair<Long, Long>> dateRangeBuilder =
                MaterialDatePicker.Builder.dateRangePicker();
        try {
            dateRangeBuilder.setSelection(new androidx.core.util.Pair<>(
                    UTCMillisFormat.parse(localMillisFormat.format(fragment.startDate.getTime())).getTime(),
                    UTCMillisFormat.parse(localMillisFormat.format(fragment.endDate.getTime())).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        MaterialDatePicker<androidx.core.util.Pair<Long, Long>> dateRangePicker;
        dateRangePicker = dateRangeBuilder.build();
        dateRangePicker.addOnPositiveButtonClickListener(
                new DateRangePickedListener(this, localMillisFormat, UTCMillisFormat));
        dateRangePicker.show(fragment.getChildFragmentManager(), dateRangePicker.toString());
    }
}
