/*
 * Takes the confirmed range from the date range picker, turns it back into local dates and writes
 * it into the InsightsFragment held by the click listener. applySelection updates the dates, their
 * display texts and the button label, then emits a TimeRange on beforeRangeSubject so the
 * fragment's combined stream issues a new request.
 */
package insights;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.util.AppUtils;
import app.range.TimeRange;

class DateRangePickerListener implements MaterialPickerOnPositiveButtonClickListener {

  final DateRangeClickListener listener;
  final SimpleDateFormat localFormat;
  final SimpleDateFormat utcFormat;

  DateRangePickerListener(DateRangeClickListener listener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
    this.listener = listener;
    this.localFormat = localFormat;
    this.utcFormat = utcFormat;
  }

  public void applySelection(Pair<Long, Long> selection) {
    try {
      // Reverses the shift made when the picker opened: the UTC timestamp is printed in UTC and
      // reparsed as local time, giving local midnight of the picked day; on failure the previous
      // date is kept.
      listener.fragment.startDate = localFormat.parse(utcFormat.format(selection.first));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    try {
      // The picker returns the start of the last day; adding 86,399,999 ms, one less than 24 × 60
      // × 60 × 1000, lands on 23:59:59.999 of that day.
      listener.fragment.endDate = localFormat.parse(utcFormat.format(selection.second + 86399999)); // move to the end of that day
    } catch (ParseException e) {
      e.printStackTrace();
    }
    listener.fragment.startText = listener.fragment.dateFormat.format(listener.fragment.startDate);
    listener.fragment.endText = listener.fragment.dateFormat.format(listener.fragment.endDate);
    String dateStr = String.format(listener.label, listener.fragment.startText, listener.fragment.endText);
    listener.fragment.dateRangeButton.setText(dateStr);
    TimeRange rangeQuery = new TimeRange(AppUtils.dateToLong(listener.fragment.startDate), AppUtils.dateToLong(listener.fragment.endDate));

    // Clearing before the emission empties both lists before the new query results arrive.
    listener.fragment.clearResults();
    listener.fragment.beforeRangeSubject.onNext(rangeQuery); // change the range trigger and repeat queries
  }

  @Override
  public void onPositiveButtonClick(Object selection) {
    applySelection((Pair<Long, Long>) selection);
  }
}
