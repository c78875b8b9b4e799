/*
 * Handles "no" to the still-ongoing question. The episode gets an end time on the chosen end day,
 * then joins the fragment's list, which is re-sorted newest first.
 */
package app.period;

import android.content.DialogInterface;

import java.util.Calendar;
import java.util.Collections;

class NegativeEpisodeListener implements DialogInterface.OnClickListener {

    final PickerConfirmListener confirmListener;
    final int hour;

    NegativeEpisodeListener(PickerConfirmListener confirmListener, int hour) {
        this.confirmListener = confirmListener;
        this.hour = hour;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // calendars[0] still holds the end day set by confirmRange. The hour is the current hour
        // capped at noon, so 9 stays 9 and 15 becomes 12. The time is stored in seconds.
        confirmListener.calendars[0].set(Calendar.HOUR_OF_DAY, Math.min(12, this.hour));
        confirmListener.episode.setEndTime(confirmListener.calendars[0].getTimeInMillis() / 1000);
        confirmListener.listener.fragment.episodes.add(confirmListener.episode);
        Collections.sort(confirmListener.listener.fragment.episodes, EpisodeComparators.descendingComparator);
        ((EpisodeSettingsAdapterCopy) confirmListener.listener.fragment.recyclerView.getAdapter()).notifyDataSetChanged();
    }
}
