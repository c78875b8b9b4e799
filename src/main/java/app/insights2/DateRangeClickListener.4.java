package app.insights2;

import android.view.View;
import android.widget.Button;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class DateRangeClickListener implements View.OnClickListener {
    final SleepHistoryFragment fragment;
    final Button button;
    final String format;
    DateRangeClickListener(SleepHistoryFragment fragment, String rangeFormat, Button button) {
        this.fragment = fragment;
        this.format = rangeFormat;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // The same pattern in UTC and in local time, used to shift dates between the two.
        final SimpleDateFormat utcFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat localFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

        // Pop up a calendar to allow user to input a date range.
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        try {
            // A parse failure leaves the picker with no preset selection.
            builder.setSelection(
                new Pair<>(
                    utcFormat.parse(localFormat.format(fragment.startDate.getTime())).getTime(),
                    utcFormat.parse(localFormat.format(fragment.endDate.getTime())).getTime())
            );
        } catch (ParseException pe) { pe.printStackTrace(); }
        MaterialDatePicker picker = builder.build();
        picker.addOnPositiveButtonClickListener(new DateRangePickerListener(this, localFormat, utcFormat));
        // The child fragment manager ties the picker to this fragment's lifecycle.
        picker.show(fragment.getChildFragmentManager(), picker.toString());
    }
}
