/*
 * Turns the confirmed date range into the episode's start and end times, in seconds, and adds the
 * episode to the episodes page. A range ending before today ends at noon of its last day. A range
 * reaching today or later opens a dialog whose two answers pass to PositiveEpisodeListener or
 * NegativeEpisodeListener.
 */
package app.period;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import info.cyvatix.cyvatix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import app.util.DateUtils;

class PickerConfirmListener implements MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> {

    final DatePickClickListener listener;
    final SimpleDateFormat dateFormat;
    final SimpleDateFormat dateFormatUTC;
    final Calendar[] calendars;
    final PeriodEpisode episode;

    PickerConfirmListener(DatePickClickListener listener, SimpleDateFormat dateFormat, SimpleDateFormat dateFormatUTC,
                          Calendar[] calendars, PeriodEpisode episode) {
        this.listener = listener;
        this.dateFormat = dateFormat;
        this.dateFormatUTC = dateFormatUTC;
        this.calendars = calendars;
        this.episode = episode;
    }

    @Override
    public void onPositiveButtonClick(Pair<Long, Long> selection) {
        confirmRange(selection);
    }

    /**
     * The picker returns UTC midnights. Formatting in UTC and parsing as local time gives local
     * midnight of the same calendar day. If parsing fails, the date stays at the current time.
     */
    public void confirmRange(Pair<Long, Long> pair) {
        Date startDate = new Date();
        Date endDate = new Date();
        try {
            startDate = dateFormat.parse(dateFormatUTC.format(pair.first));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            endDate = dateFormat.parse(dateFormatUTC.format(pair.second));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendars[0].setTime(startDate);
        // Episodes start at noon of the first day, so local midnight of the chosen day becomes
        // 12:00 that day.
        calendars[0].set(Calendar.HOUR_OF_DAY, 12);
        episode.setStartTime(calendars[0].getTimeInMillis() / 1000);
        calendars[0].setTime(endDate);
        Calendar newCalendar = Calendar.getInstance();
        // Read before truncation and passed to NegativeEpisodeListener to time an episode that
        // ended today.
        int currentHour = newCalendar.get(Calendar.HOUR_OF_DAY);
        newCalendar = DateUtils.truncateToDay(newCalendar);
        // calendars[0] now holds the end day and is left there for the dialog listeners.
        if (calendars[0].getTimeInMillis() >= newCalendar.getTimeInMillis()) {
            AlertDialog dialog = new AlertDialog.Builder(listener.fragment.getContext())
                    .setMessage(listener.fragment.getString(R.string.still_ongoing))
                    .setPositiveButton(R.string.yes, new PositiveEpisodeListener(this))
                    .setNegativeButton(R.string.no, new NegativeEpisodeListener(this, currentHour))
                    .create();
            dialog.show();
        } else {
            calendars[0].set(Calendar.HOUR_OF_DAY, 12);
            episode.setEndTime(calendars[0].getTimeInMillis() / 1000);
            listener.fragment.episodes.add(episode);
            Collections.sort(listener.fragment.episodes, Collections.reverseOrder(EpisodeComparators.ascendingComparator));
            ((EpisodeSettingsAdapterCopy) listener.fragment.recyclerView.getAdapter()).notifyDataSetChanged();
        }

    }
}
