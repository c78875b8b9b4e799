/*
 * Opens the settings screen the way a user does, from the navigation drawer of MainActivity, and
 * checks what single preferences do. The preferences covered are removing unanswered prompts from
 * the mood database, storing the chosen lock grace in AppState's secure preferences, the
 * fingerprint switch's default and leaving a PIN change by going back. Every test starts with the
 * PIN "1234" set and unlocked.
 */
package info.cyvatix.cyvatix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.utils.CreatePinActivity;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  @Before
  public void unlocked() {
    AppState.pinSetAndUnlocked("1234");
  }

  /**
   * Delegates to AppState.waitUntilAdvancing, so a test can wait for results that arrive off the
   * main thread, such as a toast.
   */
  static void waitUntil(BooleanSupplier done) {
    AppState.waitUntilAdvancing(done);
  }

  /**
   * key is a string resource id whose text is the preference key. The nav_settings action must
   * start PreferenceActivity; its intent is replayed, and the looper is idled so the fragment
   * tagged "TAG_PrefFragment" is attached before findPreference, which returns null for an unknown
   * key.
   */
  private Preference openPreference(int key) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.navigation_view);
    nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class, next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    PreferenceFragmentCompat settings = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("TAG_PrefFragment");
    return settings.findPreference(context.getString(key));
  }

  @Test
  public void unansweredPromptsAreRemovedAndAnsweredSurveysKept() {
    // Seconds since the epoch: the prompt is two hours old and the answered survey one hour old,
    // each turned by AppUtils into the database's date-time form.
    long now = System.currentTimeMillis() / 1000;
    long prompt = AppUtils.epochSecondsToDateTime(now - 7200);
    long answered = AppUtils.epochSecondsToDateTime(now - 3600);
    // The prompt row gets only an insert; the other row also gets notes and an end marked true,
    // which makes it the answered survey that must be kept.
    db.insertSurvey(prompt, 1, 0);
    String[] dateTime = AppUtils.splitDateTimeString(answered);
    db.insertSurvey(answered, dateTime[0], dateTime[1], "userprompt", 0);
    db.setSurveyNotes(answered, "a quiet day", 0);
    db.updateSurveyEnd(answered, dateTime[0], dateTime[1], true, 0);

    // The removal runs only after the confirmation dialog's positive button, and the test waits
    // for the success toast before reading the database.
    openPreference(R.string.pref_performance_remove_non_response_key).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    String done = context.getString(R.string.remove_non_responses_success);
    waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
    assertNull(db.loadEntry(prompt, 0));
    assertNotNull(db.loadEntry(answered, 0));
  }

  @Test
  public void lockGraceChosenGoesToTheSecurePreferences() {
    // Takes the first entry of pref_grace_values, which must parse as a long for the check below.
    String value = context.getResources().getStringArray(R.array.pref_grace_values)[0];
    // callChangeListener returns true only when the listener accepts the value; the -1 default
    // keeps a missing key from passing.
    assertTrue(openPreference(R.string.pref_key_grace).callChangeListener(value));
    assertEquals(Long.parseLong(value), AppState.securePrefs().getLong("CONST_LOCKGRACE_USER", -1));
  }

  @Test
  public void fingerprintSwitchShowsTheDefaultTheLockReads() {
    // No setting is written first, so this reads the switch's default state.
    assertTrue(((TwoStatePreference) openPreference(R.string.pref_security_fingerprint_key)).isChecked());
  }

  @Test
  public void backOnTheOldPinPromptOfAChangeLeavesWithoutAskingANewPin() {
    // Clicking the security preference starts CreatePinActivity, taken from the next started
    // intent that has a component.
    openPreference(R.string.pref_key_security).performClick();
    CreatePinActivity change = Robolectric.buildActivity(CreatePinActivity.class, FirstRunJobTest.nextScreen()).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // Back on the first prompt of a change must finish the activity, and no fragment tagged
    // "create" may have been added.
    change.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(change.isFinishing());
    assertNull(change.getSupportFragmentManager().findFragmentByTag("create"));
  }
}
