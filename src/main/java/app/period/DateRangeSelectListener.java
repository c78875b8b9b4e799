/*
 * Turns the range chosen in the picker into the start and end of the new episode. The picker's UTC
 * midnights are turned back into local midnights of the same days, then set to noon local time and
 * stored as Unix seconds. If the range reaches today, a yes/no dialog decides whether the episode
 * is still ongoing, and OngoingConfirmListener or OngoingCancelListener finishes the work.
 * Otherwise the episode is added to the fragment's list, which is re-sorted and redrawn.
 */
package app.period;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import app.util.DateUtils;

import info.cyvatix.cyvatix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

class DateRangeSelectListener implements MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> {
    final AddEpisodeClickListener addListener;
    final SimpleDateFormat utcFormat;
    final SimpleDateFormat localFormat;
    final Calendar[] calendars;
    final PeriodEpisode episode;

    DateRangeSelectListener(AddEpisodeClickListener listener,
                            SimpleDateFormat sdfLOCAL,
                            SimpleDateFormat sdfUTC,
                            Calendar[] calendars,
                            PeriodEpisode episode) {
        this.addListener = listener;
        this.localFormat = sdfLOCAL;
        this.utcFormat = sdfUTC;
        this.calendars = calendars;
        this.episode = episode;
    }

    public void onRangeSelected(Pair<Long, Long> selectedDateRange)
    {
        // If a parse fails, the matching date keeps the current time as a fallback.
        Date localStart = new Date();
        Date localEnd = new Date();
        try {
            // Reverses the shift in AddEpisodeClickListener: the UTC text of the picker's midnight
            // is read as local time, giving local midnight of the same day.
            localStart = localFormat.parse(utcFormat.format(selectedDateRange.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            localEnd = this.localFormat.parse(this.utcFormat.format(selectedDateRange.second));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendars[0].setTime(localStart);
        // Noon keeps the stored time inside the chosen day. Dividing the millisecond value by 1000
        // gives whole seconds.
        calendars[0].set(Calendar.HOUR_OF_DAY, 12);
        episode.setStartTime(calendars[0].getTimeInMillis()/1000);

        //Capture current hour for later comparison if needed
        calendars[0].setTime(localEnd);
        Calendar now = Calendar.getInstance();
        // Read before now is truncated below, then handed to OngoingCancelListener.
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        //Strip time
        now = DateUtils.truncateToDay(now);

        //If selected date range includes today, assume episode is still happening, but allow user to override this
        if (calendars[0].getTimeInMillis() >= now.getTimeInMillis()) {

            // calendars[0] still holds the end day at local midnight, and the dialog listeners
            // finish the end time from there.
            new AlertDialog.Builder(this.addListener.fragment.getContext())
                    .setMessage(this.addListener.fragment.getString(R.string.still_ongoing))
                    .setPositiveButton(R.string.yes, new OngoingConfirmListener(this))
                    .setNegativeButton(R.string.no, new OngoingCancelListener(this, currentHour))
                    .create().show();
        }
        else {
            calendars[0].set(Calendar.HOUR_OF_DAY, 12);
            episode.setEndTime(calendars[0].getTimeInMillis() / 1000);
            addListener.fragment.episodes.add(episode);
            // The list is kept sorted latest first after every insertion, the order the overlap
            // checks in PeriodEpisode need.
            Collections.sort(addListener.fragment.episodes, EpisodeComparators.descendingComparator);
            ((EpisodeSettingsAdapter) addListener.fragment.recyclerView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onPositiveButtonClick(Pair<Long, Long> selection) {
        onRangeSelected(selection);
    }
}
