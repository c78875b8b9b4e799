/*
 * Lists the episodes of one period in a RecyclerView, loading them from MoodDatabaseHelper and
 * filling the adapter when the result arrives. newInstance stores the period id and label as
 * arguments, which onCreate reads; onCreateView then builds the list and starts the first fetch.
 * The hosting context must implement OnEpisodeClickListener, and that listener is handed to the
 * adapter so episode clicks reach the activity. Each load's handle is passed to subscriptions,
 * which onDestroy disposes.
 */
package info.cyvatix.cyvatix.Insights.Period;

import android.content.Context;
import android.os.Bundle;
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

import app.period.PeriodEpisode;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

import app.util.ShareHelper;

import app.database.MoodDatabaseHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PeriodEpisodesFragment extends Fragment {

    CircularProgressIndicator progressIndicator;
    RecyclerView recyclerView;
    /**
     * Refers to the same list object the adapter was built with, so clearing and refilling it
     * changes what the adapter shows.
     */
    List episodes;
    private int periodId;
    private String label;
    /**
     * A value of 1 or less gives a single-column list; larger values give a grid with that many
     * columns.
     */
    private int spanCount = 1;
    private OnEpisodeClickListener listener;
    private CompositeDisposable subscriptions;

    public PeriodEpisodesFragment() {
        // empty constructor (Mandatory)
    }

    /**
     * Values go through the arguments Bundle because it is restored on re-creation, which goes
     * through the empty constructor.
     */
    public static PeriodEpisodesFragment newInstance(int periodId, String label){
        PeriodEpisodesFragment f = new PeriodEpisodesFragment();
        Bundle args = new Bundle();
        args.putInt("id", periodId);
        args.putString("label", label);
        f.setArguments(args);
        return f;
    }

    private ArrayList loadEpisodes(MoodDatabaseHelper moodDBHelper) {
        return moodDBHelper.getPeriodEpisodes(periodId, 0);
    }

    /**
     * Must run after onCreate, which creates subscriptions, and after onCreateView, which sets up
     * the indicator and the adapter that onEpisodesLoaded uses. The indicator shown here is hidden
     * again in onEpisodesLoaded.
     */
    public void fetchEpisodes() {
        progressIndicator.setVisibility(View.VISIBLE);

        // A new helper is created for each fetch from getContext(), which is available only while
        // the fragment is attached.
        MoodDatabaseHelper moodDBHelper = new MoodDatabaseHelper(getContext());

        // load in the background, deliver the result on the main thread
        Disposable disposable = Observable.fromCallable(() -> loadEpisodes(moodDBHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onEpisodesLoaded(data),
                        error -> progressIndicator.setVisibility(View.GONE));

        subscriptions.add(disposable);
    }

    public void share() {
        ShareHelper.shareView(recyclerView, getContext());
    }

    /**
     * Refills the existing list instead of replacing it, then redraws every row. For example, a
     * load returning 5 episodes leaves 5 rows even if the previous fetch showed 8.
     */
    public void onEpisodesLoaded(ArrayList data) {
        progressIndicator.setVisibility(View.GONE);

        episodes.clear();
        episodes.addAll(data);

        ((EpisodeAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, so the listener given
        // to the adapter in onCreateView is set. InsightsPeriodActivity implements this interface.
        if (context instanceof OnEpisodeClickListener) {
            listener = (OnEpisodeClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEpisodeClickListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Without arguments, periodId stays 0 and label stays null.
        if (b != null) {
            periodId = b.getInt("id");
            label = b.getString("label");
        }

        subscriptions = new CompositeDisposable();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insights_period_episodes, container, false);

        progressIndicator = view.findViewById(R.id.pi_episodes);

        recyclerView = view.findViewById(R.id.rv_episodes);
        if (spanCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        }

        // The adapter and the episodes field share this one list, which is what lets
        // onEpisodesLoaded update it in place.
        ArrayList episodeList = new ArrayList<>();
        episodes = episodeList;
        recyclerView.setAdapter(new EpisodeAdapter(episodeList, listener, label));

        fetchEpisodes();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The state check avoids a second dispose. subscriptions is null only if onCreate never
        // ran.
        if (subscriptions != null && subscriptions.isDisposed() == false) {
            subscriptions.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment holds no reference to the detached host. The adapter keeps the
        // reference it was given in onCreateView.
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public interface OnEpisodeClickListener {
        void onEpisodeClicked(PeriodEpisode episode, String label);
    }

}
