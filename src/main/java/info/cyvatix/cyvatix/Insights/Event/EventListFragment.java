/*
 * Lists all events and lets the user reorder them by four keys with a remembered direction per
 * key, filter them through a search field, share the list and step through a help tour. onAttach
 * captures the host callback and the theme's secondary text colour, onCreateView builds the
 * adapter and sort buttons, and onViewCreated starts a background database query whose result
 * showEvents puts into the adapter sorted by name. Sort button clicks go through sortEvents, which
 * reorders the shared events list, hands it to the adapter and recolours the buttons from sortKey
 * and the direction flags. Subscriptions collect in one CompositeDisposable that onDestroy
 * disposes.
 */
package info.cyvatix.cyvatix.Insights.Event;

import app.database.MoodDatabaseHelper;
import app.event.EventComparators;
import app.event.EventItem;
import app.util.AppUtils;
import app.util.ShareHelper;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class EventListFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; passed to the adapter in
     * onCreateView so row clicks reach the activity.
     */
    private OnEventClickListener listener; //Parent for callback

    /**
     * Created in onCreateView and filled by loadEvents, so loadEvents may only run after the view
     * exists; disposed in onDestroy to drop a pending query.
     */
    private CompositeDisposable disposable;
    /**
     * Theme colour for sort buttons that are not the active key; resolved in onAttach, before
     * onCreateView reads it.
     */
    private int secondaryTextColor;

    //Data
    List events;

    //UI
    RecyclerView recyclerView;

    private boolean ascending = true;
    /**
     * Column count for the list: 1 or less picks a linear layout in onCreateView, larger values a
     * grid with that many columns.
     */
    private int spanCount = 1;    // 1 means one column

    /**
     * Each key keeps its own direction, so switching back to a key restores the order it last had;
     * true means descending.
     */
    private boolean nameDescending = false;     // Name tend to be ascending
    private boolean lastDescending = true;      // Last tend to be descending
    private boolean threeMonthDescending = true;// 3M tend to be descending
    private boolean oneMonthDescending = true;  // 1M tend to be descending

    /**
     * Active key; starts at NAME to match showEvents sorting by name ascending, so the first click
     * on Name toggles it to descending.
     */
    private SortKey sortKey = SortKey.NAME;

    // UI
    private Button nameButton;
    private Button lastButton;
    private Button threeMonthButton;
    private Button oneMonthButton;

    // Help
    private View blankView;
    private TextView nameAnchor;

    /**
     * Called by the host when data changes; reloads the list, and showEvents re-sorts it by name
     * ascending and sets sortKey, the name direction, the button colours and the adapter's
     * column colours to match.
     */
    public void refresh() {
        loadEvents();
    }

    /**
     * Keys map to comparators in sortEvents: NAME by name, LAST by timestamp, M3 by usage count,
     * M1 by occasion count.
     */
    public enum SortKey {
        NAME,
        LAST,
        M3,
        M1
    }

    /**
     * Must be implemented by the host context; onAttach throws otherwise.
     */
    public interface OnEventClickListener {
        void onEventClick(EventItem item);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public EventListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the callback interface is rejected with a
        // RuntimeException.
        if(context instanceof OnEventClickListener)
            this.listener = (OnEventClickListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnEventClickListener");
        // Resolves the theme's secondary text colour attribute to a colour resource and reads it,
        // so inactive buttons match the theme.
        TypedValue t = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, t, true);
        this.secondaryTextColor = context.getColor(t.resourceId);
    }

    /**
     * The empty list created here is what the adapter receives in onCreateView before any data has
     * loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Events to be updated
        this.events = new ArrayList<>();
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Runs queryEvents on a background scheduler and delivers the list to showEvents on the main
     * thread, where the adapter and views must be touched. A new database helper is created per
     * call. onError and onComplete do nothing, so a failed query leaves the shown list unchanged.
     */
    private void loadEvents() {
        final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Observable<List> eventsObservable = Observable.fromCallable(
                () -> queryEvents(db)
        );
        eventsObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List>() {
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets onDestroy cancel a query that is still
                        // running.
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(List result) {
                        showEvents(result);
                    }

                    public void onError(Throwable t) {
                    }

                    public void onComplete() {
                    }
                });
    }

    /**
     * Static and given only the helper, so the background callable uses no fragment state.
     */
    private static List queryEvents(MoodDatabaseHelper db) {
        return db.getRecentEvents(0);
    }

    /**
     * Copies the loaded list so later in-place sorts work on the fragment's own list, sorts it by
     * name ascending and hands it to the adapter; recyclerView must already be set.
     */
    private void showEvents(List loaded) {
        this.events = new ArrayList(loaded);
        Collections.sort(this.events, EventComparators.nameAscending);
        this.sortKey = SortKey.NAME;
        this.nameDescending = false;
        EventAdapter adapter = (EventAdapter) this.recyclerView.getAdapter();
        adapter.setEventsSorted(this.events, SortKey.NAME, this.nameDescending);
        updateSortButtons();
    }

    /**
     * Clicking the active key flips its direction; clicking another key makes it active with that
     * key's remembered direction. Example: from NAME ascending, Last gives timestamps descending
     * (lastDescending starts true), Last again gives ascending, and Name then gives name
     * ascending, because nameDescending was not touched.
     */
    private void sortEvents(SortKey key) {

        // Sort the events and remember the sort order
        boolean descending = true;
        switch (key) {
            case LAST:
                if (this.sortKey == SortKey.LAST) {
                    this.lastDescending = !this.lastDescending;
                } else {
                    this.sortKey = SortKey.LAST;
                }

                if (this.lastDescending) {
                    Collections.sort(this.events, EventComparators.timestampDescending);
                } else {
                    Collections.sort(this.events, EventComparators.timestampAscending);
                }

                descending = lastDescending;
                break;

            case M3:
                if (this.sortKey == SortKey.M3) {
                    this.threeMonthDescending = !this.threeMonthDescending;
                } else {
                    this.sortKey = SortKey.M3;
                }

                if (this.threeMonthDescending) {
                    Collections.sort(this.events, EventComparators.usageCountDescending);
                } else {
                    Collections.sort(this.events, EventComparators.usageCountAscending);
                }

                descending = threeMonthDescending;
                break;

            case M1:
                if (this.sortKey == SortKey.M1) {
                    this.oneMonthDescending = !this.oneMonthDescending;
                } else {
                    this.sortKey = SortKey.M1;
                }

                if (this.oneMonthDescending) {
                    Collections.sort(this.events, EventComparators.occasionCountDescending);
                } else {
                    Collections.sort(this.events, EventComparators.occasionCountAscending);
                }

                descending = oneMonthDescending;
                break;

            // Only NAME reaches here, as the other three keys have their own cases.
            default:
                if (this.sortKey == SortKey.NAME) {
                    this.nameDescending = !this.nameDescending;
                } else {
                    this.sortKey = SortKey.NAME;
                }

                if (this.nameDescending) {
                    Collections.sort(this.events, EventComparators.nameDescending);
                } else {
                    Collections.sort(this.events, EventComparators.nameAscending);
                }

                descending = nameDescending;
                break;
        }

        ((EventAdapter) this.recyclerView.getAdapter()).setEventsSorted(this.events, key, descending);

        // Runs after sortKey and the flags are updated, so the colours reflect the new order.
        updateSortButtons();
    }

    /**
     * Gives the three inactive buttons the secondary colour and the active one the high colour
     * when descending and the low colour when ascending, except Name, where descending shows low
     * and ascending shows high.
     */
    private void updateSortButtons() {
        // Change the color of the sort button texts
        switch (this.sortKey) {
            case LAST:
                // Set the default secondary text color ..
                this.nameButton.setTextColor(this.secondaryTextColor);
                this.threeMonthButton.setTextColor(this.secondaryTextColor);
                this.oneMonthButton.setTextColor(this.secondaryTextColor);

                // ... and change the "last" color to high/low depending on the sort order
                if (this.lastDescending) {
                    this.lastButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_high));
                } else {
                    this.lastButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_low));
                }
                break;

            case M3:
                this.nameButton.setTextColor(this.secondaryTextColor);
                this.lastButton.setTextColor(this.secondaryTextColor);
                this.oneMonthButton.setTextColor(this.secondaryTextColor);

                if (this.threeMonthDescending) {
                    this.threeMonthButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_high));
                } else {
                    this.threeMonthButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_low));
                }
                break;

            case M1:
                this.nameButton.setTextColor(this.secondaryTextColor);
                this.lastButton.setTextColor(this.secondaryTextColor);
                this.threeMonthButton.setTextColor(this.secondaryTextColor);

                if (this.oneMonthDescending) {
                    this.oneMonthButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_high));
                } else {
                    this.oneMonthButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_low));
                }
                break;

            // Reached for NAME, the initial key, so the first call from onCreateView marks Name in
            // the high colour.
            default:
                this.lastButton.setTextColor(this.secondaryTextColor);
                this.threeMonthButton.setTextColor(this.secondaryTextColor);
                this.oneMonthButton.setTextColor(this.secondaryTextColor);

                if (this.nameDescending) {
                    this.nameButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_low));
                } else {
                    this.nameButton.setTextColor(ContextCompat.getColor(getContext(), R.color.const_color_high));
                }
                break;
        }
    }

    /**
     * Passes the list's RecyclerView view, not the events data, to ShareHelper.
     */
    private void shareList() {
        ShareHelper.shareView(this.recyclerView, getContext());
    }

    /**
     * Inflates the list menu and sets up the search field, which is shown expanded and capped in
     * width.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_event_list, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setIconifiedByDefault(false);

        AppUtils.resetLayout(searchView);

        // Get the display size to limit the width of the search view
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Sizes are in pixels; e.g. a 1080-pixel width and a 72-pixel icon give a max width of
        // 1080 - 7 × 72 = 576.
        Point realScreenSize = new Point();
        display.getSize(realScreenSize);

        // The search view may use the display width minus seven times the width of the share icon
        searchView.setMaxWidth((realScreenSize.x - ContextCompat.getDrawable(getContext(), R.drawable.ic_share_white).getIntrinsicWidth()*7));

        // Listen to changes in the text
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Submit and every text change both filter the adapter with the current query;
            // returning false leaves SearchView's own default handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                EventAdapter adapter = (EventAdapter) recyclerView.getAdapter();
                adapter.filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                EventAdapter adapter = (EventAdapter) recyclerView.getAdapter();
                adapter.filter(newText);
                return false;
            }
        });


    }

    /**
     * Creates the disposable and the adapter over the current events list, picks a layout manager
     * from spanCount, wires each sort button to sortEvents and stores the help targets; runs
     * before onViewCreated, which starts the load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.disposable = new CompositeDisposable();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_insights_event_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        this.recyclerView = view.findViewById(R.id.rv_events);
        if (this.spanCount <= 1) {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            this.recyclerView.setLayoutManager(new GridLayoutManager(context, this.spanCount));
        }

        // The adapter starts with the still-empty events list; showEvents supplies the data later.
        EventAdapter adapter = new EventAdapter(this.events, this.listener, this.secondaryTextColor,
                ContextCompat.getColor(getContext(), R.color.const_color_high),
                ContextCompat.getColor(getContext(), R.color.const_color_low));
        this.recyclerView.setAdapter(adapter);

        // Find the buttons and other relevant objects ...
        this.nameButton = (Button) view.findViewById(R.id.btn_insights_event_list_name);
        this.lastButton = (Button) view.findViewById(R.id.btn_insights_event_list_last);
        this.threeMonthButton = (Button) view.findViewById(R.id.btn_insights_event_list_3m);
        this.oneMonthButton = (Button) view.findViewById(R.id.btn_insights_event_list_1m);

        // ... and add the respective listener
        this.nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortEvents(SortKey.NAME);
            }
        });
        this.lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortEvents(SortKey.LAST);
            }
        });
        this.threeMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortEvents(SortKey.M3);
            }
        });
        this.oneMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortEvents(SortKey.M1);
            }
        });
        // Must follow the four findViewById calls, since it sets the colours of those buttons.
        updateSortButtons();

        // ... as well as relevant objects for the help
        this.blankView = view.findViewById(R.id.blank);
        this.nameAnchor = (TextView) view.findViewById(R.id.tv_btn_insights_event_list_name_anker);

        return view;
    }

    /**
     * Disposes any pending query subscription so a late result is not delivered to a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.disposable != null && !this.disposable.isDisposed())
            this.disposable.dispose();
    }

    /**
     * Clears the host reference so the detached fragment no longer holds the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Both branches defer to the superclass for the return value.
        switch (itemId) {
            case R.id.share:
                shareList();
                break;
            case R.id.help:
                showHelp();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the events once the view has been created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Placed here rather than in onCreate because showEvents needs recyclerView and loadEvents
        // needs disposable, both set in onCreateView.
        loadEvents();
    }

    /**
     * Builds a five-step help tour: an overview on the blank view, then the name anchor and the
     * Last, 3M and 1M buttons, all sharing one config. The help preferences and the sequence use
     * the same key string, and only the last step passes the done string where the others pass
     * next.
     */
    private void showHelp() {
        // Initialize the help
        PrefsManager help = new PrefsManager(getContext(), "help_insights_event_list");
        help.resetShowcase();

        // Initialize the sequence of showcases
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "help_insights_event_list");


        // Global config
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(250);
        // The same config object is also set on every showcase below.
        sequence.setConfig(config);

        // Overview
        SpannableString content = AppUtils.bulletedText(getString(R.string.insights_event_list_overview));
        // The overview text is a bulleted SpannableString from AppUtils, so unlike the later steps
        // its text is not re-rendered as HTML.
        MaterialShowcaseView showcase = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.blankView)
                .setTitleText(getString(R.string.insights_event_list_title))
                .setDismissText(getString(R.string.next_))
                .setContentText(content)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcase.setConfig(config);
        // Make the details text fully opaque
        try {
            // Reads the field named v by reflection, casts it to TextView and sets it fully
            // opaque; if the field is missing or inaccessible the error is logged and the step is
            // still added.
            Field field = MaterialShowcaseView.class.getDeclaredField("v");
            field.setAccessible(true);
            TextView detailsTextView = (TextView) field.get(showcase);
            detailsTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e( "InsightsEventListFrag", "No such field" );
        }
        catch (IllegalAccessException e) {
            Log.e( "InsightsEventListFrag", "IllegalAccessException");
        }
        sequence.addSequenceItem(showcase);

        // Sort name
        showcase = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.nameAnchor)
                .setTitleText(getString(R.string.sort_name_title))
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.sort_name_explained))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcase.setConfig(config);
        // Render HTML
        try {
            // Same reflective access as the overview, but the text is also replaced with the
            // HTML-rendered string so its markup shows formatted.
            Field field = MaterialShowcaseView.class.getDeclaredField("v");
            field.setAccessible(true);
            TextView detailsTextView = (TextView) field.get(showcase);
            detailsTextView.setText(Html.fromHtml(getString(R.string.sort_name_explained)));
            detailsTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e( "InsightsEventListFrag", "No such field" );
        }
        catch (IllegalAccessException e) {
            Log.e( "InsightsEventListFrag", "IllegalAccessException");
        }
        sequence.addSequenceItem(showcase);

        // Sort last
        showcase = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.lastButton)
                .setTitleText(getString(R.string.sort_last_title))
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.sort_last_explained))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcase.setConfig(config);
        // Render HTML
        try {
            // Repeated per step because each showcase has its own field instance; a failure only
            // affects this step's text.
            Field field = MaterialShowcaseView.class.getDeclaredField("v");
            field.setAccessible(true);
            TextView detailsTextView = (TextView) field.get(showcase);
            detailsTextView.setText(Html.fromHtml(getString(R.string.sort_last_explained)));
            detailsTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e( "InsightsEventListFrag", "No such field" );
        }
        catch (IllegalAccessException e) {
            Log.e( "InsightsEventListFrag", "IllegalAccessException");
        }
        sequence.addSequenceItem(showcase);

        // Sort 3M
        showcase = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.threeMonthButton)
                .setTitleText(getString(R.string.sort_3m_title))
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.sort_3m_explained))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcase.setConfig(config);
        // Render HTML
        try {
            // As above for the 3M step; the explanation string goes both to the builder and,
            // rendered, to the field.
            Field field = MaterialShowcaseView.class.getDeclaredField("v");
            field.setAccessible(true);
            TextView detailsTextView = (TextView) field.get(showcase);
            detailsTextView.setText(Html.fromHtml(getString(R.string.sort_3m_explained)));
            detailsTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e( "InsightsEventListFrag", "No such field" );
        }
        catch (IllegalAccessException e) {
            Log.e( "InsightsEventListFrag", "IllegalAccessException");
        }
        sequence.addSequenceItem(showcase);

        // Sort 1M
        showcase = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(this.oneMonthButton)
                .setTitleText(getString(R.string.sort_1m_title))
                .setDismissText(getString(R.string.done))
                .setContentText(getString(R.string.sort_1m_explained))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        showcase.setConfig(config);
        // Render HTML
        try {
            Field field = MaterialShowcaseView.class.getDeclaredField("v");
            field.setAccessible(true);
            TextView detailsTextView = (TextView) field.get(showcase);
            detailsTextView.setText(Html.fromHtml(getString(R.string.sort_1m_explained)));
            detailsTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e( "InsightsEventListFrag", "No such field" );
        }
        catch (IllegalAccessException e) {
            Log.e( "InsightsEventListFrag", "IllegalAccessException");
        }
        // Added last, so it is the final entry in the sequence started below.
        sequence.addSequenceItem(showcase);


        // Show showcase sequence
        sequence.start();
    }
}
