/*
 * Applies a range picked in the date picker to BeforeAfterFragment through the click listener's
 * fragment field. It turns the picked start and end millis into local Dates, rewrites the range
 * text and the button label, and pushes a new TimeRange into rangeSubject, which re-runs the chart
 * query.
 */
package insights;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.range.TimeRange;
import app.util.AppUtils;

class DateRangePickedListener implements MaterialPickerOnPositiveButtonClickListener {
    final DateRangeClickListener clickListener;
    final SimpleDateFormat localFormat;
    final SimpleDateFormat utcFormat;

    DateRangePickedListener(DateRangeClickListener clickListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
        this.clickListener = clickListener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    public void onRangePicked(Pair selectionPair) {
        try {
            // The picked millis go through utcFormat to text, and localFormat parses that text
            // back into the Date stored as the range start.
            clickListener.beforeAfterFragment.rangeStart = localFormat.parse(utcFormat.format(selectionPair.first));
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        try {
            // Adds 86,400,000 ms minus 1 to the end selection, so the range runs to the last
            // millisecond of the picked end day.
            clickListener.beforeAfterFragment.rangeEnd = localFormat.parse(utcFormat.format((Long) selectionPair.second + (long) (60 * 60 * 24 * 1000) - 1));
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        clickListener.beforeAfterFragment.rangeStartText = clickListener.beforeAfterFragment.dateFormat.format(clickListener.beforeAfterFragment.rangeStart);
        clickListener.beforeAfterFragment.rangeEndText = clickListener.beforeAfterFragment.dateFormat.format(clickListener.beforeAfterFragment.rangeEnd);
        String dateRange = String.format(clickListener.label, clickListener.beforeAfterFragment.rangeStartText, clickListener.beforeAfterFragment.rangeEndText);
        clickListener.beforeAfterFragment.dateRangeButton.setText(dateRange);
        TimeRange range = new TimeRange(AppUtils.dateToLong(clickListener.beforeAfterFragment.rangeStart), AppUtils.dateToLong(clickListener.beforeAfterFragment.rangeEnd));
        // A new value in rangeSubject reaches the fragment's combineLatest and starts a fresh
        // chart query.
        clickListener.beforeAfterFragment.rangeSubject.onNext(range);
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        onRangePicked((Pair) selection);
    }
}
