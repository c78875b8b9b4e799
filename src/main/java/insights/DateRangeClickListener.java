/*
 * Converts the current range bounds into the picker's UTC selection and shows the picker with the
 * right positive-button listener. Which fragment field is null decides both the dates read and the
 * listener attached. The two formats made here are passed on so the listener can undo the time
 * shift.
 */
package insights;

import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens a Material date range picker set to the fragment's current range (InsightsFragment, or
 * BeforeAfterFragment whose pick goes to DateRangePickedListener).
 */
class DateRangeClickListener implements View.OnClickListener {

  final InsightsFragment fragment;
  final String label;
  BeforeAfterFragment beforeAfterFragment;

  DateRangeClickListener(InsightsFragment fragment,
                         String label) {
    this.fragment = fragment;
    this.label = label;
  }

  DateRangeClickListener(BeforeAfterFragment fragment, String dateRangeFormat) {
    // The cast picks the InsightsFragment constructor and leaves fragment null, which marks this
    // instance as serving a BeforeAfterFragment; the second argument is stored as label.
    this((InsightsFragment) null, dateRangeFormat);
    this.beforeAfterFragment = fragment;
  }

  @Override
  public void onClick(View view) {
    Date startDate = fragment != null ? fragment.startDate : beforeAfterFragment.rangeStart;
    Date endDate = fragment != null ? fragment.endDate : beforeAfterFragment.rangeEnd;
    // the picker works with UTC timestamps, so shift local times to UTC
    SimpleDateFormat toUTC = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
    toUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    SimpleDateFormat locale = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());

    MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();
    try {
      // Formatting in the default zone and parsing the same text as UTC keeps the wall-clock
      // fields, so a local 09:30 becomes a timestamp reading 09:30 in UTC and the picker
      // highlights the local calendar day whatever the offset.
      long startLongUtc = toUTC.parse(locale.format(startDate.getTime())).getTime();
      long endLongUtc = toUTC.parse(locale.format(endDate.getTime())).getTime();
      builder.setSelection(new Pair<>(startLongUtc, endLongUtc));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    MaterialDatePicker picker = builder.build();
    if (fragment != null) {
      picker.addOnPositiveButtonClickListener(new DateRangePickerListener(this, locale, toUTC));
      picker.show(fragment.getChildFragmentManager(), picker.toString());
    } else {
      picker.addOnPositiveButtonClickListener(new DateRangePickedListener(this, locale, toUTC));
      picker.show(beforeAfterFragment.getChildFragmentManager(), picker.toString());
    }
  }

}
