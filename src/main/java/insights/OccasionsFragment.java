/*
 * Loads the occasions recorded for one event and lists them, and opens the survey entry behind an
 * associated occasion when its row is tapped. The event id comes from the arguments in onCreate.
 * After the view is created, loadOccasions reads the occasions on an I/O thread and delivers them
 * on the main thread to updateOccasions. updateOccasions passes them to the adapter and hides the
 * progress indicator. Taps reach onOccasionSelected through the adapter, which loads the survey
 * entry the same way and shows it in a dialog. Every subscription is added to one
 * CompositeDisposable that is disposed in onDestroy.
 */
package insights;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.R;

import app.database.MoodDatabaseHelper;
import app.event.Occasion;
import app.range.InsightsData;
import app.util.ShareHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class OccasionsFragment extends Fragment implements OccasionsAdapter.OccasionClickListener {

    /**
     * Collects each database subscription so that onDestroy can cancel them together.
     */
    private CompositeDisposable disposable;

    /**
     * One column gives a linear list; a higher value gives a grid with that many columns.
     */
    private int columns = 1;

    private int eventId;
    /**
     * Starts as an empty list handed to the adapter and is replaced by each load result.
     */
    List occasions;

    CircularProgressIndicator progressIndicator;
    RecyclerView recyclerView;

    public OccasionsFragment() {
        // Required empty public constructor
    }

    private void loadOccasions() {
        showProgress();

        // The helper is created on the calling thread; only the query runs on the I/O scheduler.
        final var moodDatabaseHelper = new MoodDatabaseHelper(getContext());
        Observable.fromCallable(() ->
                fetchOccasions(moodDatabaseHelper)
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(ArrayList result) {
                        // fromCallable emits a single value, so this runs once per load. RxJava
                        // does not emit nulls, so a null query result arrives in onError instead.
                        updateOccasions(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the progress indicator is hidden and the list stays as it
                        // was.
                        Log.e("OccasionsFragment", "Failed to load event alarms", e);
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private ArrayList fetchOccasions(MoodDatabaseHelper db) {
        return db.getEventAlarms(eventId, 0);
    }

    private static InsightsData fetchOccasion(MoodDatabaseHelper db, int eventId) {
        return db.loadSurveyEntry(eventId, 0);
    }

    public static OccasionsFragment newInstance(int eventId) {
        OccasionsFragment fragment = new OccasionsFragment();
        Bundle args = new Bundle();
        args.putInt("id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    private void showOccasionDialog(InsightsData event) {
        hideProgress();
        getChildFragmentManager().popBackStack();
        new SurveyEntryDialog(event).show(getChildFragmentManager(), "CONST_TAG_OCCASION_DIALOG_FRAGMENT");
    }

    private void updateOccasions(ArrayList result) {
        occasions = result;

        // The result is stored even when there is no list view to show it.
        if (recyclerView != null) {
            OccasionsAdapter occasionsAdapter = (OccasionsAdapter) recyclerView.getAdapter();
            occasionsAdapter.addOccasions(occasions);
        }

        hideProgress();
    }

    public void hideProgress() {
        progressIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onOccasionSelected(Occasion occasion) {
        // Taps on occasions without an association are ignored, which matches the adapter's rule
        // of adding listeners only to associated rows.
        if (occasion.isAssociated()) {
            // The occasion's event id is used as the id for the survey entry lookup.
            int surveyId = occasion.getEventId();

            final MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());
            Observable.fromCallable(() ->
                    fetchOccasion(moodDatabaseHelper, surveyId)
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable.add(d);
                        }

                        @Override
                        public void onNext(InsightsData result) {
                            showOccasionDialog(result);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure no dialog is shown.
                            Log.e("OccasionsFragment", "Failed to load survey entry", e);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    public void share() {
        // Shares the list view, so this needs onCreateView to have run first.
        ShareHelper.shareView(recyclerView, getContext());
    }

    public void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eventId = getArguments().getInt("id");
        }

        // Created once per fragment instance and disposed only in onDestroy, so subscriptions can
        // outlive a destroyed view until then.
        disposable = new CompositeDisposable();

        // A fresh empty list for the adapter that onCreateView creates.
        occasions = new ArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insights_event_occasions, container, false);

        progressIndicator = view.findViewById(R.id.pi_occasions);

        recyclerView = view.findViewById(R.id.rv_occasions);
        if (columns <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        }
        // The adapter is built over the fragment's current list, with this fragment as the click
        // listener.
        recyclerView.setAdapter(new OccasionsAdapter(occasions, this));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            // Once disposed, a CompositeDisposable disposes anything added to it at once, so a
            // subscription started after this point is cancelled immediately.
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the view exists, so the progress indicator and the list are in
        // place for the callbacks.
        loadOccasions();
    }
}
