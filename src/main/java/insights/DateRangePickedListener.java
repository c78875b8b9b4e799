package insights;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.range.TimeRange;
import app.util.AppUtils;

/**
 * Stores the picked range on the fragment, updates the button text and emits a new TimeRange,
 * which triggers the chart query.
 */
class DateRangePickedListener implements MaterialPickerOnPositiveButtonClickListener {
    final DateRangeClickListener clickListener;
    final SimpleDateFormat utcFormat;
    final SimpleDateFormat localFormat;

    DateRangePickedListener(DateRangeClickListener clickListener, SimpleDateFormat utcFormat, SimpleDateFormat localFormat) {
        this.clickListener = clickListener;
        this.utcFormat = utcFormat;
        this.localFormat = localFormat;
    }

    public void onRangePicked(Pair selectionPair) {
        try {
            // The picker gives UTC midnight. Formatting it in UTC and parsing it as local time
            // gives local midnight of the same day.
            clickListener.fragment.rangeStart = utcFormat.parse(localFormat.format(selectionPair.first));
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        try {
            // Adding one day minus 1 ms makes the end the last millisecond of the picked day, so
            // that day's answers are included.
            clickListener.fragment.rangeEnd = utcFormat.parse(localFormat.format((Long) selectionPair.second + (long) (60 * 60 * 24 * 1000) - 1));
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        // If a parse failed, the old date stays in place and the text and range are rebuilt from
        // it.
        clickListener.fragment.rangeStartText = clickListener.fragment.dateFormat.format(clickListener.fragment.rangeStart);
        clickListener.fragment.rangeEndText = clickListener.fragment.dateFormat.format(clickListener.fragment.rangeEnd);
        String dateRange = String.format(clickListener.dateRangeFormat, clickListener.fragment.rangeStartText, clickListener.fragment.rangeEndText);
        clickListener.fragment.dateRangeButton.setText(dateRange);
        TimeRange range = new TimeRange(AppUtils.dateToLong(clickListener.fragment.rangeStart), AppUtils.dateToLong(clickListener.fragment.rangeEnd));
        clickListener.fragment.rangeSubject.c(range);
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        onRangePicked((Pair) selection);
    }
}
