package app.insights;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.util.AppUtils;

import app.range.TimeRange;

class DateRangePickerListener implements MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> {
        final DateRangeButtonListener buttonListener;
        final SimpleDateFormat localFormat;
        final SimpleDateFormat utcFormat;

        DateRangePickerListener(DateRangeButtonListener buttonListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
            this.buttonListener = buttonListener;
            this.localFormat = localFormat;
            this.utcFormat = utcFormat;
        }

        @Override
        public void onPositiveButtonClick(Pair<Long, Long> selection) {
            try {
                // This reverses the conversion made on opening: the UTC day start from the picker
                // becomes local midnight of that date.
                this.buttonListener.fragment.startDate = localFormat.parse(utcFormat.format((long)selection.first));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                // end of the selected day
                this.buttonListener.fragment.endDate = localFormat.parse(utcFormat.format((long)selection.second+(60*60*23*1000)+(60*59*1000)+(59*1000)+999));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If a parse failed, the previous dates are kept and shown.
            this.buttonListener.fragment.startText = this.buttonListener.fragment.dayFormat.format(buttonListener.fragment.startDate);
            this.buttonListener.fragment.endText = this.buttonListener.fragment.dayFormat.format(buttonListener.fragment.endDate);
            String rangeText = String.format(this.buttonListener.title, this.buttonListener.fragment.startText,  this.buttonListener.fragment.endText);
            this.buttonListener.button.setText(rangeText);

            TimeRange range = new TimeRange(AppUtils.dateToLong(buttonListener.fragment.startDate), AppUtils.dateToLong(this.buttonListener.fragment.endDate));
            // Emitting the range reruns the chart pipeline for the new dates.
            buttonListener.fragment.dateRangeSubject.onNext(range);
        }
    }
