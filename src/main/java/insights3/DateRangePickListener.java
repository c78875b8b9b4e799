/*
 * Applies the range confirmed in the date picker back to the fragment. Both UTC selection values
 * are converted to local dates, the texts and the button are rewritten, and a new TimeRange is
 * emitted to dateRangeSubject, which both chart chains in the fragment consume.
 */
package insights3;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.range.TimeRange;
import app.util.AppUtils;

class DateRangePickListener implements MaterialPickerOnPositiveButtonClickListener {
    final DateRangeClickListener listener;
    final SimpleDateFormat localFormat;
    final SimpleDateFormat utcFormat;

    DateRangePickListener(DateRangeClickListener listener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
        this.listener = listener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }


    public void applyRange(Pair selection) {
        var targetFragment = listener.fragment;
        try {
            // Formatting the UTC milliseconds in UTC and parsing the text locally yields local
            // midnight of the picked day. On failure the old startDate stays.
            targetFragment.startDate = localFormat.parse(utcFormat.format(selection.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // End of the selected day: one day in milliseconds minus one
        try {
            // 86,399,999 ms is one day minus one, so this is the last millisecond of the picked
            // day. The pattern keeps only whole seconds, so endDate becomes 23:59:59 local time.
            targetFragment.endDate = localFormat.parse(utcFormat.format((Long) selection.second + (1000 * 60 * 60 * 24 - 1)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        targetFragment.startText = targetFragment.dateFormat.format(targetFragment.startDate);
        targetFragment.endText = targetFragment.dateFormat.format(targetFragment.endDate);

        var dateRangeText = String.format(listener.label, targetFragment.startText, targetFragment.endText);
        targetFragment.dateRangeButton.setText(dateRangeText);

        var newRange = new TimeRange(AppUtils.dateToLong(targetFragment.startDate), AppUtils.dateToLong(targetFragment.endDate));
        targetFragment.dateRangeSubject.onNext(newRange);
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        applyRange((Pair) selection);
    }
}
