/*
 * Robolectric tests of the survey flow. The main test seeds the database, starts a survey from the
 * main screen's dialog and steps through every page, then reads the saved entry back and checks
 * each part. Shorter tests cover a survey with only mood scales, photo shrinking and toggle rows
 * that pass on a tap. All waiting goes through waitFor. page() finds the current survey page,
 * next() presses a page's button and waits for the following page, and tapFirstRow() waits for a
 * list to fill before tapping its first row through click().
 */
package info.cyvatix.cyvatix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.actions.ActionType;
import app.database.MoodDatabaseHelper;
import app.model.Person;
import app.range.InsightsData;
import app.sorting.Scale;
import factors.Factor;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Every test runs on a 411 × 891 dp screen, so layouts and list rows are built at that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SurveyJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The test relies on this helper seeing the rows the activities read and write, both when
   * seeding and when reading the saved survey back.
   */
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  /**
   * Package-private so other tests in this package can use it. The waiting itself is done by
   * AppState.waitUntil.
   */
  static void waitFor(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  private static Fragment page(Activity a) {
    // The current page is whichever fragment sits in the survey container. Casting to
    // AppCompatActivity throws if the activity is not one.
    return ((androidx.appcompat.app.AppCompatActivity) a).getSupportFragmentManager()
        .findFragmentById(R.id.survey_fragment_container);
  }

  /** Waits for the page's list to show its first row, then taps it (or its first clickable child). */
  private static void tapFirstRow(Activity a, int listId) {
    // A non-empty adapter is not enough: the wait also needs at least one laid-out row view, or
    // getChildAt(0) below would give null.
    waitFor(() -> {
      RecyclerView rv = page(a).getView().findViewById(listId);
      return rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0;
    });
    RecyclerView rv = page(a).getView().findViewById(listId);
    // The list is looked up again because the one in the lambda is local to it.
    click(rv.getChildAt(0));
  }

  /**
   * Depth-first search for the first view that handles a tap. A hidden view is skipped with its
   * whole subtree. A view with a listener gets performClick, and its result ends the search.
   * Otherwise the children are tried in order. For example, if a row root has no listener and only
   * its second child has one, the first child is searched first and yields false, then the second
   * handles the tap.
   */
  private static boolean click(View v) {
    if (v.getVisibility() != View.VISIBLE) return false;
    if (v.hasOnClickListeners()) return v.performClick();
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        if (click(((android.view.ViewGroup) v).getChildAt(i))) return true;
      }
    }
    return false;
  }

  /**
   * Waits for the page view and the button, because a page may not be attached yet. A null
   * nextPage means no page change is awaited, as on the last page, which finishes the activity.
   */
  private static void next(Activity a, int buttonId, Class<?> nextPage) {
    waitFor(() -> page(a).getView() != null && page(a).getView().findViewById(buttonId) != null);
    page(a).getView().findViewById(buttonId).performClick();
    if (nextPage != null) waitFor(() -> nextPage.isInstance(page(a)));
  }

  @Test
  public void surveyFromHomeIsSavedAndReadBack() throws Exception {
    AppState.pinSetAndUnlocked("1234");
    LinkedHashMap<String, int[]> misc = new LinkedHashMap<>();
    // The nine values are stored as given. The scales saved by the survey are checked at the end
    // of this test.
    misc.put(context.getString(R.string.in_standard_surveys), new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1});
    db.updateMiscScales(misc, 0);
    db.insertLocation("Home", "home", "#263238", 0);
    db.insertAction("Walk", "walk", "#263238", ActionType.LEISURE, 0);
    Person anna = new Person();
    anna.setName("Anna");
    db.insertPerson(anna, 0);
    Person ben = new Person();
    ben.setName("Ben");
    db.insertPerson(ben, 0);
    db.insertSurvey(20240101120000L, "2024-01-01", "12-00-00", "userprompt", 0);
    // getMaxPersonId gives Ben's id, since he was inserted after Anna.
    db.insertSurveyPerson(20240101120000L, db.getMaxPersonId(0), 1, 0); // Ben was there last time
    db.insertFactor("Coffee", "cafe", "#263238", 0);

    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the work the setup posted to the main looper, so the start button exists before it is
    // tapped.
    shadowOf(Looper.getMainLooper()).idle();
    main.findViewById(R.id.btn_start_start_survey).findViewById(R.id.btnit_ll).performClick();
    AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
    // The positive button of the choice dialog starts the survey. Robolectric records the intent
    // instead of launching it, so it is read back and checked next.
    choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());

    // The survey is built from the recorded intent, so it gets whatever extras the main screen put
    // in. Its timestamp is later the key for loadEntry.
    ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, started).setup();
    SurveyActivity survey = controller.get();
    long timestamp = survey.timestamp;
    // Pages come in this order: scales, locations, action, second action, persons, factors,
    // events, period, notes, photo. Location and action pages move on after a row tap, while the
    // person and factor pages need their next button.
    next(survey, R.id.btn_survey_scale_next, SurveyLocationsFragment.class);
    tapFirstRow(survey, R.id.rv_locations);
    waitFor(() -> page(survey) instanceof SurveyActionFragment);
    tapFirstRow(survey, R.id.rv_survey_actions);
    waitFor(() -> page(survey) instanceof SurveyAction2Fragment);
    tapFirstRow(survey, R.id.rv_survey_actions);
    waitFor(() -> page(survey) instanceof SurveyPersonFragment);
    tapFirstRow(survey, R.id.rv_survey_persons);
    next(survey, R.id.btn_survey_person_next, SurveyFactorsFragment.class);
    tapFirstRow(survey, R.id.rv_survey_factors);
    next(survey, R.id.btn_survey_factor_next, SurveyEventsFragment.class);
    next(survey, R.id.btn_survey_events_next, SurveyPeriodFragment.class);
    next(survey, R.id.btn_survey_period_next, SurveyNotesFragment.class);
    waitFor(() -> survey.findViewById(R.id.et_survey_notes) != null);
    ((EditText) survey.findViewById(R.id.et_survey_notes)).setText("a calm walk");
    next(survey, R.id.btn_survey_notes_save, SurveyPhotoFragment.class);
    // the camera is opened and cancelled: the step can be taken again, or left without a photo
    waitFor(() -> page(survey).getView() != null);
    View photoPage = page(survey).getView();
    // the phone's shared storage holds the Pictures folder that the app's file provider serves
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    // FileProvider keeps the roots that it read in an earlier test, whose storage is gone
    java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    // The field is private and static, hence setAccessible and get(null).
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
    photoPage.findViewById(R.id.btn_survey_photo_take_photo).findViewById(R.id.btnit_ll).performClick();
    // The camera request is answered with RESULT_CANCELED and no data, as when the user backs out.
    shadowOf(survey).receiveResult(shadowOf(survey).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, photoPage.findViewById(R.id.btn_survey_photo_take_photo).getVisibility());
    assertEquals(View.VISIBLE, photoPage.findViewById(R.id.btn_survey_photo_next).getVisibility());
    // null because the last button finishes the survey instead of opening a page.
    next(survey, R.id.btn_survey_photo_next, null);
    assertTrue(survey.isFinishing());
    controller.pause().stop();

    // Each part is polled separately, so the asserts below never run on an entry that does not yet
    // show it.
    waitFor(() -> db.countValidSurveys(0) == 1);
    waitFor(() -> db.loadEntry(timestamp, 0).getNotes() != null);
    waitFor(() -> !db.loadEntry(timestamp, 0).getPersons().isEmpty());
    waitFor(() -> !db.loadEntry(timestamp, 0).getFactors().isEmpty());
    InsightsData entry = db.loadEntry(timestamp, 0);
    assertEquals("Home", entry.getLocation().getLabel());
    assertEquals("Walk", entry.getPrimaryAction().getLabel());
    assertEquals("Walk", entry.getSecondaryAction().getLabel());
    assertEquals(1, entry.getPersons().size());
    assertEquals("Anna", ((Person) entry.getPersons().get(0)).getName());
    assertEquals(1, ((Person) entry.getPersons().get(0)).getRank());
    assertEquals("Coffee", ((Factor) entry.getFactors().get(0)).getName());
    assertEquals("a calm walk", entry.getNotes());
    // Five scales come back, each with the value 50.
    assertEquals(5, entry.getScales().size());
    for (Object scale : entry.getScales()) assertEquals(50, ((Scale) scale).getValue());
  }

  @Test
  public void withOnlyMoodScalesTheFirstPageFinishesTheSurvey() {
    // Nothing is seeded in this test, so the first page's button is expected to read Finish, and
    // one press ends the survey with one valid row saved.
    ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class).setup();
    SurveyActivity survey = controller.get();
    waitFor(() -> ((android.widget.Button) survey.findViewById(R.id.btn_survey_scale_next)).getText()
        .toString().equals(context.getString(R.string.finish)));
    survey.findViewById(R.id.btn_survey_scale_next).performClick();
    waitFor(survey::isFinishing);
    controller.pause().stop();
    waitFor(() -> db.countValidSurveys(0) == 1);
  }

  @Test
  public void widePhotoIsShrunkToFitTheBox() {
    // the photo page shrinks a taken photo to the screen; a 2:1 photo in a square box is bound by its width
    android.graphics.Bitmap shrunk = app.util.PhotoHelper.shrinkBitmap(
        android.graphics.Bitmap.createBitmap(2000, 1000, android.graphics.Bitmap.Config.ARGB_8888), 800, 800);
    // The scale is min(800 / 2000, 800 / 1000) = 0.4, so 2000 × 1000 becomes 800 × 400.
    assertEquals(800, shrunk.getWidth());
    assertEquals(400, shrunk.getHeight());
  }

  @Test
  public void tapOnAToggleRowIsReportedOnce() {
    Activity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
    // the toggle rows of the factor, settings and period lists; a tap on the row, not on its check box
    int[][] rows = {{R.layout.listitem_toggle, R.id.btn_toggle_cl},
        {R.layout.listitem_toggle_with_initial_selection, R.id.btn_toggle_cl}, {R.layout.listitem_period_checkable, R.id.btn_p_t_cl}};
    for (int[] layout : rows) {
      // Inflated without a parent, so the row keeps its own root and its first child is reachable.
      android.view.ViewGroup row = (android.view.ViewGroup) survey.getLayoutInflater().inflate(layout[0], null);
      // A one-element array, so the lambda can count.
      int[] taps = {0};
      row.getChildAt(0).setOnClickListener(v -> taps[0]++);
      // The tap goes to the inner clickable view. The count must be exactly 1: 0 means the tap was
      // not passed on, and 2 means it was reported twice.
      row.findViewById(layout[1]).performClick();
      assertEquals(1, taps[0]);
    }
  }
}
