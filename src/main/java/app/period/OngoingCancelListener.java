/*
 * Handles No in the ongoing dialog. It ends the episode on its last chosen day, then adds it to
 * the list and re-sorts and redraws the list.
 */
package app.period;

import android.content.DialogInterface;

import java.util.Calendar;
import java.util.Collections;

class OngoingCancelListener implements DialogInterface.OnClickListener
{
    final DateRangeSelectListener rangeListener;
    final int hour;
    OngoingCancelListener(DateRangeSelectListener listener, int currentHour) {
        super();
        this.rangeListener = listener;
        this.hour = currentHour;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The end hour is capped at noon: a current hour of 9 gives 09:00 and 15 gives 12:00, with
        // minutes left at zero from the parsed midnight.
        this.rangeListener.calendars[0].set(Calendar.HOUR_OF_DAY, Math.min(12, this.hour));
        this.rangeListener.episode.setEndTime(rangeListener.calendars[0].getTimeInMillis()/1000);
        this.rangeListener.addListener.fragment.episodes.add(rangeListener.episode);
        Collections.sort(this.rangeListener.addListener.fragment.episodes, EpisodeComparators.descendingComparator);
        ((EpisodeSettingsAdapter) rangeListener.addListener.fragment.recyclerView.getAdapter()).notifyDataSetChanged();
    }
}
