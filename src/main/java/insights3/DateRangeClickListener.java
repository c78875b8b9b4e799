/*
 * Opens a Material date range picker preset to the fragment's current range. Its two formats share
 * one pattern, one in UTC and one in the default zone. Formatting a date locally and parsing the
 * text as UTC gives the UTC moment with the same wall-clock time, which is the form the picker's
 * selection uses. The picked range goes to DateRangePickListener, which reverses this shift.
 */
package insights3;

import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateRangeClickListener implements View.OnClickListener {
    final BeforeAfterFragment fragment;
    final String label;

    DateRangeClickListener(BeforeAfterFragment fragment, String label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        var sourceFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        var targetFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
        var pickerBuilder = MaterialDatePicker.Builder.dateRangePicker();

        try {
            Date dateStart = sourceFormat.parse(targetFormat.format(fragment.startDate.getTime()));
            // If parsing fails, the picker opens without a preset range.
            pickerBuilder.setSelection(new Pair<Long, Long>(dateStart.getTime(), sourceFormat.parse(targetFormat.format(fragment.endDate.getTime())).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        var dateRangePicker = pickerBuilder.build();
        dateRangePicker.addOnPositiveButtonClickListener(new DateRangePickListener(this, targetFormat, sourceFormat));
        dateRangePicker.show(fragment.getChildFragmentManager(), dateRangePicker.toString());
    }
}
