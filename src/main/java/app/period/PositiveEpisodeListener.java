/*
 * Handles "yes" to the still-ongoing question. The episode is added with no end time, which the
 * overlap checks treat as open, and the page is re-sorted newest first.
 */
package app.period;

import android.content.DialogInterface;

import java.util.Collections;

class PositiveEpisodeListener implements DialogInterface.OnClickListener {

    final PickerConfirmListener confirmListener;

    PositiveEpisodeListener(PickerConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        confirmListener.listener.fragment.episodes.add(confirmListener.episode);
        Collections.sort(confirmListener.listener.fragment.episodes, EpisodeComparators.descendingComparator);
        ((EpisodeSettingsAdapterCopy) confirmListener.listener.fragment.recyclerView.getAdapter()).notifyDataSetChanged();
    }
}
