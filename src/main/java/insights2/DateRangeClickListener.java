/*
 * Reads the current start and end dates from whichever fragment this listener was built for. It
 * converts them into the UTC-based millisecond values the Material range picker uses as its
 * preselection, then opens the picker on that fragment's child fragment manager. The handler it
 * attaches gets this listener and both date formats, and uses them to reverse the conversion when
 * the user confirms a range.
 */
package insights2;

import android.view.View;
import android.widget.Button;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a date range picker seeded with the fragment's current range. For
 * InsightHistoryNumbersFragment the picked range goes to DateRangePickedListener.
 */
class DateRangeClickListener implements View.OnClickListener {

    final InsightsHistoryFragment fragment;
    final String format;
    final Button button;
    InsightHistoryNumbersFragment numbersFragment;
    SimpleDateFormat displayFormat;

    DateRangeClickListener(InsightsHistoryFragment fragment, String format, Button button) {
        this.fragment = fragment;
        this.format = format;
        this.button = button;
    }

    DateRangeClickListener (
            InsightHistoryNumbersFragment fragment,
            SimpleDateFormat displayFormat,
            String rangeText,
            Button button) {
        // The cast selects the first constructor. Because fragment is left null, onClick takes
        // every value from numbersFragment, and rangeText serves as the format field.
        this((InsightsHistoryFragment) null, rangeText, button);
        this.numbersFragment = fragment;
        this.displayFormat = displayFormat;
    }

    @Override
    public void onClick(View view) {
        Date startDate = fragment != null ? fragment.startDate : numbersFragment.startDate;
        Date endDate = fragment != null ? fragment.endDate : numbersFragment.endDate;
        // Both formats share one pattern and differ only in time zone, so formatting with one and
        // parsing with the other moves a wall-clock time from one zone to the other.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat localFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker();
        // Load default selection range into picker
        try {
            // The local wall-clock text is re-read as UTC, so the millis keep the local calendar
            // day. For example, 20:00 local in UTC-5 is 01:00 UTC on the next day, but this step
            // yields 20:00 UTC on the same day, which is the day the picker then shows.
            long start = utcFormat.parse(
                    localFormat.format(startDate.getTime())).getTime();
            long end = utcFormat.parse(
                    localFormat.format(endDate.getTime())).getTime();
            builder.setSelection(new Pair<>(start, end));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        MaterialDatePicker picker = builder.build();
        // Only one of fragment and numbersFragment is set, depending on the constructor used. The
        // branch must match, because DateRangePickerListener writes only through
        // clickListener.fragment.
        if (fragment != null) {
            picker.addOnPositiveButtonClickListener(
                    new DateRangePickerListener(this, localFormat, utcFormat));
            picker.show(fragment.getChildFragmentManager(), picker.toString());
        } else {
            picker.addOnPositiveButtonClickListener(new DateRangePickedListener(this, localFormat, utcFormat));
            picker.show(numbersFragment.getChildFragmentManager(), picker.toString());
        }
    }
}
