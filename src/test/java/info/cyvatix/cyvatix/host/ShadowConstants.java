package info.cyvatix.cyvatix.host;

import info.cyvatix.cyvatix.database.Constants;
import java.security.SecureRandom;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the phone's native library "native-lib" (no source, no binary here), which
 * can't load under Robolectric. The key it hands out is not the app's: it is a random secret made
 * once per run, as a device keeps its own; the SQLCipher stand-in takes it as given.
 */
@Implements(Constants.class)
public class ShadowConstants {
  private static final String RUN_SECRET = String.format("%032x", new java.math.BigInteger(128, new SecureRandom()));

  @Implementation
  protected static void __staticInitializer__() {
    // System.loadLibrary("native-lib") has no library to load on this host
  }

  @Implementation
  protected String stringFromJNI() {
    return RUN_SECRET;
  }
}
