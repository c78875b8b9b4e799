package info.cyvatix.cyvatix.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import app.util.AppUtils;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** States of the app that tests start from, written where the app itself keeps them. */
public final class AppState {
  private AppState() {}

  /** The encrypted preferences (PIN, lock time, PRO flags), through the app's own helper. */
  public static SharedPreferences securePrefs() {
    try {
      return AppUtils.getEncryptedPrefs(RuntimeEnvironment.getApplication());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** As after the first run: a PIN is set, and the app was active just now (within the grace time). */
  public static void pinSetAndUnlocked(String pin) {
    securePrefs().edit()
        .putString("CONST_PREF_PIN", pin)
        .putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000)
        .commit();
  }

  /** Runs the main looper's due tasks until done holds (background work runs on its own threads). */
  public static void waitUntil(BooleanSupplier done) {
    wait(done, Duration.ZERO);
  }

  /** As waitUntil, letting the main looper's clock move on, for work posted with a delay. */
  public static void waitUntilAdvancing(BooleanSupplier done) {
    wait(done, Duration.ofMillis(10));
  }

  private static void wait(BooleanSupplier done, Duration step) {
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(step);
      Thread.yield();
    }
  }
}
