/*
 * Drives the first-run journey under Robolectric. A fresh MainActivity starts WelcomeActivity,
 * whose next button finishes it and starts CreatePinActivity. There the PIN is typed on the pad of
 * a fragment tagged "create" and then on one tagged "repeat". A matching repeat leads to a
 * confirmation dialog and stores the PIN in AppState's secure preferences, while a differing
 * repeat stores nothing. nextScreen is also used by PreferencesJobTest, and each MainActivity
 * built here is tracked by StartTabsJobTest so that closeAll in tearDown destroys it after every
 * test.
 */
package info.cyvatix.cyvatix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.tabs.TabLayout;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.utils.CreatePinActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J1: first run from MainActivity: welcome, create the PIN (twice), main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest {

  /** Types digits on the PIN pad of the fragment with the tag; the pad is the app's FontLoader. */
  public static void type(FragmentActivity a, String tag, String digits) {
    // Runs queued main-thread work first, because a fragment added by a transaction that is still
    // pending is not yet known to the fragment manager.
    shadowOf(Looper.getMainLooper()).idle();
    View pad = a.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    // Each character must equal the text of some Button under the pad; if none matches, key
    // returns null and performClick throws NullPointerException.
    for (char d : digits.toCharArray()) key(pad, String.valueOf(d)).performClick();
    // Idles again so that what the clicks posted, such as switching to the repeat fragment, has
    // run before the caller checks the screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search in child order, starting with v itself; returns the first Button whose
   * whole text equals text, or null.
   */
  private static Button key(View v, String text) {
    if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        Button b = key(((ViewGroup) v).getChildAt(i), text);
        if (b != null) return b;
      }
    return null;
  }

  /**
   * Returns the text of child 0 of the fragment's root view, which the tests read as the pad's
   * prompt; the root must be a ViewGroup and that child a TextView, or the casts throw.
   */
  public static String hint(FragmentActivity a, String tag) {
    return ((TextView) ((ViewGroup) a.getSupportFragmentManager().findFragmentByTag(tag).requireView()).getChildAt(0)).getText().toString();
  }

  /** The next screen started in the app (the permission requests of the home tab are passed over). */
  public static Intent nextScreen() {
    // Each getNextStartedActivity call removes one intent from the recorded queue; intents without
    // a component are skipped, and null comes back once the queue is empty.
    Intent i;
    do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); while (i != null && i.getComponent() == null);
    return i;
  }

  @After
  public void tearDown() {
    StartTabsJobTest.closeAll();
  }

  /**
   * Checks each step of the welcome on the way: MainActivity must start WelcomeActivity first, the
   * welcome text must not be empty, and its next button must finish it and start the PIN screen,
   * whose intent is then replayed.
   */
  private CreatePinActivity openCreatePin() {
    StartTabsJobTest.track(Robolectric.buildActivity(MainActivity.class).setup());
    Intent welcome = nextScreen();
    assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
    WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
    assertTrue(((TextView) w.findViewById(R.id.tv_welcome)).getText().length() > 0);
    w.findViewById(R.id.btn_welcome_next).performClick();
    assertTrue(w.isFinishing());
    Intent create = nextScreen();
    return Robolectric.buildActivity(CreatePinActivity.class, create).setup().get();
  }

  @Test
  public void welcomeCreatePinThenMainScreenWithTabs() {
    CreatePinActivity c = openCreatePin();
    type(c, "create", "123456");
    assertEquals(c.getString(R.string.repeat_pin), hint(c, "repeat"));
    type(c, "repeat", "123456");
    // The dialog's positive button must be pressed before the activity finishes and the PIN can be
    // read back.
    AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
    warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(c.isFinishing());
    // With "" as the default, this passes only when the stored PIN is exactly the digits typed
    // twice.
    assertEquals("123456", AppState.securePrefs().getString("CONST_PREF_PIN", ""));

    MainActivity main = StartTabsJobTest.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
    shadowOf(Looper.getMainLooper()).idle();
    // Because nextScreen skips intents without a component, null means this second MainActivity
    // started no screen at all.
    assertEquals(null, nextScreen()); // no welcome again
    TabLayout tabs = main.findViewById(R.id.tl_sleep);
    String[] titles = main.getResources().getStringArray(R.array.page_titles);
    // Four tabs are expected, titled in order by page_titles; the fragment tagged "f0" is the
    // first tab's HomeFragment.
    assertEquals(4, tabs.getTabCount());
    for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
    assertTrue(main.getSupportFragmentManager().findFragmentByTag("f0") instanceof HomeFragment);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the tour's first step
    assertTrue(StartTabsJobTest.shows(main.getWindow().getDecorView(), "A diary written in the evening misses how you felt during the day."));
  }

  @Test
  public void aRepeatThatDiffersIsRefusedAndBackStartsOver() {
    CreatePinActivity c = openCreatePin();
    type(c, "create", "123456");
    type(c, "repeat", "654321");
    assertEquals(c.getString(R.string.wrong_pin), hint(c, "repeat"));
    // Reading "" with an "" default shows the mismatch saved nothing.
    assertEquals("", AppState.securePrefs().getString("CONST_PREF_PIN", ""));
    // Back from the repeat prompt returns to the create prompt, which shows set_pin again.
    c.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(c.getString(R.string.set_pin), hint(c, "create"));
  }
}
