/*
 * Robolectric tests of the sampling settings: choosing scales, the additional questions, and the
 * weekly schedule of sampling times with its random sequence editor. open walks from the main
 * screen's drawer into one sub-screen, keeps its expandable list in list for toggle and the scale
 * tests, and keeps the activity controller in sampling for recreation. Schedule data is written
 * straight into the database before the screen opens, in twelve slots to the hour, which makes
 * each slot five minutes and a day 288 slots, so slot 288 is Tuesday 00:00. After waiting for the
 * background save, results are read back through the database helper or the shared preferences.
 */
package info.cyvatix.cyvatix.settings.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import app.database.MoodDatabaseHelper;
import app.settings.sampling.ScaleItem;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SamplingJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);
  /**
   * Set by open and read by toggle; after a schedule screen is opened with View.NO_ID it is null,
   * since findViewById returns null for that id.
   */
  private ExpandableListView list;
  private ActivityController<SettingsSamplingActivity> sampling;

  @Before
  public void unlocked() {
    AppState.pinSetAndUnlocked("1234");
  }

  static void waitUntil(BooleanSupplier done) {
    AppState.waitUntilAdvancing(done);
  }

  private Fragment openScales() {
    return open(R.id.btn_settings_sampling_nexus_select_scales, "TAG_SettingsScalesScalesFragment", R.id.xlistview_settings_sampling_scales);
  }

  /** Drawer -> sampling settings -> one of its screens. */
  private Fragment open(int button, String tag, int listId) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.navigation_view);
    nav.getMenu().performIdentifierAction(R.id.nav_sampling, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    sampling = Robolectric.buildActivity(SettingsSamplingActivity.class, next).setup();
    SettingsSamplingActivity a = sampling.get();
    // Idling lets the activity's first fragment settle before the sub-screen button is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    a.findViewById(button).findViewById(R.id.btnit_ll).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Fragment screen = a.getSupportFragmentManager().findFragmentByTag(tag);
    list = screen.requireView().findViewById(listId);
    return screen;
  }

  /** Ticks or unticks a scale as the user does, on its row's check box. */
  private void toggle(int group, int child) {
    // getChildView builds the row from the adapter without the list being laid out;
    // CheckBox.toggle fires the same change listener a tap would.
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    ((CheckBox) adapter.getChildView(group, child, false, null, list).findViewById(R.id.checkBox_listitem_settings)).toggle();
  }

  private static boolean checked(List<ScaleItem> scales, int i) {
    return scales.get(i).getChecked();
  }

  private void save(Fragment scales) {
    scales.requireView().findViewById(R.id.btn_settings_sampling_scales_ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void scaleTickedOffIsStored() {
    // before is read before the screen opens, so the wait below ends only once the stored value
    // has actually flipped.
    boolean before = checked(db.getStandardScales(0), 0);
    Fragment scales = openScales();
    toggle(0, 0);
    save(scales);
    waitUntil(() -> checked(db.getStandardScales(0), 0) != before);
    // A successful save closes the scales screen, which may still be mid-removal, so either state
    // passes.
    assertTrue(scales.isRemoving() || !scales.isAdded());
  }

  @Test
  public void noScaleLeftIsRefused() {
    Fragment scales = openScales();
    // Groups 0 to 2 are walked and every ticked child is unticked, leaving no scale selected
    // before the save.
    for (int g = 0; g < 3; g++) {
      for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
        if (((ScaleItem) list.getExpandableListAdapter().getChild(g, c)).getChecked()) toggle(g, c);
      }
    }
    save(scales);
    // Saving with nothing ticked is refused with the oneScale toast, and the screen stays open.
    assertEquals(context.getString(R.string.oneScale), ShadowToast.getTextOfLatestToast());
    assertTrue(scales.isAdded());
  }

  @Test
  public void extraScaleWithoutProAsksFirst() {
    boolean before = checked(db.getExtraScales(0), 0);
    Fragment scales = openScales();
    // The first child of group 1 is compared with the first entry of getExtraScales.
    toggle(1, 0);
    save(scales);
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    // No PRO flag is set in these tests' preferences, so saving shows the PRO summary dialog.
    assertEquals(context.getString(R.string.pro_scales_selected_summary), message.getText().toString());
    // Nothing is stored while that dialog is unanswered.
    assertEquals(before, checked(db.getExtraScales(0), 0));
  }

  @Test
  public void sleepAskedSeparatelyIsStored() {
    Fragment additional = open(R.id.btn_settings_sampling_nexus_select_additional,
        "TAG_SettingsSamplingAdditionalFragment", R.id.xlistview_settings_sampling_additional);
    // Entry 8 of getAllScales is the one this test expects the first row of the additional
    // screen's group 1 to change.
    boolean before = checked(db.getAllScales(0), 8);
    toggle(1, 0);
    save(additional);
    waitUntil(() -> checked(db.getAllScales(0), 8) != before);
    // The preference is read with before as its default, so a missing key fails the check instead
    // of passing by chance.
    assertEquals(!before, context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        .getBoolean(context.getString(R.string.prefvalue_sleep_selected), before));
  }

  @Test
  public void blockFromMidnightIsDrawnWhole() {
    List<Integer> hour = new java.util.ArrayList<>();
    for (int slot = 0; slot < 12; slot++) hour.add(slot); // Monday 00:00 to 01:00
    // The probability update runs between rebuildTimeTables and restoreTimeTables, the same order
    // openMondaySequenceEditor uses, and it stores 60 for each listed slot.
    db.rebuildTimeTables(0);
    db.updateTimeProbabilities(new java.util.ArrayList<>(), hour, 60, 0);
    db.restoreTimeTables(0);
    Fragment times = open(R.id.btn_settings_sampling_nexus_set_schedule, "TAG_SettingsTimeFragment", android.view.View.NO_ID);
    android.view.ViewGroup monday = times.requireView().findViewById(R.id.mondayRelativeLayout);
    // A one-element array lets the lambda below hand the found block out; the last Button child of
    // the Monday layout wins.
    android.view.View[] block = new android.view.View[1];
    waitUntil(() -> {
      for (int i = 0; i < monday.getChildCount(); i++)
        if (monday.getChildAt(i) instanceof android.widget.Button) block[0] = monday.getChildAt(i);
      return block[0] != null;
    });
    android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) block[0].getLayoutParams();
    float dp = context.getResources().getDisplayMetrics().density;
    // A block starting at 00:00 sits at the very top, and its height is 12 slots at 2 dp each: 24
    // px at density 1.0, 48 px at 2.0.
    assertEquals("top", 0, params.topMargin);
    assertEquals("height", Math.round(12 * 2 * dp), params.height);
  }

  /** The random sequence editor of a Monday 00:00 block, opened from the schedule. */
  private Fragment openMondaySequenceEditor() {
    db.rebuildTimeTables(0);
    // Slots 0 to 2 cover Monday 00:00 to 00:15.
    db.updateTimeProbabilities(new java.util.ArrayList<>(), java.util.Arrays.asList(0, 1, 2), 60, 0); // Monday 00:00
    db.restoreTimeTables(0);
    Fragment times = open(R.id.btn_settings_sampling_nexus_set_schedule, "TAG_SettingsTimeFragment", android.view.View.NO_ID);
    android.view.ViewGroup monday = times.requireView().findViewById(R.id.mondayRelativeLayout);
    // The wait watches the day layout's last child, the one clicked next, until it is a block
    // Button.
    waitUntil(() -> monday.getChildAt(monday.getChildCount() - 1) instanceof android.widget.Button);
    monday.getChildAt(monday.getChildCount() - 1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    androidx.fragment.app.FragmentManager fm = times.getParentFragmentManager();
    // Clicking the block shows its details in container_settings; the edit button there puts the
    // sequence editor in the same container, and that editor is returned.
    fm.findFragmentById(R.id.container_settings).requireView().findViewById(R.id.btn_timesequence_show_edit).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return fm.findFragmentById(R.id.container_settings);
  }

  @Test
  public void dayLeftCheckedWhenMultiSelectEndsIsTheDaySaved() {
    Fragment edit = openMondaySequenceEditor();
    // multi-select on, Monday off, Tuesday on, multi-select off, save
    for (int id : new int[]{R.id.switch_timesequence_edit, R.id.btn_timesequence_edit_mon, R.id.btn_timesequence_edit_tue,
        R.id.switch_timesequence_edit, R.id.btn_timesequence_edit_ok}) edit.requireView().findViewById(id).performClick();
    // The editor leaves its container once the save is done, and only then are the slots read.
    waitUntil(() -> !edit.isAdded());
    int[] slots = db.loadTimeProbabilities(0);
    // Slot 0 is Monday 00:00 and slot 288 is Tuesday 00:00, so the block moved to the only day
    // left checked.
    assertEquals("Monday", 0, slots[0]);
    assertEquals("Tuesday", 60, slots[288]);
  }

  @Test
  public void customScaleDialogRecreatedOnRotationSavesItsText() {
    openScales();
    // Group 2 holds the editable scales, and the edit button on its first row opens the
    // custom_scale dialog.
    list.getExpandableListAdapter().getChildView(2, 0, false, null, list)
        .findViewById(R.id.btn_listitem_settings_scale_custom_edit).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    sampling.recreate(); // as on rotation
    shadowOf(Looper.getMainLooper()).idle();
    // After recreation the scales screen and its custom_scale child are restored, so both, and the
    // AlertDialog, are fetched from the new activity.
    Fragment scales = sampling.get().getSupportFragmentManager().findFragmentByTag("TAG_SettingsScalesScalesFragment");
    AlertDialog dialog = (AlertDialog) ((DialogFragment) scales.getChildFragmentManager().findFragmentByTag("custom_scale")).getDialog();
    ((TextView) dialog.findViewById(R.id.et_dialog_scales_custom_start)).setText("Calm");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The new title is awaited in the database, and then it must show in the list of the restored
    // screen.
    waitUntil(() -> db.getEditableScales(0).get(0).getTitle().equals("Calm"));
    ExpandableListView shown = scales.requireView().findViewById(R.id.xlistview_settings_sampling_scales);
    assertEquals("Calm", ((ScaleItem) shown.getExpandableListAdapter().getChild(2, 0)).getTitle());
  }

  @Test
  public void randomSequenceSaveFinishingAfterTheEditorWasLeftIsStored() {
    Fragment edit = openMondaySequenceEditor();
    androidx.fragment.app.FragmentManager fm = edit.getParentFragmentManager();
    PausedExecutorService tasks = new PausedExecutorService(); // holds the save until the editor is gone
    // overrideExecutor routes AsyncTask work to the paused executor, so the save is only queued
    // until runAll.
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    edit.requireView().findViewById(R.id.btn_timesequence_edit_tue).performClick();
    edit.requireView().findViewById(R.id.btn_timesequence_edit_ok).performClick();
    fm.popBackStackImmediate(); // the user leaves the editor while it saves
    waitUntil(() -> edit.getActivity() == null); // its exit animation is over and it is detached
    // runAll runs the save after the editor is detached, and idling delivers whatever it posts to
    // the main thread; the slots must still be stored.
    tasks.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    int[] slots = db.loadTimeProbabilities(0);
    assertEquals("Monday", 0, slots[0]);
    assertEquals("Tuesday", 60, slots[288]);
  }
}
