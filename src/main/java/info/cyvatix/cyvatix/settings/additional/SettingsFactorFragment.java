/*
 * Shows the user's factors in a settings list that can be sorted, filtered by text and
 * multi-selected, and lets the user delete one factor, merge several into a chosen master, or set
 * the icon or icon colour of the selected ones. Loads, merges and icon or colour updates run off
 * the main thread in RxJava chains held in a CompositeDisposable, and each update ends in
 * fetchFactors, which reloads the list and passes it to showFactors to sort and display. mFactors
 * holds the sorted list that the adapter, the merge dialog and deletion read, while the adapter
 * owns the selection and reports it back through onSelectionChanged. onAttach must run before any
 * chain starts, since it creates the disposable container.
 */
package info.cyvatix.cyvatix.settings.additional;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;
import app.range.CountedItems;
import app.database.MoodDatabaseHelper;
import dialog.ChooseColorDialog;
import dialog.ChooseIconDialog;
import app.util.AppUtils;
import app.util.ViewAnimations;
import factors.CreateFactorFragment;
import factors.Factor;
import factors.FactorComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * Fragment for the list of factors in the settings.
 *     Activities containing this fragment MUST implement the
 *     {@link OnFactorListListener} interface.
 */
public class SettingsFactorFragment extends Fragment implements FactorSettingsAdapter.FactorListener,
        ChooseColorDialog.ColorPickListener, ChooseIconDialog.IconPickListener {

    // the fragment initialization parameters
    private static final String ARG_COLUMN_COUNT = "column-count";

    // the number of columns for the factor list
    private int mColumnCount = 1;

    // the listener
    private OnFactorListListener mListener;
    /**
     * Holds the subscriptions started here so onDestroy can dispose them together; it is created
     * in onAttach, so no chain may start before attach.
     */
    private CompositeDisposable mDisposables;
    /**
     * Sorted factor list from the last load; starts empty in onCreate and is replaced by a fresh
     * copy in showFactors.
     */
    List mFactors;
    RecyclerView mRecyclerView;
    CircularProgressIndicator mProgressIndicator;
    FloatingActionButton mAddFab;
    FloatingActionButton mOverflowFab;
    ExtendedFloatingActionButton mMergeFab;
    ExtendedFloatingActionButton mColorFab;
    ExtendedFloatingActionButton mIconFab;
    private SearchView mSearchView;
    /**
     * True sorts by name A to Z, false by timestamp newest first; toggleSort flips it and
     * showFactors applies it again on every reload.
     */
    private boolean mAscending = true;
    /**
     * Selection size from the previous onSelectionChanged call, compared with the new size so
     * buttons change only when the 1-item or 2-item threshold is crossed.
     */
    private int mLastSelectionCount = 0;
    /**
     * Whether the merge, colour and icon buttons are slid up; it stores what
     * ViewAnimations.rotateIcon returns.
     */
    private boolean mOverflowOpen = false;
    /**
     * Current search text, applied again after every re-sort or reload so the filter survives, and
     * restored into the search view when the menu is rebuilt; empty means no filter.
     */
    private String mQuery = "";

    /**
     * Toggle between "sort by name" and "sort by time"
     * @param item the menu item that triggered the call
     */
    private void toggleSort(MenuItem item) {
        // The flag is flipped first so the icon and comparator chosen below match the new mode.
        mAscending = !mAscending;
        if (mAscending) {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.sort_asc, null));
            Collections.sort(mFactors, FactorComparators.BY_NAME_ASC);
        } else {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.chronologic, null));
            Collections.sort(mFactors, FactorComparators.BY_TIMESTAMP_DESC);
        }
        ((FactorSettingsAdapter) mRecyclerView.getAdapter()).setItems(mFactors);
        // setItems replaces the shown items, so an active text filter has to be applied again
        // afterwards.
        if (!mQuery.equals("")) {
            ((FactorSettingsAdapter) mRecyclerView.getAdapter()).filterByText(mQuery);
        }
    }

    private void hideKeyboard() {
        // A failure such as no attached activity or a search view not yet created in
        // onCreateOptionsMenu is caught and only logged.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            mSearchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete a factor from the repository in the background.
     * @param factorId the id of the factor
     */
    private void deleteFactorInBackground(final int factorId) {
        // The helper is built on the calling thread; only the delete runs on the new thread, and
        // no result is reported back.
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        new Thread(new Runnable() {
            public void run() {
                db.deleteFactor(factorId, 0);
            }
        }).start();
    }

    /**
     * Queries all factors from the repository.
     * @return the list of the factors
     */
    private List loadFactorsFromRepository() {
        // Called on the io scheduler through fetchFactors; a new helper is made per call.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        return db.getMostRecentFactors(0);
    }

    /**
     * Prepare the data for a merger from the current list of factors.
     * NOTE: only use this within a background thread.
     *
     * @param factorName the name of the factor that is to be used as the master
     * @param mergeList the factors that are to be merged into the master
     */
    private CountedItems searchFactors(String factorName, ArrayList mergeList) {
        // Uses the live mFactors list as the data set for makeFactorResult.
        return makeFactorResult(factorName, mergeList, mFactors);
    }

    /**
     * Load the list of factors from the database.
     * @return the list of factors
     */
    private List loadFactorList() {
        return loadFactorsFromRepository();
    }

    /**
     * Called on the io scheduler from onIconPicked; the returned flag goes to onUpdateDone.
     */
    private static Boolean updateIcon(MoodDatabaseHelper db, String icon, ArrayList ids) {
        return db.updateFactorIcon(icon, ids, 0);
    }

    /**
     * Called on the io scheduler from onColorPicked with the hex colour string; the returned flag
     * goes to onUpdateDone.
     */
    private static Boolean updateColor(MoodDatabaseHelper db, String color, ArrayList ids) {
        return db.updateFactorColor(color, ids, 0);
    }

    /**
     * Merge a list of factors.
     * @param name the name of the factor that is to be used as the master
     * @param ids the ids of the factors that are to be merged into the master
     */
    private void mergeFactors(String name, ArrayList ids) {
        // The ids and the factor list are copied so the background work sees the state at the
        // moment of the request, not later changes on the main thread.
        final ArrayList mergeCopy = new ArrayList<>(ids);
        final List factorsCopy = new ArrayList<>(mFactors);
        final String factorCopy = name;
        // The list is emptied and the action buttons hidden before the work starts; the reload in
        // onUpdateDone refills it.
        prepareLoading();
        // Finding the master id runs on the computation scheduler, saving runs on io, and the
        // result returns to the main thread where onUpdateDone reloads the list.
        Disposable d =
                Observable.fromCallable(() -> makeFactorResult(factorCopy, mergeCopy, factorsCopy))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(Schedulers.io())
                        .map((items) -> saveFactor(items))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onUpdateDone);
        // Kept so onDestroy can dispose the chain and its callback no longer reaches the views.
        mDisposables.add(d);
    }

    /**
     * Update a factor in the repository. Merge a list of factors into a master factor.
     * @param items the factor data
     * @return true if the operation was successful
     */
    private boolean saveFactor(CountedItems items) {
        // Called on the io scheduler inside mergeFactors; the CountedItems carry the master id and
        // all selected ids.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        return db.mergeFactors(items, 0);
    }

    /**
     * Prepare a CountedItems container for the back-end task of a merger or an update.
     * NOTE: only use this within the background.
     *
     * @param factor the name of the factor that is to be used as the master
     * @param items the factors that are to be updated
     * @param factors list of factors in the data set
     * @return the CountedItems container
     */
    private CountedItems makeFactorResult(String factor, ArrayList items, List factors) {
        // If no selected factor has the given name, the master id stays 0.
        int id = 0;
        // Example: name "Sleep", items [3, 7] and a data set where id 7 is named "Sleep" give
        // CountedItems(7, [3, 7]), so the master id is also in the merged list.
        Iterator iterator = factors.iterator();
        // the first selected factor with a matching name is the master
        while (iterator.hasNext()) {
            Factor i = (Factor) iterator.next();
            if (factor.equals(i.getName()) && items.contains(i.getId())) {
                id = i.getId();
                break;
            }
        }
        return new CountedItems(id, items);
    }

    /**
     * Called after an update or a merger process has finished.
     * @param result true if the operation was a success
     */
    private void onUpdateDone(final boolean result) {
        // Reloads the list whether or not the update succeeded; the reload also hides the progress
        // indicator that prepareLoading showed.
        fetchFactors();
    }

    private void prepareLoading() {
        // Shows progress and empties the list so no stale rows stay selectable while the
        // background update runs.
        mProgressIndicator.setVisibility(View.VISIBLE);
        ((FactorSettingsAdapter) mRecyclerView.getAdapter()).clearAll();
        ViewAnimations.slideDownAndHide(mMergeFab);
        ViewAnimations.slideDownAndHide(mColorFab);
        ViewAnimations.slideDownAndHide(mIconFab);
        // Stores what rotateIcon returns for the flipped state and hides the overflow button; the
        // count is reset to 0 because the emptied list has no selection, so the next
        // onSelectionChanged starts from zero.
        mOverflowOpen = ViewAnimations.rotateIcon(mOverflowFab, !mOverflowOpen);
        mOverflowFab.setVisibility(View.INVISIBLE);
        mLastSelectionCount = 0;
    }

    /**
     * Sort the items, then display them in the list.
     * @param factors the list of factors
     */
    private void showFactors(List factors) {
        // Sorts in place with the current order before copying, so a reload keeps the user's
        // chosen sort.
        if (mAscending) {
            Collections.sort(factors, FactorComparators.BY_NAME_ASC);
        } else {
            Collections.sort(factors, FactorComparators.BY_TIMESTAMP_DESC);
        }
        // A new list is stored, so mFactors is never the same object as the caller's list.
        mFactors = new ArrayList<>(factors);
        // Skipped when the recycler view is not set; mFactors still holds the sorted result.
        if (mRecyclerView != null) {
            ((FactorSettingsAdapter) mRecyclerView.getAdapter()).setItems(mFactors);
            if (!mQuery.equals("")) {
                ((FactorSettingsAdapter) mRecyclerView.getAdapter()).filterByText(mQuery);
            }
        }
        mProgressIndicator.setVisibility(View.GONE);
        // The add button is shown after each load; onCreateView starts it invisible.
        mAddFab.setVisibility(View.VISIBLE);
    }

    /**
     * Update the icon of the selected factors.
     * @param icon the name of the icon
     */
    @Override
    public void onIconPicked(String icon) {
        // Selected ids are copied before prepareLoading clears the adapter, since emptying the
        // list may drop the selection.
        ArrayList ids = new ArrayList<>(((FactorSettingsAdapter) mRecyclerView.getAdapter()).getSelectedIds());
        prepareLoading();
        final String iconCopy = icon;
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        final ArrayList idsCopy = new ArrayList<>(ids);
        // The icon update runs on io, and onUpdateDone reloads the list on the main thread.
        Disposable d =
                Observable.fromCallable(() -> updateIcon(db, iconCopy, idsCopy))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onUpdateDone);
        mDisposables.add(d);
    }

    /**
     * Show or hide the action buttons according to the number of selected items.
     * @param selection the number of selected items
     */
    @Override
    public void onSelectionChanged(int selection) {
        hideKeyboard();
        // Reacts only to crossings: going from 0 to any selection hides the add button, and going
        // back to 0 shows it.
        if (mLastSelectionCount == 0 && selection > 0) {
            mAddFab.setVisibility(View.INVISIBLE);
        } else if (mLastSelectionCount > 0 && selection == 0) {
            mAddFab.setVisibility(View.VISIBLE);
        }
        // The overflow button appears when the selection reaches 2 or more; for example 1 to 2
        // shows it, and 3 to 1 hides it.
        if (mLastSelectionCount < 2 && selection >= 2) {
            mOverflowFab.setVisibility(View.VISIBLE);
        } else if (mLastSelectionCount >= 2 && selection < 2) {
            // If the overflow menu is open when the selection drops below 2, its three buttons
            // slide away and the open state is flipped before the overflow button itself is
            // hidden.
            if (mOverflowOpen) {
                ViewAnimations.slideDownAndHide(mMergeFab);
                ViewAnimations.slideDownAndHide(mColorFab);
                ViewAnimations.slideDownAndHide(mIconFab);
                mOverflowOpen = ViewAnimations.rotateIcon(mOverflowFab, !mOverflowOpen);
            }
            mOverflowFab.setVisibility(View.INVISIBLE);
        }
        mLastSelectionCount = selection;
    }

    /**
     * Fetch the factor list from the repository.
     */
    public void fetchFactors() {
        // Progress stays visible until showFactors hides it; the load runs on io and the sorted
        // list is shown on the main thread.
        mProgressIndicator.setVisibility(View.VISIBLE);
        Disposable d =
                Observable.fromCallable(() -> loadFactorList())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(factors -> showFactors(factors));
        mDisposables.add(d);
    }

    /**
     * Delete a single factor in the list.
     * @param item the factor for which all local data is to be deleted
     */
    @Override
    public void onDeleteItem(Factor item) {
        // Finds the entry in mFactors with the same id, so the object removed is the one held in
        // the list.
        Factor item_ = null;
        for (Factor i : (Iterable<Factor>) mFactors) {
            if (i.getId() == item.getId()) {
                item_ = i;
                break;
            }
        }
        // An id not found in the list does nothing.
        if (item_ != null) {
            deleteFactorInBackground(item_.getId());
            // The row is removed at once, while the database delete runs on its own thread without
            // being awaited; an emptied list clears the adapter instead of setting it.
            mFactors.remove(item_);
            if (mFactors.isEmpty()) {
                ((FactorSettingsAdapter) mRecyclerView.getAdapter()).clearAll();
            } else {
                ((FactorSettingsAdapter) mRecyclerView.getAdapter()).setItems(mFactors);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFactorListListener, otherwise attaching throws; the listener
        // is passed to the adapter in onCreateView.
        if (context instanceof OnFactorListListener) {
            mListener = (OnFactorListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFactorListListener");
        }
        // A fresh container on each attach, since a disposed CompositeDisposable disposes anything
        // added to it later.
        mDisposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Column count from the arguments; without arguments it stays 1, which gives a linear
            // list in onCreateView.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Needed for onCreateOptionsMenu to be called, which adds the sort item and the search
        // bar.
        setHasOptionsMenu(true);
        // Starts empty so the adapter built in onCreateView has a list before the first load ends.
        mFactors = new ArrayList<Factor>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_factor, menu);
        // search bar
        MenuItem searchItem = menu.findItem(R.id.search_factor);
        mSearchView = (SearchView) searchItem.getActionView();
        // Shows the search field expanded rather than as an icon only.
        mSearchView.setIconifiedByDefault(false);
        AppUtils.resetLayout(mSearchView);
        // size according to the device and always keep within the toolbar
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        int screenWidth = p.x;
        int iconSize = getResources().getDrawable(R.drawable.sort_asc).getIntrinsicWidth();
        // Leaves room for four icon widths; for example a 1080 px wide screen and a 48 px icon
        // give a maximum of 1080 - 4 * 48 = 888 px.
        mSearchView.setMaxWidth(screenWidth - iconSize * 4);
        // Both callbacks store the text in mQuery so re-sorts and reloads can apply it again, then
        // filter the adapter; returning false leaves the default handling to the search view.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                mQuery = newText;
                ((FactorSettingsAdapter) mRecyclerView.getAdapter()).filterByText(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                mQuery = query;
                ((FactorSettingsAdapter) mRecyclerView.getAdapter()).filterByText(query);
                return false;
            }
        });
        // When the menu is rebuilt while a query is set, the text is put back in a posted task
        // after this method returns; submitting with true runs onQueryTextSubmit, which filters
        // again.
        if (!mQuery.equals("")) {
            mSearchView.post(new Runnable() {
                @Override
                public void run() {
                    mSearchView.setQuery(mQuery, true);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_additional_factor,
                container, false);
        Context context = view.getContext();
        // set the adapter
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_settings_factors);
        // A column count of 1 or less gives a single-column list, and a higher count gives a grid.
        if (mColumnCount <= 1) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The adapter starts with mFactors, empty until fetchFactors fills it, and gets this
        // fragment as the FactorListener for selection and delete events.
        mRecyclerView.setAdapter(new FactorSettingsAdapter(mFactors, mListener, this));
        // Touching the list hides the keyboard; returning false lets the list still handle the
        // touch, such as a scroll.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                                             @Override
                                             public boolean onTouch(View v, MotionEvent event) {
                                                 hideKeyboard();
                                                 return false;
                                             }
                                         }
        );
        // other views
        mProgressIndicator = (CircularProgressIndicator) view.findViewById(R.id.pi_settings_factors);
        mAddFab = (FloatingActionButton) view.findViewById(R.id.fab_settings_factors);
        // Opens CreateFactorFragment in the settings container and adds it to the back stack so
        // Back returns here; the cast requires the host to be SettingsAdditionalActivity.
        mAddFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsAdditionalActivity) getActivity())
                        .setActionBarTitle(getString(R.string.new_factor));
                Fragment fragment = new CreateFactorFragment();
                FragmentTransaction tx = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                tx.setCustomAnimations(
                        R.anim.left_in,
                        R.anim.left_out,
                        R.anim.right_in,
                        R.anim.right_out
                );
                tx.replace(R.id.container_settings, fragment);
                tx.addToBackStack(null);
                tx.commit();
            }
        });
        // Hidden until the first load ends in showFactors.
        mAddFab.setVisibility(View.INVISIBLE);
        mMergeFab = (ExtendedFloatingActionButton)
                view.findViewById(R.id.fab_settings_factors_overflow_merge);
        mColorFab = (ExtendedFloatingActionButton)
                view.findViewById(R.id.fab_settings_factors_overflow_color);
        mIconFab = (ExtendedFloatingActionButton)
                view.findViewById(R.id.fab_settings_factors_overflow_icon);
        // The overflow actions start hidden; the overflow button slides them in and out.
        ViewAnimations.hideView(mMergeFab);
        ViewAnimations.hideView(mColorFab);
        ViewAnimations.hideView(mIconFab);
        mOverflowFab = (FloatingActionButton)
                view.findViewById(R.id.fab_settings_factors_overflow);
        mOverflowFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the open state and slides the three action buttons up or down
                // to match.
                mOverflowOpen = ViewAnimations.rotateIcon(v, !mOverflowOpen);
                if (mOverflowOpen) {
                    ViewAnimations.slideUpAndShow(mMergeFab);
                    ViewAnimations.slideUpAndShow(mColorFab);
                    ViewAnimations.slideUpAndShow(mIconFab);
                } else {
                    ViewAnimations.slideDownAndHide(mMergeFab);
                    ViewAnimations.slideDownAndHide(mColorFab);
                    ViewAnimations.slideDownAndHide(mIconFab);
                }
            }
        });
        mMergeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers only the names of the selected factors, sorted ignoring case, as
                // candidates for the master.
                ArrayList ids = ((FactorSettingsAdapter) mRecyclerView.getAdapter()).getSelectedIds();
                final ArrayList<String> availableFactors = new ArrayList<>();
                for (Factor i : (Iterable<Factor>) mFactors) {
                    if (ids.contains(i.getId())) {
                        availableFactors.add(i.getName());
                    }
                }
                Collections.sort(availableFactors, new Comparator<String>(){
                            @Override
                            public int compare(String o1, String o2){
                                return o1.compareToIgnoreCase(o2);
                            }
                        });
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.select_master_factor));
                // A one-element array so the inner listener can change the chosen index; it starts
                // at 0, the first name, which matches the preselected item.
                final int[] selected = {0};
                builder.setSingleChoiceItems(
                        AppUtils.toStringArray(availableFactors),
                        selected[0],
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selected[0] = which;
                            }
                }
                );
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // makeFactorResult maps the chosen name back to an id, and mergeFactors
                        // copies the ids before prepareLoading clears the list.
                        String name = availableFactors.get(selected[0]);
                        mergeFactors(name, ids);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        mColorFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports the chosen colour back through onColorPicked.
                ChooseColorDialog dialog = new ChooseColorDialog(SettingsFactorFragment.this);
                dialog.show(getChildFragmentManager(), "DialogChooseIconColor");
            }
        });
        mIconFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers the icon names from the factor icon array; the choice comes back through
                // onIconPicked.
                ChooseIconDialog dialog = new ChooseIconDialog(SettingsFactorFragment.this,
                        getResources().getStringArray(R.array.ica_factors));
                dialog.show(getChildFragmentManager(), "DialogChooseIcon");
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every pending chain so no callback reaches the views after destruction.
        if (mDisposables != null && !mDisposables.isDisposed()) {
            mDisposables.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the host activity is not held after detach.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the sort item is handled here; every item is still passed on to the superclass.
        if (id == R.id.settings_factor_sort) {
            toggleSort(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // onResume hides the action bar title while this list is shown, and it is turned back on
        // when leaving.
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load starts once the views from onCreateView exist, since showFactors uses the
        // progress indicator and the add button.
        fetchFactors();
    }

    /**
     * Update the icon colour of the selected factors.
     * @param colour the icon colour
     */
    @Override
    public void onColorPicked(int colour) {
        // Ids are copied before prepareLoading clears the list, as in onIconPicked.
        ArrayList ids = new ArrayList<>(((FactorSettingsAdapter)
                mRecyclerView.getAdapter()).getSelectedIds());
        prepareLoading();
        // Keeps only the RGB bits as a six-digit hex string, dropping the alpha byte; for example
        // 0xFF3366CC becomes "#3366CC".
        final String colorCopy = String.format("#%06X", (0x00FFFFFF & colour));
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        final ArrayList idsCopy = new ArrayList<>(ids);
        Disposable d =
                Observable.fromCallable(() -> updateColor(db, colorCopy, idsCopy))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onUpdateDone);
        mDisposables.add(d);
    }

    /**
     * Implemented by the host activity and checked in onAttach; the adapter receives it to report
     * a chosen factor.
     */
    public interface OnFactorListListener {
        /**
         * Called when a factor in the list is chosen.
         * @param factor the selected factor.
         */
        void onFactorChosen(Factor factor);
    }
}
