/*
 * Shows one saved survey entry, looked up by its timestamp, as a read-only dialog. onAttach loads
 * the entry from MoodDatabaseHelper into fields and resolves the theme text color; onCreateDialog
 * then inflates the layout and runs one add method per section (scales chart, location, persons,
 * factors, two actions, notes, photo), each of which fills its container or hides it when there is
 * no data. Button behavior is attached later by DialogShowListener, which uses entryId and the
 * main layout from here to delete or share the entry.
 */
package info.cyvatix.cyvatix.survey;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.imageview.ShapeableImageView;

import app.actions.Action;
import app.database.MoodDatabaseHelper;
import app.range.InsightsData;
import factors.Factor;
import info.cyvatix.cyvatix.R;
import app.location.LocationItem;
import io.noties.markwon.Markwon;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.LinkResolver;
import io.noties.markwon.MarkwonConfiguration;
import app.model.Person;
import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;
import app.sorting.Scale;
import app.util.AppUtils;
import app.util.PhotoHelper;
import app.util.TypefaceLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyEntryDialog extends DialogFragment {

  /**
   * Seconds value used both as the database key for loading the entry and as the moment shown in
   * the title.
   */
  private int timestamp;
  private String dateText;
  private List persons;
  private LocationItem location;
  private List factors;
  private Action primaryAction;
  private Action secondaryAction;
  private String notes;
  /**
   * Primary text color of the current theme, resolved in onAttach and used for the chart's axes
   * and value labels.
   */
  private int textColor;
  private ArrayList scales;
  /**
   * Package-visible so ConfirmDeleteListener can pass it to deleteSurvey; it is set from the
   * loaded entry's timestamp.
   */
  long entryId;
  private byte[] photo;

  public SurveyEntryDialog() {}

  /**
   * The timestamp is kept in the arguments bundle too, so a fragment recreated by the framework
   * through the no-arg constructor reads it back in onAttach.
   */
  public SurveyEntryDialog(int timestamp) {
    this.timestamp = timestamp;
    Bundle args = new Bundle();
    args.putInt("timestamp", timestamp);
    setArguments(args);
  }

  /**
   * Formats bar values as whole numbers with grouping separators, so 1234.6 becomes "1,235" in an
   * English locale.
   */
  public class CountFormatter extends ValueFormatter {

    private DecimalFormat format;

    public CountFormatter() {
      format = new DecimalFormat("###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
      return format.format(value);
    }
  }

  /**
   * Row used by every section of the entry: a glyph drawn in an icon font plus a text label,
   * inflated from listitem_general into this layout.
   */
  private class IconLabelView extends LinearLayout {

    private TextView icon;
    private TextView label;
    private Context context;

    public IconLabelView(Context context) {
      super(context);
      this.context = context;
      initViews();
    }

    private void initViews() {
      inflate(context, R.layout.listitem_general, this);

      this.icon = (TextView) findViewById(R.id.tv_listitem_icon);
      this.label = (TextView) findViewById(R.id.tv_listitem_label);
    }

    /**
     * The icon is a character code rather than an image, so it only shows correctly with the
     * matching typeface passed in.
     */
    public void setIcon(String iconCode, int color, Typeface typeface) {
      this.icon.setText(iconCode);
      this.icon.setTextColor(color);
      this.icon.setTypeface(typeface);
    }

    public void setLabel(String label) {
      this.label.setText(label);
    }
  }

  /**
   * Hides the first action container when the entry has no primary action; otherwise adds one row
   * with the action's icon, color and label.
   */
  private void addPrimaryAction(View fragmentView) {

    final LinearLayout viewGroup =
        (LinearLayout) fragmentView.findViewById(R.id.ll_surveyentry_action1);
    if (this.primaryAction == null) {
      viewGroup.setVisibility(View.GONE);
    } else {
      IconLabelView iconLabelView = new IconLabelView(getContext());
      iconLabelView.setLabel(primaryAction.getLabel());
      iconLabelView.setIcon(
          primaryAction.getIcon(),
          Color.parseColor(primaryAction.getColor()),
          TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));

      viewGroup.addView(iconLabelView);
    }
  }

  /**
   * Same as for the primary action, using the second container.
   */
  private void addSecondaryAction(View fragmentView) {

    final LinearLayout viewGroup =
        (LinearLayout) fragmentView.findViewById(R.id.ll_surveyentry_action2);
    if (this.secondaryAction == null) {
      viewGroup.setVisibility(View.GONE);
    } else {
      IconLabelView iconLabelView = new IconLabelView(getContext());
      iconLabelView.setLabel(secondaryAction.getLabel());
      iconLabelView.setIcon(
          secondaryAction.getIcon(),
          Color.parseColor(secondaryAction.getColor()),
          TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));

      viewGroup.addView(iconLabelView);
    }
  }

  /**
   * Adds one row per factor in list order, or hides the container when the list is null or empty.
   */
  private void addFactors(View fragmentView) {

    final LinearLayout viewGroup =
        (LinearLayout) fragmentView.findViewById(R.id.ll_surveyentry_factors);

    if (factors == null || factors.size() == 0) {
      viewGroup.setVisibility(View.GONE);
    } else {

      for (Factor factor : (List<Factor>) factors) {
        IconLabelView iconLabelView = new IconLabelView(getContext());
        iconLabelView.setLabel(factor.getName());
        iconLabelView.setIcon(
            factor.getIcon(),
            Color.parseColor(factor.getColor()),
            TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));

        viewGroup.addView(iconLabelView);
      }
    }
  }

  /**
   * At most one location is shown; without one its container is hidden.
   */
  private void addLocation(View fragmentView) {

    final LinearLayout viewGroup =
        (LinearLayout) fragmentView.findViewById(R.id.ll_surveyentry_location);
    if (location == null) {
      viewGroup.setVisibility(View.GONE);
    } else {
      IconLabelView iconLabelView = new IconLabelView(getContext());
      iconLabelView.setLabel(location.getName());
      iconLabelView.setIcon(
          location.getIcon(),
          Color.parseColor(location.getColor()),
          TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));

      viewGroup.addView(iconLabelView);
    }
  }

  /**
   * One row per person, with the glyph taken from the avatars string array at index getCode() and
   * drawn in the avatar font, so each code must be a valid index into that array.
   */
  private void addPersons(View fragmentView) {

    final LinearLayout viewGroup =
        (LinearLayout) fragmentView.findViewById(R.id.ll_surveyentry_persons);

    if (persons == null || persons.size() == 0) {
      viewGroup.setVisibility(View.GONE);
    } else {

      for (Person person : (List<Person>) persons) {
        IconLabelView iconLabelView = new IconLabelView(getContext());
        // A person with sort key -1 is labeled with the alone string resource instead of its name.
        iconLabelView.setLabel((person.getSortKey() == -1) ? getString(R.string.alone) : person.getName());
        iconLabelView.setIcon(
            getResources().getStringArray(R.array.avatars)[person.getCode()],
            Color.parseColor(person.getColor()),
            TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf"));

        viewGroup.addView(iconLabelView);
      }
    }
  }

  /**
   * Renders the notes as Markdown into tv_surveyentry_notes, or hides the section when notes are
   * null or empty.
   */
  private void addNotes(View fragmentView) {

    final LinearLayout viewGroup =
        (LinearLayout) fragmentView.findViewById(R.id.ll_surveyentry_notes);

    if (notes != null && !notes.equals("")) {

      TextView tvNotes = (TextView) fragmentView.findViewById(R.id.tv_surveyentry_notes);

      Markwon markwon =
          Markwon.builder(getContext())
              .usePlugin(
                  new AbstractMarkwonPlugin() {
                    @Override
                    public void configureConfiguration(MarkwonConfiguration.Builder builder) {

                      builder.linkResolver(
                          new LinkResolver() {
                            @Override
                            public void resolve(View widget, String link) {
                              if (!link.startsWith("http://") && !link.startsWith("https://")) {
                                link = "http://" + link;
                              }
                              Uri uri = Uri.parse(link);
                              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                              // Verify that the intent will resolve to an activity
                              if (intent.resolveActivity(getContext().getPackageManager())
                                  != null) {
                                // startActivity would throw ActivityNotFoundException without the
                                // check above; when nothing handles the link the tap is ignored.
                                startActivity(intent);
                              }
                            }
                          });
                    }
                  })
              .usePlugin(
                  new AbstractMarkwonPlugin() {
                    @Override
                    public void configureVisitor(MarkwonVisitor.Builder builder) {
                      // Turning each soft line break into a new line makes a single newline in the
                      // notes start a new line instead of being joined to the previous one.
                      builder.on(
                          SoftLineBreak.class,
                          new MarkwonVisitor.NodeVisitor() {
                            @Override
                            public void visit(MarkwonVisitor visitor, Node node) {
                              handleNode(visitor, (SoftLineBreak) node);
                            }

                            public void handleNode(MarkwonVisitor visitor, SoftLineBreak node) {

                              visitor.ensureNewLine();
                            }
                          });
                    }
                  })
              .build();

      markwon.setParsedMarkdown(tvNotes, markwon.render(markwon.parse(notes)));

    } else {
      viewGroup.setVisibility(View.GONE);
    }
  }

  private void addPhoto(View fragmentView) {

    final LinearLayout viewGroup =
        (LinearLayout) fragmentView.findViewById(R.id.ll_surveyentry_photo);

    if (photo != null && photo.length != 0) {
      ShapeableImageView imageView = fragmentView.findViewById(R.id.iv_surveyentry_photo);

      final Bitmap bitmap = PhotoHelper.decodeBitmap(photo);

      // The factors of 100 cancel, so this is simply width divided by height; an 800 by 600 bitmap
      // gives about 1.333.
      double scaleXY = (100.0 * bitmap.getWidth()) / (100.0 * bitmap.getHeight());
      double marginPercent = 0.96;
      double imageMargin = AppUtils.dpToPx(56, getContext());

      // 96 percent of the screen width minus a 56 dp margin; with a 1080 px screen and a 147 px
      // margin this is 1036.8 - 147, truncated to 889 px.
      int newWidth = (int) (AppUtils.screenWidth() * marginPercent - imageMargin);

      // Update newHeight
      int newHeight = (int) (newWidth / scaleXY);

      // Update photo scale
      imageView.getLayoutParams().height = newHeight;
      // Only the height is set, from the width and aspect ratio: 889 px at a ratio of 1.333 gives
      // 666 px; requestLayout applies the new size.
      imageView.requestLayout();

      imageView.setImageBitmap(bitmap);

    } else {
      viewGroup.setVisibility(View.GONE);
    }
  }

  /**
   * The argument is in seconds; multiplying by 1000L in long arithmetic gives milliseconds without
   * the int overflow that current epoch seconds would cause.
   */
  private String dateText(int moodTimestampModifiedSeconds) {

    Date date = new Date(moodTimestampModifiedSeconds * 1000L);

    SimpleDateFormat sdf;
    // The 24-hour preference defaults to true, so the 24-hour pattern is used until the user turns
    // it off.
    boolean is24Hour =
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
            .getBoolean(getString(R.string.prefvalue_24h), true);

    if (is24Hour) {
      sdf = new SimpleDateFormat(getString(R.string.date_time_no_sec_24h));
    } else {
      sdf = new SimpleDateFormat(getString(R.string.date_time_no_sec_12h));
    }

    return sdf.format(date);
  }

  // -----------------------------------------------------------------------------------------------

  private void addScalesChart(View fragmentView) {

    // Draws one bar per scale on a fixed 0 to 100 axis, and is skipped entirely when the layout
    // has no chart view or the entry has no scales.
    BarChart scales = fragmentView.findViewById(R.id.surveyentry_scales);

    // & evaluates both sides; either null leaves the chart unconfigured.
    final Boolean chartValid = (scales != null) & (this.scales != null);

    if (chartValid) {

      scales.getXAxis().setTextColor(this.textColor);
      scales.getXAxis().setAxisLineColor(this.textColor);
      scales.getAxisLeft().setTextColor(this.textColor);
      scales.getAxisLeft().setAxisLineColor(this.textColor);
      scales.getAxisRight().setTextColor(this.textColor);
      scales.getAxisRight().setAxisLineColor(this.textColor);

      // Draw value for the bar.
      scales.setDrawValueAboveBar(true);

      // Disable description text
      scales.getDescription().setEnabled(false);

      // Scaling can now only be done on x- and y-axis separately
      scales.setPinchZoom(false);

      // Set the bar data
      final List<BarEntry> barEntries = new ArrayList<>();
      final List<Integer> colors = new ArrayList<>();
      final List<String> labels = new ArrayList<>();

      // Each bar's x is the list size before it is added, so the bars sit at 0, 1, 2 and bar i
      // always matches labels.get(i).
      for (Scale scale : (ArrayList<Scale>) this.scales) {
        labels.add(scale.getName() + " – " + scale.getDescription());
        colors.add(Color.parseColor(scale.getColor()));
        barEntries.add(new BarEntry(barEntries.size(), scale.getValue()));
      }

      BarDataSet dataSet = new BarDataSet(barEntries, "Feelings");
      dataSet.setDrawIcons(false);
      dataSet.setColors(colors);

      // Set bar data
      final BarData data = new BarData(dataSet);
      data.setValueTextSize(10f);
      data.setValueTextColor(this.textColor);
      data.setValueFormatter(new CountFormatter());
      scales.setData(data);
      final XAxis xAxis = scales.getXAxis();

      // Set show chart
      scales.setDrawGridBackground(false);
      scales.getLegend().setEnabled(false);
      scales.getDescription().setEnabled(false);

      // Set bottom axis
      xAxis.setDrawGridLines(false);
      xAxis.setValueFormatter(
          new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
              // Casting the axis value to int maps it to the label of the bar at that index.
              return labels.get((int) value);
            }
          });
      xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
      xAxis.setLabelRotationAngle(-90f);

      // Limit labels
      xAxis.setLabelCount(labels.size());
      xAxis.setGranularityEnabled(true);
      xAxis.setGranularity(1f);
      // Padding half a unit on each side keeps the outer bars fully visible; with 3 scales the
      // axis runs from -0.5 to 2.5.
      xAxis.setAxisMinimum(-0.5f);
      xAxis.setAxisMaximum(labels.size() - 0.5f);

      // Remove left axis spacing (we will display number above bar)
      scales.getAxisLeft().setAxisMinimum(0);
      scales.getAxisRight().setAxisMinimum(0);
      // Both y axes are fixed to 0 to 100, so a scale value is drawn on the same range in every
      // entry.
      scales.getAxisLeft().setAxisMaximum((float) 100);
      scales.getAxisRight().setAxisMaximum((float) 100);
      scales.invalidate();
    }
  }

  // -----------------------------------------------------------------------------------------------

  @Override
  public void onAttach(Context context) {
    // The entry is loaded here, before onCreateDialog builds the views from these fields.
    super.onAttach(context);

    // Resolve the theme's primary text color for the chart
    TypedValue tv = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
    // Uses the attribute's resourceId, so textColorPrimary must resolve to a color resource rather
    // than a literal value.
    this.textColor = context.getColor(tv.resourceId);

    MoodDatabaseHelper db = new MoodDatabaseHelper(context);
    if (getArguments() != null) {
      this.timestamp = getArguments().getInt("timestamp");
    }

    InsightsData entryData = db.loadSurveyEntry(this.timestamp, 0);
    this.location = entryData.getLocation();
    this.primaryAction = entryData.getPrimaryAction();
    this.secondaryAction = entryData.getSecondaryAction();
    this.persons = entryData.getPersons();
    this.factors = entryData.getFactors();
    this.notes = entryData.getNotes();
    this.scales = entryData.getScales();
    this.entryId = entryData.getTimestamp();
    this.photo = entryData.getImage();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AlertDialog.Builder builder =
        new AlertDialog.Builder(getContext(), R.style.Width96PercentDialog);

    // Get the layout inflater
    LayoutInflater inflater = requireActivity().getLayoutInflater();
    // Inflated with a null parent because the dialog attaches the view through setView.
    View fragmentView = inflater.inflate(R.layout.dialog_surveyentry, null);

    // Set date and time
    dateText = dateText(this.timestamp);

    // Inflate and set the layout for the dialog
    builder.setView(fragmentView);

    // Call order does not set screen position; each method only fills or hides its own container,
    // found by id in fragmentView.
    addScalesChart(fragmentView);

    addLocation(fragmentView);
    addPersons(fragmentView);
    addFactors(fragmentView);

    addPrimaryAction(fragmentView);
    addSecondaryAction(fragmentView);

    addNotes(fragmentView);

    addPhoto(fragmentView);

    // Set dialog title
    TextView tvTitle = fragmentView.findViewById(R.id.tv_surveyentry_title);
    tvTitle.setText(dateText);

    // mainView is what the Share button passes to ShareHelper, through DialogShowListener.
    LinearLayout mainView = fragmentView.findViewById(R.id.ll_surveyentry_show);
    // The buttons get null listeners here; DialogShowListener installs the real ones in onShow so
    // Share and Delete can act without closing the dialog.
    AlertDialog d =
        builder
            // Add action buttons
            .setPositiveButton(R.string.close, null)
            .setNegativeButton(R.string.share, null)
            .setNeutralButton(R.string.delete, null)
            .create();

    d.setOnShowListener(new DialogShowListener(this, d, mainView));
    return d;
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // Commits with commitAllowingStateLoss so showing after the activity saved its state does not
    // throw for that reason; an IllegalStateException that still occurs is logged and the dialog
    // is not shown.
    try {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag).addToBackStack(null);
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException ex) {
      Log.e("IllegalStateException", "Exception", ex);
    }
  }
}
