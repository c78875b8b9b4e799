package app.insights;

import android.view.View;
import android.widget.Button;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a date range picker seeded with the fragment's current dates. The picked range is handled
 * by DateRangePickedListener.
 */
class DateRangeClickListener implements View.OnClickListener {

    final Button button;
    final String label;
    final FeelRankFragment fragment;

    DateRangeClickListener(FeelRankFragment fragment, String label, Button button) {

        this.fragment = fragment;
        this.label = label;
        this.button = button;
    }

    @Override
    public void onClick(View view) {

        // The picker works in UTC milliseconds. Formatting a local time and re-parsing the text as
        // UTC keeps the same calendar day and clock reading in the picker.
        final SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

        MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();

        try {
            // If parsing fails, the selection is left unset and the picker opens with its default.
            builder.setSelection(new Pair<>(
                    dateFormatGmt.parse(dateFormatLocal.format(fragment.startDate.getTime())).getTime(),
                    dateFormatGmt.parse(dateFormatLocal.format(fragment.endDate.getTime())).getTime()
            ));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        MaterialDatePicker materialDatePicker = builder.build();

        // Passes both formats so the reverse local/UTC conversion uses the same patterns.
        materialDatePicker.addOnPositiveButtonClickListener(new DateRangePickedListener(this, dateFormatLocal, dateFormatGmt));

        materialDatePicker.show(fragment.getChildFragmentManager(), materialDatePicker.toString());
    }
}
