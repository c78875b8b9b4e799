/*
 * Shows the current alerts with an add button and a help menu entry, using two background loads
 * that feed two BehaviorSubjects; onViewCreated rebuilds the adapter and drag helper from their
 * latest pair. The add button inserts at the top of the list a draft alert built from the first
 * scale, then hides itself. It reappears half a second after a rebuild or after the adapter
 * reports a change. A change reported for an alert ends it if active and hands it to AlertActivity
 * as archived, and stopping writes the list order back.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import dialogs.AlertHistory;
import dialogs.AlertHistoryDialog;

import app.range.ScaleSelection;

import app.database.MoodDatabaseHelper;

import itemtouch.AffirmationTouchCallback;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class CurrentAlertsFragment extends Fragment implements AlertListAdapter.AlertActionListener {

    private View rootView;
    /**
     * Made invisible by its own click and shown again only through showAddButton.
     */
    private FloatingActionButton addButton;
    private RecyclerView alertsList;
    /**
     * Replaced by a copy on each combined emission; the add button and addAlert both insert into
     * it at index 0.
     */
    public ArrayList alerts;
    private AlertListAdapter adapter;
    private CircularProgressIndicator progress;
    private CompositeDisposable disposables;
    /**
     * Created in onCreate and kept for the fragment's life, so each replays its latest list to a
     * new view's subscription.
     */
    private BehaviorSubject alertsSubject;
    private BehaviorSubject scalesSubject;
    private ItemTouchHelper touchHelper;
    private boolean[] selection;
    /**
     * Taken from alertsList when the add button is tapped; it is set nowhere else in this class.
     */
    private LinearLayoutManager layoutManager;
    private List scaleIds;
    private ArrayList scales;
    private Disposable viewDisposable;

    /**
     * requestLayout asks for a new layout pass so the parent accounts for the now visible button.
     */
    private void showAddButton() {
        addButton.setVisibility(View.VISIBLE);
        rootView.requestLayout();
    }

    /**
     * Loads on a background scheduler and delivers on the main thread; if the load fails, the
     * error is logged and the spinner hidden.
     */
    private void loadCurrentAlerts() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        // fetchCurrentAlerts runs on an io thread and the result arrives on the main thread, where
        // the subject and views are touched.
        Observable.fromCallable(() -> fetchCurrentAlerts(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    public void onComplete() {
                    }

                    public void onSubscribe(Disposable d) {
                        // Registering the load lets onDestroy cancel one still in flight.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResult((ArrayList) o);
                    }

                    public void onResult(ArrayList filtered_alerts) {
                        // Loads start in onCreate, before any view exists; the subject holds this
                        // list until onViewCreated subscribes.
                        alertsSubject.onNext(filtered_alerts);
                    }

                    public void onError(Throwable e) {
                        Log.e("CurrentAlertsFragment", "Failed to load alerts", e);
                        progress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Its result goes to scalesSubject, which also supplies the list that the add button takes
     * its scale from.
     */
    private void loadScales() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        Observable.fromCallable(() -> fetchScales(db))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    public void onComplete() {
                    }

                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResult((ArrayList) o);
                    }

                    public void onResult(ArrayList scales) {
                        scalesSubject.onNext(scales);
                    }

                    public void onError(Throwable e) {
                        Log.e("CurrentAlertsFragment", "Failed to load scales", e);
                        progress.setVisibility(View.GONE);
                    }
                });
    }

    private static ArrayList fetchCurrentAlerts(MoodDatabaseHelper db) {
        return db.getAlerts(0);
    }

    private static ArrayList fetchScales(MoodDatabaseHelper db) {
        return db.loadScaleSelections(0);
    }

    /**
     * Records threshold and list index for each alert not flagged archived, so a draft from the
     * add button, created archived, is left out and its slot leaves a gap: with [draft, B, C] the
     * order list is [1, 2]. The database write runs on a new thread, and with no qualifying alert
     * nothing is written.
     */
    private void saveAlertOrder() {
        final ArrayList<Integer> ids = new ArrayList<>();
        final ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < alerts.size(); i++) {
            Alert a = (Alert) alerts.get(i);
            if (!a.isArchived()) {
                ids.add(a.getThreshold());
                order.add(i);
            }
        }
        if (ids.size() > 0) {
            final MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    db.updateAlertOrder(ids, order, 0);
                }
            }).start();
        }
    }

    /**
     * Carries one value from each subject through combineLatest to onAlertsLoaded.
     */
    private static class CurrentAlertPair {
        private ArrayList first;
        private ArrayList second;

        CurrentAlertPair(ArrayList first, ArrayList second) {
            this.first = first;
            this.second = second;
        }

        public ArrayList getFirst() {
            return first;
        }
        public ArrayList getSecond() {
            return second;
        }
    }

    private void onAlertsLoaded(CurrentAlertPair p) {
        // Copies both lists, so later inserts into the shown list do not alter the lists the
        // subjects hold.
        alerts = new ArrayList<>(p.getFirst());
        scales = new ArrayList<>(p.getSecond());
        // Runs before the adapter is built so that the flags match the new scales.
        updateSelection(scales);
        adapter = new AlertListAdapter(this, alerts, scales, scaleIds, ((BaseActivity) getActivity()).isProUser(), getString(R.string.pro_subscript));
        alertsList.setAdapter(adapter);
        AffirmationTouchCallback tc = new AffirmationTouchCallback(adapter, false, false);
        // Detaches the previous helper first, so only one ItemTouchHelper handles gestures on the
        // list after a rebuild.
        if (touchHelper != null)
            touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(tc);
        touchHelper.attachToRecyclerView(alertsList);
        progress.setVisibility(View.GONE);
        // Shows the add button 500 ms later on the main thread, after the list and spinner have
        // been updated.
        Completable.timer(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(this::showAddButton);
    }

    @Override
    public void onActivationInfo(int alertId) {
        DialogFragment dialogFragment = new AlertHistory(alertId);
        dialogFragment.show(getChildFragmentManager(), "DialogAlertActivationHistory");
    }

    @Override
    public void onAlertChanged(Alert a, boolean scrollTo) {
        // Skipped when the fragment is not attached. An active alert is ended now, with its end
        // time in seconds, while an inactive one keeps its end time; a draft from the add button
        // starts active, so it gets a fresh end time here.
        if (getActivity() != null) {
            if (a.isActive()) {
                a.setActive(false);
                a.setEndTime(System.currentTimeMillis() / 1000);
            }
            ((AlertActivity) getActivity()).addArchivedAlert(a, scrollTo);
        }
    }

    @Override
    public void onShowHistory(Alert a) {
        DialogFragment dialogFragment = new AlertHistoryDialog(a);
        dialogFragment.show(getChildFragmentManager(), "DialogAlertHistory");
    }

    @Override
    public void onDragStart(AlertListAdapter.AlertViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onAlertsModified() {
        // Brings back the add button, made invisible after a tap, 500 ms after the adapter reports
        // a change.
        Completable.timer(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(this::showAddButton);
    }

    /**
     * Pro users get every flag set; others get false for scales listed in scaleIds, so with
     * scaleIds [x] and scale ids [a, x] a non-pro user gets [true, false].
     */
    private void updateSelection(ArrayList scales_list) {

        // Initialize default selection
        selection = new boolean[scales_list.size()];
        boolean pro = ((BaseActivity) getActivity()).isProUser();
        for (int i = 0; i < scales_list.size(); i++) {
            if (pro || !scaleIds.contains(((ScaleSelection) scales_list.get(i)).getScaleId()))
                selection[i] = true;
            else
                selection[i] = false;
        }
    }

    /**
     * Always inserts at the top and re-emits, so the combined stream rebuilds the adapter with the
     * latest scales; a call before onCreateView drops the alert.
     */
    public void addAlert(Alert alert) {
        if (alerts != null) {
            alerts.add(0, alert);
            alertsSubject.onNext(alerts);
        }
    }

    public void refreshList() {
        // Needs a finished load: adapter stays null until onAlertsLoaded first runs.
        adapter.enableAllScales();
    }

    public void reloadAlerts() {
        // Each load emits separately, so the list is rebuilt twice: first with one new list and
        // the other's older list, then with both new.
        loadScales();
        loadCurrentAlerts();
    }

    // Fragment interaction callbacks

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            showHelpDialog();
            // Returns false after showing the dialog, so the selection is reported as not
            // consumed.
            return false;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    private void showHelpDialog() {
        // Reads the theme's surface and primary text colors so the help page follows the current
        // theme.
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorSurface, value, true);
        int backgroundColor = getContext().getColor(value.resourceId);
        TypedValue tvalue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tvalue, true);
        int textColor = getContext().getColor(tvalue.resourceId);
        // Drops the alpha byte and formats six hex digits, for example 0xFF212121 becomes #212121,
        // a form CSS accepts.
        String hexColor = String.format("#%06X", (0xFFFFFF & textColor));
        WebView wv = new WebView(getContext());
        WebSettings ws = wv.getSettings();
        ws.setTextZoom(80);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // evaluateJavascript in onPageFinished needs JavaScript enabled to run.
        ws.setJavaScriptEnabled(true);
        // Loads an HTML file from the app's raw resources through the android_res path.
        wv.loadUrl("file:///android_res/raw/help_alerts_current.html");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // Waits for the page to finish so that document.body exists when the script sets
                // its text color.
                wv.evaluateJavascript(
                        String.format("document.body.style.setProperty(\"color\", \"%s\");", hexColor), null);
            }
        });
        // Matches the WebView's background to the theme surface, since the page's own text color
        // is replaced by the theme's.
        wv.setBackgroundColor(backgroundColor);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(wv);
        // A null listener still closes the dialog when the button is pressed.
        builder.setPositiveButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read on attach, before onCreate starts the loads.
        scaleIds = Arrays.asList(context.getResources().getStringArray(R.array.extra_scales_ids));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        disposables = new CompositeDisposable();
        // The subjects must exist before the loads below, since each load result is pushed into
        // one of them.
        alertsSubject = BehaviorSubject.create();
        scalesSubject = BehaviorSubject.create();

        loadCurrentAlerts();
        loadScales();

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the entries from menu_alerts_current, including the help item handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_alerts_current, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alerts_current, container, false);
        ((ViewGroup) rootView.findViewById(R.id.cl_alerts_current)).getLayoutTransition().setAnimateParentHierarchy(false);

        // Initialize alerts list
        alerts = new ArrayList<>();
        // Starts empty for each new view; the replayed subject values replace it through
        // onViewCreated's subscription.
        scales = new ArrayList<>();
        scaleIds = new ArrayList<>();

        // Initialize alerts list view
        alertsList = rootView.findViewById(R.id.rv_alerts_current);
        // A placeholder adapter over the empty lists, non-pro and with an empty subscript, lets
        // the list render before any data; onAlertsLoaded swaps in the real one.
        alertsList.setAdapter(new AlertListAdapter(this, alerts, scales, scaleIds, false, ""));

        // Initialize and set add button function
        addButton = rootView.findViewById(R.id.fab_alerts_current);
        // Creates a draft from the first entry of scales, so a tap before that list has
        // loaded, or while it is empty, throws IndexOutOfBoundsException. The button is hidden
        // until the draft is resolved.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The draft keeps the Alert defaults, including active, and is marked archived and
                // manual with the current time in seconds as its end time.
                Alert new_alert = new Alert();
                new_alert.setName(((ScaleSelection) scales.get(0)).getScaleId());
                new_alert.setSubtitle(((ScaleSelection) scales.get(0)).getScaleName());
                new_alert.setArchived(true);
                new_alert.setManual(true);
                new_alert.setEndTime(System.currentTimeMillis() / 1000);
                // Inserted at index 0, then the list scrolls to the top so the draft is in view
                // when the adapter is told of the insertion.
                alerts.add(0, new_alert);
                layoutManager = (LinearLayoutManager) alertsList.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(0, 0);
                adapter.notifyItemInserted(0);
                // INVISIBLE keeps the button's layout space, unlike GONE, so showing it again does
                // not shift the layout.
                addButton.setVisibility(View.INVISIBLE);
            }
        });

        // Initialize circular progress
        progress = rootView.findViewById(R.id.pi_alerts_current);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposes loads still in flight as well as any view subscription left.
        if (disposables != null && !disposables.isDisposed())
            disposables.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewDisposable != null) {
            // CompositeDisposable.remove also disposes the subscription, so the destroyed view
            // receives no further rebuilds.
            disposables.remove(viewDisposable);
            viewDisposable = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writing on stop saves the order every time the screen leaves view, not only when the
        // fragment is destroyed.
        saveAlertOrder();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // combineLatest waits until both subjects have emitted, then emits again whenever either
        // one does, pairing it with the other's latest list.
        Disposable dis = Observable.combineLatest(alertsSubject, scalesSubject, (alertList, scaleList) ->
                        new CurrentAlertPair((ArrayList) alertList, (ArrayList) scaleList))
                .subscribe(pair -> {
                    onAlertsLoaded((CurrentAlertPair) pair);
                });
        viewDisposable = dis;
        disposables.add(dis);
    }
}
