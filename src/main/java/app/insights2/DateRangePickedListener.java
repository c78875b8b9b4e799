/*
 * Writes a range picked in a Material date-range picker back into the fragment reached through
 * clickListener.afterFragment, then refreshes the range button and the charts. Each bound is
 * turned into text by UTCMillisFormat and parsed back by localMillisFormat before it is stored. If
 * a parse fails, the stack trace is printed and that field keeps its earlier value, which is still
 * formatted and used. loadCharts comes last, so its query sees the new range.
 */
package app.insights2;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class DateRangePickedListener implements MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>>{
    final DateRangeClickListener clickListener;
    final SimpleDateFormat localMillisFormat;
    final SimpleDateFormat UTCMillisFormat;

    DateRangePickedListener(DateRangeClickListener clickListener, SimpleDateFormat localMillisFormat, SimpleDateFormat UTCMillisFormat) {
        this.clickListener = clickListener;
        this.localMillisFormat = localMillisFormat;
        this.UTCMillisFormat = UTCMillisFormat;
    }

    @Override
    public void onPositiveButtonClick(androidx.core.util.Pair<Long, Long> selection) {
        try {
            clickListener.afterFragment.startDate = localMillisFormat.parse(
                    UTCMillisFormat.format(selection.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // The added offset is 86,399,999 ms, one millisecond short of a full day, so the end
            // bound covers the whole picked day.
            clickListener.afterFragment.endDate = localMillisFormat.parse(
                    // add 23 hours 59 minutes 59 seconds and 999 milliseconds to get the end of the day
                    UTCMillisFormat.format(selection.second + (((((23 * 60 * 60) + (59 * 60) + 59) * 1000) + 999))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        clickListener.afterFragment.startDateText = clickListener.afterFragment.dateFormat.format(
                clickListener.afterFragment.startDate);
        clickListener.afterFragment.endDateText = clickListener.afterFragment.dateFormat.format(
                clickListener.afterFragment.endDate);
        clickListener.button.setText(String.format(clickListener.label,
                clickListener.afterFragment.startDateText, clickListener.afterFragment.endDateText));
        clickListener.afterFragment.loadCharts();
    }
}
