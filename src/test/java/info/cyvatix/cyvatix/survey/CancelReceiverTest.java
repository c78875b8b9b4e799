/*
 * Checks that CancelReceiver removes exactly one of two posted notifications. It removes id
 * 28101980 when the intent has no "CONST_TAG_TIME_FIXED" extra, and the id given by that extra
 * when it does.
 */
package info.cyvatix.cyvatix.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CancelReceiverTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = context.getSystemService(NotificationManager.class);

  /**
   * Posts on channel "survey" under id; posting again with the same id would replace the
   * notification rather than add one.
   */
  private void post(int id) {
    Notification n = new NotificationCompat.Builder(context, "survey").setContentTitle("survey").build();
    manager.notify(id, n);
  }

  @Test
  public void cancelsTheRandomSurveyNotificationWithoutAFixedBlock() {
    post(28101980);
    post(7);
    new CancelReceiver().onReceive(context, new Intent());
    // A size of 1 with 28101980 gone shows that id 7 was left in place.
    assertEquals(1, shadowOf(manager).size());
    assertEquals(null, shadowOf(manager).getNotification(28101980));
  }

  @Test
  public void cancelsTheFixedBlockNotificationNamedInTheIntent() {
    post(28101980);
    post(7);
    new CancelReceiver().onReceive(context, new Intent().putExtra("CONST_TAG_TIME_FIXED", 7));
    // The extra's value, 7, is the id cancelled, and 28101980 stays.
    assertEquals(null, shadowOf(manager).getNotification(7));
    assertEquals(1, shadowOf(manager).size());
  }
}
