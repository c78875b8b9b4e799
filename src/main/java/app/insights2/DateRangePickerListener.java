/*
 * Applies a date range chosen in a Material range picker to a SleepHistoryFragment. It converts
 * both endpoints and stores them, with their display texts, in the fragment's fields, then
 * relabels the range button and reloads the charts. The positive-button callback only forwards the
 * selection to onRangeSelected, which does all of this.
 */
package app.insights2;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class DateRangePickerListener implements MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> {
    final DateRangeClickListener clickListener;
    final SimpleDateFormat localFormat;
    final SimpleDateFormat utcFormat;

    DateRangePickerListener(
            DateRangeClickListener clickListener,
            SimpleDateFormat localFormat,
            SimpleDateFormat utcFormat) {
        this.clickListener = clickListener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    public void onRangeSelected(Pair<Long, Long> selection) {
        // Convert the picker's UTC selection to local time
        try {
            // The selected millis are written out with utcFormat and read back with localFormat,
            // so the fields printed under one format become a Date under the other. On
            // ParseException startDate keeps its previous value.
            clickListener.historyFragment.startDate = localFormat.parse(utcFormat.format(selection.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // We want to include the end day, so add 23:59:59.999 here
        long endLong = (long)selection.second;
        // 60 * 60 * 24 * 1000 - 1 = 86,399,999, which fits in int. A day starting at millis 0
        // therefore ends at 86,399,999, its last millisecond.
        endLong += 60 * 60 * 24 * 1000 - 1; // one day minus one millisecond
        try {
            clickListener.historyFragment.endDate = localFormat.parse(utcFormat.format(endLong));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Update the displayed range texts
        clickListener.historyFragment.startText = clickListener.historyFragment.dateFormat.format(clickListener.historyFragment.startDate);
        clickListener.historyFragment.endText = clickListener.historyFragment.dateFormat.format(clickListener.historyFragment.endDate);

         String rangeText = String.format(clickListener.label, clickListener.historyFragment.startText, clickListener.historyFragment.endText);
        clickListener.button.setText(rangeText);

        // Reload the charts for the new date range
        clickListener.historyFragment.loadChartData();
    }

    @Override
    public void onPositiveButtonClick(Pair<Long, Long> selection) {
        onRangeSelected(selection);
    }
}
