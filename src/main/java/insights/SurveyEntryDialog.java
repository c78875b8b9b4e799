/*
 * Shows one recorded entry from InsightsData as an alert dialog: the data constructor copies its
 * fields, onAttach resolves the theme's primary text colour, and onCreateDialog formats the title
 * from date, inflates the layout and calls one bind method per section. Each bind method fills its
 * own container and hides it when its data is null or empty, except bindScales, which always draws
 * the chart. An instance recreated through the no-argument constructor has a null date, and
 * onCreate dismisses it.
 */
package insights;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import app.actions.Action;
import app.location.LocationItem;
import app.model.Person;
import app.range.InsightsData;
import app.sorting.Scale;
import app.util.AppUtils;
import app.util.PhotoHelper;
import app.util.TypefaceLoader;

import factors.Factor;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.imageview.ShapeableImageView;

import info.cyvatix.cyvatix.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;

import android.text.Spanned;
import io.noties.markwon.Markwon;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonVisitor;

public class SurveyEntryDialog extends DialogFragment {

    private LocationItem location;
    private Action primaryAction;
    private Action secondaryAction;
    private List persons;
    private List factors;
    private String title;
    private String notes;
    /**
     * Scale objects, one bar each in bindScales, which casts and iterates the list directly.
     */
    private ArrayList feelings;
    /**
     * Raw value from InsightsData; the constructor turns it into date through
     * AppUtils.dateTimeToEpochSeconds.
     */
    private long timestamp;
    /**
     * Null only on a framework-recreated instance; onCreate uses that null to dismiss, and
     * onCreateDialog formats it into title.
     */
    private Date date;
    private byte[] photoBytes;
    private View dialogView;
    /**
     * Resolved from the theme in onAttach, which the fragment lifecycle runs before onCreateDialog
     * calls bindScales.
     */
    private int textColor;
    /**
     * One row with a glyph icon and a text label, inflated from listitem_general; every section
     * uses it to show one item.
     */
    private class SurveyEntryItemView extends LinearLayout {

        private TextView icon;
        private TextView label;
        private Context context;

        public SurveyEntryItemView(Context context) {
            super(context);
            this.context = context;
            initViews();
        }

        private void initViews() {
            inflate(context, R.layout.listitem_general, this);
            icon = findViewById(R.id.tv_listitem_icon);
            label = findViewById(R.id.tv_listitem_label);
        }

        public void bindIcon(String string, int color, Typeface typeface) {
            icon.setText(string);
            icon.setTextColor(color);
            icon.setTypeface(typeface);
        }

        public void bindLabel(String string) {
            label.setText(string);
        }
    }

    /**
     * The framework uses this constructor when it recreates the fragment; with no entry to show,
     * onCreate then dismisses it.
     */
    public SurveyEntryDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A framework-recreated instance has no data to show, since only the data constructor sets
        // date.
        if (date == null) {
            // Turning off showsDialog first means no dialog is built for this empty instance, so
            // onCreateDialog, which formats date, is not reached.
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Copies every display field out of data; title is left for onCreateDialog and textColor for
     * onAttach.
     */
    public SurveyEntryDialog(InsightsData data) {
        this.location = data.getLocation();
        this.primaryAction = data.getPrimaryAction();
        this.secondaryAction = data.getSecondaryAction();
        this.persons = data.getPersons();
        this.factors = data.getFactors();
        this.notes = data.getNotes();
        this.feelings = data.getScales();
        this.timestamp = data.getTimestamp();
        this.photoBytes = data.getImage();
        // Seconds are scaled to the milliseconds Date expects, e.g. 1,000 s becomes 1,000,000 ms;
        // the 1000L literal keeps the multiplication in long arithmetic.
        this.date =
                new Date(AppUtils.dateTimeToEpochSeconds(timestamp) * 1000L);
    }

    /**
     * Hides the first action container when there is no primary action; otherwise adds one row
     * with the name as label and the category drawn as a MaterialIcons glyph.
     */
    private void bindPrimaryAction(View v) {
        LinearLayout locationEntry = v.findViewById(R.id.ll_surveyentry_action1);
        if (primaryAction == null) {
            locationEntry.setVisibility(View.GONE);
        } else {
            SurveyEntryItemView itemView =
                new SurveyEntryItemView(getContext());
            itemView.bindLabel(primaryAction.getName());
            // getLabel supplies the colour here, so it must hold a string Color.parseColor
            // accepts, such as #RRGGBB, or this throws IllegalArgumentException.
            itemView.bindIcon(primaryAction.getCategory(), Color.parseColor(primaryAction.getLabel()),
                    TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
            locationEntry.addView(itemView);
        }
    }

    /**
     * Same layout as bindPrimaryAction, filling the second action container from secondaryAction.
     */
    private void bindSecondaryAction(View v) {
        LinearLayout locationEntry = v.findViewById(R.id.ll_surveyentry_action2);
        if (secondaryAction == null) {
            locationEntry.setVisibility(View.GONE);
        } else {
            SurveyEntryItemView itemView =
                new SurveyEntryItemView(getContext());
            itemView.bindLabel(secondaryAction.getName());
            itemView.bindIcon(secondaryAction.getCategory(), Color.parseColor(secondaryAction.getLabel()),
                    TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
            locationEntry.addView(itemView);
        }
    }

    /**
     * Null or empty hides the section; otherwise one row per factor is appended in list order,
     * coloured by its colour string.
     */
    private void bindFactors(View v) {
        LinearLayout container = v.findViewById(R.id.ll_surveyentry_factors);
        if (factors == null || factors.size() == 0) {
            container.setVisibility(View.GONE);
        } else {
            // The raw list is cast unchecked, so each element must really be a Factor or the loop
            // throws ClassCastException.
            for (Factor factor : (List<Factor>)factors) {
                SurveyEntryItemView itemView =
                    new SurveyEntryItemView(getContext());
                itemView.bindLabel(factor.getName());
                itemView.bindIcon(factor.getIcon(), Color.parseColor(factor.getColor()),
                        TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
                container.addView(itemView);
            }
        }
    }

    /**
     * Shows at most one row, for the entry's location, or hides the container when there is none.
     */
    private void bindLocation(View v) {
        LinearLayout locationEntry = v.findViewById(R.id.ll_surveyentry_location);
        if (location == null) {
            locationEntry.setVisibility(View.GONE);
        } else {
            SurveyEntryItemView itemView =
                new SurveyEntryItemView(getContext());
            itemView.bindLabel(location.getName());
            itemView.bindIcon(location.getIcon(), Color.parseColor(location.getColor()),
                    TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf"));
            locationEntry.addView(itemView);
        }
    }

    /**
     * Renders the notes into their text view.
     */
    private void bindNotes(View view) {
        LinearLayout notesView = view.findViewById(R.id.ll_surveyentry_notes);
        // An empty string counts as no notes, so the section is hidden rather than left blank.
        if (notes == null || notes.equals("")) {
            notesView.setVisibility(View.GONE);
        } else {
            TextView tvNotes = view.findViewById(R.id.tv_surveyentry_notes);
            // Both modules register a SoftLineBreak handler that ensures a new line.
            Markwon markwon =
                Markwon.builder(getContext())
                .usePlugin(new AbstractMarkwonPlugin() {

                    @Override
                    public void configureVisitor(MarkwonVisitor.Builder registrar) {
                        // By default a soft break, a single newline inside a paragraph, renders as
                        // a space; this handler turns it into a real line break so notes keep the
                        // lines they were typed on.
                        registrar.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor() {

                            @Override
                            public void visit(MarkwonVisitor dispatcher, Node event) {
                                handle(dispatcher, (SoftLineBreak)event);
                            }

                            public void handle(MarkwonVisitor dispatcher, SoftLineBreak event) {
                                dispatcher.ensureNewLine();
                            }
                        });
                    }
                })
                .usePlugin(new AbstractMarkwonPlugin() {

                    @Override
                    public void configureVisitor(MarkwonVisitor.Builder registrar) {
                        registrar.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor() {

                            @Override
                            public void visit(MarkwonVisitor dispatcher, Node event) {
                                handle(dispatcher, (SoftLineBreak)event);
                            }

                            public void handle(MarkwonVisitor dispatcher, SoftLineBreak event) {
                                dispatcher.ensureNewLine();
                            }
                        });
                    }
                })
                .build();

            // The notes are parsed into a document node, rendered to styled text, then set on tvNotes.
            Node document = markwon.parse(notes);
            Spanned text = markwon.render(document);
            markwon.setParsedMarkdown(tvNotes, text);
        }
    }

    /**
     * Null or empty hides the section; otherwise one row per person, with the avatar glyph drawn
     * in the avatar font.
     */
    private void bindPersons(View v) {
        LinearLayout container = v.findViewById(R.id.ll_surveyentry_persons);
        if (persons == null || persons.size() == 0) {
            container.setVisibility(View.GONE);
        } else {
            for (Person person : (List<Person>)persons) {
                SurveyEntryItemView itemView =
                    new SurveyEntryItemView(getContext());
                itemView.bindLabel(person.getName());
                // getCode indexes R.array.avatars, e.g. code 3 picks the fourth glyph; a code
                // outside the array's range throws ArrayIndexOutOfBoundsException.
                itemView.bindIcon(getResources().getStringArray(R.array.avatars)[person.getCode()],
                        Color.parseColor(person.getColor()),
                        TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf"));
                container.addView(itemView);

            }
        }
    }

    /**
     * Fill in the photo from the photo bytes provided
     */
    private void bindPhoto(View view) {
        LinearLayout photoView = view.findViewById(R.id.ll_surveyentry_photo);
        // Null or zero-length bytes hide the section, so decoding is only tried on real data.
        if (photoBytes == null || photoBytes.length == 0) {
            photoView.setVisibility(View.GONE);
        } else {
            ShapeableImageView imageView =
                view.findViewById(R.id.iv_surveyentry_photo);
            imageView.setVisibility(View.VISIBLE);
            Bitmap bitmap = PhotoHelper.decodeBitmap(photoBytes);
            // Multiplying by 1.0 forces floating-point division: a 4000 by 3000 photo gives 1.333
            // rather than the integer 1.
            double aspect = bitmap.getWidth() * 1.0 / bitmap.getHeight();
            double margins = AppUtils.dpToPx(56.0f, getContext());
            // Target width is 96% of the screen minus 56dp of margins; e.g. a 1080 px screen with
            // 154 px of margins gives (int)(1036.8 - 154) = 882 px.
            int width = (int)((AppUtils.screenWidth() * 0.96) - margins);
            // Height keeps the photo's proportions at that width: 882 / 1.333 truncates to 661 px.
            int height = (int)(width / aspect);
            imageView.getLayoutParams().height = height;
            // The layout params were changed in place, so a new layout pass is requested for the
            // new height to take effect.
            imageView.requestLayout();
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Formats values as whole numbers with grouping separators.
     */
    public class ThousandsFormatter extends ValueFormatter {

        private DecimalFormat format;

        public ThousandsFormatter() {
            // The pattern shows no decimals and groups digits in threes with the locale's
            // separator, e.g. 1234.6 becomes 1,235 under an English locale.
            this.format = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value) {
            return format.format(value);
        }
    }

    /**
     * This plots the bar chart and renders it to the user.
     */
    private void bindScales(View view) {

        BarChart chart = view.findViewById(R.id.surveyentry_scales);

        chart.getXAxis().setTextColor(textColor);
        chart.getXAxis().setAxisLineColor(textColor);

        chart.getAxisLeft().setTextColor(textColor);
        chart.getAxisLeft().setAxisLineColor(textColor);

        chart.getAxisRight().setTextColor(textColor);
        chart.getAxisRight().setAxisLineColor(textColor);

        chart.setDrawValueAboveBar(true);
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(false);

        // Fill our bar chart
        ArrayList<BarEntry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        // One bar per scale in list order: label "subtitle – title", colour from its colour
        // string, height from its sort order.
        for (Scale scale : (ArrayList<Scale>)feelings) {
            labels.add(scale.getSubtitle() + " – " +scale.getTitle());
            colors.add(Color.parseColor(scale.getColor()));
            // entries.size() before the add gives x positions 0, 1, 2 and so on, which the x-axis
            // formatter uses as indices into labels.
            entries.add(new BarEntry(entries.size(), scale.getSortOrder()));
        }
        BarDataSet barDataSet = new BarDataSet(entries, "Feelings");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(colors);
        BarData data = new BarData(barDataSet);
        data.setValueTextSize(10f);
        data.setValueTextColor(textColor);
        data.setValueFormatter(new ThousandsFormatter());
        chart.setData(data);

        // Render our chart
        chart.setDrawGridBackground(false);
        Legend l = chart.getLegend();
        l.setEnabled(false);
        Description d = chart.getDescription();
        d.setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                return labels.get((int)value);
            }
        });
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(-90f);
        xAxis.setLabelCount(labels.size());
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        // The -0.5 to n - 0.5 range leaves half a unit either side: with three scales the axis
        // spans -0.5 to 2.5 and the bars sit at 0, 1 and 2.
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setAxisMaximum(labels.size() - 0.5f);
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisRight().setAxisMinimum(0);
        // Both value axes are fixed at 0 to 100, so every entry is drawn on the same scale
        // whatever its values.
        chart.getAxisLeft().setAxisMaximum(100);
        chart.getAxisRight().setAxisMaximum(100);

        chart.invalidate();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // resolveAttribute with resolveRefs true follows the theme attribute to its colour
        // resource, whose id getColor then reads.
        TypedValue ta = new TypedValue();
        context.getTheme()
            .resolveAttribute(android.R.attr.textColorPrimary, ta, true);
        textColor = context.getColor(ta.resourceId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Format timestamp based on global settings
        SharedPreferences prefs =
            PreferenceManager
                .getDefaultSharedPreferences(getContext()
                    .getApplicationContext());
        // The 24-hour preference defaults to true, so a missing setting gives the 24-hour pattern;
        // both patterns come from string resources.
        SimpleDateFormat format =
            prefs.getBoolean(getString(R.string.prefvalue_24h), true) ?
            new SimpleDateFormat(getString(R.string.date_time_no_sec_24h)) :
            new SimpleDateFormat(getString(R.string.date_time_no_sec_12h));
        title = format.format(date);

        AlertDialog.Builder alertDialog =
            new AlertDialog.Builder(getActivity(),
                R.style.Width96PercentDialog);
        dialogView =
            requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_surveyentry, null);
        alertDialog.setView(dialogView);

        // Each bind method fills a separate container in dialogView, so their order does not
        // change the result.
        bindScales(dialogView);
        bindLocation(dialogView);
        bindPersons(dialogView);
        bindFactors(dialogView);
        bindPrimaryAction(dialogView);
        bindSecondaryAction(dialogView);
        bindNotes(dialogView);
        bindPhoto(dialogView);

        // This local shadows the title field; this.title is the formatted timestamp string.
        TextView title = (TextView)dialogView.findViewById(R.id.tv_surveyentry_title);
        title.setText(this.title);

        // The listener does nothing; AlertDialog dismisses the dialog itself when the button is
        // pressed.
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return alertDialog.create();
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

}
