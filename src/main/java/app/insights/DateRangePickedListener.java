/*
 * Turns a range picked in a material date picker into new start and end dates on the rank fragment
 * that the click listener holds. It relabels the date button and pushes a fresh TimeRange into
 * that fragment's date range subject. Each bound in milliseconds is formatted with utcFormat and
 * the text is parsed back with localFormat. onPositiveButtonClick only casts the selection and
 * delegates to onDateRangePicked.
 */
package app.insights;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.range.TimeRange;
import app.util.AppUtils;

class DateRangePickedListener implements MaterialPickerOnPositiveButtonClickListener {

    final DateRangeClickListener clickListener;
    final SimpleDateFormat utcFormat;
    final SimpleDateFormat localFormat;

    DateRangePickedListener(DateRangeClickListener clickListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {

        this.clickListener = clickListener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    public void onDateRangePicked(Pair<Long, Long> p) {

        try {
            // If parsing fails, the stack trace is printed and the previous startDate is kept, so
            // the rest of the method still runs with the old value.
            clickListener.rankFragment.startDate = localFormat.parse(utcFormat.format(p.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // 86399999 ms is one day minus one millisecond (24*60*60*1000 - 1). A selection at the
            // start of a day therefore ends at 23:59:59.999 of that day, so the last picked day is
            // included in full.
            clickListener.rankFragment.endDate = localFormat.parse(utcFormat.format(p.second + 86399999L));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        clickListener.rankFragment.startText = clickListener.rankFragment.dateFormat.format(clickListener.rankFragment.startDate);
        clickListener.rankFragment.endText = clickListener.rankFragment.dateFormat.format(clickListener.rankFragment.endDate);

        clickListener.button.setText(String.format(clickListener.title, clickListener.rankFragment.startText, clickListener.rankFragment.endText));

        TimeRange range = new TimeRange(
                AppUtils.dateToLong(clickListener.rankFragment.startDate),
                AppUtils.dateToLong(clickListener.rankFragment.endDate)
        );

        // Clears the rows and shows the progress indicator before the new range is pushed. The
        // ranking chain then refills the container when the query finishes.
        clickListener.rankFragment.showLoading();
        clickListener.rankFragment.dateRangeSubject.onNext(range);
    }

    @Override
    public void onPositiveButtonClick(Object s) {
        // The picker's selection is expected to be a Pair of start and end milliseconds.
        onDateRangePicked((Pair<Long, Long>)s);
    }
}
