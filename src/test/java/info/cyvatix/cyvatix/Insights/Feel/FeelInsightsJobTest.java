/*
 * Exercises the feelings insights end to end under Robolectric. Tests seed locations, persons,
 * scale settings and surveys through MoodDatabaseHelper, then reach InsightFeelActivity from
 * MainActivity's drawer with openFeelings and pick a page of the FeelTabsFragment pager with
 * openTab. Helpers wrap the filter tab's chart, its selection dialog and its place editor, and
 * each waits on views that are filled in the background. Two tests hold back background work,
 * either AsyncTask loaders or the RxJava io scheduler, by queueing its runnables in a list, and
 * run them late to check how late results are handled.
 */
package info.cyvatix.cyvatix.Insights.Feel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.chart.CompareLineChart;
import app.database.MoodDatabaseHelper;
import app.insights.FeelRankFragment;
import app.insights.FeelTabsFragment;
import app.model.Person;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconToggle;
import info.cyvatix.cyvatix.start.MainActivity;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FeelInsightsJobTest {

  static void waitFor(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  /** From the main screen's drawer to the feelings insights. */
  private static ActivityController<InsightFeelActivity> openFeelings() {
    // Returns the controller rather than the activity, so a caller can drive its lifecycle, as the
    // late-query test does with pause, stop and destroy.
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.navigation_view);
    nav.getMenu().performIdentifierAction(R.id.nav_feelings, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(InsightFeelActivity.class, next).setup();
  }

  /** From the main screen's drawer to the feelings insights, on the given tab. */
  private static Fragment openTab(int tab) {
    InsightFeelActivity feel = openFeelings().get();
    // Idles first so the tabs fragment's transaction has run and the fragment can be found by its
    // tag.
    shadowOf(Looper.getMainLooper()).idle();
    FeelTabsFragment tabs = (FeelTabsFragment) feel.getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_NEXUS_FRAGMENT");
    ((ViewPager) tabs.getView().findViewById(R.id.vp_insights_feel_nexus)).setCurrentItem(tab);
    shadowOf(Looper.getMainLooper()).idle();
    // Read after idling, so the page for the new index has been created.
    return tabs.getCurrentFragment();
  }

  /** The rough line of the filter tab's chart, once drawn. */
  private static LineDataSet roughLine(Fragment filter) {
    // The chart is the frame's first child; the wait needs both the child and its rough data set
    // before returning it.
    FrameLayout graph = filter.getView().findViewById(R.id.fl_feel_graph);
    waitFor(() -> graph.getChildCount() > 0 && ((CompareLineChart) graph.getChildAt(0)).getDataSet_rough() != null);
    return ((CompareLineChart) graph.getChildAt(0)).getDataSet_rough();
  }

  /** Presses a button of the selection dialog that the filter button opens. */
  private static AlertDialog openSelection(Fragment filter, int button, int which, int rows) {
    // The click goes to the btnit_ll view inside the toggle button, not to the button itself.
    filter.getView().findViewById(button).findViewById(R.id.btnit_ll).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The latest dialog shown is taken, so nothing else may open a dialog between the click and
    // this line.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    RecyclerView list = dialog.findViewById(R.id.rv_feel_selection);
    // rows is the number of entries the dialog is expected to list; the wait counts laid-out child
    // rows.
    waitFor(() -> list.getChildCount() == rows);
    // which is an AlertDialog button constant, or 0 to leave the dialog open for the caller to
    // read.
    if (which != 0) dialog.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return dialog;
  }

  /** Opens the place editor from the selection dialog listing the given rows, once it lists both places. */
  private static InsightsLocationSelectFragment openPlaceEditor(Fragment filter, int rows) {
    // The neutral button of the location selection dialog opens the editor, which is then found by
    // tag in the activity's fragment manager.
    openSelection(filter, R.id.tb_feel_location, AlertDialog.BUTTON_NEUTRAL, rows);
    InsightsLocationSelectFragment editor = (InsightsLocationSelectFragment) filter.getActivity()
        .getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_FEEL_LOCATION_FRAGMENT");
    // Both places, Home and Office, are listed in the editor whatever the selection dialog lists.
    waitFor(() -> editor.recyclerView.getChildCount() == 2);
    return editor;
  }

  @Test
  public void personsShowAndAPlaceFilterRestrictsTheLine() {
    MoodDatabaseHelper db = new MoodDatabaseHelper(RuntimeEnvironment.getApplication());
    db.insertLocation("Home", "home", "#000000", 0);
    db.insertLocation("Office", "work", "#000000", 0);
    Person anna = new Person();
    anna.setName("Anna");
    db.insertPerson(anna, 0);
    // The surveys answer only the first scale that getScaleAverages lists.
    String scale = (String) db.getScaleAverages(0).keySet().iterator().next();
    // Sixteen daily surveys, one to sixteen days back at 08:00:00, all valued 50; the five latest
    // (i < 5) get location flag 2 and the rest flag 1, and each is also linked to a person.
    for (int i = 0; i < 16; i++) {
      long ts = app.util.AppUtils.dateToLong(new java.util.Date(System.currentTimeMillis() - (i + 1) * 86400000L)) / 1000000 * 1000000 + 80000;
      db.insertSurvey(ts, "d", "t", "userprompt", 0);
      db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>(scale, 50)), 0);
      db.updateLocationFlag(ts, i < 5 ? 2 : 1, 0);
      db.insertSurveyPerson(ts, 1, 1, 0);
    }
    Fragment filter = openTab(0);
    // With no filter, each of the 16 surveys is one point on the rough line.
    assertEquals(16, roughLine(filter).getEntryCount());

    // which = 0 leaves the person dialog open so its single row, Anna, can be read.
    AlertDialog persons = openSelection(filter, R.id.tb_feel_person, 0, 1);
    RecyclerView list = persons.findViewById(R.id.rv_feel_selection);
    assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.tv_listitem_label)).getText().toString());
    persons.dismiss();

    // the place editor: None, OK; opened again it lists both places unticked: Office, OK, then Use
    InsightsLocationSelectFragment none = openPlaceEditor(filter, 2);
    // None unticks every place; the next line waits until the first row shows as unticked before
    // OK is pressed.
    none.getView().findViewById(R.id.btn_insights_feel_select_uncheckall).performClick();
    AppState.waitUntilAdvancing(() -> !none.recyclerView.getChildAt(0).findViewById(R.id.btn_lis).isSelected());
    none.getView().findViewById(R.id.btn_insights_feel_select_ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // After OK with no places ticked, the selection dialog lists 0 rows, while the editor still
    // lists both places.
    InsightsLocationSelectFragment editor = openPlaceEditor(filter, 0);
    Button_IconToggle office = editor.recyclerView.getChildAt(1).findViewById(R.id.btn_lis);
    assertFalse(office.isSelected());
    // The click goes to the row's selectable layout inside the toggle, which ticks Office.
    office.findViewById(R.id.cl_listitem_selectable).performClick();
    editor.getView().findViewById(R.id.btn_insights_feel_select_ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The selection dialog now lists only Office, and its positive button applies the filter.
    openSelection(filter, R.id.tb_feel_location, AlertDialog.BUTTON_POSITIVE, 1);
    // roughLine reads the frame's chart anew on each poll; five entries are left, the surveys with
    // flag 2.
    waitFor(() -> roughLine(filter).getEntryCount() == 5);
  }

  @Test
  public void rankOfLocationsShowsTheMeansOfTheSurveysHighestOrLowestFirst() {
    MoodDatabaseHelper db = new MoodDatabaseHelper(RuntimeEnvironment.getApplication());
    db.insertLocation("Home", "home", "#000000", 0);
    db.insertLocation("Work", "work", "#000000", 0);
    LinkedHashMap<String, int[]> misc = new LinkedHashMap<>();
    misc.put(RuntimeEnvironment.getApplication().getString(R.string.in_standard_surveys), new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0});
    db.updateMiscScales(misc, 0);
    String scale = (String) db.getScaleAverages(0).keySet().iterator().next();
    long day = app.util.AppUtils.dateToLong(new java.util.Date(System.currentTimeMillis() - 86400000L)) / 1000000 * 1000000;
    // Each row is {location flag, scale value}: location 1 has 80 and 60, mean 70.0, and location
    // 2 has 20, mean 20.0, so highest first puts Home above Work.
    int[][] surveys = {{1, 80}, {1, 60}, {2, 20}};
    for (int i = 0; i < surveys.length; i++) {
      // 08:00:00, 08:01:00 and 08:02:00 on the same day, since 100 in the HHmmss digits is one
      // minute.
      long ts = day + 80000 + i * 100;
      db.insertSurvey(ts, "d", "t", "userprompt", 0);
      db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>(scale, surveys[i][1])), 0);
      db.updateLocationFlag(ts, surveys[i][0], 0);
    }

    // Page 3 of the pager is the rank tab; rankContainer gets one row per place.
    FeelRankFragment rank = (FeelRankFragment) openTab(3);
    LinearLayout rows = rank.rankContainer;
    waitFor(() -> rows.getChildCount() == 2);
    assertEquals("Home", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_insights_feel_rank_title)).getText().toString());
    assertEquals("70.0", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_insights_feel_rank_mean)).getText().toString());
    assertEquals("20.0", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_insights_feel_rank_mean)).getText().toString());

    // the selected measure clicked again ranks lowest first
    rank.getView().findViewById(R.id.btn_insights_feel_rank_mean).performClick();
    // Once the order flips to lowest first, Work's 20.0 is on top.
    waitFor(() -> rows.getChildCount() == 2
        && "Work".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tv_insights_feel_rank_title)).getText().toString()));
  }

  @Test
  public void anExtraScaleStaysLockedWithoutPro() {
    MoodDatabaseHelper db = new MoodDatabaseHelper(RuntimeEnvironment.getApplication());
    HashMap<String, int[]> scales = new HashMap<>();
    // Switching on the first extra scale adds a sixth spinner item, at index 5, which carries the
    // pro suffix.
    scales.put(RuntimeEnvironment.getApplication().getString(R.string.scales_extra), new int[]{1});
    db.updateSelectedScales(scales, 0);
    FeelRankFragment rank = (FeelRankFragment) openTab(3);
    Spinner spinner = rank.getView().findViewById(R.id.spinner_insights_feel_rank_scale);
    waitFor(() -> spinner.getCount() == 6);
    assertTrue(spinner.getAdapter().getItem(5).toString().endsWith(rank.getString(R.string.pro_subscript)));
    // Choosing the locked scale opens a dialog and the spinner falls back to index 0.
    spinner.setSelection(5);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(0, spinner.getSelectedItemPosition());
  }

  @Test
  public void withEveryScaleDeselectedTheFilterTabShowsNoDataBeforeItsListsHaveLoaded() {
    MoodDatabaseHelper db = new MoodDatabaseHelper(RuntimeEnvironment.getApplication());
    HashMap<String, int[]> scales = new HashMap<>();
    // new int[20] is all zeros, so every standard scale is switched off and no averages remain.
    scales.put(RuntimeEnvironment.getApplication().getString(R.string.scales_standard), new int[20]);
    db.updateSelectedScales(scales, 0);
    assertTrue(db.getScaleAverages(0).isEmpty());
    // the filter lists' loader has not run yet when the (empty) scale list arrives
    ArrayList<Runnable> loaders = new ArrayList<>();
    // AsyncTask work is queued in loaders instead of being run, so the filter lists stay unloaded
    // when the empty scale list arrives.
    ShadowPausedAsyncTask.overrideExecutor(loaders::add);
    Fragment filter = openTab(0);
    View progress = filter.getView().findViewById(R.id.pi_feel);
    // The progress indicator going away shows that the empty-scale case was handled while the
    // lists were still pending.
    waitFor(() -> progress.getVisibility() == View.GONE);
    assertEquals(View.VISIBLE, filter.getView().findViewById(R.id.tv_feel_nodata).getVisibility());
    Spinner spinner = filter.getView().findViewById(R.id.spinner_feel);
    assertNotNull("the scale spinner was left empty", spinner.getAdapter());
    // The spinner gets a single none entry rather than being left without an adapter.
    assertEquals(filter.getString(R.string.none), spinner.getAdapter().getItem(0));
    assertFalse(loaders.isEmpty());
    // The queued loaders run last; the loop reads size on each pass, so work queued while they run
    // also runs, and idling then delivers their results to the tab.
    for (int i = 0; i < loaders.size(); i++) loaders.get(i).run();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aScaleListArrivingAfterTheFeelingsScreenWasLeftIsIgnored() {
    ArrayList<Runnable> queries = new ArrayList<>();
    // Every io-scheduled query is queued in queries instead of run, so the screen can be closed
    // before any result exists.
    RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(queries::add));
    try {
      ActivityController<InsightFeelActivity> feel = openFeelings();
      // the screen's tabs drop stream errors silently; record the filter tab's instead
      ArrayList<Throwable> errors = new ArrayList<>();
      RxJavaPlugins.setErrorHandler(e -> {
        // Only errors whose stack trace mentions InsightFeelFilterCompareFragment are kept; errors
        // from other tabs are ignored.
        if (Arrays.toString(e.getStackTrace()).contains("InsightFeelFilterCompareFragment")) errors.add(e);
      });
      // finish plus the full pause, stop, destroy sequence leaves no live screen for the queued
      // results.
      feel.get().finish();
      feel.pause().stop().destroy();
      assertFalse(queries.isEmpty());
      // The loop reads size on each pass, so queries added while earlier ones run are also run.
      for (int i = 0; i < queries.size(); i++) queries.get(i).run();
      shadowOf(Looper.getMainLooper()).idle();
      // The collected errors serve as the failure message.
      assertTrue(errors.toString(), errors.isEmpty());
    } finally {
      // Resets both the io scheduler handler and the error handler, so later tests see stock
      // RxJava.
      RxJavaPlugins.reset();
    }
  }

  /** The correlation tab's chart, once drawn from surveys whose first scale takes the x answers in turn. */
  private static LineChart correlationChart(int... x) {
    // At least two scales must be listed: the first takes the x answers and the second takes 20 +
    // 5i, e.g. 20, 25, 30 for the first three surveys.
    MoodDatabaseHelper db = new MoodDatabaseHelper(RuntimeEnvironment.getApplication());
    String[] scales = (String[]) db.getScaleAverages(0).keySet().toArray(new String[0]);
    for (int i = 0; i < x.length; i++) {
      // Surveys are one hour apart, survey i being (x.length - i) hours before now, so the last
      // one is an hour ago.
      long ts = app.util.AppUtils.epochSecondsToDateTime(System.currentTimeMillis() / 1000 - (x.length - i) * 3600);
      db.insertSurvey(ts, "d", "t", "userprompt", 0);
      db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>(scales[0], x[i]),
          new AbstractMap.SimpleEntry<>(scales[1], 20 + i * 5)), 0);
    }
    // Page 4 is the correlation tab.
    LineChart chart = openTab(4).getView().findViewById(R.id.lc_insights_feel_cor);
    AppState.waitUntilAdvancing(() -> chart.getData() != null);
    return chart;
  }

  /**
   * With first-scale answers that repeat, the chart is still drawn and ends with three data sets.
   */
  @Test
  public void correlationChartOfTwoScalesIsDrawnFromRepeatedValues() {
    // x 10, 40, 70 in turn: three values, each four times
    assertEquals(3, correlationChart(10, 40, 70, 10, 40, 70, 10, 40, 70, 10, 40, 70).getData().getDataSetCount());
  }

  @Test
  public void theFitOverSixOrMoreDistinctAnswersTakesEachAnswerOnce() {
    // Fourteen answers over nine distinct values, 10 to 90; each of the three sets has nine
    // points, one per distinct answer.
    LineChart chart = correlationChart(10, 10, 20, 30, 30, 30, 40, 50, 60, 60, 70, 80, 80, 90);
    assertEquals(3, chart.getData().getDataSetCount());
    for (int set = 0; set < 3; set++) {
      ILineDataSet line = chart.getData().getDataSetByIndex(set);
      assertEquals(9, line.getEntryCount());
      // A strictly rising x between neighbours rules out both repeated and unsorted points.
      for (int i = 1; i < 9; i++) assertTrue(line.getEntryForIndex(i - 1).getX() < line.getEntryForIndex(i).getX());
    }
  }
}
