/*
 * Robolectric tests that drive the import/export screen as a user would, opening it from the main
 * screen's drawer. Before each test, one ended survey with notes is stored an hour in the past.
 * The tests export it either as CSV or as a password-protected backup into the public Documents
 * folder, delete or keep the records, and feed the backup back in as the document picker's answer.
 * The screen's progress indicator turning GONE marks the end of each export or import, and the
 * survey's notes, read back by its timestamp, show what survived.
 */
package info.cyvatix.cyvatix.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
public class ImportExportJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private long ts;
  private IoActivity io;

  @Before
  public void surveyTakenAnHourAgo() {
    AppState.pinSetAndUnlocked("1234");
    MoodDatabaseHelper db = new MoodDatabaseHelper(context);
    // ts is one hour before now, in the form epochSecondsToDateTime returns; it keys the survey in
    // every later database call, notes() included.
    ts = AppUtils.epochSecondsToDateTime(System.currentTimeMillis() / 1000 - 3600);
    String[] dateTime = AppUtils.splitDateTimeString(ts);
    // The survey is created, given notes and then ended through updateSurveyEnd, and the helper is
    // closed before any activity opens.
    db.insertSurvey(ts, dateTime[0], dateTime[1], "userprompt", 0);
    db.setSurveyNotes(ts, "a quiet day", 0);
    db.updateSurveyEnd(ts, dateTime[0], dateTime[1], true, 0);
    db.close();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.navigation_view);
    // IoActivity is built from the intent MainActivity actually started for the drawer item, so
    // whatever that intent carries reaches the screen.
    nav.getMenu().performIdentifierAction(R.id.nav_impexp, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    io = Robolectric.buildActivity(IoActivity.class, next).setup().get();
  }

  /**
   * The advancing variant also runs work the screen posts with a delay while it waits.
   */
  static void waitUntil(BooleanSupplier done) {
    AppState.waitUntilAdvancing(done);
  }

  private void click(int button) {
    // Each button is a compound view, and the click is sent to its inner btnit_ll view; idling
    // then runs what the click posted.
    io.findViewById(button).findViewById(R.id.btnit_ll).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private File exported(String prefix) {
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        context.getString(R.string.app_name_folder));
    // listFiles returns null when the folder doesn't exist, and its order is unspecified, so if
    // several files match, any one of them may come back.
    File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
    return files == null || files.length == 0 ? null : files[0];
  }

  private String notes() {
    MoodDatabaseHelper db = new MoodDatabaseHelper(context);
    try {
      // Null means no entry exists for ts any more, as after the delete button; each call opens
      // and closes its own helper.
      return db.loadEntry(ts, 0) == null ? null : db.loadEntry(ts, 0).getNotes();
    } finally {
      db.close();
    }
  }

  /**
   * The document picker's answer. (The import button's way to the picker names its start folder
   * through the FileProvider, whose external root is not where this host keeps Documents.)
   */
  private void importFile(File file) {
    io.onActivityResult(905, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void csvExportWritesTheSurveys() throws Exception {
    // The CSV export shows two confirmation dialogs in turn, and both are accepted.
    click(R.id.btn_io_csv);
    confirm();
    confirm();
    waitUntil(() -> io.findViewById(R.id.pi_io_activity).getVisibility() == View.GONE);
    String csv = new String(Files.readAllBytes(exported("surveys_").toPath()), StandardCharsets.UTF_8);
    // With the single inserted survey the file is expected to hold two CRLF-separated lines; split
    // drops trailing empty pieces, so a final CRLF doesn't change the count of 2.
    assertEquals(2, csv.split("\r\n").length);
    assertTrue(csv.contains("a quiet day"));
  }

  private File exportBackup(String password) {
    click(R.id.btn_io_export);
    // The password dialog is a DialogFragment tagged "export"; both fields get the same text so
    // the repeat matches.
    DialogFragment pass = (DialogFragment) io.getSupportFragmentManager().findFragmentByTag("export");
    ((EditText) pass.getDialog().findViewById(R.id.et_dialog_export_pass)).setText(password);
    ((EditText) pass.getDialog().findViewById(R.id.et_dialog_export_re)).setText(password);
    ((AlertDialog) pass.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> io.findViewById(R.id.pi_io_activity).getVisibility() == View.GONE);
    // The "cyvatix_" prefix tells the backup apart from the CSV's "surveys_" file in the same
    // folder.
    return exported("cyvatix_");
  }

  /** Imports the file, giving the password the import asks for; returns the dialog asking. */
  private DialogFragment importWithPassword(File file, String password) {
    importFile(file);
    // The import asks for the backup's password in a DialogFragment tagged "password".
    DialogFragment ask = (DialogFragment) io.getSupportFragmentManager().findFragmentByTag("password");
    ((EditText) ask.getDialog().findViewById(R.id.et_dialog_password)).setText(password);
    ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> io.findViewById(R.id.pi_io_activity).getVisibility() == View.GONE);
    // The asking dialog is returned so a caller can check whether a later ask is a new instance.
    return ask;
  }

  @Test
  public void backupExportedThenImportedRestoresTheRecords() {
    File backup = exportBackup("secret");
    // Deleting all records empties the database, so notes seen after the import can only come from
    // the backup.
    click(R.id.btn_io_delete);
    confirm();
    assertNull(notes());

    importWithPassword(backup, "secret");
    assertEquals(context.getString(R.string.db_import_success), ShadowToast.getTextOfLatestToast());
    assertEquals("a quiet day", notes());
  }

  @Test
  public void wrongPasswordIsRefusedAskedAgainAndTheDataKept() {
    File backup = exportBackup("secret");
    DialogFragment first = importWithPassword(backup, "wrong");
    shadowOf(Looper.getMainLooper()).idle();
    // After a refused password a new dialog is shown under the same tag, with its not-first-try
    // hint visible.
    DialogFragment again = (DialogFragment) io.getSupportFragmentManager().findFragmentByTag("password");
    assertNotSame(first, again);
    assertEquals(View.VISIBLE, again.getDialog().findViewById(R.id.tv_password_notfirsttry).getVisibility());
    // The refused import left the stored survey and its notes untouched.
    assertEquals("a quiet day", notes());
  }
}
