package app.insights;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.range.TimeRange;
import app.util.AppUtils;

/**
 * Applies a picked range: converts the UTC picker values back to local dates, updates the button
 * text, and pushes the new range to the fragment.
 */
class DateRangePickedListener implements MaterialPickerOnPositiveButtonClickListener {

    final DateRangeClickListener clickListener;
    final SimpleDateFormat utcFormat;
    final SimpleDateFormat localFormat;

    DateRangePickedListener(DateRangeClickListener clickListener, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {

        this.clickListener = clickListener;
        this.localFormat = localFormat;
        this.utcFormat = utcFormat;
    }

    public void onDateRangePicked(Pair<Long, Long> p) {

        try {
            // Reverse of the click listener's shift: the UTC wall time is read back as local time,
            // so the same calendar day is kept.
            clickListener.fragment.startDate = localFormat.parse(utcFormat.format(p.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // 86399999 is 24*60*60*1000 - 1, so the end moves to 23:59:59.999 and the whole last
            // day is included. On a parse failure, the previous date is kept.
            clickListener.fragment.endDate = localFormat.parse(utcFormat.format(p.second + 86399999L));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        clickListener.fragment.startText = clickListener.fragment.dateFormat.format(clickListener.fragment.startDate);
        clickListener.fragment.endText = clickListener.fragment.dateFormat.format(clickListener.fragment.endDate);

        String wibble = String.format(clickListener.label, clickListener.fragment.startText, clickListener.fragment.endText);

        clickListener.button.setText(wibble);

        TimeRange range = new TimeRange(
                AppUtils.dateToLong(clickListener.fragment.startDate),
                AppUtils.dateToLong(clickListener.fragment.endDate)
        );

        // Loading is shown before the push so the old rows clear while the new range is ranked.
        clickListener.fragment.showLoading();
        clickListener.fragment.dateRangeSubject.c(range);
    }

    @Override
    public void onPositiveButtonClick(Object s) {
        onDateRangePicked((Pair<Long, Long>)s);
    }
}
