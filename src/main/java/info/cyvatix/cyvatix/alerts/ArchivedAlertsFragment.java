/*
 * Shows the archived alerts in a RecyclerView, loading the alerts and the scale selections from
 * the database on background threads. Each load pushes its list into its own BehaviorSubject, and
 * onViewCreated subscribes to the latest pair of both, rebuilding the adapter and drag helper on
 * every emission. The subjects keep their last values across view recreation, so a new view is
 * filled at once from what was loaded before. Stopping writes the list order back, and restoring
 * an alert marks it active and hands it to AlertActivity.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import dialogs.AlertHistory;
import dialogs.AlertHistoryDialog;

import app.range.ScaleSelection;

import app.database.MoodDatabaseHelper;

import itemtouch.AffirmationTouchCallback;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ArchivedAlertsFragment extends Fragment implements AlertsAdapter.AlertActionListener {

    private View rootView;
    private RecyclerView alertsList;
    /**
     * Replaced by a fresh copy on each combined emission; addAlert mutates this copy and re-emits
     * it.
     */
    public ArrayList alerts;
    private AlertsAdapter adapter;
    private CircularProgressIndicator progress;
    private CompositeDisposable disposables;
    /**
     * Created in onCreate and kept for the fragment's life, so each replays its latest list to the
     * subscription made in onViewCreated.
     */
    private BehaviorSubject alertsSubject;
    private BehaviorSubject scalesSubject;
    private ItemTouchHelper touchHelper;
    /**
     * One flag per entry of scales, rebuilt by updateSelection each time the list is shown.
     */
    private boolean[] selection;
    /**
     * Scale ids read from the extra_scales_ids resource in onAttach; updateSelection checks each
     * scale against them.
     */
    private List scaleIds;
    private ArrayList scales;
    /**
     * The combined subscription of the current view, removed in onDestroyView so the next view
     * subscribes afresh.
     */
    private Disposable viewDisposable;

    /**
     * Loads the list on a background scheduler and delivers it on the main thread into
     * alertsSubject; a failed load leaves the combined stream waiting and hides the progress.
     */
    private void loadArchivedAlerts() {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        // fetchArchivedAlerts runs on an io thread and the result arrives on the main thread,
        // where the subject and views are touched.
        Observable.fromCallable(() -> fetchArchivedAlerts(db))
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
                        Log.e("ArchivedAlertsFragment", "Failed to load alerts", e);
                        progress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Feeds scalesSubject; the list is shown only after both this and loadArchivedAlerts have
     * emitted.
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
                        Log.e("ArchivedAlertsFragment", "Failed to load scales", e);
                        progress.setVisibility(View.GONE);
                    }
                });
    }

    private static ArrayList fetchArchivedAlerts(MoodDatabaseHelper db) {
        return db.getArchivedAlerts(0);
    }

    private static ArrayList fetchScales(MoodDatabaseHelper db) {
        return db.loadScaleSelections(0);
    }

    /**
     * Pairs each alert not flagged archived with its index in the list: for [A archived, B, C] it
     * gives the thresholds of B and C as ids and [1, 2] as order, keeping the gap left by A. The
     * write runs on a new thread so onStop does not wait on the database, and nothing is written
     * when no alert qualifies.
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
    private static class ArchivedAlertPair {
        private ArrayList first;
        private ArrayList second;

        ArchivedAlertPair(ArrayList first, ArrayList second) {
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

    private void onAlertsLoaded(ArchivedAlertPair p) {
        // Copies both lists, so later changes to the shown list do not alter the lists the
        // subjects hold.
        alerts = new ArrayList<>(p.getFirst());
        scales = new ArrayList<>(p.getSecond());
        // Must run before the adapter is built so that the selection flags match scales.
        updateSelection(scales);
        adapter = new AlertsAdapter(this, alerts, scales, scaleIds, ((BaseActivity) getActivity()).isProUser(), getString(R.string.pro_subscript));
        alertsList.setAdapter(adapter);
        AffirmationTouchCallback tc = new AffirmationTouchCallback(adapter, false, false);
        // Detaches the previous helper first, so only one ItemTouchHelper handles gestures on the
        // list after a rebuild.
        if (touchHelper != null)
            touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(tc);
        touchHelper.attachToRecyclerView(alertsList);
        progress.setVisibility(View.GONE);
    }

    /**
     * Pro users get every flag set; others get false for scales listed in scaleIds. For example,
     * with scaleIds [x] and scales with ids [a, x], a non-pro user gets [true, false].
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
     * Re-emitting through alertsSubject rebuilds the adapter via the combined stream instead of
     * notifying the current adapter.
     */
    public void addAlert(Alert alert, boolean scrollTo) {
        // alerts is null until onCreateView runs, and a call before then drops the alert.
        if (alerts != null) {
            if (scrollTo)
                alerts.add(0, alert);
            else
                alerts.add(alert);
            alertsSubject.onNext(alerts);
        }
    }

    public void refreshList() {
        // Needs a finished load: adapter stays null until onAlertsLoaded first runs.
        adapter.markAllEnabled();
    }

    public void reloadAlerts() {
        // Each load emits separately, so the list is rebuilt twice: first with the new list from
        // whichever load finishes first paired with the other's older list, then with both new.
        loadScales();
        loadArchivedAlerts();
    }

    @Override
    public void onDragHandleTouched(AlertsAdapter.AlertViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void showActivationInfo(int alertId) {
        DialogFragment dialogFragment = new AlertHistory(alertId);
        dialogFragment.show(getChildFragmentManager(), "DialogAlertActivationHistory");
    }

    @Override
    public void onAlertRestored(Alert a) {
        // The end time is stamped in seconds; this fragment's own list is not changed here.
        a.setActive(true);
        a.setEndTime(System.currentTimeMillis() / 1000);
        ((AlertActivity) getActivity()).addAlertToList(a);
    }

    @Override
    public void onAlertHistoryRequested(Alert a) {
        DialogFragment dialogFragment = new AlertHistoryDialog(a);
        dialogFragment.show(getChildFragmentManager(), "DialogAlertHistory");
    }

    // Fragment interaction functions

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read on attach, before onCreate starts the loads and before updateSelection uses it.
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

        loadArchivedAlerts();
        loadScales();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alerts_archived, container, false);
        ((ViewGroup) rootView.findViewById(R.id.cl_alerts_archived)).getLayoutTransition().setAnimateParentHierarchy(false);

        // Initialize alerts list
        alerts = new ArrayList<>();

        // Initialize alerts list view
        alertsList = rootView.findViewById(R.id.rv_alerts_archived);

        // Initialize circular progress
        progress = rootView.findViewById(R.id.pi_alerts_archived);

        return rootView;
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
    public void onDestroy() {
        super.onDestroy();

        // Disposes loads still in flight as well as any view subscription left.
        if (disposables != null && !disposables.isDisposed())
            disposables.dispose();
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
                        new ArchivedAlertPair((ArrayList) alertList, (ArrayList) scaleList))
                .subscribe(pair -> {
                    onAlertsLoaded((ArchivedAlertPair) pair);
                });
        viewDisposable = dis;
        disposables.add(dis);
    }
}
