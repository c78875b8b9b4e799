/*
 * Lets the user change which people are attached to a log entry. The attached people arrive as a
 * JSON Person array, and only their sort keys are kept. The recent-people list is then loaded from
 * the database on an io thread. Loaded people whose key matches are starred and pinned, and the
 * list is sorted and shown in a toggle-list adapter. The search box filters the adapter, and the
 * sort dialog re-sorts the list through onPersonSortSelected. Next reads the adapter's checked
 * items, saves them on a background thread and returns them as JSON. Cancel finishes without
 * setting a result.
 */
package info.cyvatix.cyvatix.Log.edit;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;

import app.model.Person;
import app.model.PersonComparators;
import app.model.PersonSortDialog;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SortType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import app.ui.adapters.IconToggleListAdapter;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.database.MoodDatabaseHelper;

import app.util.AppUtils;
import app.util.TypefaceLoader;

import sorting.LogSortEnvir;

public class EditLogPersonActivity extends AppCompatActivity
    implements PersonSortDialog.PersonSortListener {

    /**
     * People decoded from the incoming extra; they are used only to build initiallySelectedIds.
     */
    ArrayList initialPersons;
    /**
     * The loaded list that is sorted in place and given to the adapter; it stays null until
     * loading succeeds, which sortPersons checks.
     */
    ArrayList allPersons;
    /**
     * On load it holds a copy of every loaded person; Next replaces it with the adapter's checked
     * items before saving and returning.
     */
    ArrayList selectedPersons;
    /**
     * Sort keys of the people already attached, matched against each loaded person's key.
     */
    private ArrayList initiallySelectedIds;
    private long logTimestamp;
    /**
     * Applied when the list first loads and again after each choice in the sort dialog.
     */
    private SortType sortType = SortType.ALPHA;

    private Button nextButton;
    private CircularProgressIndicator progressIndicator;
    private RecyclerView personRecyclerView;
    private SearchView searchView;

    private void showSortDialog() {
        PersonSortDialog dialog = new PersonSortDialog();
        Bundle args = new Bundle();
        // smart sort is not offered on this page
        args.putInt("person_sort_environment", LogSortEnvir.LOG_EDIT.getSortEnvir());
        // The current choice is passed as its integer code, together with the page's sort
        // environment.
        args.putInt("person_sort_current", sortType.getSortType());
        args.putBoolean("CONST_ARG_SORT_SMART", false);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "CONST_TAG_EDIT_LOG_PERSON_SORT_DIALOG");
    }

    // an empty selection is returned as a single placeholder person with key -1
    private void returnPersonList() {
        if (selectedPersons.isEmpty()) {
            Person nonePerson = new Person();
            nonePerson.setSortKey(-1);
            selectedPersons.add(nonePerson);
        }
        Gson gson = new Gson();
        // toArray with a typed empty array yields a Person[] that Gson writes with that type. Two
        // selected people become a two-element JSON array; an empty selection becomes one element
        // with key -1.
        String result = gson.toJson((Person[]) selectedPersons.toArray(new Person[0]), Person[].class);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("CONST_EXTRA_PERSON_LIST", result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void hideKeyboard() {
        try {
            // dismiss keyboard when people list is touched
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            // searchView is set only in onCreateOptionsMenu, so a touch before the menu exists
            // would dereference null; the catch prints and ignores any such failure.
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadPersons() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(this);

        // The query runs on the io scheduler and the result is delivered on the main thread, so
        // showPersons can touch views.
        Observable.fromCallable(() -> fetchPersons(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Person>>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<Person> l) {
                        handleResult(l);
                    }

                    public void handleResult(List<Person> l) {
                        showPersons(l);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the spinner is hidden; the adapter stays unset, so Next
                        // and the search filter do nothing.
                        Log.e("EditLocationActivity", e.toString());
                        progressIndicator.setVisibility(View.GONE);
                    }
                });
    }

    private static List<Person> fetchPersons(MoodDatabaseHelper db) {
        return db.getRecentPersons(0);
    }

    private void showPersons(List<Person> personList) {
        allPersons = new ArrayList(personList);

        // if a person is associated with the log,
        // set it as the selection
        for (Person person : (List<Person>)allPersons) {
            // Attached people are found by sort key, so a match needs the same key in the incoming
            // extra and the database.
            if (initiallySelectedIds.contains(person.getSortKey())) {
                person.setStarred(true);
                person.setPinned(true);
            }
        }

        // This copy is of every loaded person, not only the starred ones.
        selectedPersons = new ArrayList(allPersons);

        // Lists of zero or one person are not sorted; sort types other than ALPHA and RECENT leave
        // the database order.
        if (allPersons.size() > 1) {
            switch (sortType) {
                case ALPHA:
                    Collections.sort(allPersons, PersonComparators.byName);
                    break;
                case RECENT:
                    Collections.sort(allPersons, PersonComparators.byTimestamp);
                    break;
            }
        }
        // The adapter gets allPersons itself, so later in-place sorts work on the same list it
        // shows.
        IconToggleListAdapter adapter = new IconToggleListAdapter(
                allPersons,
                TypefaceLoader.loadTypeface(this, "fonts/avatar.ttf"),
                getResources().getStringArray(R.array.avatars));
        personRecyclerView.setAdapter(adapter);
        progressIndicator.setVisibility(View.GONE);
    }

    private void saveSelectedPersons() {
        // The cast relies on the adapter being set, which the Next handler checks before calling
        // this method.
        selectedPersons = ((IconToggleListAdapter) personRecyclerView.getAdapter()).getCheckedItems();

        // save person to database
        MoodDatabaseHelper personDb = new MoodDatabaseHelper(this.getApplicationContext());
        // The thread reads a copy of selectedPersons, so later changes by returnPersonList do not
        // reach it. As in the survey, an empty selection is stored as one person with sort key -1
        // and rank 0, the new Person's defaults.
        final ArrayList personsToSave = new ArrayList(selectedPersons);
        if (personsToSave.isEmpty()) personsToSave.add(new Person());
        new Thread(new Runnable() {
            @Override
            public void run() {
                personDb.saveSurveyPersons(logTimestamp, personsToSave, 0);
            }
        }).start();
    }

    private void sortPersons() {
        // The dialog can report a choice before loading finishes, so an unloaded or single-entry
        // list is left alone.
        if (allPersons == null || allPersons.size() <= 1) {
            return;
        }
        switch (sortType) {
            case ALPHA:
                Collections.sort(allPersons, PersonComparators.byName);
                break;
            case RECENT:
                Collections.sort(allPersons, PersonComparators.byTimestamp);
                break;
            default:
                break;
        }
        // After the in-place sort, setItems pushes the reordered list to the adapter, if one has
        // been set.
        if (personRecyclerView != null && personRecyclerView.getAdapter() != null) {
            ((IconToggleListAdapter) personRecyclerView.getAdapter()).setItems(allPersons);
        }
    }

    @Override
    public void onPersonSortSelected(SortType sortType, LogSortEnvir sortEnvir) {
        this.sortType = sortType;
        sortPersons();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null || bundle.isEmpty()) {
            finish();
            return;
        }
        logTimestamp = bundle.getLong("timestamp");
        // Without this extra the list is empty, so no loaded person starts as attached.
        String json = bundle.getString("CONST_EXTRA_PERSON_LIST");
        if (json != null) {
            Gson gson = new Gson();
            Person[] selected = gson.fromJson(json, Person[].class);
            initialPersons = new ArrayList(Arrays.asList(selected));
        } else {
            initialPersons = new ArrayList<Person>();
        }
        // hold on to person ids associated with this log
        initiallySelectedIds = new ArrayList<>();
        // Only the keys are needed, since matching in showPersons compares sort keys.
        for (Person p : (ArrayList<Person>)initialPersons) {
            initiallySelectedIds.add(p.getSortKey());
        }

        setContentView(R.layout.activity_log_edit_person);

        progressIndicator = findViewById(R.id.pb_log_edit_person);

        personRecyclerView = findViewById(R.id.rv_log_edit_person);
        // Returning false leaves the touch unconsumed, so the list still scrolls and receives taps
        // after the keyboard is hidden.
        personRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });

        // handle next button
        nextButton = findViewById(R.id.btn_log_edit_person_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is set only after a successful load, so taps before then are ignored
                // instead of saving an unloaded selection.
                if (personRecyclerView.getAdapter() == null) {
                    return;
                }
                // save persons to database
                saveSelectedPersons();
                // return results to the caller
                returnPersonList();
            }
        });

        // handle cancel button
        Button cancel = findViewById(R.id.btn_log_edit_person_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close without saving
                finish();
            }
        });

        // Loading starts after every view is bound, because showPersons uses the recycler view and
        // the progress indicator.
        loadPersons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_log_edit_person, menu);

        MenuItem searchItem = menu.findItem(R.id.search_person);
        // This is the only place searchView is assigned.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(searchView);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.edittext_background, null);
        // The maximum width is the screen width minus four times the background drawable's
        // intrinsic width. For example, a 1080-pixel screen and a 20-pixel drawable give a maximum
        // of 1000.
        width -= 4 * img.getIntrinsicWidth();
        searchView.setMaxWidth(width);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit and text change both call filter, so the list narrows as each character
                // is typed; returning false keeps the SearchView's default handling.
                if (personRecyclerView.getAdapter() != null) {
                    ((IconToggleListAdapter) personRecyclerView.getAdapter()).filter(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (personRecyclerView.getAdapter() != null) {
                    ((IconToggleListAdapter) personRecyclerView.getAdapter()).filter(s);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The sort item only opens the dialog; any other item goes to the superclass.
            case R.id.log_edit_person_sort:
                showSortDialog();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
