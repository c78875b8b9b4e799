/*
 * Presets a Material range picker to a fragment's start and end dates by converting them to the
 * UTC-based millisecond selection the picker keeps, then shows it on that fragment's child
 * fragment manager. Each instance is tied to one of two fragment types by its constructor, and
 * onClick branches on which one it holds.
 */
package app.insights;

import android.view.View;
import android.widget.Button;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a date range picker preset to the fragment's current range. The picked range is handed to
 * DateRangePickerListener, or for FeelRankFragment (which also passes its button) to
 * DateRangePickedListener.
 */
class DateRangeClickListener implements View.OnClickListener {

    /**
     * Each constructor sets one of fragment and rankFragment to null, and onClick reads fragment
     * when it is non-null, otherwise rankFragment; button and rankFragment are only set by the
     * second constructor.
     */
    final InsightFeelFilterCompareFragment fragment;
    final String title;
    final FeelRankFragment rankFragment;
    final Button button;

    DateRangeClickListener(InsightFeelFilterCompareFragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;
        this.rankFragment = null;
        this.button = null;
    }

    DateRangeClickListener(FeelRankFragment fragment, String label, Button button) {
        this.fragment = null;
        this.rankFragment = fragment;
        this.title = label;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        Date startDate = fragment != null ? fragment.startDate : rankFragment.startDate;
        Date endDate = fragment != null ? fragment.endDate : rankFragment.endDate;
        // Set date pattern
        SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        // The picker's selection is in UTC milliseconds. Formatting with convertFormat in the
        // default zone and parsing that text with this UTC format keeps the local wall-clock time:
        // 10:00 local in a UTC+2 zone is read back as 10:00 UTC, an instant two hours later.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat convertFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        try {
            builder.setSelection(new Pair<>(sdf.parse(convertFormat.format(startDate.getTime())).getTime(),
                    sdf.parse(convertFormat.format(endDate.getTime())).getTime()));
        } catch (ParseException e) {
            // If either parse fails, no selection is set on the builder and the picker opens
            // without a preset range.
            e.printStackTrace();
        }

        MaterialDatePicker<Pair<Long, Long>> datePicker = builder.build();

        // Add listener; both formats are passed so the reverse local/UTC conversion uses the same
        // patterns.
        if (fragment != null) {
            datePicker.addOnPositiveButtonClickListener(
                    new DateRangePickerListener(this, convertFormat, sdf));
        } else {
            datePicker.addOnPositiveButtonClickListener(new DateRangePickedListener(this, convertFormat, sdf));
        }
        // Show
        datePicker.show((fragment != null ? fragment : rankFragment).getChildFragmentManager(), datePicker.toString());
    }

}
