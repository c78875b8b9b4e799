/*
 * Shows a chart of mood-scale values over a chosen time range, with sleep entries shaded behind
 * the lines and labelled limit lines on the x axis. Six BehaviorSubjects hold the range, the
 * selected scales, the selected events and three on/off toggles. The date picker, the selection
 * dialogs and the checkboxes push into them, and onViewCreated combines them so that any change
 * reloads a report from MoodDatabaseHelper, turns it into a ChartOutput and draws it. The x axis
 * counts minutes since the epoch, while stored times are seconds and Dates are milliseconds;
 * timeIndex maps each plotted x back to its stored seconds. Available scales and events are kept
 * in full, with index-aligned boolean arrays marking which are selected.
 */
package insights2;

import app.chart.ColorUtils2;
import app.database.MoodDatabaseHelper;
import app.event.EventItem;
import app.range.ColoredLabel;
import app.range.ScaleSelection;
import app.model.SleepEntry;
import app.range.TimeRange;
import app.text.strings.StringHelper;
import app.util.AppUtils;
import app.util.ShareHelper;
import app.util.TypefaceLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SurveyEntryDialog;
import info.cyvatix.cyvatix.utils.charting.TargetZoneCombinedChart;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class InsightsHistoryFragment extends Fragment implements ScaleSelectionDialog.OnScalesSelectedListener,
		EventSelectionDialog.OnEventsSelectedListener {

	/**
	 * Static, so the colors resolved in the latest onAttach apply to every instance.
	 */
	private static int primaryTextColor;
	private static int secondaryTextColor;
	private static int surfaceColor;
	/**
	 * Used for both the x-axis labels and the snackbar shown when a point is tapped.
	 */
	private SimpleDateFormat timeFormat;
	private NestedScrollView scrollView;
	/**
	 * Maps each plotted x value (in minutes) to the stored timestamp in seconds. It is replaced on
	 * every chart update and read when a point is tapped.
	 */
	private HashMap timeIndex;
	private TextView sleepBadLabel, sleepGoodLabel;
	private LinearLayout sleepBar;
	private TextView eventsLabel;
	private Button_MaterialIcons eventsButton;
	private ConstraintLayout rootLayout;
	/**
	 * endDate and startDate are package-private so the date-range listeners can write them. They
	 * feed the range text, the x-axis span and the TimeRange pushed into rangeSubject.
	 */
	Date endDate;
	Date startDate;
	SimpleDateFormat dateFormat;
	String startText;
	String endText;
	private MoodDatabaseHelper repository;
	private CompositeDisposable disposables;
	/**
	 * DateRangePickerListener pushes into this after the user picks a range.
	 */
	BehaviorSubject rangeSubject;
	private BehaviorSubject scalesSubject;
	private BehaviorSubject scalesToggle, sleepToggle;
	private BehaviorSubject eventsToggle, eventsSubject;
	TargetZoneCombinedChart chart;
	private XAxis xAxis;
	private TextView scalesLabel;
	private Button_MaterialIcons scalesButton;
	/**
	 * Full list of available scales; scalesSelected is index-aligned with it.
	 */
	private ArrayList scales;
	private boolean[] scalesSelected;
	private boolean use24Hour = true;
	/**
	 * Set once a 24-hour setting has been read, so onCreateView falls back to the default shared
	 * preferences only when onAttach failed.
	 */
	private boolean preferenceLoaded = false;
	/**
	 * Full list of available events; eventsSelected is index-aligned with it.
	 */
	private ArrayList events;
	private boolean[] eventsSelected;

	private static ArrayList fetchScales(MoodDatabaseHelper repository) {
		return repository.loadScaleSelections(0);
	}

	private static List fetchEvents(MoodDatabaseHelper repository) {
		return repository.getEvents(0);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Kept for the whole attachment so computeInsights can query it from the io scheduler.
		repository = new MoodDatabaseHelper(context);
		// Set up time range
		endDate = new Date();
		// The default range runs from the same moment one calendar month ago up to now.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		startDate = cal.getTime();

		Resources.Theme theme = context.getTheme();
		// Load text color primary
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
		// Resolves the theme attribute to a color resource id and then to the color. The attribute
		// must point at a resource for getColor to succeed; the same holds for the two lookups
		// below.
		primaryTextColor = context.getColor(typedValue.resourceId);
		// Load text color secondary
		TypedValue secondaryValue = new TypedValue();
		theme.resolveAttribute(android.R.attr.textColorSecondary, secondaryValue, true);
		secondaryTextColor = context.getColor(secondaryValue.resourceId);
		// Load surface color
		TypedValue surfaceValue = new TypedValue();
		theme.resolveAttribute(R.attr.colorSurface, surfaceValue, true);
		surfaceColor = context.getColor(surfaceValue.resourceId);

		// Subjects made with createDefault start with a value; scalesSubject, made with create, has
		// none, so the combined stream stays silent until the scales have loaded and been pushed.
		rangeSubject = BehaviorSubject.createDefault(
				new TimeRange(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate)));
		scalesSubject = BehaviorSubject.create();
		scalesToggle = BehaviorSubject.createDefault(true);
		sleepToggle = BehaviorSubject.createDefault(true);
		eventsToggle = BehaviorSubject.createDefault(false);
		eventsSubject = BehaviorSubject.createDefault(new ArrayList());
		disposables = new CompositeDisposable();
		try {
			// Throws, and is caught, when the host is not a BaseActivity. In that case
			// preferenceLoaded stays false and onCreateView retries with the default shared
			// preferences.
			use24Hour = ((BaseActivity) context).getPrefs().getBoolean(getString(R.string.prefvalue_24h), true);
			preferenceLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_insights_history, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View curView = inflater.inflate(R.layout.fragment_insights_history, container, false);

		rootLayout = curView.findViewById(R.id.cl_insights_history);
		// getLayoutTransition returns null unless the layout animates its changes, so the layout
		// file must enable that for this line to work.
		rootLayout.getLayoutTransition().setAnimateParentHierarchy(false);

		scrollView = curView.findViewById(R.id.sv_insights_history);

		// Create a button for picking date range
		Button dateRangeButton = curView.findViewById(R.id.btn_insights_history_date_range);
		// Create the text
		String format = getString(R.string.date_range);
		// Two single quotes produce one literal apostrophe, so the text shows day, short month,
		// then an apostrophe before the two-digit year.
		dateFormat = new SimpleDateFormat("dd MMM ''yy");
		if (!preferenceLoaded) {
			try {
				use24Hour = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
						.getBoolean(getString(R.string.prefvalue_24h), true);
				preferenceLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (use24Hour) {
			// The 24- or 12-hour pattern comes from string resources; whichever is chosen applies
			// to both axis labels and tap messages.
			timeFormat = new SimpleDateFormat(getString(R.string.date_time_no_sec_24h));
		} else {
			timeFormat = new SimpleDateFormat(getString(R.string.date_time_no_sec_12h));
		}
		// These texts use the same dateFormat and format string that DateRangePickerListener
		// reapplies after a new pick.
		startText = dateFormat.format(startDate);
		endText = dateFormat.format(endDate);
		dateRangeButton.setText(String.format(format, startText, endText));
		// Attach click listener
		dateRangeButton.setOnClickListener(new DateRangeClickListener(
				this, format, dateRangeButton));

		// Initialize chart
		chart = curView.findViewById(R.id.chart_insights_history);
		// Set chart scheme
		Legend legend = chart.getLegend();
		legend.setEnabled(false);
		Description desc = chart.getDescription();
		desc.setEnabled(false);
		chart.setWillNotDraw(false);
		chart.animateX(500);
		chart.setNoDataText(getString(R.string.wait_till_loaded));
		YAxis yAxisLeft = chart.getAxisLeft();
		// Values are plotted on a fixed 0 to 100 range, which matches the full-height sleep zones
		// built in buildChartOutput.
		yAxisLeft.setAxisMinimum(0);
		yAxisLeft.setAxisMaximum(100);
		yAxisLeft.setGranularityEnabled(true);
		yAxisLeft.setGranularity(5);
		yAxisLeft.setTextColor(primaryTextColor);
		yAxisLeft.setAxisLineColor(primaryTextColor);
		YAxis yAxisRight = chart.getAxisRight();
		yAxisRight.setEnabled(false);
		xAxis = chart.getXAxis();
		xAxis.setTextColor(primaryTextColor);
		xAxis.setAxisLineColor(primaryTextColor);
		xAxis.setPosition(XAxis.XAxisPosition.TOP);
		// X values are minutes, so a granularity of 60 keeps axis labels at least one hour apart.
		xAxis.setGranularity(60);
		xAxis.setLabelCount(2);
		xAxis.setGranularityEnabled(true);
		xAxis.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				// The value is in minutes; the (long) cast drops any fraction first, and
				// multiplying by 60,000 gives milliseconds, so x = 30 becomes 1,800,000 ms after
				// the epoch.
				Date date = new Date((long) value * 60 * 1000);
				return timeFormat.format(date);
			}
		});
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				float x = e.getX();
				// Looks up the stored seconds for the tapped x in the map last set by
				// applyChartOutput. The value is multiplied by 1000 for the Date and passed
				// unchanged to SurveyEntryDialog.
				int timestamp = (int) timeIndex.get(x);
				Date date = new Date();
				date.setTime((long) timestamp * 1000);
				// The snackbar anchors on scrollView, and its action opens the survey entry for
				// that timestamp.
				Snackbar.make(scrollView, timeFormat.format(date), Snackbar.LENGTH_LONG)
						.setAction(InsightsHistoryFragment.this.getString(R.string.show),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new SurveyEntryDialog(timestamp).show(
												getChildFragmentManager(), "ShowSurveyEntry");
									}
								}).show();
			}

			@Override
			public void onNothingSelected() {
			}
		});
		// Set axes range within chart
		setAxisRange(startDate, endDate);

		scalesLabel = curView.findViewById(R.id.tv_insights_history_scales);

		// Construct the checkbox to show/hide scales
		MaterialCheckBox cb_scales = curView.findViewById(R.id.cb_insights_history_scales);
		cb_scales.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Pushing the toggle makes combineLatest emit, so the report reloads;
				// setScalesVisible only changes the label and button.
				scalesToggle.onNext(isChecked);
				setScalesVisible(isChecked);
			}
		});

		// Construct the button to show scales selection dialog
		scalesButton = curView.findViewById(R.id.btn_insights_history_scales);
		scalesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the full list and the current flags and answers through
				// onScalesSelected. Both fields are null until loadScales has delivered.
				new ScaleSelectionDialog(InsightsHistoryFragment.this,
						scales, scalesSelected).show(getChildFragmentManager(), "dialog_scales_selection");
			}
		});

		// Load the materials icons font
		Typeface font = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");

		// Get sleep related labels
		sleepBadLabel = curView.findViewById(R.id.tv_insights_history_sleep_bad);
		sleepGoodLabel = curView.findViewById(R.id.tv_insights_history_sleep_good);
		sleepBadLabel.setTypeface(font, Typeface.NORMAL);
		sleepGoodLabel.setTypeface(font, Typeface.NORMAL);
		// Setup the default linear layout parameters
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Width 0 with equal weight spreads the 21 segments evenly across the bar.
		layoutParams.weight = 1.0f;
		sleepBar = curView.findViewById(R.id.ll_insights_history_sleep_bad_good);


		// Fill the sleep quality legend with colored segments
		for (int i = 0; i <= 20; i++) {
			LinearLayout view = new LinearLayout(getContext());
			view.setLayoutParams(layoutParams);
			// i runs from 0 to 20, so the ratio i*5/100 steps 0, 0.05, and so on up to 1.0, from
			// deep orange to green, with alpha 85 of 255. buildChartOutput colors sleep zones by
			// percent/100 on the same scale, so a 40 percent entry matches segment 8.
			view.setBackgroundColor(
					ColorUtils.setAlphaComponent(
							ColorUtils2.interpolateColor(
									Color.parseColor(ColorUtils2.colorDeepOrange),
									Color.parseColor(ColorUtils2.colorGreen),
									(float) (i) * 5 / 100
							), 85));
			sleepBar.addView(view);
		}

		//region Construct and configure sleep checkbox
		MaterialCheckBox cb_sleep = curView.findViewById(R.id.cb_insights_history_sleep);
		cb_sleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Like the scales toggle, this reloads the report, while setSleepVisible only
				// shows or hides the sleep legend.
				sleepToggle.onNext(isChecked);
				setSleepVisible(isChecked);
			}
		});
		//endregion

		//region Construct and configure events checkbox
		eventsLabel = curView.findViewById(R.id.tv_insights_history_events);
		MaterialCheckBox cb_events = curView.findViewById(R.id.cb_insights_history_events);
		cb_events.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reloads the report through eventsToggle; setEventsVisible may also open the
				// events dialog.
				eventsToggle.onNext(isChecked);
				setEventsVisible(isChecked);
			}
		});

		// Construct the button to show events selection dialog
		eventsButton = curView.findViewById(R.id.btn_insights_history_events);
		eventsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the full event list and the current flags and answers through
				// onEventsSelected.
				new EventSelectionDialog(InsightsHistoryFragment.this,
						events, eventsSelected).show(getChildFragmentManager(), "dialog_events_selection");
			}
		});
		//endregion

		return curView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unlike clear in onDestroyView, dispose leaves the container unusable for later
		// subscriptions, so it is called only when the fragment itself is destroyed.
		if (disposables != null && !disposables.isDisposed()) {
			disposables.dispose();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Returns false after exporting, so the share item is not reported as consumed.
		if (id == R.id.share) {
			exportChart();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Scales and events start loading before the chart stream is subscribed. Because every
		// input is a BehaviorSubject, a value pushed earlier is still replayed to the subscriber.
		super.onViewCreated(view, savedInstanceState);

		// Load available scales
		loadScales();

		// Load available events
		loadEvents();

		// Combines the latest value of all six subjects. The report is read on one scheduler, the
		// chart data built on another, and only the final step touches the chart on AndroidSchedulers.mainThread(),
		// which is also the scheduler the load callbacks run on.
		Disposable chartDisposable = Observable.combineLatest(
				rangeSubject,
				scalesSubject,
				scalesToggle,
				sleepToggle,
				eventsSubject,
				eventsToggle,
				new ReportFactory()
		).observeOn(Schedulers.io())
				.map(report -> computeInsights((InsightsRequest) report))
				.observeOn(Schedulers.computation())
				.map(chartInput -> buildChartOutput((ChartInput) chartInput))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(chartOutput -> applyChartOutput((ChartOutput) chartOutput));
		// Kept so onDestroyView can dispose the stream and stop pushes into a dead view.
		disposables.add(chartDisposable);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (disposables != null) {
			// clear disposes the chart stream and any running scale load but keeps the container
			// open, so a recreated view can add new subscriptions.
			disposables.clear();
		}
	}

	/**
	 * Holds one combination of the six stream values and is handed unchanged to
	 * MoodDatabaseHelper.loadReport.
	 */
	public static class InsightsRequest {

		TimeRange range;
		ArrayList scales;
		boolean scalesOn;
		boolean sleepOn;
		ArrayList events;
		boolean eventsOn;

		public InsightsRequest(TimeRange timeRange,
							   ArrayList scales,
							   boolean scalesOn,
							   boolean sleepOn,
							   ArrayList events,
							   boolean eventsOn) {
			this.range = timeRange;
			this.scales = scales;
			this.scalesOn = scalesOn;
			this.sleepOn = sleepOn;
			this.events = events;
			this.eventsOn = eventsOn;
		}

		public ArrayList getEvents() {
			return events;
		}

		public ArrayList getScales() {
			return scales;
		}

		public TimeRange getRange() {
			return range;
		}

		public boolean isEventsOn() {
			return eventsOn;
		}

		public boolean isScalesOn() {
			return scalesOn;
		}

		public boolean isSleepOn() {
			return sleepOn;
		}
	}

	/**
	 * Report data in the shape buildChartOutput reads. timeMap is keyed by scale key, and each
	 * value is a HashMap holding parallel "times" (seconds) and "values" lists. targetZones holds
	 * SleepEntry items and limits holds ColoredLabel items. A null timeMap, targetZones or limits
	 * leaves that part out of the chart.
	 */
	public static class ChartInput {

		private LinkedHashMap timeMap;
		private ArrayList scales;
		private ArrayList targetZones;
		private ArrayList limits;

		public ChartInput(LinkedHashMap timeMap, ArrayList scales, ArrayList targetZones, ArrayList limits) {
			this.timeMap = timeMap;
			this.scales = scales;
			this.targetZones = targetZones;
			this.limits = limits;
		}

		public ArrayList getLimits() {
			return limits;
		}

		public LinkedHashMap getTimeMap() {
			return timeMap;
		}

		public ArrayList getScales() {
			return scales;
		}

		public ArrayList getTargetZones() {
			return targetZones;
		}
	}

	/**
	 * Chart-ready result built off the main thread and applied on it. Null zones or limits mean
	 * none are drawn.
	 */
	private static class ChartOutput {

		private LineData lineData;
		private HashMap timeIndex;
		private ArrayList zones;
		private ArrayList limits;

		public ChartOutput(LineData lineData, HashMap timeIndex, ArrayList zones, ArrayList limits) {
			this.lineData = lineData;
			this.timeIndex = timeIndex;
			this.zones = zones;
			this.limits = limits;
		}

		public ArrayList getLimits() {
			return limits;
		}

		public HashMap getTimeIndex() {
			return timeIndex;
		}

		public LineData getLineData() {
			return lineData;
		}

		public ArrayList getZones() {
			return zones;
		}
	}

	/**
	 * Runs on the computation scheduler and only creates objects; every call that touches the
	 * chart is left to applyChartOutput on the main thread.
	 */
	private ChartOutput buildChartOutput(ChartInput chartInput) {
		ArrayList dataSets = new ArrayList();
		LineData lineData = new LineData(dataSets);
		HashMap timeIndex = new HashMap();
		if (chartInput.getTimeMap() != null) {
			// Each selected scale needs an entry in timeMap, whose times and values lists are read
			// by the same index.
			for (ScaleSelection selection : (ArrayList<ScaleSelection>) chartInput.getScales()) {
				// Prepare scale data to chart
				ArrayList entries = new ArrayList();
				ArrayList times = (ArrayList) ((HashMap) chartInput.getTimeMap().get(selection.getKey())).get("times");
				ArrayList values = (ArrayList) ((HashMap) chartInput.getTimeMap().get(selection.getKey())).get("values");
				for (int i = 0; i < times.size(); i++) {
					// Seconds become minutes on the x axis, so 7,200 s gives x = 120.0. The
					// original seconds go into timeIndex for tap lookups; points sharing an x keep
					// the last seconds value.
					float xVal = (int) times.get(i) / 60.0f;
					timeIndex.put(xVal, times.get(i));
					entries.add(new Entry(xVal, (int) values.get(i)));
				}
				LineDataSet dataSet = new LineDataSet(entries, "DataSet " + selection.getKey());
				dataSet.setColor(Color.parseColor(selection.getColor()));
				dataSet.setCircleColor(Color.parseColor(selection.getColor()));
				dataSet.setLineWidth(2);
				dataSets.add(dataSet);
			}
			lineData.setDrawValues(false);
		}
		// Set sleep range to background
		ArrayList zones = null;
		if (chartInput.getTargetZones() != null) {
			zones = new ArrayList();
			for (SleepEntry targetZone : (ArrayList<SleepEntry>) chartInput.getTargetZones()) {
				// Prepare single sleep data to target zone
				int colorStart = Color.parseColor(ColorUtils2.colorDeepOrange);
				int colorEnd = Color.parseColor(ColorUtils2.colorGreen);
				// A percent of 0 gives deep orange and 100 gives green; 40 gives ratio 0.4. Each
				// zone spans the full 0 to 100 height, and its start and end seconds become
				// minutes just like the line points.
				float ratio = (float) targetZone.getPercent() / 100;
				int intColor = ColorUtils2.interpolateColor(colorStart, colorEnd, ratio);
				int alpha = 85;
				intColor = ColorUtils.setAlphaComponent(intColor, alpha);
				zones.add(new TargetZoneCombinedChart.TargetZone(
						intColor,
						0, 100,
						targetZone.getStart() / 60.0f,
						targetZone.getEnd() / 60.0f
				));
			}
		}
		ArrayList limits = null;
		// An empty list is treated like null, so the output limits are either null or non-empty.
		if (chartInput.getLimits() != null && !chartInput.getLimits().isEmpty()) {
			limits = new ArrayList();
			for (ColoredLabel label : (ArrayList<ColoredLabel>) chartInput.getLimits()) {
				int limit = label.getIndex();
				String name = label.getLabel();
				int color = Color.parseColor(label.getColor());
				// Each label becomes a limit line at x = getIndex() on the minute-based axis,
				// because applyChartOutput adds it to xAxis. Its name is shortened by
				// StringHelper.abbreviate with a limit of 10.
				LimitLine avgLimit = new LimitLine(limit, StringHelper.abbreviate(name, 10));
				avgLimit.setLineColor(color);
				avgLimit.setLineWidth(2);
				avgLimit.setTextSize(10f);
				avgLimit.setTextColor(color);
				limits.add(avgLimit);
			}
		}
		return new ChartOutput(lineData, timeIndex, zones, limits);
	}

	private void applyChartOutput(ChartOutput output) {
		// Replaced before drawing, so taps resolve against the new points.
		timeIndex = output.getTimeIndex();
		CombinedData combinedData = new CombinedData();
		LineData lineData = output.getLineData();
		combinedData.setData(lineData);
		// Old data, zones and x-axis limit lines are removed first. Without this, zones and limit
		// lines from earlier ranges would pile up, since both are only ever added.
		chart.clear();
		chart.resetTargetZones();
		xAxis.removeAllLimitLines();
		ArrayList zones = output.getZones();
		if (zones != null) {
			for (TargetZoneCombinedChart.TargetZone zone : (ArrayList<TargetZoneCombinedChart.TargetZone>) zones) {
				chart.addTargetZone(zone);
			}
		}
		if (output.getLimits() != null) {
			for (LimitLine limit : (ArrayList<LimitLine>) output.getLimits()) {
				xAxis.addLimitLine(limit);
			}
		}
		chart.setData(combinedData);
		// notifyDataSetChanged recomputes the chart's bounds from the new data before invalidate
		// redraws it.
		chart.notifyDataSetChanged();
		chart.invalidate();
	}

	private ChartInput computeInsights(InsightsRequest request) {
		// A blocking database read, run on the io scheduler by the combined stream.
		return repository.loadReport(request, 0);
	}

	final void setAxisRange(Date start, Date end) {
		// Set x-axis range in minutes, extended by one day at the end
		float startMinutes = (float) start.getTime() / (60 * 1000);
		float endMinutes = (float) end.getTime() / (60 * 1000);
		endMinutes += 24 * 60;
		xAxis.setAxisMinimum(startMinutes);
		xAxis.setAxisMaximum(endMinutes);
	}

	private void loadScales() {
		// A separate helper from repository, used only for this one load.
		MoodDatabaseHelper localDBHelper = new MoodDatabaseHelper(getContext());
		Observable.fromCallable(() -> fetchScales(localDBHelper))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<ArrayList>() {

					@Override
					public void onSubscribe(Disposable d) {
						// Registered so that onDestroyView stops a load whose result would touch a
						// destroyed view.
						disposables.add(d);
					}

					@Override
					public void onNext(ArrayList list) {
						onScalesLoaded(list);
					}

					public void onScalesLoaded(ArrayList list) {
						// Copied before the list is trimmed below, so scales keeps every scale for
						// the dialog and for onScalesSelected.
						scales = new ArrayList(list);
						// With no scales, nothing is selected.
						scalesSelected = new boolean[list.size()];
						// Example: three scales A, B, C give the flags true, false, false and push
						// [A]. An empty list gives an empty array and pushes an empty list, which
						// still lets the combined stream start.
						if (scalesSelected.length > 0) {
							scalesSelected[0] = true;
						}
						for (int i = 1; i < scalesSelected.length; i++) {
							scalesSelected[i] = false;
						}
						// Only the first scale is shown initially
						if (list.size() > 1) {
							// Trims the loaded list in place; scales is unaffected because it is a
							// separate copy.
							list.subList(1, list.size()).clear();
						}
						// Every load, including one started by refreshScales, resets the selection
						// to the first scale.
						scalesSubject.onNext(list);
						showScaleLabels(list);
					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onComplete() {

					}
				});
	}

	private void loadEvents() {
		MoodDatabaseHelper localDBHelper = new MoodDatabaseHelper(getContext());
		Observable.fromCallable(() -> fetchEvents(localDBHelper))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<List>() {

					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(List list) {
						onEventsLoaded(list);
					}

					public void onEventsLoaded(List list) {
						// Events start with nothing selected, and nothing is pushed here;
						// eventsSubject keeps its empty default until onEventsSelected.
						events = new ArrayList(list);
						eventsSelected = new boolean[events.size()];
					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onComplete() {

					}
				});
	}

	private void setSleepVisible(boolean visible) {
		if (visible) {
			sleepBadLabel.setVisibility(View.VISIBLE);
			sleepGoodLabel.setVisibility(View.VISIBLE);
			sleepBar.setVisibility(View.VISIBLE);
		} else {
			sleepBadLabel.setVisibility(View.GONE);
			sleepGoodLabel.setVisibility(View.GONE);
			sleepBar.setVisibility(View.GONE);
		}
	}

	private void setScalesVisible(boolean visible) {
		if (visible) {
			scalesButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space in the layout, while the label set to GONE gives
			// its space up.
			scalesButton.setVisibility(View.INVISIBLE);
		}
		scalesLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setEventsVisible(boolean visible) {
		if (visible) {
			eventsButton.setVisibility(View.VISIBLE);
			eventsLabel.setVisibility(View.VISIBLE);
			// If no events have been selected yet, open the picker dialog
			boolean anySelected = false;
			// eventsSelected is null until loadEvents has delivered, and that also counts as
			// nothing selected.
			if (eventsSelected != null) {
				for (boolean selected : eventsSelected) {
					if (selected) {
						anySelected = true;
						break;
					}
				}
			}
			// The user's choice comes back through onEventsSelected, which pushes the chosen
			// events into the stream.
			if (!anySelected) {
				EventSelectionDialog eventsDialog = new EventSelectionDialog(
						this, events, eventsSelected);
				eventsDialog.show(getChildFragmentManager(), "dialog_events_selection");
			}
		} else {
			eventsButton.setVisibility(View.INVISIBLE);
			eventsLabel.setVisibility(View.GONE);
		}
	}

	private void showEventLabels(ArrayList selections) {
		int size = selections.size();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < size; i++) {
			// Builds one colored line per event, joined by <br />. The color and name are inserted
			// into the HTML exactly as stored.
			stringBuilder.append(String.format(
					"<font color=\"%s\">%s</font>",
					((EventItem) selections.get(i)).getColor(),
					((EventItem) selections.get(i)).getName()));
			if (i < size - 1) {
				stringBuilder.append("<br />");
			}
		}
		// The flag-taking Html.fromHtml exists only from API 24 (N); older versions use the
		// one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			eventsLabel.setText(
					Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY),
					TextView.BufferType.SPANNABLE);
		} else {
			eventsLabel.setText(
					Html.fromHtml(stringBuilder.toString()),
					TextView.BufferType.SPANNABLE);
		}
	}

	private void showScaleLabels(ArrayList scaleSelections) {
		int size = scaleSelections.size();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < size; i++) {
			// Same markup as showEventLabels, using each scale's color and label.
			stringBuilder.append(String.format(
					"<font color=\"%s\">%s</font>",
					((ScaleSelection) scaleSelections.get(i)).getColor(),
					((ScaleSelection) scaleSelections.get(i)).getLabel()));
			if (i < size - 1) {
				stringBuilder.append("<br />");
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			scalesLabel.setText(
					Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY),
					TextView.BufferType.SPANNABLE);
		} else {
			scalesLabel.setText(
					Html.fromHtml(stringBuilder.toString()),
					TextView.BufferType.SPANNABLE);
		}
	}

	public void exportChart() {
		// Passes the whole root layout, not only the chart, to ShareHelper.shareView.
		ShareHelper.shareView(rootLayout, getContext());
	}

	// Defines the scales selection dialog listener on scales selection
	@Override
	public void onScalesSelected(boolean[] selections) {
		// selections is index-aligned with scales, so { false, true, true } over [A, B, C] pushes
		// [B, C], which reloads the chart and updates the labels.
		scalesSelected = selections;
		ArrayList newScales = new ArrayList();
		for (int i = 0; i < scalesSelected.length; i++) {
			if (scalesSelected[i]) {
				newScales.add(scales.get(i));
			}
		}
		scalesSubject.onNext(newScales);
		showScaleLabels(newScales);
	}

	@Override
	public void onEventsSelected(boolean[] selections) {
		// Index-aligned with events, like onScalesSelected. An all-false array pushes an empty
		// list.
		eventsSelected = selections;
		ArrayList newEvents = new ArrayList();
		for (int i = 0; i < eventsSelected.length; i++) {
			if (eventsSelected[i]) {
				newEvents.add(events.get(i));
			}
		}
		eventsSubject.onNext(newEvents);
		showEventLabels(newEvents);
	}

	public void refreshScales() {
		// Reloads the scale list, which resets the selection to the first scale, and refreshes the
		// selection dialog if one is currently shown under its tag.
		loadScales();
		Fragment dialogFrag = getChildFragmentManager().findFragmentByTag("dialog_scales_selection");
		if (dialogFrag != null) {
			ScaleSelectionDialog scaleDialog = (ScaleSelectionDialog) dialogFrag;
			scaleDialog.refresh();
		}
	}
}
