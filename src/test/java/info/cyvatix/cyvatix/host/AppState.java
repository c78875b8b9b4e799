package info.cyvatix.cyvatix.host;

import android.content.SharedPreferences;
import app.util.AppUtils;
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
}
