package app.insights2;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Turns the picker's UTC selection back into local dates, then relabels the button and reloads the
 * charts.
 */
class DateRangeSelectionListener implements MaterialPickerOnPositiveButtonClickListener {

    final DateRangeClickListener owner;
    final SimpleDateFormat localFormat;
    final SimpleDateFormat utcFormat;

    DateRangeSelectionListener(DateRangeClickListener owner,SimpleDateFormat localFormat,SimpleDateFormat utcFormat) {
        this.owner = owner;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        // The range picker returns a Pair of UTC epoch milliseconds.
        Pair<Long, Long> dateRange = (Pair<Long, Long>) selection;
        try {
            // Reverses the click listener's shift: UTC wall time is reread as local, so UTC
            // midnight becomes local midnight.
            owner.fragment.startDate = localFormat.parse(utcFormat.format(dateRange.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Include the whole last day of the range
            owner.fragment.endDate = localFormat.parse(utcFormat.format(dateRange.second + 24 * 60 * 60 * 1000 - 1));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // This uses dateFormat from onCreateView, so it relies on the view having been created.
        owner.fragment.startLabel =  owner.fragment.dateFormat.format(owner.fragment.startDate);
        owner.fragment.endLabel =  owner.fragment.dateFormat.format(owner.fragment.endDate);
        String dateRangeString = String.format(owner.label,  owner.fragment.startLabel,  owner.fragment.endLabel);
        owner.button.setText(dateRangeString);
        owner.fragment.loadChartData();
    }

}
