/*
 * Turns the picker's confirmed pair of UTC day-start millis into local start and end dates on the
 * owning fragment. The constructor used decides which owner is set. With a DateRangeClickListener,
 * the work goes to onRangeSelected, which also flags a refresh and starts the fragment's data
 * task. With a DateRangeButtonListener, onPositiveButtonClick updates the button and pushes a
 * TimeRange into the fragment's dateRangeSubject, which drives its chart pipeline.
 */
package app.insights;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.util.AppUtils;

import app.range.TimeRange;

/**
 * Writes a confirmed picker range back into the fragment and reloads its data. The two formats
 * must be the pair built in DateRangeButtonListener or DateRangeClickListener: local first, UTC
 * second.
 */
class DateRangePickerListener implements MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> {
        /**
         * Exactly one of the two owners is non-null, set by the constructor used, and
         * onPositiveButtonClick checks clickListener to choose its path.
         */
        final DateRangeButtonListener buttonListener;
        final DateRangeClickListener clickListener;
        final SimpleDateFormat localFormat;
        final SimpleDateFormat utcFormat;

        DateRangePickerListener(DateRangeButtonListener buttonListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
            this.buttonListener = buttonListener;
            this.clickListener = null;
            this.localFormat = localFormat;
            this.utcFormat = utcFormat;
        }

        DateRangePickerListener(DateRangeClickListener clickListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
           this.buttonListener = null;
           this.clickListener = clickListener;
           this.localFormat = localFormat;
           this.utcFormat = utcFormat;
        }

        /**
         * Formatting the picker's UTC millis with utcFormat and parsing the text with localFormat
         * keeps the calendar fields, so a selected day's UTC midnight becomes that day's local
         * midnight. A failed parse prints the trace and leaves the previous date in place.
         */
        public void onRangeSelected(Pair selection) {
            // Set start and end dates
            try {
                clickListener.fragment.startDate = localFormat.parse(utcFormat.format(selection.first));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Adding 86399999 ms, one day less a millisecond, moves UTC midnight to 23:59:59.999
            // UTC before the same conversion, so the range ends at the last local millisecond of
            // the selected day.
            try {
                // End date covers the whole selected day
                clickListener.fragment.endDate = localFormat.parse(utcFormat.format(((long)selection.second + (long)86399999)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Update date range text and re-run
            clickListener.fragment.startText = clickListener.fragment.dateFormat.format(clickListener.fragment.startDate);
            clickListener.fragment.endText = clickListener.fragment.dateFormat.format(clickListener.fragment.endDate);
            String newTitle = String.format(clickListener.title, clickListener.fragment.startText, clickListener.fragment.endText);
            clickListener.fragment.dateRangeButton.setText(newTitle);
            clickListener.fragment.needsRefresh = true;
            clickListener.fragment.showCompareLoading();
            clickListener.fragment.startDataTask(true);
        }

        @Override
        public void onPositiveButtonClick(Pair<Long, Long> selection) {
            // Owners built from a DateRangeClickListener take the onRangeSelected path. Everything
            // below relies on buttonListener being set.
            if (clickListener != null) {
                onRangeSelected(selection);
                return;
            }
            try {
                this.buttonListener.fragment.startDate = localFormat.parse(utcFormat.format((long)selection.first));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The added offset is 23 h + 59 min + 59 s + 999 ms = 82800000 + 3540000 + 59000 + 999
            // = 86399999 ms, the same end-of-day offset that onRangeSelected adds.
            try {
                // end of the selected day
                this.buttonListener.fragment.endDate = localFormat.parse(utcFormat.format((long)selection.second+(60*60*23*1000)+(60*59*1000)+(59*1000)+999));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            this.buttonListener.fragment.startText = this.buttonListener.fragment.dayFormat.format(buttonListener.fragment.startDate);
            this.buttonListener.fragment.endText = this.buttonListener.fragment.dayFormat.format(buttonListener.fragment.endDate);
            String rangeText = String.format(this.buttonListener.title, this.buttonListener.fragment.startText,  this.buttonListener.fragment.endText);
            this.buttonListener.button.setText(rangeText);

            // Emitting on the BehaviorSubject makes the fragment's combineLatest pipeline rebuild
            // requests for every visible scale with this range.
            TimeRange range = new TimeRange(AppUtils.dateToLong(buttonListener.fragment.startDate), AppUtils.dateToLong(this.buttonListener.fragment.endDate));
            buttonListener.fragment.dateRangeSubject.onNext(range);
        }
    }
