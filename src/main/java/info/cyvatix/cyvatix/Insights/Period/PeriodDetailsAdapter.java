/*
 * Shows Episode rows with an icon, a title and a date range, filters them by title, and colors the
 * date text from the fragment's sort state. It keeps two lists: periods, the visible rows, is the
 * caller's list and is cleared and refilled in place, while allPeriods is its own copy of the full
 * set that filter reads from. setPeriods and setSortedPeriods both replace the two lists, but only
 * setSortedPeriods changes the order and direction used for coloring. The date format and the
 * never and ongoing texts are read in onCreateViewHolder, which runs before any bind.
 */
package info.cyvatix.cyvatix.Insights.Period;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.period.Episode;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.TypefaceLoader;
import app.chart.ColorUtils2;

public class PeriodDetailsAdapter
    extends RecyclerView.Adapter {

  /**
   * The caller's own list object: filter and the setters change it in place, so the caller sees
   * the same contents.
   */
  private final List periods;
  private List allPeriods;
  private Context context;
  private SimpleDateFormat dateFormat;
  private String neverText;
  private String ongoingText;
  private final InsightsPeriodListFragment.OnPeriodClickListener clickListener;
  /**
   * Hex strings, so they can be placed directly into a font tag.
   */
  private String highColor;
  private String lowColor;
  private String defaultColor;
  private InsightsPeriodListFragment.SortOrder sortOrder;
  private boolean lastDescending;

  public PeriodDetailsAdapter(List periods, InsightsPeriodListFragment
      .OnPeriodClickListener clickListener, int textSecondaryColor, int highColor,
                              int lowColor) {
    this.periods = periods;
    this.clickListener = clickListener;
    allPeriods = new ArrayList<>();
    allPeriods.addAll(periods);
    defaultColor = ColorUtils2.toHex(textSecondaryColor);
    this.highColor = ColorUtils2.toHex(highColor);
    this.lowColor = ColorUtils2.toHex(lowColor);
    // Until a sort is applied, the details text uses the default secondary color.
    sortOrder = InsightsPeriodListFragment.SortOrder.NAME;
    lastDescending = false;
  }

  /**
   * Case-insensitive substring match on the title, always drawn from allPeriods, so widening a
   * query brings rows back. Example: "Sp" becomes "sp" and matches a title "Spring". An empty
   * string restores every row.
   */
  public void filter(String filterString) {
    periods.clear();
    if (filterString.isEmpty()) {
      periods.addAll(allPeriods);
    } else {
      filterString = filterString.toLowerCase();
      for (Episode period : (List<Episode>)allPeriods) {
        if (period.getTitle().toLowerCase().contains(filterString)) {
          periods.add(period);
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * A start time below 0 keeps the "never" text, a dimmed label and no click handler. A start
   * time of 0 shows the ongoing text.
   * Times are in seconds.
   */
  public void bindPeriod(final PeriodViewHolder holder, int position) {
    holder.period = ((Episode) periods.get(position));
    holder.labelView
        .setText(((Episode) periods.get(position)).getTitle());
    long lastActivity = holder.period.getStartTime();
    String details = String.copyValueOf(neverText.toCharArray());
    holder.labelView.setAlpha(0.61F);
    if (lastActivity >= 0) {
      // The first time shown comes from getEndTime and the second from getStartTime, each scaled
      // from seconds to milliseconds.
      details = String.format("%s \u2013 %s",
          dateFormat.format(new Date(holder
              .period.getEndTime() * 1000)),
          ((lastActivity == 0 ? ongoingText
              : dateFormat.format(new Date(lastActivity * 1000)))));
      holder.labelView.setAlpha(1.0F);
      holder.root.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (null != clickListener) {
            clickListener.onPeriodClick(holder.period);
          }
        }
      });
    } else {
      // Clears any listener left on a recycled row from an earlier, clickable period.
      holder.root.setOnClickListener(null);
    }

    String color = null;
    // The NAME order always uses the default color. The LAST order uses the high color when
    // lastDescending is true, which applySort passes for descending last order, and the low color
    // otherwise.
    switch (sortOrder) {
      case NAME:
        color = this.defaultColor;
        break;
      case LAST:
        if (lastDescending) {
          color = this.highColor;
        } else {
          color = this.lowColor;
        }
        break;
    }
    String coloredDetails =
        String.format("<font color=\"%s\">%s</font>", color, details);
    // The flags overload of Html.fromHtml exists from API 24; older versions use the
    // single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      holder.detailsView.setText(Html.fromHtml(coloredDetails, Html.FROM_HTML_MODE_LEGACY),
          TextView.BufferType.SPANNABLE);
    } else {
      holder.detailsView.setText(Html.fromHtml(coloredDetails),
          TextView.BufferType.SPANNABLE);
    }
    // getAirDate must be a color string that Color.parseColor accepts; any other string makes it
    // throw IllegalArgumentException during the bind.
    holder.iconView
        .setTextColor(Color.parseColor(((Episode) periods
            .get(position)).getAirDate()));
    holder.iconView.setTypeface(
        TypefaceLoader.loadTypeface(holder.iconView.getContext(),
            "fonts/MaterialIcons.ttf"));
    // getSummary is drawn in the icon font loaded just above.
    holder.iconView.setText(((Episode) periods.get(position))
        .getSummary());
  }

  @Override
  public PeriodDetailsAdapter.PeriodViewHolder onCreateViewHolder(
      final ViewGroup parent, int viewType) {
    context = parent.getContext();
    View view = LayoutInflater.from(context)
        .inflate(R.layout.listitem_period_details, parent, false);
    // Read once per created holder; every bind uses whatever values the latest creation left.
    dateFormat = new SimpleDateFormat(context
        .getString(R.string.date));
    neverText = context.getString(R.string.never);
    ongoingText = context.getString(R.string.ongoing);
    return new PeriodViewHolder(view);
  }

  /**
   * A null or empty input is ignored, so an empty query result never clears rows already shown.
   * The visible list is emptied when non-empty and allPeriods is always emptied, so both hold only
   * the new items. Passing the shared list
   * itself would clear it before copying.
   */
  public void setPeriods(List periods) {
    if (periods == null || periods.size() == 0) {
      return;
    }
    if (this.periods != null && this.periods.size() > 0) {
      this.periods.clear();
    }
    allPeriods.clear();
    this.periods.addAll(periods);
    allPeriods.addAll(periods);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return periods.size();
  }

  /**
   * Replaces the lists in the same way as setPeriods and also stores the order and direction used
   * by bindPeriod. A null or empty input returns early, leaving the rows and sort state unchanged.
   */
  public void setSortedPeriods(List periods, InsightsPeriodListFragment
      .SortOrder sortOrder, boolean lastDescending) {
    if (periods == null || periods.size() == 0) {
      return;
    }
    if (this.periods != null && this.periods.size() > 0) {
      this.periods.clear();
    }
    allPeriods.clear();
    this.periods.addAll(periods);
    allPeriods.addAll(periods);
    this.sortOrder = sortOrder;
    this.lastDescending = lastDescending;
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindPeriod((PeriodViewHolder) holder, position);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    context = null;
  }

  public class PeriodViewHolder extends RecyclerView.ViewHolder {
    public final View root;
    public final TextView iconView;
    public final TextView labelView;
    public final TextView detailsView;
    public Episode period;

    public PeriodViewHolder(View view) {
      super(view);

      root = view;
      iconView = view.findViewById(R.id.tv_period_icon);
      labelView = view.findViewById(R.id.tv_period_label);
      detailsView = view.findViewById(R.id.tv_period_details);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + labelView.getText() + "'";
    }
  }
}
