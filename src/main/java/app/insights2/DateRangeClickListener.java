/*
 * Opens a Material date range picker for one of four fragment types, pre-selected with that
 * fragment's current startDate and endDate, and hands the confirmed range to a positive-button
 * listener that writes it back. Each constructor fills exactly one fragment reference, and onClick
 * uses the first non-null one in the order after, before, history, weekdays. The picker works in
 * UTC milliseconds, so each local date is shifted until its UTC wall-clock time reads the same as
 * its local one. The listener receives both formatters so it can undo that shift.
 */
package app.insights2;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a date range picker seeded with the fragment's current range. It keeps the label and
 * button so the selection can update them. The picked range goes to DateRangeSelectionListener
 * (SleepWeekdaysFragment, SleepBeforeFragment), DateRangePickedListener (SleepAfterFragment) or
 * DateRangePickerListener (SleepHistoryFragment).
 */
class DateRangeClickListener implements View.OnClickListener {

    /**
     * Format string with two placeholders, filled with the start and end labels by the selection
     * listeners.
     */
    final String label;
    final SleepWeekdaysFragment fragment;
    final Button button;
    /**
     * At most one of these three is set, each by its own constructor; the weekdays constructor
     * leaves all three null.
     */
    SleepAfterFragment afterFragment;
    SleepBeforeFragment beforeFragment;
    SleepHistoryFragment historyFragment;

    DateRangeClickListener(SleepWeekdaysFragment fragment, String label, Button button) {
        this.fragment = fragment;
        this.label = label;
        this.button = button;
    }

    DateRangeClickListener(SleepAfterFragment fragment, String pattern, Button button) {
        // The cast picks the SleepWeekdaysFragment overload, because a bare null would match all
        // four constructors and not compile. fragment stays null, so onClick must find
        // afterFragment set.
        this((SleepWeekdaysFragment) null, pattern, button);
        this.afterFragment = fragment;
    }

    DateRangeClickListener(SleepBeforeFragment fragment, String label, Button button) {
        this((SleepWeekdaysFragment) null, label, button);
        this.beforeFragment = fragment;
    }

    DateRangeClickListener(SleepHistoryFragment fragment, String rangeFormat, Button button) {
        this((SleepWeekdaysFragment) null, rangeFormat, button);
        this.historyFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Fragment host;
        Date startDate, endDate;
        if (afterFragment != null) {
            host = afterFragment;
            startDate = afterFragment.startDate;
            endDate = afterFragment.endDate;
        } else if (beforeFragment != null) {
            host = beforeFragment;
            startDate = beforeFragment.startDate;
            endDate = beforeFragment.endDate;
        } else if (historyFragment != null) {
            host = historyFragment;
            startDate = historyFragment.startDate;
            endDate = historyFragment.endDate;
        } else {
            host = fragment;
            startDate = fragment.startDate;
            endDate = fragment.endDate;
        }
        // Both formats use one pattern with second precision, so a round trip drops milliseconds.
        // Example: in UTC+2, a start at 01:30 local is 23:30 UTC the previous day. Formatting it
        // locally gives 01:30, and parsing that as UTC yields 01:30 UTC on the local day, so the
        // picker highlights the day the user sees.
        SimpleDateFormat utcDatetimeFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        utcDatetimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat localDatetimeFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

        MaterialDatePicker.Builder dateRangeBuilder = MaterialDatePicker.Builder.dateRangePicker();
        try {
            dateRangeBuilder.setSelection(new Pair<>(utcDatetimeFormat.parse(localDatetimeFormat.format(startDate.getTime())).getTime(),
                    utcDatetimeFormat.parse(localDatetimeFormat.format(endDate.getTime())).getTime()));
        }catch (ParseException e) {
            // On a parse failure setSelection is skipped and the picker opens without a
            // pre-selection.
            e.printStackTrace();
        }

        MaterialDatePicker dateRangePicker = dateRangeBuilder.build();

        // Each listener gets both formats so it can reverse the same local/UTC conversion.
        MaterialPickerOnPositiveButtonClickListener listener;
        // beforeFragment falls through to the else branch, where DateRangeSelectionListener checks
        // beforeFragment itself.
        if (afterFragment != null) {
            listener = new DateRangePickedListener(this, localDatetimeFormat, utcDatetimeFormat);
        } else if (historyFragment != null) {
            listener = new DateRangePickerListener(this, localDatetimeFormat, utcDatetimeFormat);
        } else {
            listener = new DateRangeSelectionListener(this, localDatetimeFormat, utcDatetimeFormat);
        }
            dateRangePicker.addOnPositiveButtonClickListener(listener);

            // Shown through the host's child fragment manager, with the picker's toString as the
            // tag.
            dateRangePicker.show(host.getChildFragmentManager(), dateRangePicker.toString());
    }

}
