/*
 * Exercises the affirmation screens: the settings screen reached from the main drawer with its
 * overview and texts tabs, the edit-text dialog, the choose dialog and the show screen. Tests seed
 * rows with the database helper, drive the views, then poll the database until writes made off the
 * test thread land. A local polling loop advances the main looper's clock while it waits, and
 * tab() waits for ViewPager2 to create each page fragment before a test touches it.
 */
package info.cyvatix.cyvatix.affirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import affirmation.ui.AffirmationItem;
import app.database.MoodDatabaseHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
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
public class AffirmationsJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  @Before
  public void unlocked() {
    // Runs before each test, so every screen built here opens in the state pinSetAndUnlocked
    // leaves.
    AppState.pinSetAndUnlocked("1234");
  }

  static void waitUntil(BooleanSupplier done) {
    // Polls for up to 10 seconds; past that the assert fails with "timed out".
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Each round moves the main looper's clock 10 ms forward and yields so other threads can
      // run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.yield();
    }
  }

  /**
   * Builds the settings screen from the intent the drawer item actually started; the controller is
   * returned for recreate and destroy.
   */
  private ActivityController<AffirmationSettingsActivity> openFromTheDrawer() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.navigation_view);
    nav.getMenu().performIdentifierAction(R.id.nav_affirmations, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(AffirmationSettingsActivity.class, next).setup();
  }

  private static Fragment tab(AffirmationSettingsActivity a, int position) {
    ((TabLayout) a.findViewById(R.id.tl_affirmation_settings)).getTabAt(position).select();
    // Selecting a tab does not create its page fragment at once, so the "f" plus position tag is
    // awaited.
    waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
    return a.getSupportFragmentManager().findFragmentByTag("f" + position);
  }

  private static String text(List<?> affirmations, int i) {
    // The database lists are read as AffirmationItem rows.
    return ((AffirmationItem) affirmations.get(i)).getText();
  }

  /** Types the text into the texts tab's edit dialog once it shows, and presses OK. */
  private static AlertDialog typeInTheTextDialog(Fragment texts, String text) {
    // The dialog fragment is added to the texts tab's child manager after the click, so its tag is
    // awaited first.
    waitUntil(() -> texts.getChildFragmentManager().findFragmentByTag("DialogAffirmationEditText") != null);
    AlertDialog edit = (AlertDialog) ((DialogFragment) texts.getChildFragmentManager()
        .findFragmentByTag("DialogAffirmationEditText")).getDialog();
    ((TextView) edit.findViewById(R.id.tiet_affirmation_text)).setText(text);
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return edit;
  }

  @Test
  public void affirmationWrittenOnTopAndChosenIsShown() {
    // The id returned by insertAffirmation is passed straight to updateAffirmation to give the
    // first row its text.
    db.updateAffirmation(db.insertAffirmation(0), "I did it before", 0);
    ActivityController<AffirmationSettingsActivity> controller = openFromTheDrawer();
    AffirmationSettingsActivity a = controller.get();

    // texts tab: add one, write its text
    Fragment texts = tab(a, 1);
    View add = texts.requireView().findViewById(R.id.fab_affirmation_settings_texts);
    // The add button shows only once the texts tab has loaded.
    waitUntil(() -> add.getVisibility() == View.VISIBLE);
    add.performClick();
    AlertDialog edit = typeInTheTextDialog(texts, "I am calm");
    // At first the new text is stored second, after the seeded one.
    waitUntil(() -> db.getAffirmations(0).size() == 2 && "I am calm".equals(text(db.getAffirmations(0), 1)));

    // overview tab: choose it
    Fragment overview = tab(a, 0);
    overview.requireView().findViewById(R.id.btn_affirmation_settings_overview).performClick();
    // Waits for a newly shown AlertDialog rather than the edit dialog, which stays latest until
    // then.
    waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != edit);
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = choose.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      // Only the row whose text matches is clicked, ticking it.
      if (items.getItemAtPosition(i).toString().equals("I am calm")) items.performItemClick(null, i, i);
    }
    choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> db.getSelectedAffirmations(0).size() == 1);
    assertEquals("I am calm", text(db.getSelectedAffirmations(0), 0));

    // leaving the screen stores the order shown: the new one on top
    controller.pause().stop().destroy();
    waitUntil(() -> "I am calm".equals(text(db.getAffirmations(0), 0)));
    assertEquals("I did it before", text(db.getAffirmations(0), 1));

    // With one affirmation chosen, the show screen displays its text.
    AffirmationShowActivity show = Robolectric.buildActivity(AffirmationShowActivity.class).setup().get();
    TextView shown = show.findViewById(R.id.tv_affirmation_show);
    waitUntil(() -> shown.getText().length() > 0);
    assertEquals("I am calm", shown.getText().toString());
  }

  @Test
  public void textOfTheBlankRowOnFirstUseIsStored() {
    Fragment texts = tab(openFromTheDrawer().get(), 1);
    RecyclerView list = texts.requireView().findViewById(R.id.rv_affirmation_settings_texts);
    // On first use the list holds a single blank row.
    waitUntil(() -> list.getAdapter().getItemCount() == 1);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cl_listitem_drag).performClick();
    typeInTheTextDialog(texts, "I am here");
    // The blank row itself takes the text; no second row is added.
    waitUntil(() -> db.getAffirmations(0).size() == 1 && "I am here".equals(text(db.getAffirmations(0), 0)));
  }

  @Test
  public void editDialogOpenWhenTheScreenIsRecreatedGoesAway() {
    ActivityController<AffirmationSettingsActivity> controller = openFromTheDrawer();
    Fragment texts = tab(controller.get(), 1);
    View add = texts.requireView().findViewById(R.id.fab_affirmation_settings_texts);
    waitUntil(() -> add.getVisibility() == View.VISIBLE);
    add.performClick();
    waitUntil(() -> texts.getChildFragmentManager().findFragmentByTag("DialogAffirmationEditText") != null);

    // as on rotation: the dialog comes back without its item, and closes
    AffirmationSettingsActivity again = controller.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    Fragment textsAgain = again.getSupportFragmentManager().findFragmentByTag("f1");
    // The recreated texts page, found again by its "f1" tag, has no edit dialog fragment.
    assertNull(textsAgain.getChildFragmentManager().findFragmentByTag("DialogAffirmationEditText"));
  }

  @Test
  public void uncheckingEveryAffirmationLeavesNoneChosen() {
    db.updateAffirmation(0, "I am here", 0); // the blank row's first save, as on first use
    // Row 0 starts out chosen.
    db.selectAffirmations(new java.util.ArrayList<>(List.of(0)), 0);
    Fragment overview = tab(openFromTheDrawer().get(), 0);
    overview.requireView().findViewById(R.id.btn_affirmation_settings_overview).performClick();
    waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    // Clicking the only row unticks it before the positive button saves.
    choose.getListView().performItemClick(null, 0, 0);
    choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> db.getSelectedAffirmations(0).isEmpty());
  }

  @Test
  public void showingStaysOffWithoutProAndOffersIt() {
    AffirmationSettingsActivity a = openFromTheDrawer().get();
    SwitchMaterial status = tab(a, 0).requireView().findViewById(R.id.switch_affirmation_settings_overview_status);
    status.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The switch springs back off and no status is stored in the preferences.
    assertFalse(status.isChecked());
    assertFalse(a.getPrefs().getBoolean("CONST_AFFIRMATION_STATUS", false));
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    // The dialog shown instead carries the pro_only_affirmations message.
    assertEquals(context.getString(R.string.pro_only_affirmations), message.getText().toString());
  }

  @Test
  public void showWithNothingChosenEndsTheTask() {
    AffirmationShowActivity show = Robolectric.buildActivity(AffirmationShowActivity.class).setup().get();
    // With nothing chosen the show screen finishes itself.
    waitUntil(show::isFinishing);
  }
}
