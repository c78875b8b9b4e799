/*
 * Checks that a PRO scale stays locked on the Trends tab for a user who is not PRO, that accepting
 * the Go PRO offer leaves the user unpaid, and that an "isPro" flag in the secure preferences is
 * reset on start. Before each test, StartTabsJobTest.afterFirstRun sets the PIN state and marks
 * the start tour as seen. After each test, closeAll destroys the screens opened through openTab.
 */
package info.cyvatix.cyvatix.start;

import static info.cyvatix.cyvatix.start.StartTabsJobTest.await;
import static info.cyvatix.cyvatix.start.StartTabsJobTest.openTab;
import static info.cyvatix.cyvatix.start.StartTabsJobTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J20: a PRO scale stays locked; the purchase offer goes through the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ProGateJobTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    StartTabsJobTest.afterFirstRun();
  }

  @After
  public void tearDown() {
    StartTabsJobTest.closeAll();
  }

  @Test
  public void aProScaleStaysLockedAndThePurchaseEndsUnpaid() {
    // the user chose the first extra scale (a PRO one) in the sampling settings
    new MoodDatabaseHelper(app).updateSelectedScales(new HashMap<>(Map.of(app.getString(R.string.scales_extra), new int[] {1})), 0);
    // Tab 1 holds ll_trends; its content loads in the background, so the test polls until the Go
    // PRO button exists.
    MainActivity main = openTab(1);
    View trends = main.findViewById(R.id.ll_trends);
    await(() -> trends.findViewById(R.id.btn_gopro) != null);
    assertFalse(main.isProUser());
    assertTrue(shows(trends, "pessimistic \u2013 optimistic (PRO)"));
    assertEquals("Go PRO", ((TextView) trends.findViewById(R.id.btn_gopro)).getText().toString());

    trends.findViewById(R.id.btn_gopro).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog offers = (AlertDialog) ShadowDialog.getLatestDialog();
    // The offer dialog is recognised by its title, go_pro; after its positive button, the user is
    // still not PRO and the button is still shown.
    assertEquals(main.getString(R.string.go_pro), ((TextView) offers.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    offers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(main.isProUser());
    assertNotNull(trends.findViewById(R.id.btn_gopro));
  }

  @Test
  public void aProFlagWithoutAPurchaseIsWithdrawn() {
    // commit writes synchronously, so MainActivity reads the flag as soon as it starts.
    AppState.securePrefs().edit().putBoolean("isPro", true).commit();
    MainActivity main = openTab(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(main.isProUser());
    // Reading with a true default means this passes only if the key is present and false, not
    // merely removed.
    assertFalse(AppState.securePrefs().getBoolean("isPro", true));
  }
}
