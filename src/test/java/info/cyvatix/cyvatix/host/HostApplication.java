package info.cyvatix.cyvatix.host;

import android.app.Application;
import androidkeystore.AndroidKeyStoreProvider;

/**
 * The application under Robolectric: the host's stand-ins for the phone's parts are installed
 * before the app runs (the keystore behind the encrypted preferences; the native key library is
 * ShadowConstants, named in robolectric.properties).
 */
public class HostApplication extends Application {
  @Override
  public void onCreate() {
    AndroidKeyStoreProvider.install();
    super.onCreate();
  }
}
