/*
 * Applies a range confirmed in the Material picker to InsightsHistoryFragment. It turns the
 * picker's UTC day values back into local dates and updates the fragment's dates, range texts and
 * button label. It then sets the chart's x-axis span, empties the chart and pushes the new
 * TimeRange into rangeSubject, so the fragment's combined stream reloads the data. All writes go
 * straight into the fragment's package-private fields through the click listener that created this
 * object.
 */
package insights2;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import info.cyvatix.cyvatix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.range.TimeRange;
import app.util.AppUtils;

class DateRangePickerListener implements MaterialPickerOnPositiveButtonClickListener {

    final DateRangeClickListener clickListener;
    final SimpleDateFormat localFormat;
    final SimpleDateFormat utcFormat;

    DateRangePickerListener(DateRangeClickListener clickListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
        this.clickListener = clickListener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    public void applyRange(Pair<Long, Long> timeRange) {
        try {
            // Reverses the click listener's conversion: the UTC millis are written as UTC text and
            // read back as local time, which gives local midnight of the picked day. If parsing
            // fails, the previous startDate stays.
            clickListener.fragment.startDate = localFormat.parse(utcFormat.format((long) timeRange.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Set time to end-of-day "23:59:59.999"
        try {
            // The added offset is 82,800,000 + 3,540,000 + 59,000 + 999 = 86,399,999 ms, one
            // millisecond short of a day. This moves UTC midnight of the last picked day to that
            // day's final second before the same UTC-to-local conversion.
            clickListener.fragment.endDate = localFormat.parse(utcFormat.format((long) timeRange.second + 23 * 60 * 60 * 1000 + 59 * 60 * 1000 + 59 * 1000 + 999));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        clickListener.fragment.startText = clickListener.fragment.dateFormat.format(clickListener.fragment.startDate);
        clickListener.fragment.endText = clickListener.fragment.dateFormat.format(clickListener.fragment.endDate);
        String range = String.format(clickListener.format,
                clickListener.fragment.startText, clickListener.fragment.endText);
        clickListener.button.setText(range);
        clickListener.fragment.setAxisRange(clickListener.fragment.startDate,
                clickListener.fragment.endDate);
        TimeRange newRange = new TimeRange(
                AppUtils.dateToLong(clickListener.fragment.startDate),
                AppUtils.dateToLong(clickListener.fragment.endDate));
        // Empty the chart
        clickListener.fragment.chart.clear();
        // Re-attach no-data text to uninitialized chart
        clickListener.fragment.chart.setNoDataText(
                clickListener.fragment.getString(R.string.wait_till_loaded));
        // Refresh the chart to remove values
        clickListener.fragment.chart.invalidate();
        // Pushed only after the chart has been emptied, so stale lines stay hidden until the
        // stream delivers data for the new range.
        clickListener.fragment.rangeSubject.onNext(newRange);
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        // The cast holds because a dateRangePicker reports its selection as a Pair of Long start
        // and end millis. This listener is only attached when clickListener.fragment is non-null.
        applyRange((Pair<Long, Long>) selection);
    }
}
