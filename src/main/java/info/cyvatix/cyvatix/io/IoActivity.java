/*
 * Runs the import, export, CSV export and reset screen for the app database. Import goes from
 * showImportWarning through startImport, the storage permission check and the system picker to
 * onActivityResult. From there, checkEncryption or a direct runImport starts importDatabase on an
 * io thread, and handleImportResult handles the outcome on the main thread. Export goes from
 * ExportPasswordDialog through onPasswordConfirmed to a helper export on an io thread, and the
 * path it returns is shown by showBackupSaved or showExportSaved. The fields password, pendingUri,
 * exportPassword and pendingAction carry state between these steps and across a permission
 * request, and onDestroy disposes all background subscriptions.
 */
package info.cyvatix.cyvatix.io;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.AlarmSleepReceiver;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconText;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.schedulers.Schedulers;

import net.sqlcipher.database.SQLiteDatabase;

import reset.ResetDialogFragment;

/**
 * Implements both dialog callbacks: ExportPasswordDialog reports the chosen export password
 * through onPasswordConfirmed, and PasswordDialog reports the import password together with its
 * file through onPasswordEntered.
 */
public class IoActivity extends BaseActivity implements ExportPasswordDialog.ExportListener, PasswordDialog.PasswordListener {
    /**
     * Collects the subscription of every background import and export so onDestroy can cancel them
     * together; it is created in onCreate, so every method that adds to it must run after
     * onCreate.
     */
    private CompositeDisposable disposables;
    /**
     * Filled by initTableNames with the names of the tables an imported file must contain;
     * hasAllTables checks a file's table list against it.
     */
    private ArrayList tableNames;
    /**
     * Holds the inflated activity_io layout and anchors the Snackbars that report saved files.
     */
    private FrameLayout contentFrame;
    /**
     * Made visible when background work starts; each result handler hides it again, and so do the
     * early returns taken when storage permission is missing.
     */
    private CircularProgressIndicator progressIndicator;
    /**
     * Key that importDatabase uses to open the chosen file, where an empty string means the file
     * is opened as plain SQLite. It is set by checkEncryption, onPasswordEntered or
     * onActivityResult before runImport, and read later on the io thread.
     */
    private String password = "";
    /**
     * Last file passed to runImport, kept so that a FAIL_PASS result can ask for a password again
     * for the same file.
     */
    private Uri pendingUri;
    /**
     * When true, onResume clears it and calls startImport.
     */
    private boolean importOnResume = false;
    /**
     * Kept so exportDatabaseWithPassword can run again with the same password once a storage
     * permission request is granted.
     */
    private String exportPassword;
    /**
     * Operation to resume in onRequestPermissionsResult; each entry point sets it before calling
     * checkStoragePermission, so a grant repeats the step that was blocked.
     */
    private PendingAction pendingAction;

    /**
     * Asks for confirmation because an import replaces the current database; only Proceed
     * continues to startImport, and Cancel closes the dialog with no action.
     */
    private void showImportWarning(){
        String title = getString(R.string.warning);
        String message = getString(R.string.import_overwrites);
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(IoActivity.this)
                .setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startImport();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setIconAttribute(android.R.attr.alertDialogIcon);
        confirmDialog.show();
    }

    /**
     * A plain SQLite file starts with the 15 ASCII bytes "SQLite format 3". Anything else is
     * treated as encrypted, and the user is asked for a password. A short read also counts as
     * encrypted. The stream is closed once the check is done.
     */
    private synchronized void checkEncryption(Uri uri){
        Log.d("IoActivity", "check_encryption");
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            int magicLength = 15;
            byte[] magicBytes = new byte[magicLength];
            int count = 0;
            // A single read may return fewer bytes than asked, or -1 for an empty file, and both
            // cases fail the count test and lead to the password prompt.
            count = is.read(magicBytes);
            if (count == magicLength && "SQLite format 3".equals(new String(magicBytes))){
                Log.d("IoActivity", "no encryption");
                // Clears any key from an earlier attempt so importDatabase opens this plain file
                // with an empty key.
                password = "";
                runImport(uri);
            }
            else{
                Log.d("IoActivity", "encryption");
                // The first prompt passes true, while the retry after a wrong password in
                // handleImportResult passes false; the entered password comes back through
                // onPasswordEntered, which imports this uri.
                PasswordDialog dialog = PasswordDialog.newInstance(true, uri);
                dialog.show(getSupportFragmentManager(), "password");
            }
        } catch (IOException ioException) {
            // An unreadable uri ends the flow here with the generic error, before any database
            // file is touched.
            showDatabaseError();
        }
    }

    /**
     * Copies src to dst in 1 KB chunks, overwriting dst, and closes both streams even when a read
     * or write throws; importDatabase uses it to back up and restore the database file.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // The loop ends when read returns -1 at the end of the file, so an empty src gives
                // an empty dst.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Same chunked copy, but the caller owns the input stream and must close it; only the output
     * file is closed here.
     */
    public static void copyStream(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Receives the path returned by a CSV export on the main thread; an empty path only hides the
     * progress indicator, with no message shown.
     */
    private void showExportSaved(String path){
        progressIndicator.setVisibility(View.GONE);
        if (!path.isEmpty()) {
            String saved = getString(R.string.csv_saved_at) + path;
            Snackbar.make(contentFrame, saved, Snackbar.LENGTH_LONG).setAction(getString(R.string.share), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File csvfile = new File(path);
                    // FileProvider.getUriForFile throws IllegalArgumentException when the file
                    // lies outside the paths configured for this authority, so the saved file must
                    // sit in one of them.
                    Uri exportUri = FileProvider.getUriForFile(IoActivity.this, "info.cyvatix.cyvatix.fileprovider", csvfile);
                    if (exportUri != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/rfc4180");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
                        // Lets the receiving app read the content uri; setFlags replaces any flags
                        // set earlier on the intent.
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    }
                }
            }).show();

        }
    }

    /**
     * An empty path from the database export is reported as a problems_decrypting toast; any other
     * path gets a Snackbar with a Share action for the file.
     */
    private void showBackupSaved(String path){
        progressIndicator.setVisibility(View.GONE);
        if (path.equals("")) {
            String error = getString(R.string.problems_decrypting);
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
        }
        else{
            String saved = getString(R.string.db_saved_at) + path;
            Snackbar.make(contentFrame, saved, Snackbar.LENGTH_LONG).setAction(getString(R.string.share),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            File dbfile = new File(path);
                            Uri exportUri = FileProvider.getUriForFile(IoActivity.this, "info.cyvatix.cyvatix.fileprovider", dbfile);
                            if (exportUri != null) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
                                sendIntent.setType("application/rfc4267");
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(sendIntent);
                            }
                        }
                    }).show();
        }
    }


    /**
     * The db_notworking text is formatted with the app name; the OK listener is empty because the
     * dialog closes itself on a button press.
     */
    private void showDatabaseError(){
        AlertDialog alertDialog = new AlertDialog.Builder(IoActivity.this).create();
        alertDialog.setTitle(getString(R.string.sorry));
        alertDialog.setMessage(String.format(getString(R.string.db_notworking), getString(R.string.app_name)));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Runs on the main thread after runImport, turns the result into three flags and acts on them.
     * For example, SUCCESS_SLEEP_NO_USAGE gives success true, sleep_active true and usage_active
     * false. FAIL_PASS both reopens the password prompt and, because success is false, also shows
     * the generic error dialog.
     */
    private void handleImportResult(ImportResult result){
        progressIndicator.setVisibility(View.GONE);
        boolean success;
        boolean usage_active;
        boolean sleep_active;
        switch (result){
            case FAIL_PASS:
                // Reuses the stored uri so that the password entered on retry imports the same
                // file.
                PasswordDialog dialog = PasswordDialog.newInstance(false, pendingUri);
                dialog.show(getSupportFragmentManager(), "password");
                success = false;
                usage_active = false;
                sleep_active = false;
                break;
            case FAIL:
                success = false;
                usage_active = false;
                sleep_active = false;
                break;
            case SUCCESS_SLEEP_NO_USAGE:
                success = true;
                usage_active = false;
                sleep_active = true;
                break;
            case SUCCESS_SLEEP_USAGE:
                success = true;
                usage_active = true;
                sleep_active = true;
                break;
            case SUCCESS_NO_SLEEP_NO_USAGE:
                success = true;
                usage_active = false;
                sleep_active = false;
                break;
            case SUCCESS_NO_SLEEP_USAGE:
                success = true;
                usage_active = true;
                sleep_active = false;
                break;
            default:
                success = false;
                usage_active = false;
                sleep_active = false;
                break;
        }
        if (!success) {
            try{
                showDatabaseError();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else{
            // The sleep and usage flags go to the store named by preference_file_key, while
            // getPrefs from the base class supplies the store that receives the change time and is
            // read for the sampling switch and the sleep time.
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putBoolean(getString(R.string.prefvalue_sleep_selected), sleep_active);
            sharedPrefEditor.putBoolean("CONST_USAGE_ACTIVE", usage_active);
            sharedPrefEditor.apply();
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("CONST_LAST_CHANGE", System.currentTimeMillis());
            editor.apply();
            // Alarms are only changed when the sampling preference is true, and it defaults to
            // false when absent.
            if (prefs.getBoolean(getString(R.string.preference_sampling_on), false)) {
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent sintent = new Intent(getApplicationContext(), AlarmSleepReceiver.class);
                int uniquesId = 19780814;
                // cancel only finds a PendingIntent with this request code and the same receiver
                // intent; FLAG_UPDATE_CURRENT keeps a single PendingIntent for that pair.
                PendingIntent sfireIntent = PendingIntent.getBroadcast(getApplicationContext(), uniquesId, sintent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                // The old alarm is always cancelled first, so an imported file with sleep off
                // leaves no sleep alarm, and one with sleep on gets a fresh schedule.
                mgr.cancel(sfireIntent);
                if (sleep_active) {
                    // The stored time string, defaulting to "09:00", is split into {hour, minute}.
                    int[] time = AppUtils.timeStringToHourMinute(prefs.getString(getString(R.string.prefvalue_sleep_time), "09:00"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, time[0]);
                    calendar.set(Calendar.MINUTE, time[1]);
                    // A time already past today moves to tomorrow. For example, at 10:30 a sleep
                    // time of 09:00 gives a negative difference, so the first alarm is at 09:00
                    // the next day; seconds and milliseconds stay as they were at the moment of
                    // the call.
                    if (calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() < 0) {
                        calendar.add(Calendar.DATE, 1);
                    }
                    // An inexact daily repeat, so the system may shift each delivery.
                    mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sfireIntent);
                }
                // The imported file has usage tracking on, but the app lacks usage access; the
                // user either opens the usage access settings or turns the feature off.
                if (usage_active && !AppUtils.hasUsageStatsPermission(this)){
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.usage_permission_import))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                }
                            }).setNegativeButton(R.string.deactivate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This writes the flag into the getPrefs store, while the
                                    // import wrote it into the preference_file_key store.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("CONST_USAGE_ACTIVE", false);
                                    editor.apply();
                                    try{
                                        final MoodDatabaseHelper helper = new MoodDatabaseHelper(getApplicationContext());
                                        final int person = 0;
                                        // The database work runs on a plain thread to keep it off
                                        // the main thread, for person 0.
                                        Thread thread = new Thread(new Runnable() {
                                            public void run() {
                                                helper.clearMiscScaleSelection(person);
                                            }
                                        });
                                        thread.start();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }).create().show();
                }
            }
            String success_text = getString(R.string.db_import_success);
            Toast.makeText(getApplicationContext(), success_text, Toast.LENGTH_LONG).show();
        }
        // Runs after every result, failed or successful: the schedule of person 0 is written back
        // to preferences on a new thread.
        try{
            final MoodDatabaseHelper helper = new MoodDatabaseHelper(getApplicationContext());
            final int person = 0;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    helper.saveScheduleToPreferences(person);
                }
            });
            thread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * FAIL_PASS is returned only when opening the file with a non-empty key throws; the four
     * success values carry the imported sleep and usage settings.
     */
    private enum ImportResult {
        FAIL, FAIL_PASS, SUCCESS_NO_SLEEP_NO_USAGE,SUCCESS_NO_SLEEP_USAGE, SUCCESS_SLEEP_USAGE,
        SUCCESS_SLEEP_NO_USAGE
    }

    /**
     * Each constant carries an int code in where; onRequestPermissionsResult switches on the
     * constant itself, and OTHER leads to no action.
     */
    private enum PendingAction {
        IMPORT(0),
        EXPORT(1),
        EXPORT_PASS(2),
        CSV_EXPORT(3),
        OTHER(4);

        private int where;

        PendingAction(int where) {
            this.where = where;
        }

    }

    /**
     * Runs on an io thread. It backs up the current database, copies the chosen file to tmp.db,
     * opens the copy with the password field, and checks its integrity and required tables. It
     * then rebuilds views, upgrades the schema to version 23, resets scale flags and exports the
     * result into a new database encrypted with the app key. A final helper check reads the sleep
     * and usage settings, and a failure at any stage before that restores backup.db over the
     * database path.
     */
    private ImportResult importDatabase(Uri sourceUri){
        // SQLCipher's native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(this);
        File origDatabase = new File(sourceUri.getPath());
        File tmpDb = new File(getFilesDir(), "tmp.db");
        File currentDb = getDatabasePath("cyvatix.db");
        File backupDb = new File(getFilesDir(), "backup.db");
        // Removes leftovers from an earlier run; the boolean results of delete are ignored.
        backupDb.delete();
        tmpDb.delete();
        try{
            // The backup is made before anything is changed; a missing current database makes
            // copyFile throw FileNotFoundException, which returns FAIL with nothing altered.
            copyFile(currentDb, backupDb);
            try (InputStream is = getContentResolver().openInputStream(sourceUri)) {
                copyStream(is, tmpDb);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return ImportResult.FAIL;
        }
        // The live database is deleted only after both copies succeed; from here on every failure
        // path must copy the backup back.
        currentDb.delete();
        SQLiteDatabase currentSqldb;
        // An empty key opens the copy as plain SQLite and a failure is a plain FAIL; with a key, a
        // failure returns FAIL_PASS so the user is asked for the password again.
        if (password.equals("")) {
            try {
                currentSqldb = SQLiteDatabase.openOrCreateDatabase(tmpDb.getPath(), "", null);
            }catch (SQLiteException e) {
                return restoreBackup(ImportResult.FAIL, backupDb, currentDb);
            }
        }
        else{
            try {
                currentSqldb = SQLiteDatabase.openOrCreateDatabase(tmpDb.getPath(), password, null);
            }catch (SQLiteException e) {
                return restoreBackup(ImportResult.FAIL_PASS, backupDb, currentDb);
            }
        }
        boolean successful;
        try{
            // SQLite's integrity_check returns a single row "ok" when no problem is found; any
            // other text, or no row at all, rejects the file.
            Cursor cursor = currentSqldb.rawQuery("pragma integrity_check", null);
            if(cursor.moveToFirst()) {
                successful = cursor.getString(0).equals("ok");
            } else {
                successful = false;
            }
            cursor.close();
            if (!successful){
                currentSqldb.close();
                return restoreBackup(ImportResult.FAIL, backupDb, currentDb);
            }
            ArrayList<String> tables = new ArrayList<>();
            cursor = currentSqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Math.max turns a missing column index of -1 into 0, and the query selects
                    // only name, so index 0 reads it either way.
                    tables.add(cursor.getString(Math.max(0,cursor.getColumnIndex("name"))));
                    cursor.moveToNext();
                }
                // Extra tables are allowed and only the required ones are checked; a file without
                // a "sleep" table, for example, is rejected.
                successful = hasAllTables(tables);
            }
            else{
                successful = false;
            }
            cursor.close();
            if (!successful){
                currentSqldb.close();
                return restoreBackup(ImportResult.FAIL, backupDb, currentDb);
            }
            currentSqldb.execSQL("DROP VIEW IF EXISTS location_mostrescent");
            currentSqldb.execSQL("DROP VIEW IF EXISTS action_timestampcombined");
            currentSqldb.execSQL("DROP VIEW IF EXISTS action_mostrescent");
            currentSqldb.execSQL("DROP VIEW IF EXISTS survey_recentexceptlast");
            currentSqldb.execSQL("DROP VIEW IF EXISTS survey_distance_action1");
            currentSqldb.execSQL("DROP VIEW IF EXISTS survey_distance_action2");
            currentSqldb.execSQL("DROP VIEW IF EXISTS action_a1_nn");
            currentSqldb.execSQL("DROP VIEW IF EXISTS action_a2_nn");
            currentSqldb.execSQL("DROP VIEW IF EXISTS person_mostrescent");
            currentSqldb.execSQL("DROP VIEW IF EXISTS personsurvey_recentexceptlast");
            currentSqldb.execSQL("DROP VIEW IF EXISTS survey_distance_person");
            currentSqldb.execSQL("DROP VIEW IF EXISTS person_nn");
            currentSqldb.execSQL("DROP VIEW IF EXISTS factor_mostrescent");
            currentSqldb.execSQL("DROP VIEW IF EXISTS factor_survey_recentexceptlast");
            currentSqldb.execSQL("DROP VIEW IF EXISTS survey_distance_factor");
            currentSqldb.execSQL("DROP VIEW IF EXISTS factor_nn");
            currentSqldb.execSQL("DROP VIEW IF EXISTS event_mostrescent");
            // the views are dropped above and rebuilt for the imported data
            MoodDatabaseHelper.createLocationMostRecentView(currentSqldb);
            MoodDatabaseHelper.createActionTimestampCombinedView(currentSqldb);
            MoodDatabaseHelper.createActionMostRecentView(currentSqldb);
            MoodDatabaseHelper.createSurveyRecentView(currentSqldb);
            MoodDatabaseHelper.createSurveyDistanceAction1View(currentSqldb);
            MoodDatabaseHelper.createActionA1View(currentSqldb);
            MoodDatabaseHelper.createSurveyDistanceAction2View(currentSqldb);
            MoodDatabaseHelper.createActionA2View(currentSqldb);
            MoodDatabaseHelper.createPersonMostRecentView(currentSqldb);
            MoodDatabaseHelper.createPersonSurveyRecentView(currentSqldb);
            MoodDatabaseHelper.createSurveyDistancePersonView(currentSqldb);
            MoodDatabaseHelper.createPersonNnView(currentSqldb);
            MoodDatabaseHelper.createFactorMostRecentView(currentSqldb);
            MoodDatabaseHelper.createFactorSurveyRecentExceptLastView(currentSqldb);
            MoodDatabaseHelper.createSurveyDistanceFactorView(currentSqldb);
            MoodDatabaseHelper.createFactorNnView(currentSqldb);
            MoodDatabaseHelper.createEventMostRecentView(currentSqldb);
            // user_version of the imported file is the starting point of the migration; a file at
            // version 20, for example, runs upgradeSchema(db, 20, 23, true).
            int oldversion = currentSqldb.getVersion();
            Log.d("IoActivity", "imported database version: " + String.valueOf(oldversion));
            int passVersion = 23;
            MoodDatabaseHelper.upgradeSchema(currentSqldb, oldversion, 23, true);
            currentSqldb.setVersion(23);
            // The order matters, since blanket updates come first and are then narrowed. A scale
            // with nr 3 ends up standard 1 and editable 0, nr 10 ends up standard 0 and editable
            // 0, and nr 31 ends up standard 0 and editable 1.
            currentSqldb.rawExecSQL("UPDATE scales SET standard = 1");
            currentSqldb.rawExecSQL("UPDATE scales SET standard = 0 WHERE nr > 5");
            currentSqldb.rawExecSQL("UPDATE scales SET editable = 0");
            currentSqldb.rawExecSQL("UPDATE scales SET editable = 1 WHERE nr > 30");
            MoodDatabaseHelper.updateScaleNames(currentSqldb, 0);
            Log.d("IoActivity", "imported upgrade finished");
            // Attaching with the app key creates a new encrypted file at the database path, which
            // was deleted earlier; sqlcipher_export copies the schema and data of the open copy
            // into it, and the attachment is then removed.
            currentSqldb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypt KEY '%s'", currentDb.getPath(), MoodDatabaseHelper.getDatabasePassword()));
            currentSqldb.rawExecSQL("SELECT sqlcipher_export('encrypt')");
            currentSqldb.rawExecSQL("DETACH DATABASE encrypt");
            currentSqldb.close();
            // The new file is reopened with the app key to set its version, since the earlier
            // setVersion changed only the temporary copy.
            currentSqldb = SQLiteDatabase.openOrCreateDatabase(currentDb.getPath(), MoodDatabaseHelper.getDatabasePassword(), null);
            currentSqldb.setVersion(passVersion);
            currentSqldb.close();
            successful = true;
        }
        catch (SQLException sqlException){
            sqlException.printStackTrace();
            try {
                currentSqldb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return restoreBackup(ImportResult.FAIL, backupDb, currentDb);
        }
        boolean sleep_active = false;
        boolean usage_active = false;
        // The exported file is checked through the helper for person 0, and the sleep and usage
        // settings are read from it; any exception marks the import as failed. A helper whose
        // constructor threw stays null, and the NullPointerException from close is caught.
        if (currentDb.exists()) {
            MoodDatabaseHelper helper = null;
            try {
                helper = new MoodDatabaseHelper(this, true);
                helper.checkDatabaseVersion(0);
                sleep_active = helper.isSleepSelected(0);
                usage_active = helper.isUsageEnabled(0);
            } catch (Exception e) {
                successful = false;
            }
            try {
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            successful = false;
        }
        // On failure the backup is copied back and both temporary files are deleted; if that copy
        // throws, the deletes are skipped, so backup.db and tmp.db remain, and FAIL is still
        // returned.
        if (!successful) {
            try {
                copyFile(backupDb, currentDb);
                backupDb.delete();
                tmpDb.delete();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            return ImportResult.FAIL;
        }
        backupDb.delete();
        tmpDb.delete();
        // Combines the two flags into one of the four success values read by handleImportResult.
        ImportResult importResult;
        if (sleep_active){
            if (usage_active) importResult = ImportResult.SUCCESS_SLEEP_USAGE;
            else importResult = ImportResult.SUCCESS_SLEEP_NO_USAGE;
        }
        else{
            if (usage_active) importResult = ImportResult.SUCCESS_NO_SLEEP_USAGE;
            else importResult = ImportResult.SUCCESS_NO_SLEEP_NO_USAGE;
        }
        return importResult;
    }

    /** Puts the database saved in backupDb back in place after a failed import. */
    private ImportResult restoreBackup(ImportResult result, File backupDb, File currentDb) {
        try {
            copyFile(backupDb, currentDb);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void exportDatabase(){
        // pendingAction is set before the permission check so a later grant can rerun this export.
        pendingAction = PendingAction.EXPORT;
        progressIndicator.setVisibility(View.VISIBLE);
        boolean granted = checkStoragePermission();
        if (!granted) {
            progressIndicator.setVisibility(View.GONE);
            return;
        }
        // The method reference creates the helper at once, on the calling main thread; only
        // exportPlainDb runs on the io thread, and its returned path goes to showBackupSaved.
        Disposable disposable = Observable.fromCallable(new MoodDatabaseHelper(this.getApplication())::exportPlainDb)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showBackupSaved);
        disposables.add(disposable);
    }

    private void exportDatabaseWithPassword(String password){
        progressIndicator.setVisibility(View.VISIBLE);
        pendingAction = PendingAction.EXPORT_PASS;
        // Stored before the permission check so onRequestPermissionsResult can rerun the export
        // with the same password.
        exportPassword = password;
        boolean granted = checkStoragePermission();
        if (!granted) {
            progressIndicator.setVisibility(View.GONE);
            return;
        }
        MoodDatabaseHelper helper = new MoodDatabaseHelper(this.getApplication());
        Disposable disposable = Observable.fromCallable(() -> exportEncryptedDatabase(helper, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showBackupSaved);
        disposables.add(disposable);
    }

    /**
     * type is the index picked in exportCsvDialog: 0 surveys, 1 sleep, 2 events, 3 periods and 4
     * usage, with any other value falling back to surveys. pendingAction is not set here because
     * exportCsvDialog has already set CSV_EXPORT, so a later grant reopens the chooser.
     */
    private void exportCsv(int type){
        progressIndicator.setVisibility(View.VISIBLE);
        boolean granted = checkStoragePermission();
        if (!granted) {
            progressIndicator.setVisibility(View.GONE);
            return;
        }
        MoodDatabaseHelper helper = new MoodDatabaseHelper(this.getApplication());
        Disposable disposable;
        switch (type){
            case 4:
                disposable = Observable.fromCallable(() -> exportUsageCsv(helper))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showExportSaved);
                break;
            case 3:
                disposable = Observable.fromCallable(() -> exportPeriodsCsv(helper))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showExportSaved);
                break;
            case 2:
                disposable = Observable.fromCallable(() -> exportEventsCsv(helper))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showExportSaved);
                break;
            case 1:
                disposable = Observable.fromCallable(() -> exportSleepCsv(helper))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showExportSaved);
                break;
            case 0:
            default:
                disposable = Observable.fromCallable(() -> exportSurveysCsv(helper))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showExportSaved);
                break;
        }
        disposables.add(disposable);
    }

    /**
     * Called from onCreate; hasAllTables depends on this list being filled before any import
     * finishes.
     */
    private void initTableNames(){
        tableNames = new ArrayList<>();
        tableNames.add("scales");
        tableNames.add("scales_misc");
        tableNames.add("time");
        tableNames.add("survey");
        tableNames.add("location");
        tableNames.add("person");
        tableNames.add("action");
        tableNames.add("survey_person");
        tableNames.add("event");
        tableNames.add("event_time");
        tableNames.add("alarms");
        tableNames.add("sleep");
    }

    /**
     * pendingAction is set before the permission check so a grant restarts the import. mkdir
     * creates one level only, so the Documents folder is made before the app folder inside it; the
     * results of mkdir are ignored, and the picker opens either way.
     */
    private void startImport(){
        pendingAction = PendingAction.IMPORT;
        boolean granted = checkStoragePermission();
        if (!granted) return;
        String documentsPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        File folder = new File(documentsPath);
        if(!folder.exists()){
            folder.mkdir();
        }
        String path = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOCUMENTS) + "/" + getString(R.string.app_name_folder);
        folder = new File(path);
        if(!folder.exists()){
            folder.mkdir();
        }
        openDocumentPicker();
    }

    /**
     * Only API 29 and lower need WRITE_EXTERNAL_STORAGE, and newer versions always return true. A
     * false return means a rationale dialog or a permission request is showing; the caller stops,
     * and onRequestPermissionsResult resumes through pendingAction. Request code 1 matches the
     * case handled there.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showStoragePermissionRationale(getString(R.string.need_write_perm));
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Each static wrapper below runs on an io thread through fromCallable and passes person 0, and
     * the string it returns goes to showBackupSaved or showExportSaved.
     */
    private static String exportEncryptedDatabase(MoodDatabaseHelper helper, String password) {
        return helper.exportEncryptedDb(password);
    }

    private static String exportSleepCsv(MoodDatabaseHelper helper) {
        return helper.exportSleep(0);
    }

    private static String exportEventsCsv(MoodDatabaseHelper helper) {
        return helper.exportEventsToCsv(0);
    }

    private static String exportPeriodsCsv(MoodDatabaseHelper helper) {
        return helper.exportPeriods(0);
    }

    private static String exportUsageCsv(MoodDatabaseHelper helper) {
        return helper.exportUsageCsv(0);
    }


    private static String exportSurveysCsv(MoodDatabaseHelper helper) {
        return helper.exportCsv(0);
    }

    private ImportResult importFromUri(Uri uri){
        return importDatabase(uri);
    }

    /**
     * The password is stored before runImport because importDatabase reads it from the field on
     * the io thread.
     */
    @Override
    public void onPasswordEntered(String password, Uri pendingUri){
        this.password = password;
        runImport(pendingUri);
    }

    @Override
    public void onPasswordConfirmed(String password){
        // An empty export password selects the plain export; any other value produces an encrypted
        // copy with that password.
        if (password.equals("")){
            exportDatabase();
        }
        else{
            exportDatabaseWithPassword(password);
        }
    }

    private void openDocumentPicker(){
        // this opens the system document picker
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),getString(R.string.app_name_folder));
        // The FileProvider uri of the app folder is given only as the picker's starting location;
        // request code 905 is matched in onActivityResult.
        Uri uri = FileProvider.getUriForFile(this, "info.cyvatix.cyvatix.fileprovider", folder);
        Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        pickerIntent.setType("application/*");
        pickerIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(pickerIntent, 905);
    }

    /**
     * pendingUri is saved for a password retry; the import runs on an io thread and its result
     * reaches handleImportResult on the main thread.
     */
    private void runImport(Uri uri){
        progressIndicator.setVisibility(View.VISIBLE);
        pendingUri = uri;
        Disposable disposable = Observable.fromCallable(() -> importFromUri(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleImportResult);
        disposables.add(disposable);
    }

    /**
     * Runs on the main thread when the user picks "all" in the reset dialog: the database file is
     * deleted, then a new helper runs checkDatabaseVersion(0) against the missing file.
     */
    private void resetDatabase(){
        deleteDatabase("cyvatix.db");
        MoodDatabaseHelper helper = new MoodDatabaseHelper(this);
        helper.checkDatabaseVersion(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 905) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // A uri whose text contains "upgrade_backup.db" in any letter case, such as
                    // ".../UPGRADE_BACKUP.DB", is opened with the app's own database key and skips
                    // the header check; any other file goes through checkEncryption.
                    if (data.getData().toString().toLowerCase().contains("upgrade_backup.db")) {
                        password = MoodDatabaseHelper.getDatabasePassword();
                        runImport(data.getData());
                    }
                    else{
                        checkEncryption(data.getData());
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // navigation_view and content_frame are looked up right after super.onCreate with no
        // setContentView here, so they come from the layout set up there.
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        final Menu menu = navigationView.getMenu();
        // If nothing matches, the index stays -1 and getItem(-1) fails.
        int indexImportExport = -1;
        // If several items share the title, the last one found is checked.
        for(int i=0; i < menu.size(); i++){
            if(menu.getItem(i).getTitle().toString().equals(getString(R.string.impexp))){
                indexImportExport = i;
            }
        }
        navigationView.getMenu().getItem(indexImportExport).setChecked(true);
        getSupportActionBar().setTitle(getString(R.string.impexp));
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        // activity_io is inflated into the frame first, so the button lookups below find its
        // views.
        getLayoutInflater().inflate(R.layout.activity_io, contentFrame);
        Button_IconText export = (Button_IconText) findViewById(R.id.btn_io_export);
        export.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Export starts with ExportPasswordDialog, whose answer arrives in
                        // onPasswordConfirmed.
                        ExportPasswordDialog dialog = new ExportPasswordDialog();
                        dialog.show(getSupportFragmentManager(), "export");
                    }
                });
        Button_IconText import1 = (Button_IconText) findViewById(R.id.btn_io_import);
        import1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImportWarning();
                    }
                });
        Button_IconText btn_delete = (Button_IconText) findViewById(R.id.btn_io_delete);
        btn_delete.setColor(ContextCompat.getColor(this, R.color.red_900));
        btn_delete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResetDialog();
                    }
                });
        Button_IconText csv = (Button_IconText) findViewById(R.id.btn_io_csv);
        csv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A note dialog comes before the CSV chooser, and only OK continues to
                // exportCsvDialog.
                new AlertDialog.Builder(IoActivity.this)
                        .setTitle(getString(R.string.note))
                        .setMessage(getString(R.string.csv_export_note))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exportCsvDialog();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
            }
        });
        progressIndicator = (CircularProgressIndicator) findViewById(R.id.pi_io_activity);
        // Must run before any import completes, since hasAllTables reads tableNames.
        initTableNames();
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels the pending subscriptions, so no result handler runs after the
        // activity is destroyed.
        super.onDestroy();
        if (disposables != null){
            if (!disposables.isDisposed()){
                disposables.dispose();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array is treated as a denial, and nothing is retried.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("IOACTIVITY", "WRITE_EXTERNAL_STORAGE permission Granted");
                    // Repeats the step recorded before the request; CSV_EXPORT reopens the chooser
                    // rather than exporting directly.
                    switch (pendingAction) {
                        case IMPORT:
                            startImport();
                            break;
                        case EXPORT:
                            exportDatabase();
                            break;
                        case EXPORT_PASS:
                            exportDatabaseWithPassword(exportPassword);
                            break;
                        case OTHER:
                            break;
                        case CSV_EXPORT:
                            exportCsvDialog();
                            break;
                        default:
                    }
                } else {
                    Log.e("IOACTIVITY", "WRITE_EXTERNAL_STORAGE permission Denied");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * containsAll compares with equals, so table names must match in case: a file with "Sleep" but
     * not "sleep" fails.
     */
    private boolean hasAllTables(ArrayList allTables){
        return allTables.containsAll(tableNames);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before startImport so later resumes do not start the import again.
        if (importOnResume){
            importOnResume = false;
            startImport();
        }
    }

    private void exportCsvDialog(){
        pendingAction = PendingAction.CSV_EXPORT;
        boolean granted = checkStoragePermission();
        if (!granted) return;
        // A one-element array lets the listener update the choice; it starts at 0, surveys, and
        // the indexes match the switch in exportCsv.
        final int[] selected = {0};
        final String[] choices = {getString(R.string.surveys), getString(R.string.sleep),
                getString(R.string.events), getString(R.string.periods), getString(R.string.usage)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_csv_export)
                .setSingleChoiceItems(choices, selected[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportCsv(selected[0]);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user cancelled
            }
        });
        builder.show();
    }

    /**
     * Offers three choices: Cancel closes the dialog, Custom opens ResetDialogFragment, and All
     * deletes the whole database and then calls recordChange.
     */
    private void showResetDialog(){
        String title = getString(R.string.db_reset);
        String message = String.format(getString(R.string.io_reset), getString(R.string.app_name));
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(IoActivity.this)
                .setTitle(title).setMessage(message).setNeutralButton(getString(R.string.cancel), null)
                .setNegativeButton(getString(R.string.custom), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DialogFragment resetDialog = new ResetDialogFragment();
                        resetDialog.show(getSupportFragmentManager(), "reset");
                    }
                })
                .setPositiveButton(getString(R.string.all), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetDatabase();
                        recordChange();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon);
        confirmDialog.show();
    }

    private void showStoragePermissionRationale(String message){
        // One listener serves both buttons and switches on which; the two fields are final int
        // constants so they can serve as case labels, and the positive button requests the
        // permission with code 1.
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    final int positiveButton = DialogInterface.BUTTON_POSITIVE;
                    final int negativeButton = DialogInterface.BUTTON_NEGATIVE;
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case negativeButton:
                                dialog.dismiss();
                                break;
                            case positiveButton:
                                Activity activity = IoActivity.this;
                                if (activity != null){
                                    ActivityCompat.requestPermissions(activity, new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);
                                }
                                dialog.dismiss();
                                break;
                            default:
                                // do nothing
                        }
                    }
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(IoActivity.this);
        builder.setMessage(message)
                .setPositiveButton(R.string.grant_permission, listener)
                .setNegativeButton(R.string.continue_without_permission, listener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
