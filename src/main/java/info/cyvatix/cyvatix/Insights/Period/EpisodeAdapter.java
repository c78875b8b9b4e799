/*
 * Shows each PeriodEpisode as a tappable row whose label is its start and end, formatted as
 * date-times. Each tap is reported to a listener together with a tag fixed at construction.
 * onCreateViewHolder reads the 24-hour preference and the ongoing text into fields, and
 * bindEpisode relies on them already being set, which holds because RecyclerView creates a holder
 * before it binds it.
 */
package info.cyvatix.cyvatix.Insights.Period;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.period.PeriodEpisode;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter {

  /**
   * Kept by reference from the constructor, so rows reflect the caller's list as it stands at each
   * bind.
   */
  private List<PeriodEpisode> episodes;
  private Context context;
  private final PeriodEpisodesFragment.OnEpisodeClickListener clickListener;
  /**
   * Passed back unchanged with every click, so one listener can tell which list the episode came
   * from.
   */
  private String clickTag;
  private String ongoingText;
  private SimpleDateFormat dateFormat;

  public EpisodeAdapter(List<PeriodEpisode> episodes,
                        PeriodEpisodesFragment.OnEpisodeClickListener clickListener, String clickTag) {
    this.episodes = episodes;
    this.clickTag= clickTag;
    this.clickListener = clickListener;
  }

  /**
   * Times are seconds and are scaled to milliseconds for Date: a start of 1000 becomes new
   * Date(1000000). An end of 0 marks an episode with no end yet, and the ongoing text replaces the
   * second time. Every bind sets a new click listener that reads holder.episode at tap time, so a
   * recycled row reports the episode it currently shows.
   */
  public void bindEpisode(final EpisodeViewHolder holder, int position) {
    holder.episode = episodes.get(position);
    long start = holder.episode.getStart();
    long end = holder.episode.getEnd();
    String label = String.format("%s \u2013 %s",
        dateFormat.format(new Date(start * 1000)),
        end == 0 ? ongoingText
            : dateFormat.format(new Date(end * 1000)));
    holder.label.setText(label);
    holder.root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != clickListener) {
          clickListener.onEpisodeClicked(holder.episode, clickTag);
        }
      }
    });
  }

  @Override
  public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    context = parent.getContext();
    // The 24-hour format is used when the preference was never stored. The shared dateFormat is
    // rebuilt for each new holder, so a changed setting reaches rows bound after the next holder
    // is created.
    boolean format24h = PreferenceManager.getDefaultSharedPreferences(
        context.getApplicationContext()).getBoolean(context.getString(R.string.prefvalue_24h), true);

    if (format24h) {
      dateFormat = new SimpleDateFormat(context
          .getString(R.string.date_time_no_sec_24h));
    } else {
      dateFormat = new SimpleDateFormat(context
          .getString(R.string.date_time_no_sec_12h));
    }
    ongoingText = context.getString(R.string.ongoing);
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.listitem_episode, parent, false);
    return new EpisodeViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return episodes.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindEpisode((EpisodeViewHolder) holder, position);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    // Only the context is dropped; the date format and ongoing text built from it stay available
    // to later binds.
    context = null;
  }

  public class EpisodeViewHolder extends RecyclerView.ViewHolder {
    public final View root;
    public final TextView label;
    public PeriodEpisode episode;

    public EpisodeViewHolder(View view) {
      super(view);

      root = view;
      label = view.findViewById(R.id.tv_listitem_label);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + label.getText() + "'";
    }
  }
}
