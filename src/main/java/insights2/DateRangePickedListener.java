/*
 * Converts the two millis values chosen in a Material date range picker into the fragment's start
 * and end dates, updates the date range button text and pushes a new TimeRange into the fragment's
 * rangeSubject. It reads and writes the fragment and the display settings through the
 * DateRangeClickListener it was built with, so that listener must already hold them.
 */
package insights2;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.util.AppUtils;
import app.range.TimeRange;

class DateRangePickedListener implements MaterialPickerOnPositiveButtonClickListener {

    /**
     * Gives access to the fragment, display format, text template and button that this listener
     * updates.
     */
    final DateRangeClickListener clickListener;
    final SimpleDateFormat utcFormat;
    final SimpleDateFormat localFormat;

    DateRangePickedListener(
            DateRangeClickListener clickListener,
            SimpleDateFormat localFormat,
            SimpleDateFormat utcFormat) {
        this.clickListener = clickListener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    public void onDateRangePicked(Pair<Long, Long> dates) {
        try {
            // Formats the picked millis with utcFormat and parses the text back with localFormat,
            // so the date fields printed by utcFormat become a Date in localFormat's zone; if
            // parsing fails the previous startDate is kept.
            clickListener.numbersFragment.startDate = this.localFormat.parse(this.utcFormat.format(dates.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, so adding 86,399,999 reaches the last
        // millisecond of the picked end day.
        try {
            // add one day minus one millisecond to get to end of day
            clickListener.numbersFragment.endDate = this.localFormat.parse(this.utcFormat.format(dates.second + 86399999L));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        InsightHistoryNumbersFragment frag = clickListener.numbersFragment;
        frag.startText = clickListener.displayFormat.format(frag.startDate);
        frag.endText = clickListener.displayFormat.format(frag.endDate);
        final String dateRangeText = String.format(clickListener.format, frag.startText, frag.endText);
        clickListener.button.setText(dateRangeText);

        // The button text is set before the range is emitted; showProgress then empties the table
        // so rows for the old range vanish while the pipeline recomputes.
        final long startMillis = AppUtils.dateToLong(frag.startDate);
        final long endMillis = AppUtils.dateToLong(frag.endDate);
        TimeRange timeRange = new TimeRange(startMillis, endMillis);

        // send date range to observer
        frag.showProgress();
        frag.rangeSubject.onNext(timeRange);
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        // The cast assumes the picker is a date range picker whose selection is a Pair of Long
        // millis.
        onDateRangePicked((Pair<Long, Long>) selection);
    }
}
