/*
 * Receives the confirmed range from the picker and writes it into the SleepBeforeFragment or the
 * SleepWeekdaysFragment held by the owning DateRangeClickListener, then refreshes the button text
 * and reloads charts. It reverses the owner's shift: each UTC millisecond value is formatted as
 * UTC wall-clock time and parsed back as local time, so UTC midnight of a picked day becomes local
 * midnight.
 */
package app.insights2;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Turns the picker's UTC selection back into local dates, then relabels the button and reloads the
 * charts (SleepWeekdaysFragment, or SleepBeforeFragment through onDateRangeSelected).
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

    /**
     * Same steps as the weekdays path in onPositiveButtonClick, but for owner.beforeFragment,
     * whose startDateText and endDateText fields receive the new labels.
     */
    public void onDateRangeSelected(Pair<Long, Long> datePickerSelection) {
        try {
            // On a ParseException the old date stays, and the labels below are built from it.
            owner.beforeFragment.startDate = (localFormat.parse(this.utcFormat.format(datePickerSelection.first)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Adding one day less one millisecond reaches the end of the last picked day; the
            // seconds-only pattern then yields 23:59:59 local. 1000*60*60*24 is 86,400,000, which
            // fits in an int.
            owner.beforeFragment.endDate = (localFormat.parse(this.utcFormat.format((long) datePickerSelection.second + (long) (1000 * 60 * 60 * 24) - 1)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        owner.beforeFragment.startDateText = owner.beforeFragment.dateFormat.format(owner.beforeFragment.startDate);
        owner.beforeFragment.endDateText = owner.beforeFragment.dateFormat.format(owner.beforeFragment.endDate);
        String text = String.format(owner.label, owner.beforeFragment.startDateText, owner.beforeFragment.endDateText);
        owner.button.setText(text);
        // Starts a new load; loadChartData cancels any earlier one still running.
        owner.beforeFragment.loadChartData();
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        // A range picker delivers a Pair of start and end UTC milliseconds, so this cast matches
        // what the picker built in DateRangeClickListener sends.
        Pair<Long, Long> dateRange = (Pair<Long, Long>) selection;
        // beforeFragment takes precedence, and in that case owner.fragment is null, so the code
        // below must not run.
        if (owner.beforeFragment != null) {
            onDateRangeSelected(dateRange);
            return;
        }
        try {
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
        // Labels use the fragment's own dateFormat, the same one that built the initial button
        // text.
        owner.fragment.startLabel =  owner.fragment.dateFormat.format(owner.fragment.startDate);
        owner.fragment.endLabel =  owner.fragment.dateFormat.format(owner.fragment.endDate);
        String dateRangeString = String.format(owner.label,  owner.fragment.startLabel,  owner.fragment.endLabel);
        owner.button.setText(dateRangeString);
        owner.fragment.loadChartData();
    }

}
