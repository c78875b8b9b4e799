/*
 * Lets the user pick one action for the log entry identified by the timestamp extra, starting from
 * an action passed in as JSON. onCreate reads the extras and wires the buttons, then loadActions
 * queries recent actions on an IO thread. onActionsLoaded marks the matching id as selected, sorts
 * by the current sortType and fills a radio list. Search text filters the adapter, and the sort
 * dialog reports back through onSortSelected, which re-sorts the shared actions list. Next stores
 * the adapter's selection on a background thread and returns it as JSON with the primary flag,
 * while cancel just finishes.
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

import app.ui.adapters.RadioListAdapter;

import app.actions.Action;
import app.actions.ActionComparator;
import app.actions.ActionSortDialogFragment;
import app.actions.SortTarget;
import app.database.MoodDatabaseHelper;
import sorting.LogSortEnvir;
import app.util.AppUtils;

public class EditLogActionActivity extends AppCompatActivity implements ActionSortDialogFragment.SortSelectionListener {

  /**
   * Key of the log entry being edited, taken from the "timestamp" extra (0 when absent) and passed
   * to each database update.
   */
  private long timestamp;
  /**
   * Starts as the action passed in, or an empty one with id -1. saveAction replaces it with the
   * adapter's selection, which may be null, and returnAction serializes whatever it holds at that
   * point.
   */
  private Action action;
  /**
   * Chooses between the primary and secondary update in saveAction and is echoed back in the
   * result; it defaults to true when the extra is missing.
   */
  private boolean isPrimary;

  private SearchView searchView;

  private Button nextButton;

  /**
   * Null until the first load completes; onActionsLoaded creates it as a copy of the database
   * list, and sortAndRefresh sorts this same instance in place.
   */
  ArrayList<Action> actions;

  private RecyclerView recyclerView;

  /**
   * Order applied both when the list first loads and after a dialog choice; starts as ALPHA.
   */
  private SortType sortType = SortType.ALPHA;
  private CircularProgressIndicator progressIndicator;

  /**
   * Opens the sort dialog with the current order preselected and the smart option off; the user's
   * choice comes back through onSortSelected.
   */
  private void showSortDialog() {
    var bundle = new Bundle();
    bundle.putInt("action_sort_target", LogSortEnvir.LOG_EDIT.getSortEnvir());
    bundle.putInt("action_sort_current", sortType.getSortType());
    bundle.putBoolean("CONST_ARG_SORT_SMART", false);

    var dialog = new ActionSortDialogFragment();
    dialog.setArguments(bundle);
    dialog.show(getSupportFragmentManager(), "CONST_TAG_EDIT_LOG_ACTION_SORT_DIALOG");
  }

  /**
   * When saveAction found no selection, action is null and the activity finishes without
   * setResult, so the caller receives RESULT_CANCELED.
   */
  private void returnAction() {
    if (action == null) {
      finish();
      return;
    }

    var gson = new Gson();
    var json = gson.toJson(action, Action.class);

    var returnIntent = new Intent();
    // The result uses the same extra keys that onCreate reads: the action JSON, with the primary
    // flag beside it.
    returnIntent.putExtra("CONST_EXTRA_ACTION", json);
    returnIntent.putExtra("CONST_EXTRA_ACTION_IS_PRIMARY", isPrimary);
    setResult(RESULT_OK, returnIntent);

    finish();
  }

  /**
   * searchView is assigned only in onCreateOptionsMenu, so any exception here, including one from
   * a searchView not yet set, is printed instead of thrown and the touch still proceeds.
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
   * Reads actions on an IO thread and delivers them on the main thread, because onActionsLoaded
   * touches views. An error is logged and hides the progress indicator.
   */
  private void loadActions() {
    var db = new MoodDatabaseHelper(this);

    Observable.fromCallable(() -> loadRecentActions(db))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Observer<>() {

              @Override
              public void onComplete() {}

              @Override
              public void onSubscribe(@NonNull Disposable d) {}

              @Override
              public void onNext(@NonNull List<Action> actions) {
                onActionsLoaded(actions);
              }

              @Override
              public void onError(Throwable e) {
                Log.e("EditActionActivity", e.toString());
                progressIndicator.setVisibility(View.GONE);
              }
            });
  }

  /**
   * Being static, it lets the lambda in loadActions capture only db and not the activity; the 0
   * argument is passed through as given.
   */
  private static List<Action> loadRecentActions(@NonNull MoodDatabaseHelper db) {
    return db.getRecentActions(0);
  }

  @SuppressWarnings("unchecked")
  private void onActionsLoaded(@NonNull List<Action> databaseActions) {
    // The for header assigns actions to a copy of the database list, then marks the first item
    // whose id equals the current action's, and the break keeps it to one. Example: loaded ids 3,
    // 7, 5 with action id 7 mark only 7, while id -1 marks none.
    for (var dbaction : actions = new ArrayList<>(databaseActions))
      if (dbaction.getId() == action.getId()) {
        dbaction.setSelected(true);
        break;
      }

    // Sorting is skipped for zero or one item, where it could change nothing; a sort type other
    // than ALPHA or RECENT keeps database order.
    if (actions.size() > 1) {
      switch (sortType) {
        case ALPHA -> Collections.sort(actions, ActionComparator.BY_NAME);
        case RECENT -> Collections.sort(actions, ActionComparator.BY_RECENT);
      }
    }

    // A new adapter is built on each load, over the same list that sortAndRefresh later re-sorts
    // and pushes back.
    recyclerView.setAdapter(new RadioListAdapter(actions));

    progressIndicator.setVisibility(View.GONE);
  }

  /**
   * Must run before returnAction: it overwrites action with the adapter's selection, and a null
   * selection makes returnAction finish without a result. The adapter read here is the one set by
   * onActionsLoaded.
   */
  private void saveAction() {
    action = ((RadioListAdapter) recyclerView.getAdapter()).getSelectedItem();
    if (action == null) return;

    var db = new MoodDatabaseHelper(getApplicationContext());

    // The update runs on a plain thread that nothing waits for; returnAction finishes the activity
    // right after starting it.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                // isPrimary decides which update receives the action id for this timestamp; the
                // trailing 0 is passed as given.
                if (isPrimary) {
                  db.updateActionPrimary(timestamp, action.getId(), 0);
                } else {
                  db.updateActionSecondary(timestamp, action.getId(), 0);
                }
              }
            })
        .start();
  }

  /**
   * Sorts the existing list in place and hands it to the adapter, so the radio list redraws in the
   * new order without a reload.
   */
  private void sortAndRefresh() {
    // Before the load finishes there is nothing to sort; onActionsLoaded applies sortType.
    if (actions == null) return;
    switch (sortType) {
      case ALPHA -> Collections.sort(actions, ActionComparator.BY_NAME);
      case RECENT -> Collections.sort(actions, ActionComparator.BY_RECENT);
    }

    //noinspection unchecked
    if (recyclerView != null) ((RadioListAdapter) recyclerView.getAdapter()).setItems(actions);
  }

  /**
   * Only the sort type is used; the target argument is ignored.
   */
  @Override
  public void onSortSelected(SortType sort, SortTarget target) {
    sortType = sort;
    sortAndRefresh();
  }

  /**
   * Extras are read before setContentView, and loadActions runs last so that recyclerView and
   * progressIndicator exist when the loaded list arrives.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    var bundle = getIntent().getExtras();
    // Without extras there is no timestamp to edit, so the activity closes at once without a
    // result.
    if (bundle == null || bundle.isEmpty()) {
      finish();
      return;
    }

    timestamp = bundle.getLong("timestamp");
    isPrimary = bundle.getBoolean("CONST_EXTRA_ACTION_IS_PRIMARY", true);
    var json = bundle.getString("CONST_EXTRA_ACTION");

    if (json != null) {
      action = new Gson().fromJson(json, Action.class);
    } else {
      // No action passed in: use an id that matches no stored action
      action = new Action();
      action.setId(-1);
    }

    setContentView(R.layout.activity_log_edit_action);

    progressIndicator = findViewById(R.id.pb_edit_action);

    recyclerView = findViewById(R.id.rv_edit_action);
    // Returning false leaves the touch unconsumed, so the list still scrolls and selects while the
    // keyboard is dismissed.
    recyclerView.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard();
            return false;
          }
        });

    nextButton = findViewById(R.id.btn_edit_action_next);
    nextButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Order matters: saveAction sets the action field that returnAction then serializes
            // into the result.
            saveAction();
            returnAction();
          }
        });

    // Finishes without setResult, so the caller gets RESULT_CANCELED and nothing is written.
    Button cancel = findViewById(R.id.btn_edit_action_cancel);
    cancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    loadActions();
  }

  /**
   * Builds the toolbar menu and is the only place searchView is assigned.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    var inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_log_edit_action, menu);

    var searchItem = menu.findItem(R.id.search_action);
    searchView = (SearchView) searchItem.getActionView();
    // Not iconified by default, so the search field shows expanded rather than as a bare icon.
    searchView.setIconifiedByDefault(false);
    AppUtils.resetLayout(searchView);

    // Limit the search field so the other toolbar icons stay visible
    var display = getWindowManager().getDefaultDisplay();
    var size = new Point();
    display.getSize(size);
    var width = size.x;
    var btnWidth =
        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more, null).getIntrinsicWidth();
    // The maximum width is the screen width minus four icon widths; for a 1080 px screen and a 72
    // px icon that is 1080 - 288 = 792 px.
    searchView.setMaxWidth(width - (btnWidth * 4));

    searchView.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {

          // Each text change filters the adapter; returning false leaves the SearchView its
          // default handling.
          @Override
          public boolean onQueryTextChange(String newText) {
            //noinspection unchecked
            ((RadioListAdapter) recyclerView.getAdapter()).filter(newText);
            return false;
          }

          @Override
          public boolean onQueryTextSubmit(String query) {
            //noinspection unchecked
            ((RadioListAdapter) recyclerView.getAdapter()).filter(query);
            return false;
          }
        });

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Only the sort item is handled here; every other item goes to the superclass.
    if (id != R.id.log_edit_action_sort) return super.onOptionsItemSelected(item);

    showSortDialog();

    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
