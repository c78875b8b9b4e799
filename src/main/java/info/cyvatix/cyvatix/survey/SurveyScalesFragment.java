/*
 * Shows the mood scales for one survey entry in a ListView, ordered by a stored default sort, and
 * saves that order when the user moves on. newInstance stores the entry timestamp, onAttach reads
 * the sort order from preferences, and onViewCreated loads scales from MoodDatabaseHelper.
 * onScalesLoaded sorts them once and attaches a ScalesAdapter. The sort dialogs report back
 * through onSortSelected and onOrderChanged, which store the choice and refresh the adapter.
 * The next button writes each scale's icon name and sort order with the timestamp on a new thread,
 * then asks SurveyActivity to open the location scale.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.database.MoodDatabaseHelper;
import app.sorting.CustomizeSortDialog;
import app.sorting.Scale;
import app.sorting.ScaleComparators;
import app.sorting.SortOrder;
import app.sorting.SortTypeDialog;
import info.cyvatix.cyvatix.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

public class SurveyScalesFragment extends Fragment implements SortTypeDialog.SortListener,
        CustomizeSortDialog.CustomizeListener {

    private ScalesAdapter adapter;

    private SortOrder sortType;
    private SharedPreferences prefs;

    private ListView scalesList;
    /**
     * An empty list means nothing is loaded yet; once it holds scales, a later load only rebuilds
     * the adapter and keeps the current order.
     */
    private ArrayList scales = new ArrayList();
    /**
     * submitScales sets a fresh list here on each save, fills it and passes it whole to
     * insertScaleOrder.
     */
    private List scaleEntries = new ArrayList();
    private CircularProgressIndicator progressIndicator;

    /**
     * Read from the "timestamp" argument in onCreate; it stays 0 when no arguments were set.
     */
    private long timestamp;
    private Button nextButton;
    /**
     * Set when showFinishLabel runs before onCreateView has made the button; onCreateView then
     * applies the label.
     */
    private boolean labelPending = false;

    private static ArrayList loadScales(MoodDatabaseHelper db) {
        return db.getScales(0);
    }

    private void onScalesLoaded(ArrayList result) {
        if (getContext() == null || progressIndicator == null) {
            // Scales fragment has been detached while loaded asynchronously
            return;
        }
        // Only the first load fills and sorts scales; if the list already has items, e.g. after
        // the view is recreated, the loaded result is dropped, so a customized or shuffled order
        // survives.
        if (scales == null || scales.isEmpty()) {
            scales = new ArrayList(result);
            sortScales();
        }
        adapter = new ScalesAdapter(getContext(), scales);
        scalesList.setAdapter(adapter);
        progressIndicator.setVisibility(View.GONE);
    }

    private void submitScales() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        final List entries = new ArrayList();
        scaleEntries = entries;

        // The entries are built and written on a new thread, so the click handler returns at once
        // and openLocationScale runs without waiting for the insert.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Scale scale : (ArrayList<Scale>) scales) {
                    entries.add(new AbstractMap.SimpleEntry(scale.getIconName(), scale.getSortOrder()));
                }
                db.insertScaleOrder(timestamp, entries, 0);
            }
        });
        t.start();
    }

    private void sortScales() {
        // CUSTOM orders by ScaleComparators.byCount and DEFAULT by scale id; RANDOM shuffles anew
        // on every call, so each call gives a fresh order.
        switch (sortType) {
            case CUSTOM:
                Collections.sort(scales, ScaleComparators.byCount);
                break;
            case RANDOM:
                Collections.shuffle(scales);
                break;
            case DEFAULT:
                Collections.sort(scales, ScaleComparators.byScaleId);
                break;
        }
    }

    /**
     * Pushes the current scales into the adapter, and does nothing until onScalesLoaded has
     * created it.
     */
    private void refreshAdapter() {
        if (adapter != null && scales != null) {
            adapter.setItems(scales);
        }
    }

    /**
     * Stores the timestamp as an argument so it is read back in onCreate.
     */
    public static SurveyScalesFragment newInstance(long timestamp) {
        SurveyScalesFragment fragment = new SurveyScalesFragment();

        Bundle args = new Bundle();
        args.putLong("timestamp", timestamp);
        fragment.setArguments(args);

        return fragment;
    }

    public SurveyScalesFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Sets the order that onScalesLoaded applies on the first load.
        sortType = SortOrder.fromInteger(prefs.getInt("CONST_ARG_SCALES_DEFAULT_SORT_CURRENT", 1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            timestamp = getArguments().getLong("timestamp");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_survey_scales, container, false);

        /* Set up progress indicator */
        progressIndicator = view.findViewById(R.id.pb_survey_scales);

        /* Set up scales list */
        scalesList = (ListView) view.findViewById(R.id.listview_scales);

        /* Set up button */
        nextButton = (Button) view.findViewById(R.id.btn_survey_scale_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is saved before the activity moves on, using the scales as ordered at
                // this moment.
                submitScales();
                ((SurveyActivity) getActivity()).openLocationScale();
            }
        });
        // Applies a finish label requested before the button existed.
        if (labelPending) {
            /* Show finish condition */
            showFinishLabel();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_survey_scales, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /* Load scales in background */
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        // The supplier runs loadScales with the helper created just above; onNext hands the result
        // to onScalesLoaded, whose own checks cover a fragment that has lost its context by then;
        // onError logs the error and hides the progress indicator; onSubscribe and onComplete do
        // nothing.
        Observable.fromCallable(() -> loadScales(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        // Intentionally empty
                    }

                    @Override
                    public void onNext(Object result)
                    {
                        // Set adapter and replace with visible list
                        onScalesLoaded((ArrayList) result);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        Log.e("SurveyScalesFragment", "loading scales failed", e);
                        progressIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.survey_scales_sort_default:
                showDefaultSortDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    public void showDefaultSortDialog() {
        SortTypeDialog dialog = new SortTypeDialog(sortType, this);
        dialog.show(getChildFragmentManager(), "CONST_TAG_SURVEY_SCALES_DEFAULT_SORT_DIALOG");
    }

    /**
     * May be called before or after onCreateView; the pending flag covers the early case.
     */
    public void showFinishLabel() {
        if (nextButton != null) {
            nextButton.setText(getString(R.string.finish));
        } else {
            //Button not yet loaded
            labelPending = true;
        }
    }

    @Override
    public void onSortSelected(SortOrder sortType) {
        // Any order except CUSTOM is stored and applied at once, with the adapter refreshed when
        // the order type changed or RANDOM reshuffled. CUSTOM instead opens CustomizeSortDialog with the current
        // scales, and is stored only once onOrderChanged reports back.
        if (sortType != SortOrder.CUSTOM) {
            boolean sortTypeChanged;
            if (this.sortType != sortType) {
                this.sortType = sortType;
                sortTypeChanged = true;
            } else {
                sortTypeChanged = false;
            }
            //Write to preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CONST_ARG_SCALES_DEFAULT_SORT_CURRENT", sortType.getValue());
            editor.apply();

            sortScales();
            if (sortTypeChanged || sortType == SortOrder.RANDOM) {
                refreshAdapter();
            }
        } else {
            CustomizeSortDialog dialog = new CustomizeSortDialog
                    (this, scales);
            dialog.show(getChildFragmentManager(),
                    "CONST_TAG_SURVEY_SCALES_SORT_DIALOG");
        }
    }

    @Override
    public void onOrderChanged(ArrayList customizedScales) {
        // Takes a copy of the dialog's list and stores CUSTOM without sorting, so the list keeps
        // the exact order the dialog returned.
        scales = new ArrayList(customizedScales);
        sortType = SortOrder.CUSTOM;
        //Write to preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CONST_ARG_SCALES_DEFAULT_SORT_CURRENT", sortType.getValue());
        editor.apply();
        refreshAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        SurveyActivity act = (SurveyActivity) getActivity();
        // The activity title is set each time this fragment resumes.
        act.setTitleText(getString(R.string.rate_mood));
    }


}
