/*
 * Opens a Material date-range picker preset to the fragment's current start and end dates, and
 * passes a confirmed choice to a DateRangePickerListener that holds this listener and the same two
 * formats.
 */
package app.insights;

import android.view.View;
import android.widget.Button;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class DateRangeButtonListener implements View.OnClickListener {
        final Button button;
        final String title;
        final InsightFeelTimeOfDayFragment fragment;

        DateRangeButtonListener(InsightFeelTimeOfDayFragment fragment, String title, Button button) {
            this.fragment = fragment;
            this.title = title;
            this.button = button;
        }

        @Override
        public void onClick(View view) {
            // Both formats share one pattern and differ only in zone. Formatting with localFormat
            // and then parsing with utcFormat keeps the wall-clock fields but reads them as UTC,
            // which is the form the picker's selection uses. Example: 10:00 in a UTC+2 zone
            // becomes 10:00 UTC.
            final SimpleDateFormat utcFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final SimpleDateFormat localFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

            final MaterialDatePicker.Builder<Pair<Long, Long>> datePickerBuilder = MaterialDatePicker.Builder.dateRangePicker();
            try {
                datePickerBuilder.setSelection(new Pair<Long, Long>(utcFormat.parse(localFormat.format(fragment.startDate.getTime())).getTime(), utcFormat.parse(localFormat.format(fragment.endDate.getTime())).getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            final MaterialDatePicker<Pair<Long, Long>> datePickerDialog = datePickerBuilder.build();
            datePickerDialog.addOnPositiveButtonClickListener(
                    new DateRangePickerListener(this, localFormat, utcFormat));

            datePickerDialog.show(fragment.getChildFragmentManager(), datePickerDialog.toString());
        }
    }
