/*
 * Shows the periods stored in the database as a list or grid, lets the user search and sort them
 * by title, and lets them act on selected periods. Periods are read on the io scheduler and passed
 * to the main thread. There they are sorted, copied into the periods field and handed to
 * PeriodSettingsAdapter, and any stored search query is applied again. The adapter reports taps,
 * delete requests and selection counts back through the listener methods. With two or more periods
 * selected, an overflow button offers merge, color and icon actions, and each of these writes to
 * the database and then reloads. Every write records a change on BaseActivity, and onResume
 * compares that change time with lastDataVersion to decide whether to reload.
 */
package app.settings.period;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import com.google.gson.Gson;

import app.period.CreatePeriodFragment;
import app.period.EditPeriodFragment;
import app.period.Episode;
import app.period.EpisodeComparators;
import app.database.MoodDatabaseHelper;
import dialog.ChooseColorDialog;
import dialog.ChooseIconDialog;
import app.range.CountedItems;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.util.AppUtils;
import app.util.ViewAnimations;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the adapter's action listener and as the callback target for the color and icon dialogs,
 * so all selection-driven work comes back to this one fragment.
 */
public class SettingsPeriodFragment extends Fragment implements PeriodSettingsAdapter.PeriodActionListener, ChooseColorDialog.ColorPickListener, ChooseIconDialog.IconPickListener
{
    /**
     * Created in onAttach so it exists before the first reload in onViewCreated; disposing it in
     * onDestroy drops the results of any loads and updates still pending.
     */
    private CompositeDisposable disposables;

    RecyclerView recyclerView;
    FloatingActionButton addButton;
    FloatingActionButton overflowButton;
    ExtendedFloatingActionButton mergeButton;
    ExtendedFloatingActionButton colorButton;
    ExtendedFloatingActionButton iconButton;
    CircularProgressIndicator loadingIndicator;

    /**
     * Raw list of Episode objects. showPeriods replaces the reference on each load, while
     * toggleSortOrder and the delete callbacks sort or shrink it in place and hand it back to the
     * adapter.
     */
    List periods; // copy of periods which can be sorted in asc/desc order
    /**
     * Read from the "column-count" argument; 1 or less gives a single-column linear list, larger
     * values give a grid with that many columns.
     */
    private int columnCount = 1;
    private SearchView searchView;
    /**
     * Starts true, and toggleSortOrder flips it before sorting, so the first tap on the sort item
     * switches to descending order.
     */
    private boolean ascending = true;
    /**
     * Change time of BaseActivity as it was when the view was built or last reloaded; onResume
     * reloads only when the activity reports a later time.
     */
    private long lastDataVersion;
    /**
     * The count from the previous selection callback, kept so onSelectionCountChanged reacts only
     * when the count crosses between 0 and 1 or between 1 and 2.
     */
    private int selectedCount = 0;
    private boolean overflowExpanded = false;
    /**
     * Empty means no filter. The value survives menu rebuilds and reloads so the same filter can
     * be applied again.
     */
    private String searchQuery = "";

    public SettingsPeriodFragment()
    {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the fragment keeps the single-column default.
        if( getArguments() != null )
        {
            columnCount = getArguments().getInt("column-count");
        }
        setHasOptionsMenu(true);
        // Starts empty so the adapter built in onCreateView has a list before the first load
        // finishes.
        periods = new ArrayList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_period, menu);
        MenuItem searchItem = menu.findItem(R.id.search_period);
        // Modify search view
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        // The search box may take the screen width minus four times the sort icon's width, leaving
        // room for the toolbar icons. Example: with a screen 1080 px wide and an icon 72 px wide,
        // 1080 - 4*72 gives 792 px.
        AppUtils.resetLayout(searchView);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_sort_asc);
        int iconWidth = drawable.getIntrinsicWidth();
        searchView.setMaxWidth(width - (4 * iconWidth));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String newText)
            {
                // Submit and change both store the query and filter the adapter, so the list
                // follows every keystroke; returning false leaves the default SearchView handling
                // in place.
                searchQuery = newText;
                PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
                adapter.filterItems(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                searchQuery = newText;
                PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
                adapter.filterItems(newText);
                return false;
            }
        });
        // When the menu is rebuilt with a query already stored, the query is put back into the new
        // SearchView. It is posted to the view's queue so it runs after menu setup, and passing
        // true submits it, which filters the list again.
        if( !searchQuery.equals("") )
        {
            searchView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    searchView.setQuery(searchQuery, true);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if( item.getItemId() == R.id.settings_period_sort )
        {
            // Flips the order and icon here, but still falls through to the superclass result.
            toggleSortOrder(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings_additional_period, container, false);

        // Set the adapter
        Context context = view.getContext();
        // Taken before the first load starts, so a change recorded after this point, and only such
        // a change, makes onResume reload.
        lastDataVersion = ((BaseActivity) getActivity()).getLastChangeTime();
        recyclerView = view.findViewById(R.id.rv_settings_periods);
        if( columnCount <= 1 )
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        else
        {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setAdapter(new PeriodSettingsAdapter(periods, this));
        // Any touch on the list hides the keyboard; returning false lets scrolling and item clicks
        // carry on as usual.
        recyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideKeyboard();
                return false;
            }
        });
        loadingIndicator = view.findViewById(R.id.pi_settings_periods);

        addButton = view.findViewById(R.id.fab_settings_periods);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.new_period));
                // Replaces the settings container with the create form and adds the transaction to
                // the back stack, so Back returns to this list.
                CreatePeriodFragment fragment = new CreatePeriodFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                transaction.replace(R.id.container_settings, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // Stays hidden until showPeriods has displayed the first load.
        addButton.setVisibility(View.INVISIBLE);

        mergeButton = view.findViewById(R.id.fab_settings_periods_overflow_merge);
        colorButton = view.findViewById(R.id.fab_settings_periods_overflow_color);
        iconButton = view.findViewById(R.id.fab_settings_periods_overflow_icon);
        // The three overflow actions start hidden and appear only through the overflow button.
        ViewAnimations.hideView(mergeButton);
        ViewAnimations.hideView(colorButton);
        ViewAnimations.hideView(iconButton);

        overflowButton = view.findViewById(R.id.fab_settings_periods_overflow);
        overflowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // rotateIcon is given the wanted state, and its return value becomes the stored
                // expanded flag, which then chooses between slide-up and slide-down.
                overflowExpanded = ViewAnimations.rotateIcon(v, !overflowExpanded);
                if( overflowExpanded )
                {
                    ViewAnimations.slideUpAndShow(mergeButton);
                    ViewAnimations.slideUpAndShow(colorButton);
                    ViewAnimations.slideUpAndShow(iconButton);
                }
                else
                {
                    ViewAnimations.slideDownAndHide(mergeButton);
                    ViewAnimations.slideDownAndHide(colorButton);
                    ViewAnimations.slideDownAndHide(iconButton);
                }
            }
        });

        mergeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Selected ids are episode numbers, and the titles of the matching periods are
                // collected in the current list order.
                ArrayList selectedPeriods = ((PeriodSettingsAdapter) recyclerView.getAdapter()).getSelectedIds();
                ArrayList itemList = new ArrayList();
                for( int i = 0; i < periods.size(); i++ )
                {
                    Episode period = (Episode) periods.get(i);
                    if( selectedPeriods.contains(period.getEpisodeNumber()) )
                    {
                        itemList.add(period.getTitle());
                    }
                }
                // Sort titles of selected periods alphabetically
                Collections.sort(itemList, new Comparator<String>()
                {
                    public int compare(String item1, String item2)
                    {
                        return item1.compareToIgnoreCase(item2); // ASC
                    }
                });
                AlertDialog.Builder selectMasterDialog = new AlertDialog.Builder(context);
                selectMasterDialog.setTitle(getString(R.string.select_master_period));
                // A one-element array, because the anonymous listener cannot assign a local
                // variable. It starts at 0, so pressing OK without choosing picks the first title.
                int selected[] = {0};
                selectMasterDialog.setSingleChoiceItems(AppUtils.toStringArray(itemList), selected[0], new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int position)
                    {
                        selected[0] = position;
                    }
                });
                selectMasterDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the title is passed on; findSelection turns it back into a period
                        // number, taking the first match in the current list order when titles
                        // repeat.
                        String masterTitle = (String) itemList.get(selected[0]);
                        mergeInto(masterTitle, selectedPeriods);
                    }
                });
                selectMasterDialog.setNegativeButton(getString(R.string.cancel), null);
                AlertDialog alertDialog = selectMasterDialog.create();
                alertDialog.show();
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog calls back onColorPicked on this fragment.
                ChooseColorDialog colorDialog = new ChooseColorDialog(SettingsPeriodFragment.this);
                colorDialog.show(getChildFragmentManager(), "DialogChooseIconColor");
            }
        });

        iconButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog offers the names from the period icon array and calls back
                // onIconPicked.
                ChooseIconDialog iconDialog = new ChooseIconDialog(SettingsPeriodFragment.this, getResources().getStringArray(R.array.ica_periods));
                iconDialog.show(getChildFragmentManager(), "DialogChooseIcon");
            }
        });

        return view;
    }

    /**
     * Sorts the local list in place by title, swaps the menu icon to match, gives the list back to
     * the adapter and applies any stored query again so an active search stays filtered.
     */
    private void toggleSortOrder(MenuItem item)
    {
        ascending = !ascending;
        if( ascending )
        {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_asc, null));
            Collections.sort(periods, EpisodeComparators.sortByTitleAsc);
        }
        else
        {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_desc, null));
            Collections.sort(periods, EpisodeComparators.sortByTitleDesc);
        }
        PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
        adapter.setItems(periods);
        if( !searchQuery.equals("") )
            adapter.filterItems(searchQuery);
    }

    /**
     * Called from touch and selection callbacks that can fire before onCreateOptionsMenu has set
     * searchView; the catch keeps such a call, which then throws on the null field, from crashing.
     */
    private void hideKeyboard()
    {
        try
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hide additional title from action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Reloads only when another screen recorded a change after the last load, for example
        // after returning from the create or edit form.
        if( lastDataVersion < ((BaseActivity) getActivity()).getLastChangeTime() ) {
            lastDataVersion = ((BaseActivity) getActivity()).getLastChangeTime();
            Log.e("SettingsEpisodeFrag", "data changed");
            reloadPeriods();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs here rather than in onCreate because reloadPeriods and showPeriods
        // use views found in onCreateView.
        reloadPeriods();
    }

    /**
     * Reads all periods from database
     * and shows them in list
     */
    public void reloadPeriods()
    {
        // Shows the indicator, reads the periods on the io scheduler, then displays them on the
        // main thread; the subscription is added to disposables so onDestroy can cancel it.
        loadingIndicator.setVisibility(View.VISIBLE);
        Observable<List> observable = Observable.fromCallable(() -> loadPeriods())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable disposable = observable
            .subscribe(periods ->
            {
                showPeriods(periods);
            });
        disposables.add(disposable);
    }

    /**
     * Reads periods from database and returns result
     *
     * @return List of all periods.
     */
    private List loadPeriods()
    {
        // A new helper is built on each call; this runs on the io scheduler through reloadPeriods.
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        return databaseHelper.getPeriods(0);
    }

    /**
     * Sorts the loaded list by the current order and copies it into a new list for the periods
     * field. If the view exists, the adapter gets the copy and the stored query is applied again.
     * The indicator is then hidden and the add button shown.
     */
    private void showPeriods(List result)
    {
        if( ascending )
            Collections.sort(result, EpisodeComparators.sortByTitleAsc);
        else
            Collections.sort(result, EpisodeComparators.sortByTitleDesc);
        periods = new ArrayList(result);
        if( recyclerView != null )
        {
            PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
            adapter.setItems(periods);
            if( !searchQuery.equals("") )
                adapter.filterItems(searchQuery);
        }
        loadingIndicator.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the buttons only on threshold crossings. Tracing counts 0, 1, 2, 1, 0: at 1 the add
     * button hides, at 2 the overflow button appears, back at 1 the overflow collapses if it is
     * open and hides, and at 0 the add button returns.
     */
    @Override
    public void onSelectionCountChanged(int count)
    {
        hideKeyboard();
        if( selectedCount == 0 && count > 0 )
        {
            addButton.setVisibility(View.INVISIBLE);
        }
        else if( selectedCount > 0 && count == 0 )
        {
            addButton.setVisibility(View.VISIBLE);
        }
        if( selectedCount < 2 && count >= 2 )
        {
            overflowButton.setVisibility(View.VISIBLE);
        }
        else if( selectedCount >= 2 && count < 2 )
        {
            if( overflowExpanded )
            {
                ViewAnimations.slideDownAndHide(mergeButton);
                ViewAnimations.slideDownAndHide(colorButton);
                ViewAnimations.slideDownAndHide(iconButton);
                overflowExpanded = ViewAnimations.rotateIcon(overflowButton, !overflowExpanded);
            }
            overflowButton.setVisibility(View.INVISIBLE);
        }
        selectedCount = count;
    }

    @Override
    public void onColorPicked(int color)
    {
        // The selected ids are copied before resetSelection clears the adapter, so the update
        // still knows which periods to change.
        PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
        ArrayList selectedIds = new ArrayList(adapter.getSelectedIds());
        resetSelection();
        // Masking with 0xFFFFFF drops the alpha byte and formats six hex digits; for example
        // 0xFF3366CC becomes "#3366CC".
        String newColor = String.format("#%06X", 0xFFFFFF & color);
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Observable<Boolean> observable = Observable.fromCallable(() -> updatePeriodColor(databaseHelper, newColor, selectedIds))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable disposable = observable
            .subscribe(finished ->
            {
                onActionDone(finished);
            });
        disposables.add(disposable);
    }

    /**
     * Runs updatePeriodColor(...) of database class
     * Needed to update color of period and return result
     *
     * @return Boolean, true on success.
     */
    private static Boolean updatePeriodColor(MoodDatabaseHelper databaseHelper, String newColor, ArrayList periodNumbers)
    {
        // Being static, it lets the callable hold only its arguments and not the fragment while it
        // runs on the io scheduler.
        return databaseHelper.updatePeriodColor(newColor, periodNumbers, 0);
    }

    @Override
    public void onIconPicked(String iconName)
    {
        PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
        // Copied before resetSelection, for the same reason as in onColorPicked.
        ArrayList selectedIds = new ArrayList(adapter.getSelectedIds());
        resetSelection();
        // Set new icon to selected periods
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Observable<Boolean> observable = Observable.fromCallable(() -> updatePeriodIcon(databaseHelper, iconName, selectedIds))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable disposable = observable
            .subscribe(result ->
            {
                onActionDone(result);
            });
        disposables.add(disposable);
    }

    /**
     * Runs updatePeriodIcon(...) of database class
     * Needed to update icon of period and return result
     *
     * @return Boolean, true on success.
     */
    private static Boolean updatePeriodIcon(MoodDatabaseHelper databaseHelper, String newIcon, ArrayList periodNumbers)
    {
        // Static for the same reason as updatePeriodColor; it runs on the io scheduler.
        return databaseHelper.updatePeriodIcon(newIcon, periodNumbers, 0);
    }

    /**
     * Runs on the main thread after each background write. It marks the data as changed on the
     * activity and reloads the list; the boolean from the write is not inspected.
     */
    private void onActionDone(Boolean result)
    {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.recordChange();
        reloadPeriods();
    }

    /**
     * Shows the indicator until the following reload, clears the adapter, hides the overflow
     * actions and the overflow button, and sets selectedCount to 0 directly so the next selection
     * callback compares against zero.
     */
    private void resetSelection()
    {
        loadingIndicator.setVisibility(View.VISIBLE);
        // Remove items from period adapter
        PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
        adapter.clearAll();
        // Reset floating buttons
        ViewAnimations.slideDownAndHide(mergeButton);
        ViewAnimations.slideDownAndHide(colorButton);
        ViewAnimations.slideDownAndHide(iconButton);
        // rotateIcon is given the opposite of the stored flag, and its result is kept as the new
        // flag, the same way the overflow click handler does it.
        overflowExpanded = ViewAnimations.rotateIcon(overflowButton, !overflowExpanded);
        overflowButton.setVisibility(View.INVISIBLE);
        selectedCount = 0;
    }

    /**
     * Merges the given periods into the period with the given title
     * @param title Title of the master period
     * @param periodNumbers List of periods to merge
     */
    private void mergeInto(final String title, final ArrayList periodNumbers)
    {
        // Copied so the merge keeps its own list of numbers, whatever clearAll in resetSelection
        // does to the adapter's selection list.
        final ArrayList finalPeriodNumbers = new ArrayList(periodNumbers);
        // Built before resetSelection, while the periods field still holds the titles and numbers
        // the user chose from.
        final CountedItems selection = buildSelection(title, finalPeriodNumbers);
        resetSelection();
        // The selection is built on the main thread, the merge is written on the io scheduler,
        // and the result comes back on the main thread, where onActionDone reloads the list.
        Observable<Boolean> observable = Observable.fromCallable(() -> runMerge(selection))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
        Disposable disposable = observable
            .subscribe(finished ->
            {
                onActionDone(finished);
            });
        disposables.add(disposable);
    }

    /**
     * Searches the current periods field, so the list order at the time of the merge decides
     * between duplicate titles.
     */
    private CountedItems buildSelection(String title, ArrayList periodNumbers)
    {
        return findSelection(title, periodNumbers, periods);
    }

    /**
     * Runs on the io scheduler; the CountedItems carries the target period number and the numbers
     * of the periods to merge.
     */
    private boolean runMerge(CountedItems selection)
    {
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        return databaseHelper.savePeriod(selection, 0);
    }

    /**
     * Finds number of the period to merge into: the first of itemsToMove with the title
     * @param title Title of period to find
     * @param itemsToMove List of periods to merge
     * @param periods List of periods
     * @return Selection with the found period number (0 if not found) and the periods to merge
     */
    private CountedItems findSelection(String title, ArrayList itemsToMove, List periods)
    {
        // Stays 0 when no period to merge has this title. With duplicate titles, the first match
        // in the current sort order wins.
        int result = 0;
        // Both conditions must hold, so a period with the chosen title that was not selected is
        // never picked as the target.
        for( Episode period : (List<Episode>) periods )
        {
            if( title.equals(period.getTitle()) && itemsToMove.contains(period.getEpisodeNumber()) )
            {
                result = period.getEpisodeNumber();
                break;
            }
        }
        // The target number and the full list of selected numbers, including the target itself,
        // travel together to savePeriod.
        return new CountedItems(result, itemsToMove);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        // Shows the action bar title again, which onResume hid while this list was showing.
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Disposing cancels pending io work and keeps later results from calling views of a
        // destroyed fragment.
        if( disposables != null && !disposables.isDisposed() )
        {
            disposables.dispose();
        }
    }

    @Override
    public void onItemClicked(Episode period)
    {
        // Replace this fragment by a fragment to edit this period
        ((SettingsAdditionalActivity) getActivity()).setActionBarTitle(getString(R.string.edit_period));
        // The period is passed to the edit form as Gson JSON in newInstance; the transaction goes
        // on the back stack so Back returns here.
        EditPeriodFragment fragment = EditPeriodFragment.newInstance(new Gson().toJson(period));
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        transaction.replace(R.id.container_settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Called if a period should be deleted
     * @param period The period to delete
     */
    @Override
    public void onDeleteRequested(Episode period)
    {
        // Finds the local period with the same episode number, deletes it in the database, removes
        // it from the list and refreshes the adapter. The break is required, because going on with
        // the for-each after periods.remove would throw ConcurrentModificationException.
        for( Episode comparePeriod : (List<Episode>) periods )
        {
            if( comparePeriod.getEpisodeNumber() == period.getEpisodeNumber() )
            {
                removePeriod(comparePeriod.getEpisodeNumber());
                // Remove period from local periods list
                periods.remove(comparePeriod);
                // Refresh adapter with remaining periods
                if( periods.isEmpty() )
                {
                    PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
                    adapter.clearAll();
                }
                else
                {
                    PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
                    adapter.setItems(periods);
                }
                break;
            }
        }
    }

    /**
     * Called if a period should be removed
     * @param period The period to remove
     */
    @Override
    public void onClearRequested(Episode period)
    {
        // Same matching and list update as onDeleteRequested, but the database call is
        // deletePeriodWithEpisodes; the break after the removal is needed for the same reason.
        for( Episode comparePeriod : (List<Episode>) periods )
        {
            if( comparePeriod.getEpisodeNumber() == period.getEpisodeNumber() )
            {
                deletePeriodWithEpisodes(comparePeriod.getEpisodeNumber());
                // Remove period from local periods list
                periods.remove(comparePeriod);
                // Refresh adapter with remaining periods
                if( periods.isEmpty() )
                {
                    PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
                    adapter.clearAll();
                }
                else
                {
                    PeriodSettingsAdapter adapter = (PeriodSettingsAdapter) recyclerView.getAdapter();
                    adapter.setItems(periods);
                }
                break;
            }
        }
    }

    /**
     * Runs deletePeriod(...) in a background thread and records the change
     * @param periodNumber Number of period
     */
    private void removePeriod(final int periodNumber)
    {
        // The delete runs on a plain thread that is not tracked by disposables, and recordChange
        // is called right after the thread starts, without waiting for the delete to finish.
        final MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                databaseHelper.deletePeriod(periodNumber, 0);
            }
        });
        thread.start();
        // Document change
        BaseActivity activity = (BaseActivity) getActivity();
        activity.recordChange();
    }

    /**
     * Runs deletePeriodWithEpisodes(...) in a background thread and records the change
     * @param periodNumber Number of period
     */
    private void deletePeriodWithEpisodes(final int periodNumber)
    {
        // Same pattern as removePeriod: an untracked thread for the write, then the change is
        // recorded at once on the main thread.
        final MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                databaseHelper.deletePeriodWithEpisodes(periodNumber, 0);
            }
        });
        thread.start();
        // Document change
        BaseActivity activity = (BaseActivity) getActivity();
        activity.recordChange();
    }
}
