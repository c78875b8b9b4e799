/*
 * Shows two lists of insight items, filled by MoodDatabaseHelper's before and after odds-ratio
 * queries, for a chosen category, date range and period. Three BehaviorSubjects hold the range,
 * the category key and the period in days; combineLatest joins them into a ChartRequest, and a
 * published stream sends each request to both queries on the IO scheduler, with results shown on
 * the main thread. Nothing is queried until categories load and the first key reaches
 * spinnerSubject. The date picker listener, the spinner and the seek bar each clear the lists and
 * push a new value, which reruns both queries.
 */
package insights;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;

import app.database.MoodDatabaseHelper;
import app.range.TimeRange;
import app.util.AppUtils;
import app.util.ShareHelper;
import app.util.TypefaceLoader;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observables.ConnectableObservable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class InsightsFragment extends Fragment {
  /**
   * Pairs a query's items with the category key it ran for; showBefore and showAfter compare that
   * key to choose the icon font.
   */
  public static class LoadResult {
    ArrayList items;
    String key;

    public LoadResult(ArrayList items,
                      String key) {
      this.items = items;
      this.key = key;
    }

    public ArrayList getItems() {
      return this.items;
    }

    public String getKey() {
      return this.key;
    }
  }

  /**
   * Each constant's stored int equals the seek bar index that fromInt maps to it; get_days gives
   * 3, 7, 14 or 30.
   */
  private enum Period {
    day3(0),
    day7(1),
    day14(2),
    day30(3);

    private int period;

    Period(int period) {
      this.period = period;
    }

    public int get_days() {
      switch (this) {
        case day3:
          return 3;
        case day7:
          return 7;
        case day14:
          return 14;
        case day30:
          return 30;
        default:
          return 0;
      }
    }

    /**
     * Maps seek bar progress 0 to 3 onto the four constants and returns null for any other value.
     */
    public static Period fromInt(int p) {
      switch (p) {
        case 0:
          return day3;
        case 1:
          return day7;
        case 2:
          return day14;
        case 3:
          return day30;
        default:
          return null;
      }
    }
  }

  /**
   * An inner class, so each request copies the enclosing fragment's eventId when built;
   * createRequest passes the category key as title.
   */
  public class ChartRequest {
    private TimeRange query;
    private String title;
    private int days;
    private int eventId;

    public ChartRequest(TimeRange query,
                        String title,
                        int days) {
      this.query = query;
      this.title = title;
      this.days = days;
      this.eventId = InsightsFragment.this.eventId;
    }

    public int getDays() {
      return this.days;
    }

    public int getEventId() {
      return this.eventId;
    }

    public String getTitle() {
      return this.title;
    }

    public TimeRange getQuery() {
      return this.query;
    }
  }

  /**
   * Value holder rendered by BaAdditionalAdapter; the show methods also build one with empty id
   * and title as a placeholder row.
   */
  public static class InsightItem {
    private String id;
    private String title;
    private String description;
    private double score;
    private int count;
    private int position;

    public InsightItem(String id, String title, String description, double score, int count, int position) {
      this.id = id;
      this.title = title;
      this.description = description;
      this.score = score;
      this.count = count;
      this.position = position;
    }

    public String getTitle() {
      return this.title;
    }

    public int getCount() {
      return this.count;
    }

    public String getId() {
      return this.id;
    }

    public String getDescription() {
      return this.description;
    }

    public double getScore() {
      return this.score;
    }

    public int getPosition() {
      return this.position;
    }
  }


  /**
   * Length of the initial range, counted back from the current time in onCreate.
   */
  private static int DEFAULT_RANGE_DAYS = 365;

  private RecyclerView beforeList;
  private CircularProgressIndicator beforeProgress;
  private RecyclerView afterList;
  private CircularProgressIndicator afterProgress;

  private Spinner spinner;
  private SeekBar periodSeekBar;
  /**
   * Index 1 is the 7-day period, used as periodSubject's first value and the seek bar's starting
   * position.
   */
  private int periodIndex = 1;

  /**
   * Parallel arrays filled by applyCategories: labels[i] is shown for keys[i], so a spinner
   * position indexes keys directly.
   */
  private String[] keys;
  private String[] labels;

  private View rootView;

  /**
   * Package-private so the date range listeners can read and replace the range and its display
   * texts.
   */
  Date startDate;
  Date endDate;
  SimpleDateFormat dateFormat;
  String startText;
  String endText;
  Button dateRangeButton;

  private Period period;

  /**
   * Replays the current TimeRange to subscribers; DateRangePickerListener pushes new ranges here.
   */
  BehaviorSubject beforeRangeSubject;
  /**
   * Created without a default, so combineLatest emits nothing until applyCategories pushes the
   * first key.
   */
  private BehaviorSubject spinnerSubject;
  private BehaviorSubject periodSubject;

  private CompositeDisposable disposables;

  /**
   * Copied into every ChartRequest; stays 0 when the no-argument constructor is used.
   */
  private int eventId;

  public InsightsFragment() {
  }

  public InsightsFragment(int eventId) {
    this.eventId = eventId;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    endDate = new Date(); // today's date added on init then changed by calendar picker
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH, -DEFAULT_RANGE_DAYS);
    startDate = calendar.getTime(); // 1 year before today
    beforeRangeSubject = BehaviorSubject.createDefault(new TimeRange(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate)));
    spinnerSubject = BehaviorSubject.create();
    Period p = Period.fromInt(periodIndex);
    this.period = p;
    // The subject carries the day count rather than the Period, matching what the seek bar pushes.
    periodSubject = BehaviorSubject.createDefault(p.get_days());

    disposables = new CompositeDisposable();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_insights_event_before_after_additional, container, false);

    // This local and the spinner field assigned later refer to the same view; the one-item
    // placeholder adapter shows until setupSpinner replaces it.
    Spinner spinner = rootView.findViewById(R.id.spinner_insights_event_ba_additional);
    ArrayList<String> initSpinnerItems = new ArrayList<>();
    initSpinnerItems.add(getString(R.string.none));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_centered, initSpinnerItems);
    adapter.setDropDownViewResource(R.layout.custom_spinner);
    spinner.setAdapter(adapter);

    dateRangeButton = rootView.findViewById(R.id.btn_insights_event_ba_additional_date_range);
    String dateRangeButtonLabel = getString(R.string.date_range);
    // The doubled quote prints a literal apostrophe before the two-digit year.
    dateFormat = new SimpleDateFormat("dd MMM ''yy");
    startText = dateFormat.format(startDate);
    endText = dateFormat.format(endDate);
    // The date_range string is a format taking the start and end texts; the same label goes to the
    // click listener so picked ranges are formatted alike.
    String dateStr = String.format(dateRangeButtonLabel, startText, endText);
    dateRangeButton.setText(dateStr);
    dateRangeButton.setOnClickListener(new DateRangeClickListener(this, dateRangeButtonLabel));

    periodSeekBar = rootView.findViewById(R.id.sb_event_ba_additional_period);
    // Progress is set before the listener is attached, so the starting value does not push a
    // second period.
    periodSeekBar.setProgress(periodIndex);
    periodSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user and programmatic changes alike, since fromUser is not checked.
        InsightsFragment.this.clearResults();
        periodSubject.onNext(Period.fromInt(progress).get_days());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    this.spinner = rootView.findViewById(R.id.spinner_insights_event_ba_additional);

    this.beforeProgress = rootView.findViewById(R.id.pi_insights_event_ba_additional_before);
    this.afterProgress = rootView.findViewById(R.id.pi_insights_event_ba_additional_after);

    this.beforeList = rootView.findViewById(R.id.rv_insights_event_ba_additional_before);
    this.afterList = rootView.findViewById(R.id.rv_insights_event_ba_additional_after);

    // Both lists share one empty adapter until the first results arrive.
    BaAdditionalAdapter emptyAdapter = new BaAdditionalAdapter(new ArrayList<>(), null);
    this.beforeList.setAdapter(emptyAdapter);
    this.afterList.setAdapter(emptyAdapter);

    return rootView;
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    // After dispose the composite disposes anything later added to it at once, unlike the clear in
    // onDestroyView.
    if (disposables != null && !disposables.isDisposed()) {
      disposables.dispose();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // clear cancels current subscriptions but keeps the composite usable, so a recreated view can
    // add new ones.
    disposables.clear();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Categories load asynchronously, so their first key arrives after the streams below are
    // connected.
    loadCategories();

    // shared stream: a new request whenever range, category or period changes
    ConnectableObservable rangeCombined = Observable.combineLatest(beforeRangeSubject, spinnerSubject, periodSubject, (rangeStart, spinnerKey, period) -> {
      return createRequest((TimeRange) rangeStart, (String) spinnerKey, (Integer) period);
    }).subscribeOn(Schedulers.io()).publish();

    // The query runs on a background scheduler, and the result is delivered on the scheduler from
    // AndroidSchedulers.mainThread() before touching views.
    Disposable beforeDisposable = rangeCombined.observeOn(Schedulers.io()).map(r -> fetchDetails((ChartRequest) r)).observeOn(AndroidSchedulers.mainThread()).subscribe(l -> showBefore((LoadResult) l));
    disposables.add(beforeDisposable);

    Disposable afterDisposable = rangeCombined.observeOn(Schedulers.io()).map(r -> fetchSummary((ChartRequest) r)).observeOn(AndroidSchedulers.mainThread()).subscribe(l -> showAfter((LoadResult) l));
    disposables.add(afterDisposable);

    // publish shares one combineLatest subscription between both pipelines; connecting only after
    // both subscribe makes each receive every request, the first included.
    rangeCombined.connect();
  }

  private ChartRequest createRequest(TimeRange query, String title, int days) {
    return new ChartRequest(query, title, days);
  }

  /**
   * Feeds the after list; a helper is created per request on the IO thread.
   */
  private LoadResult fetchSummary(ChartRequest r) {
    MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
    return helper.queryOddsRatiosAfter(r, 0);
  }

  /**
   * Feeds the before list through queryOddsRatiosBefore.
   */
  private LoadResult fetchDetails(ChartRequest r) {
    MoodDatabaseHelper helper = new MoodDatabaseHelper(getContext());
    return helper.queryOddsRatiosBefore(r, 0);
  }

  private void showAfter(LoadResult result) {
    Typeface typeface = null;
    // Results whose key equals the scale_misc_02_company_id string use the avatar font; any other
    // key uses the Material icons font.
    if (result.getKey().equals(getString(R.string.scale_misc_02_company_id))) {
      typeface = TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf");
    } else {
      typeface = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
    }
    ArrayList items = result.getItems();
    // An empty result gets one placeholder row with the nothing-noticeable text, added to the
    // result's own list, so the list is never blank.
    if (items.isEmpty()) {
      items.add(new InsightItem("", "", getString(R.string.nothing_noticeable), 0, 0, 0));
    }
    BaAdditionalAdapter adapter = new BaAdditionalAdapter(items, typeface);
    this.afterList.setAdapter(adapter);
    this.afterProgress.setVisibility(View.GONE);
  }

  /**
   * Same steps as showAfter, aimed at the before list and its progress indicator.
   */
  private void showBefore(LoadResult result) {
    Typeface typeface = null;
    if (result.getKey().equals(getString(R.string.scale_misc_02_company_id))) {
      typeface = TypefaceLoader.loadTypeface(getContext(), "fonts/avatar.ttf");
    } else {
      typeface = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
    }
    ArrayList items = result.getItems();
    if (items.isEmpty()) {
      items.add(new InsightItem("", "", getString(R.string.nothing_noticeable), 0, 0, 0));
    }
    BaAdditionalAdapter adapter = new BaAdditionalAdapter(items, typeface);
    this.beforeList.setAdapter(adapter);
    this.beforeProgress.setVisibility(View.GONE);
  }

  /**
   * Runs once per view creation; onSubscribe adds the subscription to disposables, so destroying
   * the view cancels a pending load.
   */
  private void loadCategories() {
    MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
    // The categories query runs off the main thread; its result is applied on the scheduler from
    // AndroidSchedulers.mainThread().
    Observable.fromCallable(() -> queryCategories(dbHelper))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
      @Override
      public void onComplete() {

      }

      @Override
      public void onSubscribe(Disposable d) {
        disposables.add(d);
      }

      @Override
      public void onNext(Object result) {
        onCategories((LinkedHashMap<String, String>) result);
      }

      // If the query fails, the spinner keeps its placeholder entry and the progress is hidden.
      @Override
      public void onError(Throwable e) {
        Log.e("InsightsFragment", "Failed to load categories", e);
        clearResults();
      }

      public void onCategories(LinkedHashMap<String, String> categories) {
        applyCategories(categories);
      }
    });
  }

  private void applyCategories(LinkedHashMap<String, String> categories) {
    // An empty map leaves keys unset and spinnerSubject without a value, so no insight query runs.
    if (!categories.isEmpty()) {
      // Keys follow the map's insertion order, and labels are read in that same order.
      this.keys = categories.keySet().toArray(new String[categories.size()]);
      this.labels = new String[this.keys.length];
      for (int i = 0; i < this.keys.length; i++) {
        this.labels[i] = categories.get(this.keys[i]);
      }
      if (this.keys.length > 0) {
        // The first key becomes the initial selection and starts the combined stream.
        this.spinnerSubject.onNext(this.keys[0]);
      }

      setupSpinner();
    }
  }

  private static LinkedHashMap queryCategories(MoodDatabaseHelper dbHelper) {
    return dbHelper.getCategories(0);
  }

  /**
   * Replaces the placeholder adapter with the category labels; the selection listener maps a
   * position back to the key at the same index.
   */
  private void setupSpinner() {
    ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.spinner_item_headerlike, this.labels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        InsightsFragment.this.clearResults();
        spinnerSubject.onNext(keys[position]);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  /**
   * Called before each new range, category or period is pushed; removes the lists' child views
   * without replacing their adapters and hides both progress indicators.
   */
  final void clearResults() {
    this.beforeList.removeAllViewsInLayout();
    this.afterList.removeAllViewsInLayout();
    this.beforeProgress.setVisibility(View.GONE);
    this.afterProgress.setVisibility(View.GONE);
  }

  /**
   * Passes the whole inflated layout to ShareHelper.
   */
  public void share() {
    ShareHelper.shareView(rootView, getContext());
  }
}
