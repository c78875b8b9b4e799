/*
 * Robolectric tests of MoodDatabaseHelper on a database opened through the test application
 * context. Each test writes through the methods the app uses and reads back by another route: log
 * thumbnails, entry loading, merged locations, the CSV export or raw SQL. One helper is created
 * per test instance and closed after each test. The last test also runs several helpers at once to
 * check that concurrent opening and writing all finish.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.image.ImageRecord;
import app.range.CountedItems;
import app.range.InsightsData;
import app.range.TimeRange;
import app.sorting.Scale;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key comes from the host's Constants stand-in (robolectric.properties shadows). */
@RunWith(RobolectricTestRunner.class)
public class MoodDatabaseHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  @After
  public void close() {
    // Releases the helper after every test, failed ones included.
    db.close();
  }

  @Test
  public void surveyWrittenBySurveyStepsIsReadByTheLog() {
    // Timestamps are the digits of yyyyMMddHHmmss and match the date and time strings passed with
    // them, here 2024-01-01 at 13:30:45.
    long ts = 20240101133045L;
    db.insertSurvey(ts, "2024-01-01", "13-30-45", "userprompt", 0);
    db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>("sad_happy", 70)), 0);
    db.setSurveyNotes(ts, "a quiet day", 0);
    db.updateSurveyEnd(ts, "2024-01-01", "13-32-00", true, 0);

    // The range spans the whole day, 00:00:00 to 23:59:59, so the one survey written above must be
    // the only match.
    List<?> entries = db.getSurveyThumbnails(new TimeRange(20240101000000L, 20240101235959L), 0);
    assertEquals(1, entries.size());
    assertEquals(ts, ((ImageRecord) entries.get(0)).getTimestamp());

    InsightsData entry = db.loadEntry(ts, 0);
    assertEquals("a quiet day", entry.getNotes());
    Scale scale = (Scale) entry.getScales().get(0);
    assertEquals("sad_happy", scale.getName());
    assertEquals(70, scale.getValue());
    assertEquals(1, db.countValidSurveys(0));
  }

  @Test
  public void factorNamesAreTakenCaseInsensitivelyByOthersOnly() {
    int id = db.insertFactor("Work", "work", "#607D8B", 0);
    assertTrue(db.hasFactor("work", 0));
    // The factor's own id is excluded, so its unchanged label does not count as taken, while a
    // different id sees WORK as taken despite the different case.
    assertFalse(db.isFactorLabelTaken(id, "Work", 0));
    assertTrue(db.isFactorLabelTaken(id + 1, "WORK", 0));
  }

  @Test
  public void mergingLocationsMovesTheSurveysToTheKeptOne() {
    db.insertLocation("Home", "home", "#000000", 0);
    db.insertLocation("At home", "home", "#000000", 0);
    long ts = 20240102080000L;
    db.insertSurvey(ts, "2024-01-02", "08-00-00", "userprompt", 0);
    db.updateLocationFlag(ts, 2, 0);

    // Ids 1 and 2 are taken to be the two locations just inserted, which holds when the table
    // starts empty; 1 is kept, so the survey that pointed at 2 must end up at Home.
    assertTrue(db.mergeLocations(new CountedItems(1, new ArrayList<>(Arrays.asList(1, 2))), 0));
    assertEquals(1, db.loadLocations(0).size());
    assertEquals("Home", db.loadEntry(ts, 0).getLocation().getName());
  }

  @Test
  public void surveyCsvHasOneLinePerSurveyWithTheScaleColumns() throws Exception {
    long ts = 20240103090000L;
    db.insertSurvey(ts, "2024-01-03", "09-00-00", "userprompt", 0);
    db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>("anxious_calm", 40)), 0);
    List<String> lines = Files.readAllLines(Paths.get(db.exportCsv(0)));
    // One header line plus one line for the single survey.
    assertEquals(2, lines.size());
    int column = Arrays.asList(lines.get(0).split(",")).indexOf("anxious_calm");
    // A limit of -1 keeps trailing empty fields, so the column index found in the header also fits
    // the data line.
    assertEquals("40", lines.get(1).split(",", -1)[column]);
  }

  @Test(timeout = 60000)
  public void helpersOpeningWhileAnotherWritesAllFinish() throws Exception {
    // A first query opens the database before any thread starts.
    db.countValidSurveys(0);
    ArrayList<Integer> ids = new ArrayList<>();
    for (int i = 0; i < 300; i++) ids.add(i);
    List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
    List<Thread> threads = new ArrayList<>();
    threads.add(new Thread(() -> {
      // One writer replaces the 300 factor rows of timestamp 1 ten times, while six readers each
      // open, query and close their own helper.
      for (int i = 0; i < 10; i++) db.replaceSurveyFactors(1L, ids, 0);
    }));
    for (int t = 0; t < 6; t++) {
      threads.add(new Thread(() -> {
        MoodDatabaseHelper other = new MoodDatabaseHelper(context);
        for (int i = 0; i < 15; i++) other.countValidSurveys(0);
        other.close();
      }));
    }
    for (Thread thread : threads) {
      // Daemon threads cannot keep the JVM alive if one hangs, and their exceptions are collected
      // because a failure inside a thread would not fail the test by itself.
      thread.setDaemon(true);
      thread.setUncaughtExceptionHandler((th, e) -> failures.add(e));
      thread.start();
    }
    for (Thread thread : threads) thread.join();
    assertEquals(Collections.emptyList(), failures);
    // Exactly 300 rows, not 3000, shows that each replace removes the earlier rows instead of
    // adding to them.
    assertEquals(300, db.queryLong("SELECT COUNT(*) FROM survey_factor WHERE timestamp = 1", null, 0));
  }
}
