/*
 * Robolectric tests of the additional settings screen, where persons, places, actions, factors and
 * events are kept. Each test starts with the app unlocked. createPerson walks from the main
 * screen's drawer through the persons list to the create screen, names a person and saves, leaving
 * the activity controller and its activity in fields. Results are checked both in the database,
 * through getRecentPersons and similar queries, and in the screen's RecyclerViews, which are
 * measured and laid out by hand so their rows exist. One test recreates the activity, as on
 * rotation, and checks that an open editor comes back with its data.
 */
package info.cyvatix.cyvatix.settings.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.database.MoodDatabaseHelper;
import app.model.Person;
import app.actions.ActionType;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.time.Duration;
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

@RunWith(RobolectricTestRunner.class)
public class AdditionalJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Rows inserted through this helper before a screen opens are what that screen's list is
   * expected to show.
   */
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);
  /**
   * The controller is kept so a test can recreate the activity; a holds the instance createPerson
   * opened and is not updated after a recreate.
   */
  private ActivityController<SettingsAdditionalActivity> screen;
  private SettingsAdditionalActivity a;

  @Before
  public void unlocked() {
    AppState.pinSetAndUnlocked("1234");
  }

  static void waitUntil(BooleanSupplier done) {
    AppState.waitUntilAdvancing(done);
  }

  /** Drawer -> additional settings -> persons -> add; names the new person and saves. */
  private Fragment createPerson(String name) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.navigation_view);
    nav.getMenu().performIdentifierAction(R.id.nav_additional, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    screen = Robolectric.buildActivity(SettingsAdditionalActivity.class, next).setup();
    a = screen.get();
    // Idling lets the activity's first fragment settle before its buttons are clicked.
    shadowOf(Looper.getMainLooper()).idle();
    a.findViewById(R.id.btn_settings_nexus_editpersons).findViewById(R.id.btnit_ll).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Fragment persons = a.getSupportFragmentManager().findFragmentByTag("TAG_SettingsPersonFragment");
    View add = persons.requireView().findViewById(R.id.fab_settings_persons);
    // The add button may still be hidden right after the persons screen appears, so the click
    // waits until it shows.
    waitUntil(() -> add.getVisibility() == View.VISIBLE);
    add.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Fragment create = a.getSupportFragmentManager().findFragmentByTag("TAG_CreatePersonFragment");
    ((EditText) create.requireView().findViewById(R.id.et_createevent_name)).setText(name);
    create.requireView().findViewById(R.id.btn_person_save).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The create screen is returned so callers can inspect it after saving, as when a same-name
    // question keeps it open.
    return create;
  }

  private List<Person> persons() {
    return db.getRecentPersons(0);
  }

  @Test
  public void personCreatedShowsInTheList() {
    createPerson("Alice");
    assertEquals("Alice", persons().get(0).getName());
    Fragment persons = a.getSupportFragmentManager().findFragmentByTag("TAG_SettingsPersonFragment");
    RecyclerView list = persons.requireView().findViewById(R.id.rv_settings_persons);
    waitUntil(() -> list.getAdapter().getItemCount() == 1);
    // Without a measure and layout pass, RecyclerView has bound no rows and
    // findViewHolderForAdapterPosition returns null.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    TextView label = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_person_display_label);
    assertEquals("Alice", label.getText().toString());
    // Clearing the row removes it from the adapter at once, while the database delete is awaited
    // separately below.
    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_people_clear).performClick();
    assertEquals(0, list.getAdapter().getItemCount()); // used in no entry: deleted
    waitUntil(() -> persons().isEmpty());
  }

  @Test
  public void personEditorShowsThePersonAgainAfterTheScreenIsRecreated() {
    createPerson("Alice");
    Fragment persons = a.getSupportFragmentManager().findFragmentByTag("TAG_SettingsPersonFragment");
    RecyclerView list = persons.requireView().findViewById(R.id.rv_settings_persons);
    waitUntil(() -> list.getAdapter().getItemCount() == 1);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    // Tapping the row opens the edit screen for that person under TAG_EditPersonFragment.
    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(a.getSupportFragmentManager().findFragmentByTag("TAG_EditPersonFragment"));

    screen.recreate(); // as on rotation
    shadowOf(Looper.getMainLooper()).idle();
    // After recreation the editor is restored in the new activity, so it is looked up through
    // screen.get() rather than the old a.
    Fragment editor = screen.get().getSupportFragmentManager().findFragmentByTag("TAG_EditPersonFragment");
    EditText name = editor.requireView().findViewById(R.id.et_createevent_name);
    // The name is filled in after the restore rather than at once, hence a wait instead of a
    // direct assert.
    waitUntil(() -> "Alice".equals(name.getText().toString()));
  }

  @Test
  public void sameNameIsAskedAboutAndKeptOutOnCancel() {
    Person alice = new Person();
    alice.setName("Alice");
    // Stored directly, so saving a second "Alice" through the screen meets an existing name.
    db.insertPerson(alice, 0);
    Fragment create = createPerson("Alice");
    // The same-name question is a child fragment of the create screen, tagged "dialog_same_name".
    assertNotNull(create.getChildFragmentManager().findFragmentByTag("dialog_same_name"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Cancelling keeps the duplicate out: only the first Alice is stored, and the create screen
    // stays open.
    assertEquals(1, persons().size());
    assertTrue(create.isAdded());
  }

  @Test
  public void listsOfTheOtherItemsShowWhatIsStored() {
    // One item of each kind is stored first so every list has a row to show;
    // ActionType.values()[0] takes the first declared action type.
    db.insertLocation("Home", "home", "#000000", 0);
    db.insertFactor("Work", "work", "#607D8B", 0);
    db.insertEvent("Party", "cake", "#607D8B", 0);
    db.insertAction("Reading", "book", "#607D8B", ActionType.values()[0], 0);
    createPerson("Alice");
    // Each pair holds a nexus button and the id of the RecyclerView its screen shows.
    int[][] screens = {{R.id.btn_settings_nexus_editplaces, R.id.rv_settings_locations},
        {R.id.btn_settings_nexus_editactions, R.id.rv_settings_actions},
        {R.id.btn_settings_nexus_editfactors, R.id.rv_settings_factors},
        {R.id.btn_settings_nexus_editevents, R.id.rv_settings_events}};
    for (int[] screen : screens) {
      // Pops the screen opened before, so the nexus buttons can be reached again before the next
      // one is clicked.
      a.getSupportFragmentManager().popBackStackImmediate();
      a.findViewById(screen[0]).findViewById(R.id.btnit_ll).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      RecyclerView list = a.findViewById(screen[1]);
      // The adapter may not be set yet when the screen first shows, so it is checked for null
      // before its count is read.
      waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }
    // After the loop the events screen is the one still open, so its list is found through the
    // activity.
    RecyclerView events = a.findViewById(R.id.rv_settings_events);
    events.measure(0, 0);
    events.layout(0, 0, 1000, 2000);
    events.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_event_clear).performClick();
    waitUntil(() -> db.getRecentEvents(0).isEmpty()); // no occasion: deleted without asking
  }
}
