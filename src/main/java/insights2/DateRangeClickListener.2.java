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
 * Opens a date range picker that starts on the fragment's current range and hands the picked range
 * to DateRangePickedListener.
 */
class DateRangeClickListener implements View.OnClickListener {
    final InsightHistoryNumbersFragment fragment;
    final SimpleDateFormat displayFormat;
    final String rangeText;
    final Button button;

    DateRangeClickListener (
            InsightHistoryNumbersFragment fragment,
            SimpleDateFormat displayFormat,
            String rangeText,
            Button button) {
        this.fragment = fragment;
        this.displayFormat = displayFormat;
        this.rangeText = rangeText;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // we want to use utc
        final SimpleDateFormat utcFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        // The picker works with UTC-midnight millis, so local dates are turned into text and then
        // parsed as UTC. The local calendar day is kept this way, without being shifted by the
        // zone offset.
        utcFormat .setTimeZone(TimeZone.getTimeZone("UTC"));
        // we store date string in local time! mind the difference!
        final SimpleDateFormat localFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

        final MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();
        try {
            builder.setSelection(Pair.create(
                    utcFormat.parse(localFormat.format(fragment.startDate.getTime())).getTime(),
                    utcFormat.parse(localFormat.format(fragment.endDate.getTime())).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final MaterialDatePicker picker = builder.build();
        // Both formats are passed on so the listener can reverse the same conversion.
        picker.addOnPositiveButtonClickListener(new DateRangePickedListener(this, localFormat, utcFormat));
        picker.show(fragment.getChildFragmentManager(), picker.toString());
    }
}
