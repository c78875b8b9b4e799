package app.insights2;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Turns the UTC day selection from the picker back into local dates on the fragment, refreshes the
 * button text and reloads the charts.
 */
class DateRangeSelectionListener implements MaterialPickerOnPositiveButtonClickListener {
    final DateRangeClickListener clickListener;
    final SimpleDateFormat localFormat;
    final SimpleDateFormat utcFormat;

    DateRangeSelectionListener(DateRangeClickListener clickListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
        this.clickListener = clickListener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    public void onDateRangeSelected(Pair<Long, Long> datePickerSelection) {
        try {
            // Reverse of the shift in DateRangeClickListener: UTC midnight of the first day
            // becomes local midnight of the same calendar day.
            clickListener.fragment.startDate = (localFormat.parse(this.utcFormat.format(datePickerSelection.first)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Adds one day minus 1 ms so the range ends at 23:59:59 on the last chosen day; the
            // seconds-only format then drops the remaining 999 ms.
            clickListener.fragment.endDate = (localFormat.parse(this.utcFormat.format((long) datePickerSelection.second + (long) (1000 * 60 * 60 * 24) - 1)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If a parse failed above, the old date stays and the label still shows it.
        clickListener.fragment.startDateText = clickListener.fragment.dateFormat.format(clickListener.fragment.startDate);
        clickListener.fragment.endDateText = clickListener.fragment.dateFormat.format(clickListener.fragment.endDate);
        String text = String.format(clickListener.label, clickListener.fragment.startDateText, clickListener.fragment.endDateText);
        clickListener.button.setText(text);
        // Starts a new load while earlier ones may still be running; see loadChartData.
        clickListener.fragment.loadChartData();
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        // The picker was built as a date-range picker, so the selection is a Pair of UTC
        // milliseconds.
        onDateRangeSelected((Pair<Long, Long>) selection);
    }
}
