/*
 * Lets the user choose one location for the log entry identified by the timestamp extra, starting
 * from a location passed in as JSON. onCreate reads the extras and wires the buttons, then
 * loadLocations reads stored locations on an IO thread. onLocationsLoaded marks the one whose id
 * matches, sorts by sortType and shows a single-choice list. Search text filters that list, and
 * the sort dialog re-sorts loadedLocations through onSortSelected. Next writes the chosen
 * location's id for the entry on a background thread and returns the location as JSON; without a
 * choice, or on cancel, the activity just finishes.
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
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.adapters.RadioOptionListAdapter;
import app.database.MoodDatabaseHelper;
import app.location.LocationComparators;
import app.location.LocationItem;
import app.location.LocationSortDialogFragment;
import sorting.LogSortEnvir;
import app.util.AppUtils;

public class EditLogLocationActivity extends AppCompatActivity
    implements LocationSortDialogFragment.SortSelectionListener {

  /**
   * Key of the log entry, from the "timestamp" extra (0 when absent), and passed to
   * updateLocationFlag.
   */
  private long timestamp;
  /**
   * Starts as the passed-in location or a new one with id -1. saveLocation replaces it with the
   * adapter's choice, possibly null, which returnLocation then serializes or skips.
   */
  private LocationItem selectedLocation;

  /**
   * Null until loading finishes, then sorted in place both by the load and by sortAndRefresh.
   */
  ArrayList<LocationItem> loadedLocations;

  private SearchView searchView;
  private Button nextButton;

  private RecyclerView recyclerView;
  private CircularProgressIndicator progressIndicator;

  /**
   * Order applied at load and after a dialog choice; starts as ALPHA.
   */
  private SortType sortType = SortType.ALPHA;

  /**
   * Opens the location sort dialog with the current order and the smart option off; the choice
   * returns through onSortSelected.
   */
  private void showSortDialog() {
    var bundle = new Bundle();
    bundle.putInt("CONST_ARG_LOCATION_SORT_ENVIR", LogSortEnvir.LOG_EDIT.getSortEnvir());
    bundle.putInt("CONST_ARG_LOCATION_SORT_CURRENT", sortType.getSortType());
    bundle.putBoolean("CONST_ARG_SORT_SMART", false);

    var dialog = new LocationSortDialogFragment();
    dialog.setArguments(bundle);
    dialog.show(getSupportFragmentManager(), "CONST_TAG_EDIT_LOG_LOCATION_SORT_DIALOG");
  }

  /**
   * With no selection the activity finishes without setResult, so the caller receives
   * RESULT_CANCELED.
   */
  private void returnLocation() {
    if (selectedLocation == null) {
      finish();
      return;
    }

    var gson = new Gson();
    var json = gson.toJson(selectedLocation, LocationItem.class);

    var returnIntent = new Intent();
    returnIntent.putExtra("CONST_EXTRA_LOCATION", json);
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  /**
   * searchView is set only in onCreateOptionsMenu, so failures, including one from a searchView
   * not yet set, are printed and the touch proceeds.
   */
  private void hideKeyboard() {
    try {
      var imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
      searchView.clearFocus();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Emits the stored locations once on an IO thread and handles them on the main thread, where
   * onLocationsLoaded touches views. An error is logged and only hides the progress indicator,
   * leaving the list without an adapter.
   */
  private void loadLocations() {
    var db = new MoodDatabaseHelper(this);

    Observable.fromCallable(() -> loadLocationsFromDb(db))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Observer<>() {

              @Override
              public void onComplete() {}

              @Override
              public void onSubscribe(@NonNull Disposable d) {}

              @Override
              public void onNext(@NonNull List<LocationItem> treatments) {
                onLocationsLoaded(treatments);
              }

              @Override
              public void onError(Throwable e) {
                Log.e("EditLocationActivity", e.toString());
                progressIndicator.setVisibility(View.GONE);
              }
            });
  }

  /**
   * Being static, it lets the lambda capture only db; the 0 argument is passed through as given.
   */
  private static List<LocationItem> loadLocationsFromDb(@NonNull MoodDatabaseHelper db) {
    return db.loadLocations(0);
  }

  @SuppressWarnings("unchecked")
  private void onLocationsLoaded(@NonNull List<LocationItem> databaseLocations) {
    // The for header sets loadedLocations to a copy and marks the first location with the
    // passed-in id. Example: loaded ids 1, 4, 6 with id 4 mark only 4, while id -1 marks none.
    for (var location : loadedLocations = new ArrayList<>(databaseLocations))
      if (location.getId() == selectedLocation.getId()) {
        location.setSelected(true);
        break;
      }

    // Skipped for zero or one location; any sort type other than ALPHA or RECENT keeps database
    // order.
    if (loadedLocations.size() > 1)
      switch (sortType) {
        case ALPHA -> Collections.sort(loadedLocations, LocationComparators.BY_NAME);
        case RECENT -> Collections.sort(loadedLocations, LocationComparators.BY_RECENT);
      }

    // A new adapter is built over the same list that sortAndRefresh later re-sorts and pushes
    // back.
    recyclerView.setAdapter(new RadioOptionListAdapter(loadedLocations));

    progressIndicator.setVisibility(View.GONE);
  }

  /**
   * A missing adapter and an empty choice both leave selectedLocation null, so nothing is written
   * and returnLocation closes without a result.
   */
  private void saveLocation() {
    var adapter = (RadioOptionListAdapter) recyclerView.getAdapter();
    selectedLocation = adapter == null ? null : adapter.getSelectedItem();
    if (selectedLocation == null) return;

    var db = new MoodDatabaseHelper(getApplicationContext());

    // The write runs on a thread nothing waits for, while returnLocation finishes the activity;
    // the trailing 0 is passed as given.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                db.updateLocationFlag(timestamp, selectedLocation.getId(), 0);
              }
            })
        .start();
  }

  /**
   * Sorts the existing list in place and hands it to the adapter; before loading finishes there is
   * nothing to sort.
   */
  private void sortAndRefresh() {
    if (loadedLocations == null) return;
    switch (sortType) {
      case ALPHA -> Collections.sort(loadedLocations, LocationComparators.BY_NAME);
      case RECENT -> Collections.sort(loadedLocations, LocationComparators.BY_RECENT);
    }

    //noinspection unchecked
    if (recyclerView != null)
      ((RadioOptionListAdapter) recyclerView.getAdapter()).setItems(loadedLocations);
  }

  /**
   * Only the sort type is used; the target argument is ignored.
   */
  @Override
  public void onSortSelected(SortType sort, LogSortEnvir target) {
    sortType = sort;
    sortAndRefresh();
  }

  /**
   * Extras are read before setContentView, and loadLocations runs last so the views exist when the
   * list arrives.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d("EditLocationActivity", "onCreate");

    var bundle = getIntent().getExtras();
    if (bundle == null || bundle.isEmpty()) {
      finish();
      return;
    }

    timestamp = bundle.getLong("timestamp");
    var json = bundle.getString("CONST_EXTRA_LOCATION");

    if (json != null) {
      selectedLocation = new Gson().fromJson(json, LocationItem.class);
    } else {
      // No location passed in: use an id that matches no stored location
      selectedLocation = new LocationItem();
      selectedLocation.setId(-1);
    }

    setContentView(R.layout.activity_log_edit_location);

    progressIndicator = findViewById(R.id.pb_edit_location);

    recyclerView = findViewById(R.id.rv_edit_location);
    // Returning false leaves the touch to the list, so scrolling and selecting still work after
    // the keyboard is hidden.
    recyclerView.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard();
            return false;
          }
        });

    nextButton = findViewById(R.id.btn_edit_location_next);
    nextButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Order matters: saveLocation sets the selectedLocation that returnLocation
            // serializes.
            saveLocation();
            returnLocation();
          }
        });

    // Finishes without setResult, so the caller receives RESULT_CANCELED and nothing is written.
    var cancel = findViewById(R.id.btn_edit_location_cancel);
    cancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    loadLocations();
  }

  /**
   * Builds the menu and is the only place searchView is assigned.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    var inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_log_edit_location, menu);

    var searchItem = menu.findItem(R.id.search_location);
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
    // The maximum width is the screen width minus four icon widths, for example 1080 - 288 = 792
    // px for 72 px icons.
    searchView.setMaxWidth(width - (btnWidth * 4));

    searchView.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {

          // Filtering waits for the adapter, which exists only after a successful load; returning
          // false keeps the SearchView's default handling.
          @Override
          public boolean onQueryTextChange(String newText) {
            //noinspection unchecked
            if (recyclerView.getAdapter() != null)
              ((RadioOptionListAdapter) recyclerView.getAdapter()).filter(newText);
            return false;
          }

          @Override
          public boolean onQueryTextSubmit(String query) {
            //noinspection unchecked
            if (recyclerView.getAdapter() != null)
              ((RadioOptionListAdapter) recyclerView.getAdapter()).filter(query);
            return false;
          }
        });

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Only the sort item is handled here; other items go to the superclass.
    if (id != R.id.log_edit_location_sort) return super.onOptionsItemSelected(item);

    showSortDialog();

    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
