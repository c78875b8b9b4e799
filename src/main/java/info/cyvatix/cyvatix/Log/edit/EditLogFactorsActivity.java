/*
 * Lets the user choose several factors for the log entry identified by the timestamp extra.
 * onCreate parses the factors passed in as a JSON array and keeps their ids, then loadFactors
 * reads recent factors on an IO thread. onFactorsLoaded flags those ids as archived and pinned,
 * sorts by sortType and shows a toggle list. Search text filters the list, and the sort dialog
 * re-sorts loadedFactors through onSortFactorSelected. Next, once the list exists, replaces the
 * entry's stored factors with the checked ones on a background thread and returns them as JSON,
 * while cancel finishes without a result.
 */
package info.cyvatix.cyvatix.Log.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import factors.Factor;
import factors.FactorComparators;
import factors.SortFactorDialog;

import app.ui.adapters.ToggleListAdapter;
import app.database.MoodDatabaseHelper;
import sorting.LogSortEnvir;
import app.util.AppUtils;
import app.util.TypefaceLoader;

public class EditLogFactorsActivity extends AppCompatActivity
    implements SortFactorDialog.SortFactorListener {

  /**
   * Key of the log entry, from the "timestamp" extra (0 when absent), and passed to
   * replaceSurveyFactors.
   */
  private long timestamp;
  /**
   * Raw list of the Factor objects parsed from the incoming JSON; it is used only to build
   * initialFactorIds.
   */
  ArrayList initialFactors;
  /**
   * Holds every loaded factor after onFactorsLoaded, then the adapter's checked items after
   * saveFactors; returnFactors serializes it and adds a -1 placeholder when it is empty.
   */
  ArrayList selectedFactors;
  /**
   * Null until loading completes, then sorted in place both by the load and by sortAndRefresh.
   */
  ArrayList<Factor> loadedFactors;

  /**
   * Ids of the incoming factors, compared against each loaded factor's id in onFactorsLoaded.
   */
  private ArrayList initialFactorIds;

  private SearchView searchView;
  private Button nextButton;

  private RecyclerView recyclerView;

  /**
   * Order applied at load and after a dialog choice; starts as ALPHA.
   */
  private SortType sortType = SortType.ALPHA;
  private CircularProgressIndicator progressIndicator;

  /**
   * Opens the factor sort dialog with the current order and the smart option off; the choice
   * returns through onSortFactorSelected.
   */
  private void showSortDialog() {
    var bundle = new Bundle();
    bundle.putInt("CONST_ARG_FACTOR_SORT_ENVIR", LogSortEnvir.LOG_EDIT.getSortEnvir());
    bundle.putInt("CONST_ARG_FACTOR_SORT_CURRENT", sortType.getSortType());
    bundle.putBoolean("CONST_ARG_SORT_SMART", false);

    var dialog = new SortFactorDialog();
    dialog.setArguments(bundle);
    dialog.show(getSupportFragmentManager(), "CONST_TAG_EDIT_LOG_FACTOR_SORT_DIALOG");
  }

  /**
   * Called only after saveFactors, so selectedFactors is the checked list here, and the result is
   * always RESULT_OK. Example: nothing checked gives a one-element array holding a Factor with id
   * -1.
   */
  @SuppressWarnings("unchecked")
  private void returnFactors() {
    if (selectedFactors.isEmpty()) {
      // Never return an empty list: add a factor with id -1 instead
      var placeholder = new Factor();
      placeholder.setId(-1);
      selectedFactors.add(placeholder);
    }

    var gson = new Gson();
    // toArray into a Factor[] needs every element to be a Factor. This holds because the Integer
    // -1 in saveFactors went into toStore and not into this list.
    var json = gson.toJson(selectedFactors.toArray(new Factor[0]), Factor[].class);

    var returnIntent = new Intent();
    returnIntent.putExtra("CONST_EXTRA_FACTOR_LIST", json);
    setResult(RESULT_OK, returnIntent);

    finish();
  }

  /**
   * searchView is set only in onCreateOptionsMenu, so failures, including one from a searchView
   * not yet set, are printed and the touch proceeds.
   */
  private void hideKeyboard() {
    try {
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
      searchView.clearFocus();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads factors on an IO thread and delivers them on the main thread for the view updates.
   * An error is logged and hides the progress indicator.
   */
  private void loadFactors() {
    var db = new MoodDatabaseHelper(this);

    Observable.fromCallable(() -> loadInitialFactors(db))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Observer<>() {
              @Override
              public void onComplete() {}

              @Override
              public void onSubscribe(@NonNull Disposable d) {}

              @Override
              public void onNext(@NonNull List<Factor> factors) {
                onFactorsLoaded(factors);
              }

              @Override
              public void onError(Throwable e) {
                Log.e("EditLogFactorsActivity", e.toString());
                progressIndicator.setVisibility(View.GONE);
              }
            });
  }

  /**
   * Being static, it lets the lambda in loadFactors capture only db; the 0 argument is passed
   * through as given.
   */
  private static List<Factor> loadInitialFactors(@NonNull MoodDatabaseHelper db) {
    return db.getMostRecentFactors(0);
  }

  @SuppressWarnings("unchecked")
  private void onFactorsLoaded(@NonNull List<Factor> databaseFactors) {
    // Copies the database list into loadedFactors and flags every factor whose id was passed
    // in by the caller as archived and pinned.
    for (Factor factor : loadedFactors = new ArrayList<>(databaseFactors))
      if (initialFactorIds.contains(factor.getId())) {
        // Example: incoming ids 2 and 9 with loaded ids 2, 4, 9 flag factors 2 and 9 and leave 4
        // untouched. contains compares with equals, and both id lists come from getId, so their
        // types match.
        factor.setArchived(true);
        factor.setPinned(true);
      }
    // This copy is taken before sorting, so it keeps database order; saveFactors replaces it
    // before anything reads it.
    selectedFactors = new ArrayList<>(loadedFactors);

    // Skipped for zero or one factor; any sort type other than ALPHA or RECENT keeps database
    // order.
    if (loadedFactors.size() > 1)
      switch (sortType) {
        case ALPHA -> Collections.sort(loadedFactors, FactorComparators.BY_NAME_ASC);
        case RECENT -> Collections.sort(loadedFactors, FactorComparators.BY_TIMESTAMP_DESC);
      }

    // The adapter receives the icon font loaded from assets together with the list; sortAndRefresh
    // later pushes this same list instance back into it.
    recyclerView.setAdapter(
        new ToggleListAdapter(
            loadedFactors, TypefaceLoader.loadTypeface(this, "fonts/MaterialIcons.ttf")));

    progressIndicator.setVisibility(View.GONE);
  }

  /**
   * Replaces selectedFactors with the adapter's checked items; the Next handler calls it only once
   * the adapter exists.
   */
  @SuppressWarnings("unchecked")
  private void saveFactors() {
    selectedFactors = ((ToggleListAdapter) recyclerView.getAdapter()).getCheckedItems();

    var db = new MoodDatabaseHelper(getApplicationContext());
    // toStore is a copy so that the -1 added below never enters selectedFactors, which
    // returnFactors converts to a Factor array.
    final ArrayList toStore = new ArrayList(selectedFactors);
    // As in the survey, an empty selection is stored as the factor -1, which stands for none.
    if (toStore.isEmpty()) toStore.add(-1);

    // The replace runs on a thread nothing waits for, while returnFactors finishes the activity;
    // the trailing 0 is passed as given.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                db.replaceSurveyFactors(timestamp, toStore, 0);
              }
            })
        .start();
  }

  /**
   * Returns early before loading finishes, or when one or no factor exists, since the order cannot
   * change then.
   */
  private void sortAndRefresh() {
    if (loadedFactors == null || loadedFactors.size() <= 1) return;

    switch (sortType) {
      case ALPHA -> Collections.sort(loadedFactors, FactorComparators.BY_NAME_ASC);
      case RECENT -> Collections.sort(loadedFactors, FactorComparators.BY_TIMESTAMP_DESC);
    }

    //noinspection unchecked
    if (recyclerView != null && recyclerView.getAdapter() != null)
      ((ToggleListAdapter) recyclerView.getAdapter()).setItems(loadedFactors);
  }

  /**
   * Extras are read before setContentView, and loadFactors runs last so the views exist when the
   * results arrive on the main thread.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    var bundle = getIntent().getExtras();
    if (bundle == null || bundle.isEmpty()) {
      finish();
      return;
    }

    timestamp = bundle.getLong("timestamp");
    String json = bundle.getString("CONST_EXTRA_FACTOR_LIST");
    // A missing list gives an empty initialFactors, so no loaded factor gets flagged.
    if (json != null) {
      var gson = new Gson();
      var array = gson.fromJson(json, Factor[].class);
      initialFactors = new ArrayList<>(Arrays.asList(array));
    } else {
      initialFactors = new ArrayList<>();
    }
    initialFactorIds = new ArrayList<>();
    for (Factor factor : (ArrayList<Factor>) initialFactors) {
      initialFactorIds.add(factor.getId());
    }

    setContentView(R.layout.activity_log_edit_factors);

    progressIndicator = findViewById(R.id.pb_log_edit_factor);

    recyclerView = findViewById(R.id.rv_log_edit_factor);
    // Returning false leaves the touch to the list, so scrolling and toggling still work after the
    // keyboard is hidden.
    recyclerView.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard();
            return false;
          }
        });

    nextButton = findViewById(R.id.btn_log_edit_factor_next);
    nextButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The adapter is set only by onFactorsLoaded, so Next does nothing until loading
            // succeeds. saveFactors must run before returnFactors, which reads the selectedFactors
            // that saveFactors sets.
            if (recyclerView.getAdapter() == null) return;
            saveFactors();
            returnFactors();
          }
        });

    // Finishes without setResult, so the caller receives RESULT_CANCELED and nothing is stored.
    var cancel = findViewById(R.id.btn_log_edit_factor_cancel);
    cancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    loadFactors();
  }

  /**
   * Builds the menu and is the only place searchView is assigned.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    var inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_log_edit_factors, menu);

    var searchItem = menu.findItem(R.id.search_factor);
    searchView = (SearchView) searchItem.getActionView();
    searchView.setIconifiedByDefault(false);
    AppUtils.resetLayout(searchView);

    // Limit the search field so the other toolbar icons stay visible
    var display = getWindowManager().getDefaultDisplay();
    var size = new Point();
    display.getSize(size);
    var width = size.x;
    var btnWidth =
        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more, null).getIntrinsicWidth();
    // The maximum width is the screen width minus four icon widths, for example 1080 - 4 × 72 =
    // 792 px.
    searchView.setMaxWidth(width - (btnWidth * 4));

    searchView.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {

          // Filtering waits for the adapter, which exists only after loading; returning false
          // keeps the SearchView's default handling.
          @Override
          public boolean onQueryTextChange(String newText) {
            //noinspection unchecked
            if (recyclerView.getAdapter() != null)
              ((ToggleListAdapter) recyclerView.getAdapter()).filter(newText);
            return false;
          }

          @Override
          public boolean onQueryTextSubmit(String query) {
            //noinspection unchecked
            if (recyclerView.getAdapter() != null)
              ((ToggleListAdapter) recyclerView.getAdapter()).filter(query);
            return false;
          }
        });

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Only the sort item is handled here; other items go to the superclass.
    if (id != R.id.log_edit_factor_sort) return super.onOptionsItemSelected(item);

    showSortDialog();

    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Records the chosen order and re-sorts the list already shown, without reloading from the
   * database.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onSortFactorSelected(SortType sortType) {
    this.sortType = sortType;
    sortAndRefresh();
  }
}
