/*
 * Robolectric tests for recording events. They start from Home's new-event button, go through
 * RecordEventActivity's list and create form and the dialog that offers a survey afterwards, and
 * also cover the event edit screen under additional settings. The @Before method runs before every
 * test, so each MainActivity is built in the same app state. openFromHome builds the activity that
 * Home starts. pickConcert seeds one event and taps its row, and create types a name and presses
 * OK. Results are checked through toasts, started intents and database reads, polling with
 * waitUntil where storage runs in the background.
 */
package info.cyvatix.cyvatix.Items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.database.MoodDatabaseHelper;
import app.event.EventItem;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.Items.Event.RecordEventActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.start.MainActivity;
import info.cyvatix.cyvatix.survey.SurveyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  @Before
  public void unlocked() {
    AppState.pinSetAndUnlocked("1234");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * All polling goes through AppState.waitUntil, so background saves are awaited the same way in
   * every test.
   */
  private static void waitUntil(java.util.function.BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  /** Home's new-event button, answered "now". */
  private RecordEventActivity openFromHome() {
    // Home's button opens an AlertDialog; the latest shown dialog is found through ShadowDialog.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.btn_start_start_event).findViewById(R.id.btnit_ll).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling lets the dialog's answer start the next activity before the shadow is asked for it.
    idle();
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(RecordEventActivity.class, next).setup().get();
  }

  /** Records the one event "Concert" by tapping it in the list. */
  private RecordEventActivity pickConcert() {
    db.insertEvent("Concert", "x", "#607D8B", 0);
    RecordEventActivity record = openFromHome();
    RecyclerView list = record.findViewById(R.id.rv_record_events);
    // Without a measure and layout pass there are no view holders, and
    // findViewHolderForAdapterPosition(0) would return null.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    idle();
    return record;
  }

  /**
   * Idling after OK lets posted work run, so a toast or the survey dialog is there when the caller
   * checks.
   */
  private void create(RecordEventActivity record, String name) {
    ((EditText) record.findViewById(R.id.et_createevent_name)).setText(name);
    record.findViewById(R.id.btn_createevent_ok).performClick();
    idle();
  }

  @Test
  public void newEventFromHomeIsStoredWithItsOccasion() {
    RecordEventActivity record = openFromHome();
    // The floating button opens the create form with the name field and OK button that create
    // uses.
    record.findViewById(R.id.fab_record_event).performClick();
    idle();
    create(record, "Concert");

    // The fragment tagged dialog_add_survey appears once a name is accepted. Its dialog is the
    // framework AlertDialog, not the AppCompat one, hence the cast.
    DialogFragment ask = (DialogFragment) record.getSupportFragmentManager().findFragmentByTag("dialog_add_survey");
    ((android.app.AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Declining the survey must finish the recording screen; the event's occasion is then saved in
    // the background.
    idle();
    assertTrue(record.isFinishing());
    waitUntil(() -> ((EventItem) db.getRecentEvents(0).get(0)).getOccasionCount() == 1);
    EventItem event = (EventItem) db.getRecentEvents(0).get(0);
    assertEquals("Concert", event.getName());
    // Recording the occasion also stores exactly one alarm for the event.
    assertEquals(1, db.getEventAlarms(event.getId(), 0).size());
  }

  @Test
  public void emptyOrTakenNamesAreRefused() {
    db.insertEvent("Concert", "x", "#607D8B", 0);
    RecordEventActivity record = openFromHome();
    record.findViewById(R.id.fab_record_event).performClick();
    idle();
    create(record, "");
    // An empty name is refused with its own toast, and a name already stored gets the taken-name
    // toast formatted with that name.
    assertEquals(record.getString(R.string.enterEventNameFirst), ShadowToast.getTextOfLatestToast());
    create(record, "Concert");
    assertEquals(record.getString(R.string.nameEventTaken, "Concert"), ShadowToast.getTextOfLatestToast());
    // Still one event, so neither refused name was stored.
    assertEquals(1, db.getRecentEvents(0).size());
  }

  @Test
  public void pickedEventIsRecordedAndASurveyCanFollow() {
    RecordEventActivity record = pickConcert();

    DialogFragment ask = (DialogFragment) record.getSupportFragmentManager().findFragmentByTag("dialog_add_survey");
    ((android.app.AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The survey is started through the application, so its intent is recorded on the
    // application's shadow rather than the activity's.
    Intent survey = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
    // The survey gets the recording's timestamp and the complete-event flag, read with false as
    // the default so a missing flag fails.
    assertEquals(record.timestamp, survey.getLongExtra(record.getString(R.string.extra_timestamp), 0));
    assertTrue(survey.getBooleanExtra(record.getString(R.string.extra_completeEvent), false));
    int id = ((EventItem) db.getRecentEvents(0).get(0)).getId();
    waitUntil(() -> db.getEventAlarms(id, 0).size() == 1);
  }

  @Test
  public void dismissingTheSurveyQuestionWithBackEndsTheRecording() {
    RecordEventActivity record = pickConcert();

    DialogFragment ask = (DialogFragment) record.getSupportFragmentManager().findFragmentByTag("dialog_add_survey");
    // Cancelling the dialog, as back does, must end the recording just like declining.
    ask.getDialog().cancel();
    idle();
    assertTrue(record.isFinishing());
  }

  @Test
  public void editScreenListsTheOccasionsOfTheEvent() {
    db.insertEvent("Concert", "x", "#607D8B", 0);
    int id = ((EventItem) db.getRecentEvents(0).get(0)).getId();
    // One stored occasion, in the digit date-time form, for the edit screen to list.
    db.insertEventTime(20240101120000L, id, 0);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_additional, 0);
    SettingsAdditionalActivity a = Robolectric.buildActivity(SettingsAdditionalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    idle();
    a.findViewById(R.id.btn_settings_nexus_editevents).findViewById(R.id.btnit_ll).performClick();
    idle();
    RecyclerView events = a.findViewById(R.id.rv_settings_events);
    // The list must hold exactly the one seeded event before it is laid out and its first row
    // tapped.
    AppState.waitUntilAdvancing(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 1);
    events.measure(0, 0);
    events.layout(0, 0, 1000, 2000);
    // background loads run as soon as they are started, so none can wait for the screen's setup
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    events.findViewHolderForAdapterPosition(0).itemView.performClick();
    idle();
    // the occasions page of the edit screen shows the one stored occasion once loading is done
    AppState.waitUntilAdvancing(() -> a.findViewById(R.id.pi_occasions) != null
        && a.findViewById(R.id.pi_occasions).getVisibility() == View.GONE);
    // Exactly one row for the one occasion stored above.
    assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_occasions)).getAdapter().getItemCount());
  }
}
