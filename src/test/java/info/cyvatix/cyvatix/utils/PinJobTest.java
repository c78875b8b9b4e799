/*
 * Robolectric tests of the PIN lock. They cover: the PIN check opened from another tab, a wrong
 * and a right PIN, locking again after long absence, the five-try lockout, back on the report
 * check, and fingerprint unlock. Before each test, a PIN is set and the last-active time is put
 * 2000 s in the past, with the start tour marked as seen. typing, hints and the next started
 * screen come from FirstRunJobTest helpers, and the PIN pad fragment is found by its tag "repeat".
 * Activities tracked by StartTabsJobTest.track are closed by closeAll after each test.
 */
package info.cyvatix.cyvatix.utils;

import static info.cyvatix.cyvatix.start.FirstRunJobTest.hint;
import static info.cyvatix.cyvatix.start.FirstRunJobTest.nextScreen;
import static info.cyvatix.cyvatix.start.FirstRunJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.android.material.tabs.TabLayout;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import info.cyvatix.cyvatix.start.StartTabsJobTest;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/** J2: unlock with the PIN (or a fingerprint) and lock again after the grace time. */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void pinSetLongAgoAfterTheTour() {
    AppState.pinSetAndUnlocked("123456");
    // 2000 s back is longer than the grace time of 630 s noted below, so a guarded screen asks for
    // the PIN.
    setLastActive(-2000);
    // the start tour was seen to its end (the lock applies from then on)
    app.getSharedPreferences("material_showcaseview_prefs", 0).edit().putInt("status_startstart", -1).commit();
  }

  @After
  public void tearDown() {
    StartTabsJobTest.closeAll();
  }

  private void setLastActive(long secondsFromNow) {
    // Stored in seconds: now in ms / 1000 plus the offset. For example, -700 means 700 s ago.
    AppState.securePrefs().edit().putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000 + secondsFromNow).commit();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean unlocked(Activity check) {
    // All three must hold. A missing extra reads as false, so it counts as locked.
    return check.isFinishing() && shadowOf(check).getResultCode() == Activity.RESULT_OK
        && shadowOf(check).getResultIntent().getBooleanExtra("CONST_ARG_PIN_RESULT", false);
  }

  @Test
  public void anotherTabAsksThePinRightPinUnlocksLocksAgainAfterTheGraceTime() {
    ActivityController<MainActivity> c = StartTabsJobTest.track(Robolectric.buildActivity(MainActivity.class).setup());
    MainActivity main = c.get();
    idle();
    ((TabLayout) main.findViewById(R.id.tl_sleep)).getTabAt(1).select();
    idle();
    ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(CheckPinActivityForResult.class.getName(), ask.intent.getComponent().getClassName());
    // The main screen is stopped while the check runs, as when another screen covers it.
    c.pause().stop();

    CheckPinActivityForResult check = Robolectric.buildActivity(CheckPinActivityForResult.class, ask.intent).setup().get();
    type(check, "repeat", "111111");
    assertFalse(check.isFinishing());
    type(check, "repeat", "123456");
    assertTrue(unlocked(check));

    // The check's code and intent go back to the main screen as the answer to the same request.
    shadowOf(main).receiveResult(ask.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
    c.restart().resume();
    idle();
    assertFalse(main.isFinishing());
    long active = AppState.securePrefs().getLong("CONST_LAST_TIME_ACTIVE", 0);
    // Returning after the unlock sets the last-active time to within a minute of now.
    assertTrue(System.currentTimeMillis() / 1000 - active < 60);

    // away for longer than the grace time (600 s + 30 s): the screen starts over, locked
    c.pause().stop();
    // 700 s is past 600 + 30 s, so the resume must lock again.
    setLastActive(-700);
    c.restart().resume();
    idle();
    assertTrue(main.isFinishing());
    assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
  }

  @Test
  public void fiveWrongPinsLockOutForFiveMinutes() {
    CheckPinActivityForResult check = Robolectric.buildActivity(CheckPinActivityForResult.class).setup().get();
    // Four wrong tries keep the normal prompt and record no fail time. The fifth sets it and shows
    // the lockout dialog.
    for (int i = 0; i < 4; i++) type(check, "repeat", "000000");
    assertEquals(check.getString(R.string.enter_pin), hint(check, "repeat"));
    assertEquals(0, AppState.securePrefs().getLong("CONST_PREF_PIN_FAIL_TIME", 0));
    type(check, "repeat", "000000");
    assertTrue(AppState.securePrefs().getLong("CONST_PREF_PIN_FAIL_TIME", 0) > 0);
    AlertDialog lockout = (AlertDialog) ShadowDialog.getLatestDialog();
    lockout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(check.isFinishing());
    // The default is true, so this passes only if the extra is present and false.
    assertFalse(shadowOf(check).getResultIntent().getBooleanExtra("CONST_ARG_PIN_RESULT", true));

    // within the five minutes even the right PIN can't be typed: the check opens on the lockout
    CheckPinActivityForResult again = Robolectric.buildActivity(CheckPinActivityForResult.class).setup().get();
    idle();
    // No PIN pad is added while the lockout lasts.
    assertNull(again.getSupportFragmentManager().findFragmentByTag("repeat"));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void backOnTheCheckOfAReportGoesToTheMainScreen() {
    CheckPinActivity check = Robolectric.buildActivity(CheckPinActivity.class).setup().get();
    assertTrue(AppState.securePrefs().getBoolean("CONST_CHECK_ONGOING", false));
    check.onBackPressed();
    assertTrue(check.isFinishing());
    assertFalse(AppState.securePrefs().getBoolean("CONST_CHECK_ONGOING", true));
    assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
  }

  @Test
  public void anEnrolledFingerprintUnlocksThroughTheDialogAndAFailedScanCountsAsAWrongTry() {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
    fingerprints.setIsHardwareDetected(true);
    // Fingerprint support needs the system feature, detected hardware and at least one enrolled
    // print. All three are set here.
    fingerprints.setDefaultFingerprints(1);
    CheckPinActivityForResult check = Robolectric.buildActivity(CheckPinActivityForResult.class).setup().get();
    idle();
    // the PIN pad opens the fingerprint dialog; a bad touch is only told there, until the scan
    // ends in an error (too many bad touches), which counts as a wrong try
    fingerprints.authenticationFails();
    idle();
    assertEquals(check.getString(R.string.fingerprint_not_recognized), dialogStatus(check));
    // The shadow keeps the callback of the running scan in this static field, so an error can be
    // sent to it directly.
    FingerprintManager.AuthenticationCallback scan = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    scan.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
    // Idling for 2 s also runs work that was posted with a delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(check.isFinishing());
    assertEquals(2, check.failedAttempts);
    // cancelled, the dialog opens again from the pad's fingerprint key
    dialogView(check).findViewById(R.id.fingerprint_cancel).performClick();
    idle();
    View pad = check.getSupportFragmentManager().findFragmentByTag("repeat").requireView();
    ((ViewGroup) ((ViewGroup) pad).getChildAt(2)).getChildAt(9).performClick();
    idle();
    fingerprints.authenticationSucceeds();
    // Idling for 1 s lets a delayed unlock finish before the check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(unlocked(check));
  }

  private static View dialogView(CheckPinActivityForResult check) {
    // The fingerprint dialog is a child of the pad fragment, so it is looked up in the pad's child
    // fragment manager by the tag "fingerprint".
    Fragment pad = check.getSupportFragmentManager().findFragmentByTag("repeat");
    return ((DialogFragment) pad.getChildFragmentManager().findFragmentByTag("fingerprint")).requireView();
  }

  private static String dialogStatus(CheckPinActivityForResult check) {
    return ((TextView) dialogView(check).findViewById(R.id.fingerprint_status)).getText().toString();
  }
}
