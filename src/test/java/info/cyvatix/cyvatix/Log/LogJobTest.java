/*
 * Drives the log screen end to end under Robolectric, starting from a database that holds one
 * finished survey written an hour earlier. Tests reach the log through the main screen's drawer or
 * a direct intent, then tap through the survey list, the entry dialog, the edit screens and the
 * sleep, notes and usage tabs. Each check reads both the views and the same database helper the
 * setup writes with. The steps follow one order: open the log, wait for a list to fill, measure
 * and lay out the RecyclerView so view holders exist, click, then idle the main looper before
 * reading dialogs. Edit screens are built from the intent the log started for a result, and their
 * result is handed back with receiveResult.
 */
package info.cyvatix.cyvatix.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.database.MoodDatabaseHelper;
import factors.Factor;
import app.model.Person;
import app.util.AppUtils;
import com.google.gson.Gson;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.Log.edit.EditLogActionActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogFactorsActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogLocationActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogNotesActivity;
import info.cyvatix.cyvatix.Log.edit.EditLogPersonActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogJobTest {
  /**
   * JUnit builds a new instance for each test method, so each test gets its own context field and
   * database helper.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);
  /**
   * Key of the survey written before each test; the tests look the entry up again by it to check
   * deletes and edits.
   */
  private long ts;

  /** A survey of an hour ago, written as the survey's steps write it. */
  @Before
  public void surveyTakenAnHourAgo() {
    // Runs before any activity is built, so every screen in these tests opens in the state
    // pinSetAndUnlocked leaves.
    AppState.pinSetAndUnlocked("1234");
    // Milliseconds divided by 1000 give epoch seconds, and subtracting 3600 moves them back one
    // hour before conversion.
    ts = AppUtils.epochSecondsToDateTime(System.currentTimeMillis() / 1000 - 3600);
    // Index 0 and index 1 of the split value are passed as the date and time arguments of both the
    // insert and the end update below.
    String[] dateTime = AppUtils.splitDateTimeString(ts);
    // The survey row goes in first because setSurveyNotes and updateSurveyEnd both address it by
    // ts.
    db.insertSurvey(ts, dateTime[0], dateTime[1], "userprompt", 0);
    db.setSurveyNotes(ts, "a quiet day", 0);
    db.updateSurveyEnd(ts, dateTime[0], dateTime[1], true, 0);
  }

  /**
   * Package-visible wrapper, so every wait in this class goes through AppState.waitUntil.
   */
  static void waitUntil(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  /**
   * For tests that need only the activity and not its controller.
   */
  private LogActivity openLogFromTheDrawer() {
    return logFromTheDrawer().get();
  }

  /**
   * Builds LogActivity from the intent MainActivity actually started, so a drawer item that stops
   * launching the log breaks these tests. The controller is returned so a test can recreate the
   * activity.
   */
  private ActivityController<LogActivity> logFromTheDrawer() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.navigation_view);
    // performIdentifierAction runs the menu item's handler directly, without opening the drawer.
    nav.getMenu().performIdentifierAction(R.id.nav_log, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(LogActivity.class, next).setup();
  }

  /** Opens the entry of the survey list and returns the dialog fragment. */
  private DialogFragment openEntry(LogActivity log) {
    RecyclerView list = log.findViewById(R.id.rv_log);
    // Waits until the adapter is set and holds exactly the one survey from setup.
    waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    // An explicit measure and a 1000x2000 layout make the RecyclerView create a holder for
    // position 0 before the click.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    // The first fragment of the log screen hosts the entry dialog in its child fragment manager,
    // under the tag awaited next.
    Fragment logFragment = log.getSupportFragmentManager().getFragments().get(0);
    waitUntil(() -> logFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_LOG_DIALOG_FRAGMENT") != null);
    // One more idle lets the dialog fragment create and show its dialog before getDialog is read.
    shadowOf(Looper.getMainLooper()).idle();
    return (DialogFragment) logFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_LOG_DIALOG_FRAGMENT");
  }

  @Test
  public void surveyOpenedFromTheDrawersLogIsShownAndDeleted() {
    LogActivity log = openLogFromTheDrawer();
    Dialog entry = openEntry(log).getDialog();
    // The notes written in setup must reach the dialog's notes field.
    assertEquals("a quiet day", ((TextView) entry.findViewById(R.id.tv_surveyentry_notes)).getText().toString());

    ((AlertDialog) entry).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    // The neutral button asks again; the latest shown dialog is that confirmation.
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the delete and the list refresh posted to the main looper before the asserts.
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(db.loadEntry(ts, 0));
    // The adapter drops from one item to zero.
    assertEquals(0, ((RecyclerView) log.findViewById(R.id.rv_log)).getAdapter().getItemCount());
  }

  @Test
  public void entryOpenWhenTheLogIsRecreatedCloses() {
    // The controller is kept so the same activity can be recreated.
    ActivityController<LogActivity> controller = logFromTheDrawer();
    openEntry(controller.get());
    // as on rotation: the entry comes back without its data, and closes
    LogActivity again = controller.recreate().get();
    // Idling after the recreate takes any restored dialog fragment through its lifecycle before
    // the check.
    shadowOf(Looper.getMainLooper()).idle();
    Fragment logFragment = again.getSupportFragmentManager().getFragments().get(0);
    assertTrue(logFragment.getChildFragmentManager().getFragments().isEmpty()); // no entry dialog added
  }

  @Test
  public void theNoNotesRowLeftAfterTheLastNoteIsDeletedCanBeTapped() {
    LogActivity log = openLogFromTheDrawer();
    ((androidx.viewpager2.widget.ViewPager2) log.findViewById(R.id.vp_log)).setCurrentItem(2, false);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView notes = log.findViewById(R.id.rv_log_notes);
    // The progress indicator going GONE is the signal waited on before rows are laid out.
    waitUntil(() -> log.findViewById(R.id.pi_log_notes).getVisibility() == View.GONE);
    notes.measure(0, 0);
    notes.layout(0, 0, 1000, 2000);
    notes.getChildAt(0).performClick();
    // ViewPager2's fragment adapter tags its pages "f" followed by the item id, so "f2" is the
    // notes page.
    Fragment notesFragment = log.getSupportFragmentManager().findFragmentByTag("f2");
    waitUntil(() -> notesFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_LOG_DIALOG_FRAGMENT") != null);
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment entry = (DialogFragment) notesFragment.getChildFragmentManager().findFragmentByTag("CONST_TAG_LOG_DIALOG_FRAGMENT");
    ((AlertDialog) entry.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    String noNotes = context.getString(R.string.no_notes);
    // Measure and layout run again on each poll so row 0 is rebound after the delete and shows the
    // no_notes text.
    waitUntil(() -> {
      notes.measure(0, 0);
      notes.layout(0, 0, 1000, 2000);
      return noNotes.equals(((TextView) notes.getChildAt(0).findViewById(R.id.tv_listitem_note_date)).getText().toString());
    });

    notes.getChildAt(0).performClick(); // the row's holder showed the deleted note before
    shadowOf(Looper.getMainLooper()).idle();
    // Tapping the placeholder row does not bring the deleted survey back.
    assertNull(db.loadEntry(ts, 0));
  }

  /** Picks an item of the entry's edit menu; returns the edit screen's intent. */
  private Intent edit(LogActivity log, DialogFragment entry, int item) {
    ((AlertDialog) entry.getDialog()).findViewById(R.id.btn_surveyentry_edit).performClick();
    // The edit button opens a list dialog, which is the latest dialog shown.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    // Menu positions used by the tests: 1 location, 2 persons, 4 secondary action, 5 factors, 6
    // notes.
    shadowOf(menu.getListView()).performItemClick(item);
    shadowOf(Looper.getMainLooper()).idle();
    // The log starts the editor for a result; its intent is returned so the test can build the
    // editor and later answer that same request.
    return shadowOf(log).getNextStartedActivityForResult().intent;
  }

  @Test
  public void editedNotesAreStoredAndShownInTheEntry() {
    LogActivity log = openLogFromTheDrawer();
    DialogFragment entry = openEntry(log);
    Intent editIntent = edit(log, entry, 6);
    EditLogNotesActivity notes = Robolectric.buildActivity(EditLogNotesActivity.class, editIntent).setup().get();
    // Idling lets the notes editor fill its fields before the text is replaced.
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) notes.findViewById(R.id.et_survey_notes)).setText("a busy day");
    notes.findViewById(R.id.btn_log_edit_notes_save).performClick();
    // The save reaches the database off the test thread, so the stored notes are polled.
    waitUntil(() -> "a busy day".equals(db.loadEntry(ts, 0).getNotes()));

    // The notes editor finishes itself after a save.
    assertTrue(notes.isFinishing());
    // Hands the editor's result back to the log as the system would, so the open entry dialog
    // shows the new notes.
    shadowOf(log).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("a busy day", ((TextView) entry.getDialog().findViewById(R.id.tv_surveyentry_notes)).getText().toString());
  }

  /** Opens the editor of the entry's edit menu item, taps the rows, presses Next; returns the result. */
  private Intent editAndNext(LogActivity log, DialogFragment entry, int item, Class<? extends Activity> screen,
      int listId, int toggleId, int nextId, int... rows) {
    Intent editIntent = edit(log, entry, item);
    Activity editor = Robolectric.buildActivity(screen, editIntent).setup().get();
    RecyclerView list = editor.findViewById(listId);
    // Only the adapter's presence is awaited; the rows are laid out next.
    waitUntil(() -> list.getAdapter() != null);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    // rows holds adapter positions whose toggleId view is clicked; callers that pass no rows leave
    // toggleId unused, which is why they pass 0.
    for (int row : rows) list.findViewHolderForAdapterPosition(row).itemView.findViewById(toggleId).performClick();
    editor.findViewById(nextId).performClick();
    // Next sets the editor's result; it is read right away, sent to the log, and returned so
    // callers can inspect its extras.
    Intent result = shadowOf(editor).getResultIntent();
    shadowOf(log).receiveResult(editIntent, Activity.RESULT_OK, result);
    shadowOf(Looper.getMainLooper()).idle();
    return result;
  }

  @Test
  public void anUnchangedEditKeepsEveryPersonAndFactorAndUntickingAllFactorsLeavesNone() {
    for (String name : new String[]{"Mira", "Jonas"}) {
      Person person = new Person();
      person.setName(name);
      db.insertPerson(person, 0);
    }
    // Links the survey to person ids 1 and 2, the ids this test expects the two inserts above to
    // receive.
    db.insertSurveyPerson(ts, 1, 1, 0);
    db.insertSurveyPerson(ts, 2, 2, 0);
    // The values insertFactor returns become the survey's factor list, so the survey starts with
    // two factors.
    db.replaceSurveyFactors(ts, new ArrayList<>(List.of(db.insertFactor("Coffee", "cafe", "#263238", 0),
        db.insertFactor("Tea", "cafe", "#263238", 0))), 0);
    LogActivity log = openLogFromTheDrawer();
    DialogFragment entry = openEntry(log);
    Intent persons = editAndNext(log, entry, 2, EditLogPersonActivity.class, R.id.rv_log_edit_person, 0,
        R.id.btn_log_edit_person_next);
    // Next with no row tapped still returns both persons, read as a JSON array from the extra.
    assertEquals(2, new Gson().fromJson(persons.getStringExtra("CONST_EXTRA_PERSON_LIST"), Person[].class).length);
    Intent factors = editAndNext(log, entry, 5, EditLogFactorsActivity.class, R.id.rv_log_edit_factor, 0,
        R.id.btn_log_edit_factor_next);
    assertEquals(2, new Gson().fromJson(factors.getStringExtra("CONST_EXTRA_FACTOR_LIST"), Factor[].class).length);

    // Positions 0 and 1 are toggled, which unticks both factors.
    editAndNext(log, entry, 5, EditLogFactorsActivity.class, R.id.rv_log_edit_factor, R.id.btn_toggle_cl,
        R.id.btn_log_edit_factor_next, 0, 1);
    // With no factors the entry hides its factors section, and the stored list empties too.
    assertEquals(View.GONE, entry.getDialog().findViewById(R.id.ll_surveyentry_factors).getVisibility());
    waitUntil(() -> db.loadEntry(ts, 0).getFactors().isEmpty());
  }

  @Test
  public void nextTappedBeforeTheLocationsHaveLoadedClosesTheEditorWithoutAResult() {
    LogActivity log = openLogFromTheDrawer();
    Intent editIntent = edit(log, openEntry(log), 1);
    // The user is quicker than the load: the locations' io scheduler does not run.
    RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
    try {
      Activity editor = Robolectric.buildActivity(EditLogLocationActivity.class, editIntent).setup().get();
      editor.findViewById(R.id.btn_edit_location_next).performClick();
      assertTrue(editor.isFinishing());
      // A canceled result gives the log nothing to apply.
      assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    } finally {
      // Resetting in finally restores the default schedulers even when an assert fails.
      RxJavaPlugins.reset();
    }
  }

  @Test
  public void secondaryActionNeedsAPrimaryOneAndEditScreensNeedAnEntry() {
    LogActivity log = openLogFromTheDrawer();
    DialogFragment entry = openEntry(log);
    ((AlertDialog) entry.getDialog()).findViewById(R.id.btn_surveyentry_edit).performClick();
    // Position 4 is the secondary action; with no primary action on the survey, no editor starts.
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(log).getNextStartedActivity());
    // The expected toast is built the same way, add_x_first formatted with the primary action's
    // name.
    assertEquals(String.format(log.getString(R.string.add_x_first), log.getString(R.string.scale_misc_03_action_primary_name)),
        ShadowToast.getTextOfLatestToast());

    // An action editor built without the intent extras finishes during create.
    assertTrue(Robolectric.buildActivity(EditLogActionActivity.class).create().get().isFinishing());
  }

  @Test
  public void nightMissingFromTheSleepLogIsAddedThere() {
    // Opened directly with CONST_ARG_OPEN_TAB set to 1, the sleep tab.
    LogActivity log = Robolectric.buildActivity(LogActivity.class,
        new Intent(context, LogActivity.class).putExtra("CONST_ARG_OPEN_TAB", 1)).setup().get();
    RecyclerView nights = log.findViewById(R.id.rv_log_sleep);
    // Waits until the sleep list reaches the 31 rows it shows here.
    waitUntil(() -> nights.getAdapter().getItemCount() == 31);
    nights.measure(0, 0);
    nights.layout(0, 0, 1000, 2000);
    nights.findViewHolderForAdapterPosition(0).itemView.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Confirming the dialog that row 0 opens stores the night.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // A sleep entry now exists for the current date, and the pager stays on page 1.
    assertTrue(db.hasSleepOnDate(AppUtils.nowAsDateTime(), 0));
    assertEquals(1, ((androidx.viewpager2.widget.ViewPager2) log.findViewById(R.id.vp_log)).getCurrentItem());
  }

  @Test
  public void usageOfADayIsListedUnderItsDate() {
    // Yesterday is the current time minus 86400000 ms, one day.
    java.util.Date yesterday = new java.util.Date(System.currentTimeMillis() - 86400000L);
    // The day is written in the date_year_month_day resource pattern, a different pattern from the
    // date header checked below.
    String day = new java.text.SimpleDateFormat(context.getString(R.string.date_year_month_day)).format(yesterday);
    db.execStatements(new String[]{"INSERT INTO usage VALUES ('" + day + "', 'a.maps', 'Maps', 600000, 0, 0)"});
    LogActivity log = openLogFromTheDrawer();
    ((androidx.viewpager2.widget.ViewPager2) log.findViewById(R.id.vp_log)).setCurrentItem(3, false);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView days = log.findViewById(R.id.rv_log_usage);
    waitUntil(() -> log.findViewById(R.id.pi_log_usage).getVisibility() == android.view.View.GONE);
    days.measure(0, 0);
    days.layout(0, 0, 1000, 2000);
    // The header of the first usage row uses the date resource's pattern for the same day.
    assertEquals(new java.text.SimpleDateFormat(context.getString(R.string.date)).format(yesterday),
        ((TextView) days.getChildAt(0).findViewById(R.id.tv_log_usage_date)).getText().toString());
  }

  @Test
  public void theNoUsageRowCanBeTapped() {
    LogActivity log = openLogFromTheDrawer();
    ((androidx.viewpager2.widget.ViewPager2) log.findViewById(R.id.vp_log)).setCurrentItem(3, false);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView days = log.findViewById(R.id.rv_log_usage);
    waitUntil(() -> log.findViewById(R.id.pi_log_usage).getVisibility() == View.GONE);
    days.measure(0, 0);
    days.layout(0, 0, 1000, 2000);
    // With no usage rows the list shows a single placeholder row whose date field holds no_usage.
    assertEquals(context.getString(R.string.no_usage),
        ((TextView) days.getChildAt(0).findViewById(R.id.tv_log_usage_date)).getText().toString());
    days.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // After the tap the progress indicator stays hidden.
    assertEquals(View.GONE, log.findViewById(R.id.pi_log_usage).getVisibility());
  }
}
