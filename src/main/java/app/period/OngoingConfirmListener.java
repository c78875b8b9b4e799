/*
 * Handles Yes in the ongoing dialog. It adds the episode with only its start time set by this
 * flow, leaving the end time as the episode already holds it, then re-sorts and redraws the list.
 */
package app.period;

import android.content.DialogInterface;

import java.util.Collections;

class OngoingConfirmListener implements DialogInterface.OnClickListener {
    final DateRangeSelectListener rangeListener;
    OngoingConfirmListener(final DateRangeSelectListener listener) {
        super();
        this.rangeListener = listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list is re-sorted latest first so it stays ordered like the other insert paths.
        rangeListener.addListener.fragment.episodes.add(rangeListener.episode);
        Collections.sort(rangeListener.addListener.fragment.episodes, EpisodeComparators.descendingComparator);
        ((EpisodeSettingsAdapter) rangeListener.addListener.fragment.recyclerView.getAdapter()).notifyDataSetChanged();
    }
}
